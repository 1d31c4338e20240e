public class LayerController {
}
