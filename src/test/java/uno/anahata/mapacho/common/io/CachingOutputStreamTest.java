/*
 * Checks the two outcomes of CachingOutputStream. When every write reaches the client, closing
 * leaves the same bytes at the cache target. When the client stream throws, nothing is left
 * behind: neither the target nor the temp file made beside it.
 */
package uno.anahata.mapacho.common.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CachingOutputStreamTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void closedStreamLeavesTheBytesSent() throws Exception {
        File target = new File(tmp.getRoot(), "cached");
        ByteArrayOutputStream client = new ByteArrayOutputStream();
        try (OutputStream out = new CachingOutputStream(client, target)) {
            out.write("ab".getBytes());
            // write(int) goes through the array overload, so this single byte reaches both the
            // client and the cache.
            out.write('c');
        }
        assertEquals("abc", client.toString());
        assertArrayEquals("abc".getBytes(), Files.readAllBytes(target.toPath()));
    }

    @Test
    public void failedClientLeavesNoFile() throws Exception {
        File target = new File(tmp.getRoot(), "cached");
        // Only write(int) is overridden; the inherited array write calls it once per byte, so the
        // first byte already throws.
        OutputStream gone = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException("client went away");
            }
        };
        try (OutputStream out = new CachingOutputStream(gone, target)) {
            out.write("abc".getBytes());
        } catch (IOException expected) {
        }
        assertFalse(target.exists());
        // An empty root shows the temp file was created in the target's folder and then removed.
        assertEquals(0, tmp.getRoot().list().length);
    }
}
