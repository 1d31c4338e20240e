/**
 * Declares an empty class that stores nothing and defines no methods.
 */
public class UnitList {
}
