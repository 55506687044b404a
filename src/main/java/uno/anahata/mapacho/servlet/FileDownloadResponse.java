/*
 * Serves one file: the constructor records its modification date and length up front, and the file
 * is opened only when the body is read.
 */
package uno.anahata.mapacho.servlet;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Date;

/**
 * Streams a file, with its last modification date and length.
 */
public class FileDownloadResponse extends DownloadResponse {
    private final File file;

    public FileDownloadResponse(File file) {
        this.file = file;
        setLastModified(new Date(file.lastModified()));
        contentLength = file.length();
    }

    @Override
    protected InputStream getInputStream() throws Exception {
        // Gives null instead of throwing if the file vanished after construction; the date and
        // length were already taken then.
        return file.exists() ? new FileInputStream(file) : null;
    }
}
