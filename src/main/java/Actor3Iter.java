public class Actor3Iter {
}
