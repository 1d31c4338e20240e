public class ScreenConfig {
}
