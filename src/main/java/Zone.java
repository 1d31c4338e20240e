public class Zone {
}
