public class CityUtil {
}
