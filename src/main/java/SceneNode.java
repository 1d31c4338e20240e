public class SceneNode extends Widget {
}
