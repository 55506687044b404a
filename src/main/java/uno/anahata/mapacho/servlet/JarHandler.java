/*
 * Decides how to answer a versioned jar request: either the whole requested jar in pack200-gzip
 * encoding, or a JarDiff patch from the client's current version to the requested one.
 * getDownloadResponse decides with isReturnFullJar. For a full jar it sends the first source that
 * exists among a prebuilt .pack.gz, a cached .pack.gz, or the plain jar packed on the fly while it
 * is cached. Diffs are built from plain jars in the cache directory, so both paths also fill the
 * plain-jar cache: synchronously for diffs, on a background thread for full jars. Generated files
 * are written to a temp file in the target directory and then renamed into place.
 */
package uno.anahata.mapacho.servlet;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.jar.JarOutputStream;
import java.util.zip.GZIPInputStream;

import javax.servlet.ServletContext;

import org.apache.commons.compress.java.util.jar.Pack200;
import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uno.anahata.mapacho.common.jardiff.JarDiff;

public class JarHandler {
    private static final Logger log = LoggerFactory.getLogger(JarHandler.class);

    private final ServletContext servletContext;
    private HashMap<String, DownloadResponse> cache;

    /**
     * Returns null for unversioned requests or when neither jar form exists, leaving the caller to
     * handle them.
     */
    public DownloadResponse getDownloadResponse(DownloadRequest dr) throws IOException {

        if (dr.getRequestedVersion() == null) {
            log.debug("Ignoring non versioned jar request " + dr);
            return null;
        }
        if (!dr.isJarExists()) {
            log.error("Could not locate jar in .jar or .pack.gz for " + dr.getJarPath());
            return null;
        }

        log.debug("Processing versioned jar request " + dr);

        boolean returnFullJar = isReturnFullJar(dr);
        File jarFile = dr.getRequestedVersionJarFile();
        File packGzJarFile = dr.getRequestedVersionJarPackGzFile();
        File cacheJarFile = dr.getRequestedVersionCacheJarFile();
        File cacheJarPackGzFile = dr.getRequestedVersionCacheJarPackGzFile();

        log.info("Requested version plain jar cache location: {}", cacheJarFile);
        if (returnFullJar) {
            // populate the plain jar cache in the background
            if (!cacheJarFile.exists()) {
                // A plain jar is copied as is; otherwise only the .pack.gz is available and it is
                // unpacked.
                if (jarFile != null) {
                    log.info("Requested version plain jar not in cache, copying from {} to {}", jarFile, cacheJarFile);
                    copyAsynch(jarFile, cacheJarFile);
                } else {
                    log.info("Requested version plain jar not in cache, unpacking asynchronously {} to {}", packGzJarFile, cacheJarFile);
                    unpackAsynch(packGzJarFile, cacheJarFile);
                }
            }

            // A prebuilt .pack.gz is sent unchanged; only the headers describe its encoding.
            if (packGzJarFile != null) {
                log.info("returning entire jar in pack200-gzip encoding: {}", packGzJarFile);
                FileDownloadResponse ret = new FileDownloadResponse(packGzJarFile);
                ret.setContentEncoding("pack200-gzip");
                ret.setMimeType("application/x-java-pack200");
                ret.setVersionId(dr.getRequestedVersion());
                return ret;
            } else {
                // entire returned jar with no pack.gz
                if (cacheJarPackGzFile.exists()) {
                    log.info("returning entire jar.pack.gz from cache : {}", cacheJarPackGzFile);
                    FileDownloadResponse ret = new FileDownloadResponse(cacheJarPackGzFile);
                    ret.setContentEncoding("pack200-gzip");
                    ret.setMimeType("application/x-java-pack200");
                    ret.setVersionId(dr.getRequestedVersion());
                    return ret;

                } else {
                    log.info("returning entire jar but streaming along the way: {}", jarFile);
                    FileDownloadResponse ret = new FileDownloadResponse(jarFile);

                    //but pack and gz it along the way
                    ret.setPack(true);
                    ret.setGz(true);
                    //store in cache as it goes along
                    ret.setCacheTarget(cacheJarPackGzFile);
                    ret.setContentEncoding("pack200-gzip");
                    ret.setMimeType("application/x-java-pack200");
                    ret.setVersionId(dr.getRequestedVersion());
                    return ret;
                }
            }

        } else {
            // gen jardiff
            //cached?
            File diff = dr.getCacheDiffFile();
            File diffPackGz = dr.getCacheDiffPackGzFile();
            // A cached packed diff is served directly; otherwise an unpacked diff is found or
            // built, then packed and cached while it is sent.
            if (diffPackGz.exists()) {
                log.info("JarDiff pack.gz existed in cache, returning diff {} length={}", diff, diff.length());
                FileDownloadResponse ret = new FileDownloadResponse(diffPackGz);
                ret.setMimeType("application/x-java-archive-diff");
                ret.setContentEncoding("pack200-gzip");
                ret.setVersionId(dr.getRequestedVersion());
                return ret;
            } else if (diff.exists()) {
                // unpacked diff already in cache
            } else {
                // The diff needs the requested version as a plain jar in the cache, so it is made
                // synchronously here, unlike the full-jar path.
                if (!cacheJarFile.exists()) {
                    if (jarFile != null) {
                        FileUtils.copyFile(jarFile, cacheJarFile);
                    } else {
                        log.info("Requested version unpacked jar not in cache, unpacking {} to cache {} to generate JarDiff", packGzJarFile, cacheJarFile);
                        unpack(packGzJarFile, cacheJarFile);
                    }
                    log.info("JarDiff {} not in cache, creating , currentVersionSize={}, requesteVersinSize={} ", diff, dr.getCurrentVersionCacheJarFile().length(), cacheJarFile.length());

                }
                // Skipped when an unpacked diff is already cached, so an existing diff is reused
                // rather than rebuilt.
                makeJarDiff(dr, cacheJarFile, diff);
            } //diff

            //return diff
            FileDownloadResponse ret = new FileDownloadResponse(diff);
            ret.setMimeType("application/x-java-archive-diff");
            ret.setContentEncoding("pack200-gzip");
            ret.setPack(true);
            ret.setGz(true);
            ret.setCacheTarget(diffPackGz);
            ret.setVersionId(dr.getRequestedVersion());
            return ret;

        }
    }

