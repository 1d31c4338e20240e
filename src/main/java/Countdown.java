public class Countdown {
}
