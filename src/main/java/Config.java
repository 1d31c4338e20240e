public class Config {
}
