/**
 * Metrics of a font (StreamedSprite.extra): values[0] advance of a character
 * the font lacks, values[1] line height, values[2] leading below the glyphs.
 */
public class ExtraData {
    public byte[] values;
}
