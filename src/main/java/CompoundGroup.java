public class CompoundGroup {
}
