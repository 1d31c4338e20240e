public class CityStatus {
}
