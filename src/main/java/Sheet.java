public class Sheet {
}
