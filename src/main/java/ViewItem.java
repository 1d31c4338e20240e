public class ViewItem {
}
