/**
 * Declares an empty class holding no state and defining no behaviour.
 */
public class Filter {
}
