/**
 * Defines an empty class: no fields, no methods, only the default constructor.
 */
public class NodeSource {
}
