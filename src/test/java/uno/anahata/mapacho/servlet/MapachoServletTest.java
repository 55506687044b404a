/*
 * Runs the servlet in an embedded Jetty web app built from the project's web.xml and drives it
 * over real HTTP. Setup writes foo as plain 1.0 and 2.0 jars and as 3.0 only in pack.gz form,
 * whole as 1.0, and bar as 1.0 and 2.0 under lib. The server and jar cache are shared by all
 * tests, so a test that needs a cached jar first serves the full version and waits for the copy.
 */
package uno.anahata.mapacho.servlet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.java.util.jar.Pack200;
import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import uno.anahata.mapacho.common.jardiff.TestJars;

/**
 * Each job through real HTTP against the web app as web.xml joins it.
 */
public class MapachoServletTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    private static Server server;
    private static File app;

    @BeforeClass
    public static void start() throws Exception {
        // newFolder gives webapp/app; the resource base is its parent, so files under app answer
        // to /app/ paths.
        app = tmp.newFolder("webapp", "app");
        new File(app, "lib").mkdir();
        TestJars.write(new File(app, "foo__V1.0.jar"), "a.txt", "one", "b.txt", "kept");
        TestJars.write(new File(app, "foo__V2.0.jar"), "a.txt", "two", "b.txt", "kept", "c.txt", "new");
        TestJars.write(new File(app, "whole__V1.0.jar"), "a.txt", "one", "b.txt", "kept");
        TestJars.write(new File(app, "lib/bar__V1.0.jar"), "a.txt", "one");
        TestJars.write(new File(app, "lib/bar__V2.0.jar"), "a.txt", "two");
        // foo 3.0 exists only packed: the plain jar is written outside the web app, then
        // Pack200-packed and gzipped into it.
        File jar3 = TestJars.write(tmp.newFile("foo3.jar"), "a.txt", "three");
        try (JarFile in = new JarFile(jar3);
                GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(new File(app, "foo__V3.0.jar.pack.gz")))) {
            Pack200.newPacker().pack(in, out);
        }
        WebAppContext webApp = new WebAppContext();
        webApp.setDescriptor("src/main/webapp/WEB-INF/web.xml");
        webApp.setResourceBase(app.getParent());
        webApp.setContextPath("/");
        // Port 0 lets the connector pick a free port, which get reads back.
        server = new Server(0);
        server.setHandler(webApp);
        server.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    /**
     * headers are name and value pairs; the connection opens lazily, so the request goes out when
     * a caller reads the status, a header or the body.
     */
    private static HttpURLConnection get(String path, String... headers) throws IOException {
        int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        HttpURLConnection conn = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
        for (int i = 0; i < headers.length; i += 2) {
            conn.setRequestProperty(headers[i], headers[i + 1]);
        }
        return conn;
    }

    /**
     * Reads a whole pack200-gzip body, which ends after the servlet cached it, then gunzips and
     * unpacks it into a jar file, and returns its entries.
     */
    private static Map<String, String> unpack(HttpURLConnection conn, File jar) throws IOException {
        assertEquals("pack200-gzip", conn.getHeaderField("Content-Encoding"));
        byte[] body = IOUtils.toByteArray(conn.getInputStream());
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(body));
                JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            Pack200.newUnpacker().unpack(in, out);
        }
        return TestJars.read(jar);
    }

    /**
     * Serves a full version so that its plain jar is copied into the cache, and waits for the copy.
     */
    private static void serveFullAndWaitForCache(String path, String jarName) throws Exception {
        assertEquals(200, get(path + "?version-id=1.0").getResponseCode());
        File cached = new File(MapachoServlet.getJarCacheDir(), jarName);
        // Maps the request path to the web app jar, e.g. /app/lib/bar.jar becomes lib/bar.jar,
        // then lib/bar__V1.0.jar.
        long length = new File(app, path.replace("/app/", "").replace(".jar", "__V1.0.jar")).length();
        // Polls up to 100 times at 50 ms until the cached jar has the web app jar's length; on
        // timeout it just stops, and later checks fail instead.
        for (int i = 0; i < 100 && cached.length() != length; i++) {
            Thread.sleep(50);
        }
    }

    @Test
    public void fullJarIsPackedOnTheFlyThenServedFromCache() throws Exception {
        HttpURLConnection conn = get("/app/whole.jar?version-id=1.0");
        assertEquals(200, conn.getResponseCode());
        assertEquals("application/x-java-pack200", conn.getContentType());
        assertEquals("1.0", conn.getHeaderField("x-java-jnlp-version-id"));
        // No cached pack exists yet, so Real-Content-Length carries the size of the plain jar.
        assertEquals(String.valueOf(new File(app, "whole__V1.0.jar").length()), conn.getHeaderField("Real-Content-Length"));
        assertEquals(TestJars.read(new File(app, "whole__V1.0.jar")), unpack(conn, tmp.newFile()));

        HttpURLConnection again = get("/app/whole.jar?version-id=1.0");
        assertEquals("one", unpack(again, tmp.newFile()).get("a.txt"));
        // The second answer comes from the cached pack.gz, so Content-Length is that file's size
        // and Real-Content-Length is absent.
        assertEquals(new File(MapachoServlet.getJarCacheDir(), "whole__V1.0.jar.pack.gz").length(), again.getContentLengthLong());
        assertNull(again.getHeaderField("Real-Content-Length"));
    }

    @Test
    public void packGzVersionIsServedAsIs() throws Exception {
        HttpURLConnection conn = get("/app/foo.jar?version-id=3.0");
        assertEquals("application/x-java-pack200", conn.getContentType());
        assertEquals("pack200-gzip", conn.getHeaderField("Content-Encoding"));
        // Byte-for-byte equality shows the stored pack.gz is sent as it is, not repacked.
        assertArrayEquals(Files.readAllBytes(new File(app, "foo__V3.0.jar.pack.gz").toPath()), IOUtils.toByteArray(conn.getInputStream()));
    }

    @Test
    public void jarDiffFromCurrentVersionButFullJarUnderLib() throws Exception {
        // The diff needs foo 1.0 in the cache as the current version, hence the full serve first.
        serveFullAndWaitForCache("/app/foo.jar", "foo__V1.0.jar");
        HttpURLConnection conn = get("/app/foo.jar?version-id=2.0&current-version-id=1.0");
        assertEquals("application/x-java-archive-diff", conn.getContentType());
        assertEquals("2.0", conn.getHeaderField("x-java-jnlp-version-id"));
        File diff = tmp.newFile();
        // The JarDiff arrives pack200-gzipped; unpacking gives the diff jar that the sample
        // patcher applies to 1.0.
        unpack(conn, diff);
        assertEquals(TestJars.read(new File(app, "foo__V2.0.jar")), TestJars.patch(new File(app, "foo__V1.0.jar"), diff));

        serveFullAndWaitForCache("/app/lib/bar.jar", "bar__V1.0.jar");
        // For bar under lib, the same current-version request gets the full 2.0 jar as pack200
        // rather than a diff.
        HttpURLConnection lib = get("/app/lib/bar.jar?version-id=2.0&current-version-id=1.0");
        assertEquals("application/x-java-pack200", lib.getContentType());
        assertEquals("two", unpack(lib, tmp.newFile()).get("a.txt"));
    }

    @Test
    public void ifModifiedSinceAnswersNotModifiedUnlessOlder() throws Exception {
        String lastModified = get("/app/foo.jar?version-id=3.0").getHeaderField("Last-Modified");
        assertNotNull(lastModified);
        // Sending back the exact Last-Modified value gives 304; a 1970 date is older than the
        // file, so a full 200 follows.
        assertEquals(304, get("/app/foo.jar?version-id=3.0", "If-Modified-Since", lastModified).getResponseCode());
        assertEquals(200, get("/app/foo.jar?version-id=3.0", "If-Modified-Since", "Thu, 01 Jan 1970 00:00:01 GMT").getResponseCode());
    }

    @Test
    public void missingVersionIsNotFoundAndUnversionedGetsPlainFile() throws Exception {
        // No 9.9 file exists, so the versioned request gets 404; the versioned file name requested
        // without version-id reaches the default servlet, which sends the raw bytes.
        assertEquals(404, get("/app/foo.jar?version-id=9.9").getResponseCode());
        HttpURLConnection plain = get("/app/foo__V1.0.jar");
        assertEquals(200, plain.getResponseCode());
        assertArrayEquals(Files.readAllBytes(new File(app, "foo__V1.0.jar").toPath()), IOUtils.toByteArray(plain.getInputStream()));
    }
}
