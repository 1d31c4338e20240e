public class Archive {
}
