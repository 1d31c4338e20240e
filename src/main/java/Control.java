public class Control {
}
