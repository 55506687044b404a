package uno.anahata.mapacho.common.io;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Writes every byte to the wrapped stream and to a temp file beside the cache target. Closing
 * moves the temp file onto the target, unless a write or the flush of the wrapped stream failed:
 * then the temp file is deleted, so the cache only holds what a client got whole.
 */
public class CachingOutputStream extends OutputStream {
    private final OutputStream out;
    private final File cacheTarget;
    private final File temp;
    private final OutputStream cache;
    private boolean failed;

    public CachingOutputStream(OutputStream out, File cacheTarget) throws IOException {
        this.out = out;
        this.cacheTarget = cacheTarget;
        this.temp = File.createTempFile(cacheTarget.getName(), ".tmp", cacheTarget.getParentFile());
        this.cache = new BufferedOutputStream(new FileOutputStream(temp));
    }

    @Override
    public void write(int b) throws IOException {
        write(new byte[]{(byte) b}, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        try {
            out.write(b, off, len);
        } catch (IOException e) {
            failed = true;
            throw e;
        }
        cache.write(b, off, len);
    }

    /**
     * The temp file is moved onto the cache target after a flush of the wrapped stream, but
     * before closing it completes the client's response.
     */
    @Override
    public void close() throws IOException {
        cache.close();
        try {
            if (!failed) {
                out.flush();
                Files.move(temp.toPath(), cacheTarget.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            Files.deleteIfExists(temp.toPath());
            out.close();
        }
    }
}
