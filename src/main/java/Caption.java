public class Caption {
}
