public class Glyph {
}
