public class GameScreen extends InputHandler {
}
