import javax.microedition.lcdui.Image;

/**
 * Bitmap backed by an image resource.
 */
public class ImageTile extends Bitmap {
    public Image image;

    public ImageTile() {
    }

    /**
     * Loads the image named by {@code source}, adding a leading slash when missing.
     */
    public ImageTile(CharString source) {
        String name = new String(GameEngine.getBytes(source));
        String path = name;
        if (name.charAt(0) != '/') {
            path = new StringBuffer().append('/').append(name).toString();
        }
        try {
            image = Image.createImage(path);
        } catch (Exception e) {
        }
        if (image != null) {
            this.width = (short)image.getWidth();
            this.height = (short)image.getHeight();
        }
    }

    /**
     * Assembles the image bytes from blocks read from {@code br}.
     */
    public void load(TreeNode br) {
        int readU16 = GameEngine.readObject(br.parent);
        short version = GameEngine.readVarShort(br);
        short flags = GameEngine.readVarShort(br);
        boolean keepData = GameEngine.readVarShort(br.parent) != 0;
        int size = 33;
        int headerSize = version * 3;
        if (version > 0) {
            headerSize += 12;
            size = headerSize + 33;
        }
        if (flags > 0) {
            size += flags + 12;
            readU16 -= flags + 4;
        }
        byte[] qrTileData = new byte[size + (readU16 + 4 - 21 + 10 + 4)];
        int writtenBytes = GameEngine.writeStringUtf16("\u0089PNG\r\n\u001a\n\u0000\u0000\u0000\rIHDR", qrTileData, 0);
        GameEngine.writeBlock(qrTileData, writtenBytes, 17, br);
        writtenBytes += 17 + headerSize;
        if (flags > 0) {
            qrTileData[writtenBytes++] = 0;
            qrTileData[writtenBytes++] = 0;
            qrTileData[writtenBytes++] = (byte)(flags >>> 8);
            qrTileData[writtenBytes++] = (byte)flags;
            writtenBytes = GameEngine.writeStringUtf16("tRNS", qrTileData, writtenBytes);
            GameEngine.writeBlock(qrTileData, writtenBytes, flags + 4, br);
            writtenBytes += flags + 4;
        }
        GameEngine.writeBlock(qrTileData, writtenBytes, 4, br);
        writtenBytes = GameEngine.writeStringUtf16("IDAT", qrTileData, writtenBytes + 4);
        GameEngine.writeBlock(qrTileData, writtenBytes, readU16 - 21, br);
        GameEngine.writeStringUtf16("\u0000\u0000\u0000\u0000IEND\u00aeB", qrTileData, writtenBytes + (readU16 - 21));
        byte[] tpData = (byte[])GameEngine.readValue((byte)33, false, br);
        if (tpData != null) {
            GameEngine.setPixels(qrTileData, tpData, this);
        } else {
            GameEngine.setPixels(qrTileData, null, this);
        }
        if (!keepData) {
            qrTileData = null;
        }
        this.data = qrTileData;
    }
}
