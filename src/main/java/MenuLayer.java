public class MenuLayer {
}
