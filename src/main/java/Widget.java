public class Widget extends Entity {
}
