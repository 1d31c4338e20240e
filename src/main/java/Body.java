public class Body {
}
