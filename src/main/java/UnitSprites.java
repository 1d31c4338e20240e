public class UnitSprites {
}
