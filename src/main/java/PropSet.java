public class PropSet {
}
