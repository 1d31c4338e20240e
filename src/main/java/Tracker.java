public class Tracker {
}
