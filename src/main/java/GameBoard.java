public class GameBoard {
}
