public class InputHandler {
}
