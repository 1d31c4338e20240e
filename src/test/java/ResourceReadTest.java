/*
 * Reads the library file gamelib.0 raw and checks each archive it holds against what the engine
 * loads from it. For each non-negative entry in the library's table of 46 offsets, loadJob must
 * yield as many values as the int at that offset says. Its reader must also stop exactly where the
 * next-higher offset, or the end of the file, begins.
 */
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.util.Arrays;
import org.junit.Test;

/**
 * An archive of the library read through DataReader type 3 returns the entries its
 * header says, and its entries' readers take exactly the bytes the archive holds.
 */
public class ResourceReadTest {

    @Test
    public void everyArchiveDecodesTheEntriesItsHeaderSays() throws Exception {
        Emulator.start();
        DataInputStream in = new DataInputStream(ResourceReadTest.class.getResourceAsStream("/gamelib.0"));
        // When the first int is 0, the next one counts the 8 header bytes too, so the body is that
        // size less 8; any other first int gives an empty buffer.
        byte[] file = new byte[in.readInt() == 0 ? in.readInt() - 8 : 0];
        in.readFully(file);
        DataInputStream data = new DataInputStream(new java.io.ByteArrayInputStream(file));
        synchronized (GameEngine.lock) {
            ScreenData lib = GameEngine.getLoadData();
            int[] offsets = lib.owner.values;
            assertEquals(46, offsets.length);
            int[] sorted = offsets.clone();
            Arrays.sort(sorted);
            for (int n = 0; n < offsets.length; n++) {
                // Entries with a negative offset are not checked.
                if (offsets[n] < 0)
                    continue;
                int end = file.length;
                // Smallest offset above this one, e.g. offsets 0, 120, 300 in a 500-byte body: 120
                // ends at 300, 300 ends at 500.
                for (int o : sorted)
                    if (o > offsets[n] && o < end)
                        end = o;
                // Rewinds to byte 0 of the body before skipping, so each archive is read from its
                // own offset.
                data.reset();
                data.skip(offsets[n]);
                Job job = GameEngine.loadJob(n, (short) 0, 0, lib);
                assertEquals("entries of archive " + n, data.readInt(), job.reader.values.length);
                assertEquals("end of archive " + n, end, job.reader.position);
                GameEngine.releaseJob(job);
            }
        }
    }
}
