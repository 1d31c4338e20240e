public class LayoutTable {
}
