package uno.anahata.mapacho.servlet;

import java.io.File;
import java.util.Date;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * A jar request of the JNLP version-based download protocol. The version v of /app/foo.jar is
 * stored in the web app as /app/foo__Vv.jar and/or /app/foo__Vv.jar.pack.gz, and cached under the
 * same file name in the jar cache directory.
 */
public class DownloadRequest {
    private final ServletContext servletContext;
    private final String path;
    private final String requestedVersion;
    private final String currentVersion;
    private final Date ifModifiedSince;

    public DownloadRequest(ServletContext servletContext, HttpServletRequest req) {
        this.servletContext = servletContext;
        this.path = req.getServletPath();
        this.requestedVersion = req.getParameter("version-id");
        this.currentVersion = req.getParameter("current-version-id");
        long ims = req.getDateHeader("If-Modified-Since");
        this.ifModifiedSince = ims == -1 ? null : new Date(ims);
    }

    public String getPath() {
        return path;
    }

    public String getRequestedVersion() {
        return requestedVersion;
    }

    public String getCurrentVersion() {
        return currentVersion;
    }

    public Date getIfModifiedSince() {
        return ifModifiedSince;
    }

    /**
     * @return the path without its .jar extension, e.g. /app/foo for /app/foo.jar
     */
    private String getBasePath() {
        return path.substring(0, path.length() - ".jar".length());
    }

    /**
     * @return the versioned path of the requested version, e.g. /app/foo__V2.0.jar
     */
    public String getJarPath() {
        return getBasePath() + "__V" + requestedVersion + ".jar";
    }

    /**
     * @return the web app file at the given path, or null if there is none
     */
    private File getWebAppFile(String webAppPath) {
        String realPath = servletContext.getRealPath(webAppPath);
        return realPath != null && new File(realPath).isFile() ? new File(realPath) : null;
    }

    public File getRequestedVersionJarFile() {
        return getWebAppFile(getJarPath());
    }

    public File getRequestedVersionJarPackGzFile() {
        return getWebAppFile(getJarPath() + ".pack.gz");
    }

    public boolean isJarExists() {
        return getRequestedVersionJarFile() != null || getRequestedVersionJarPackGzFile() != null;
    }

    /**
     * @return the cache file with the given name suffix, e.g. foo__V1.0.jar for "__V1.0.jar"
     */
    private File getCacheFile(String suffix) {
        return new File(MapachoServlet.getJarCacheDir(), new File(getBasePath()).getName() + suffix);
    }

    public File getRequestedVersionCacheJarFile() {
        return getCacheFile("__V" + requestedVersion + ".jar");
    }

    public File getRequestedVersionCacheJarPackGzFile() {
        return new File(getRequestedVersionCacheJarFile().getPath() + ".pack.gz");
    }

    public File getCurrentVersionCacheJarFile() {
        return getCacheFile("__V" + currentVersion + ".jar");
    }

    public File getCacheDiffFile() {
        return getCacheFile("__V" + currentVersion + "__V" + requestedVersion + ".jardiff");
    }

    public File getCacheDiffPackGzFile() {
        return new File(getCacheDiffFile().getPath() + ".pack.gz");
    }

    @Override
    public String toString() {
        return "DownloadRequest{path=" + path + ", requestedVersion=" + requestedVersion + ", currentVersion=" + currentVersion + '}';
    }
}
