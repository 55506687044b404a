/*
 * Routes GET requests for jars: each request is parsed into a DownloadRequest, handed to the
 * JarHandler, and the response it builds is sent. init must run first, because it sets the static
 * cache directory that DownloadRequest reads to build cache file paths, and it creates the
 * handler.
 */
package uno.anahata.mapacho.servlet;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Entry point for jar requests. Versioned requests go to the JarHandler; plain ones go to the
 * container's default servlet.
 */
public class MapachoServlet extends HttpServlet {
    /**
     * Static so that DownloadRequest can reach it through getJarCacheDir without a servlet
     * reference; it is null until init runs.
     */
    private static File jarCacheDir;

    private JarHandler jarHandler;

    public static File getJarCacheDir() {
        return jarCacheDir;
    }

    @Override
    public void init() throws ServletException {
        File tempDir = (File) getServletContext().getAttribute(ServletContext.TEMPDIR);
        jarCacheDir = new File(tempDir, "jar-cache");
        jarCacheDir.mkdirs();
        jarHandler = new JarHandler(getServletContext());
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        DownloadRequest dr = new DownloadRequest(getServletContext(), req);
        DownloadResponse response = jarHandler.getDownloadResponse(dr);
        if (response != null) {
            response.sendResponse(dr, resp);
        } else if (dr.getRequestedVersion() == null) {
            getServletContext().getNamedDispatcher("default").forward(req, resp);
        } else {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
    }
}
