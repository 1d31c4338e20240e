public class ObstacleList {
}
