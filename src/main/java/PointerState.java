public class PointerState {
}
