public class PlayerStats {
}
