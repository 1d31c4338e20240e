public class Budget {
}
