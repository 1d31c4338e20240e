public abstract class BaseScreen extends PlayScreen {
}
