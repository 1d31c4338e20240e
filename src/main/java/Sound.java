/**
 * Declares an empty class with no members beyond its default constructor.
 */
public class Sound {
}
