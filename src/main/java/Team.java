public class Team {
}
