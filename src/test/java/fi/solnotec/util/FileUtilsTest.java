/*
 * Exercises FileUtils in three areas: path-name extension helpers, stream reading with optional
 * progress and cancellation, and copying that returns a byte count or -1. It also covers file save
 * and load with an overwrite flag. Files are written under a JUnit TemporaryFolder rule, so each
 * test starts in a fresh directory.
 */
package fi.solnotec.util;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;

public class FileUtilsTest {
    /**
     * The rule creates a new root before each test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * Builds a repeatable pattern whose values run 1 to 251, so no byte is zero. A zero in the
     * output can then only come from padding, never from the source.
     */
    private static byte[] data(int size) {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            data[i] = (byte) (i % 251 + 1);
        }
        return data;
    }

    @Test
    public void extensions() {
        assertEquals(".gz", FileUtils.getExtension("/tmp/a.tar.gz", true));
        assertEquals("gz", FileUtils.getExtension("a.tar.gz", false));
        // A name that starts with its only dot counts as having no extension, with or without a
        // directory in front.
        assertEquals("", FileUtils.getExtension(".hidden", true));
        assertEquals("", FileUtils.getExtension("/home/user/.profile", true));
        // The dot in the directory name v1.2 is not taken as an extension, because the last
        // segment README has none.
        assertEquals("/tmp/v1.2/README", FileUtils.stripExtension("/tmp/v1.2/README"));
        assertEquals("", FileUtils.getExtension("plain", false));
        assertEquals("", FileUtils.getExtension(null, false));
        assertEquals("clip", FileUtils.stripExtension("clip.mp4"));
        assertEquals("plain", FileUtils.stripExtension("plain"));
        assertNull(FileUtils.stripExtension(null));
        // The extension "042" parses as decimal 42. A non-numeric or absent extension gives back
        // the supplied default, here -1.
        assertEquals(42, FileUtils.getExtensionAsInt("frame.042", -1));
        assertEquals(-1, FileUtils.getExtensionAsInt("frame.jpg", -1));
        assertEquals(-1, FileUtils.getExtensionAsInt("frame", -1));
    }

    @Test
    public void readFullyWithAndWithoutProgress() throws IOException {
        byte[] data = data(5000);
        assertArrayEquals(data, FileUtils.readFully(new ByteArrayInputStream(data)));
        // With a length argument only the first 10 bytes of the 5000-byte stream are returned.
        byte[] head = FileUtils.readFully(new ByteArrayInputStream(data), 10);
        assertEquals(10, head.length);
        assertEquals(data[9], head[9]);
        // The stream offers just 3 bytes, so with a requested length of 5, indexes 3 and 4 stay
        // zero.
        byte[] padded = FileUtils.readFully(new ByteArrayInputStream(data, 0, 3), 5);
        assertEquals(0, padded[3]);

        final List<String> progress = new ArrayList<>();
        FileUtils.ProgressListener listener = (loaded, total) -> progress.add(loaded + "/" + total);
        assertArrayEquals(data, FileUtils.readFully(new ByteArrayInputStream(data), listener, 5000));
        // Progress is reported once per 2048-byte chunk: 2048, 4096, then 5000 after the short
        // last chunk. The total passed in is echoed unchanged, including -1 for unknown.
        assertEquals("[2048/5000, 4096/5000, 5000/5000]", progress.toString());
        progress.clear();
        assertArrayEquals(data, FileUtils.readFully(new ByteArrayInputStream(data), listener, -1));
        assertEquals("[2048/-1, 4096/-1, 5000/-1]", progress.toString());

        // Returning false cancels the read. This listener first does so at 4096, so readFully
        // gives null; the same happens when the total is 0.
        FileUtils.ProgressListener cancel = (loaded, total) -> loaded < 4096;
        assertNull(FileUtils.readFully(new ByteArrayInputStream(data), cancel, 5000));
        assertNull(FileUtils.readFully(new ByteArrayInputStream(data), cancel, 0));
    }

    @Test
    public void saveFullyCountsOrFails() throws IOException {
        byte[] data = data(5000);
        FileUtils.ProgressListener go = (loaded, total) -> true;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // saveFully returns the count of bytes copied and writes them all to the output in order.
        // The count is the same whether the total is known, unknown (-1) or the input is empty
        // (0).
        assertEquals(5000, FileUtils.saveFully(new ByteArrayInputStream(data), out, go, 5000));
        assertArrayEquals(data, out.toByteArray());
        assertEquals(5000, FileUtils.saveFully(new ByteArrayInputStream(data), new ByteArrayOutputStream(), go, -1));
        assertEquals(0, FileUtils.saveFully(new ByteArrayInputStream(new byte[0]), new ByteArrayOutputStream(), go, -1));

        // A stream that ends before the declared 6000 bytes is reported as -1.
        assertEquals("less than expected", -1,
            FileUtils.saveFully(new ByteArrayInputStream(data), new ByteArrayOutputStream(), go, 6000));
        assertEquals("cancelled", -1,
            FileUtils.saveFully(new ByteArrayInputStream(data), new ByteArrayOutputStream(), (l, t) -> false, -1));
        // Every write to this stream throws. saveFully reports -1 instead of propagating the
        // exception, with a known or an unknown total.
        OutputStream broken = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException("disk full");
            }
        };
        assertEquals(-1, FileUtils.saveFully(new ByteArrayInputStream(data), broken, go, 5000));
        assertEquals(-1, FileUtils.saveFully(new ByteArrayInputStream(data), broken, go, -1));
    }

    @Test
    public void saveAndLoadFiles() throws IOException {
        File file = new File(mFolder.getRoot(), "data.bin");
        assertTrue(FileUtils.saveFile(file, data(3000), false));
        assertArrayEquals(data(3000), FileUtils.loadFile(file));
        // With overwrite off, an existing file is left intact and false is returned; the next load
        // still sees 3000 bytes.
        assertFalse("no overwrite", FileUtils.saveFile(file, data(10), false));
        assertEquals(3000, FileUtils.loadFile(file).length);
        assertTrue(FileUtils.saveFile(file, data(10), true));
        assertArrayEquals(data(10), FileUtils.loadFile(file));
        // Saving to a path that is a directory returns false even with overwrite on.
        assertFalse("a directory", FileUtils.saveFile(mFolder.getRoot(), data(10), true));
    }
}
