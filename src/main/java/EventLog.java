public class EventLog {
}
