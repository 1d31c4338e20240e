/**
 * NamedItem that adds nothing, so it keeps the inherited fresh name.
 */
public final class DefaultName extends NamedItem {
}
