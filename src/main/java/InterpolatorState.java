public class InterpolatorState {
}
