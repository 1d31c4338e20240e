public class Label {
}