    /**
     * Writes the patch from the client's cached current jar to the requested jar into a temp file
     * beside diff, then replaces diff with it, so the patch appears under its final name only
     * after it is fully written.
     */
    private static void makeJarDiff(DownloadRequest dr, File cacheJarFile, File diff) throws IOException {
        //jardiff
        //todo set as command line param?
        boolean automaticMode = true;
        File diffTemp = File.createTempFile(diff.getName(), ".tmp", diff.getParentFile());
        try (FileOutputStream fos = new FileOutputStream(diffTemp)) {
            JarDiff.createPatch(dr.getCurrentVersionCacheJarFile(), cacheJarFile, fos, automaticMode);
        }
        log.info("JarDiff created in temp file size {}", diffTemp.length());
        FileUtils.deleteQuietly(diff);
        diffTemp.renameTo(diff);
        log.info("JarDiff (not packed) stored in cache {} size={}", diff, diff.length());
    }

    /**
     * Checks run in order and the first match wins. A path containing lib/, a requested version
     * equal to the current one, no current version, or no cached plain jar of the current version
     * all give the full jar; only a cached current jar allows a diff. The requested version is
     * non-null here, so comparing it with a null current version is false and falls through to the
     * null check. E.g. current 1.0 cached and requested 1.1 outside lib/ gives a diff.
     */
    private boolean isReturnFullJar(DownloadRequest dr) {
        boolean returnFullJar = false;

        if (dr.getPath().contains("lib/")) {
            log.info("Request is for lib/ jars, will return entire jar to reduce the chances of javaws bugs");
            returnFullJar = true;
        } else if (dr.getRequestedVersion().equals(dr.getCurrentVersion())) {
            log.info("Request current versionId is same as current version id, returning entire jar");
            returnFullJar = true;
        } else if (dr.getCurrentVersion() == null) {
            log.info("Request current versionId is null, returning entire jar");
            returnFullJar = true;
        } else {
            // current version unpacked in cache?
            // can it be generated?
            File currVersionJar = dr.getCurrentVersionCacheJarFile();
            if (!currVersionJar.exists()) {
                log.info("Current version unpacked jar {} not in cache, returning entire jar {}", currVersionJar);
                returnFullJar = true;
            } else {
                log.info("Current version unpacked jar {} (size = {}) exists in cache, will create jar diff", currVersionJar, currVersionJar.length());
            }
        }

        return returnFullJar;
    }

    /**
     * Fire-and-forget: the caller does not wait and failures are only logged, so the cache file
     * may still be missing on the next request.
     */
    private static void unpackAsynch(final File jarPackGzSource, final File jarDest) {
        new Thread(() -> {
            try {
                unpack(jarPackGzSource, jarDest);
            } catch (Exception e) {
                log.error("Exception in asynchronous unpack operation");
            }
        }).start();
    }

    /**
     * Works like unpackAsynch but for a plain copy; meanwhile the response is served from other
     * files.
     */
    private static void copyAsynch(final File source, final File dest) {
        new Thread(() -> {
            try {
                FileUtils.copyFile(source, dest);
            } catch (Exception e) {
                log.error("Exception in asynchronous unpack operation");
            }
        }).start();
    }

    /**
     * Undoes gzip and then Pack200, the reverse of how the .pack.gz was made, writing a jar into a
     * temp file in the destination directory that then replaces jarDest.
     */
    private static void unpack(File jarPackGzSource, File jarDest) throws IOException {
        File temp = File.createTempFile(jarDest.getName(), ".tmp", jarDest.getParentFile());
        log.info("unpacking {} to {}", jarPackGzSource, jarDest);
        long ts = System.currentTimeMillis();
        try (InputStream in = new BufferedInputStream(new GZIPInputStream(new FileInputStream(jarPackGzSource)))) {
            try (JarOutputStream out = new JarOutputStream(new BufferedOutputStream(new FileOutputStream(temp)))) {
                Pack200.newUnpacker().unpack(in, out);
            }
        }
        FileUtils.deleteQuietly(jarDest);
        temp.renameTo(jarDest);
        ts = System.currentTimeMillis() - ts;
        log.info("unpacking {} to {} took {} ms.", jarPackGzSource, jarDest, ts);
    }

    public JarHandler(ServletContext servletContext) {
        this.servletContext = servletContext;
        this.cache = new HashMap<>();
    }

}
