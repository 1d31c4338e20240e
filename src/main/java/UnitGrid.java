public class UnitGrid {
}
