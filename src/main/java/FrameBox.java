public class FrameBox {
}
