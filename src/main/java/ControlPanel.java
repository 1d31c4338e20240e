public class ControlPanel {
}
