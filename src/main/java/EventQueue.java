public class EventQueue {
}
