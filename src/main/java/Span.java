public class Span {
}
