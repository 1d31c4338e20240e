public class Chain {
}
