public class PopupPanel {
}
