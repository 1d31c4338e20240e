/**
 * The controller of a layer: applies the layer's values to its screen.
 */
public class LayerController {
    public Layer layer;

    public LayerController(Layer layer) {
        this.layer = layer;
    }
}
