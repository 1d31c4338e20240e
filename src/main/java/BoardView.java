public class BoardView {
}
