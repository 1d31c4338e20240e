public class MapData {
}
