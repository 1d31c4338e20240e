public class ExtraData {
}
