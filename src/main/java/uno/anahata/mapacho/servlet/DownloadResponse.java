/*
 * Streams one downloadable resource to an HTTP servlet response, and subclasses supply the bytes
 * through getInputStream. sendResponse opens that stream. It answers 404 when the stream is null
 * and 304 when the client's If-Modified-Since is not older than lastModified. Otherwise it wraps
 * the response stream through getOutputStream, sets the headers from the fields and copies the
 * body. Callers set pack, gz, cacheTarget and the header fields through the setters before calling
 * sendResponse, since getOutputStream reads them and rewrites the length fields.
 */
package uno.anahata.mapacho.servlet;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.zip.Deflater;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipParameters;
import org.apache.commons.compress.compressors.pack200.Pack200CompressorOutputStream;
import org.apache.commons.compress.compressors.pack200.Pack200Strategy;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uno.anahata.mapacho.common.io.CachingOutputStream;

public abstract class DownloadResponse {
    private static final Logger log = LoggerFactory.getLogger(DownloadResponse.class);
    
    //file fields
    protected Date lastModified;
    protected String mimeType;
    /**
     * Byte length sent as Content-Length; zero means no header is set, and getOutputStream moves
     * the value into realContentLength whenever the body is recompressed.
     */
    protected long contentLength;
    /**
     * Length of the uncompressed source, filled only when pack or gz is on and sent as the
     * Real-Content-Length header.
     */
    protected long realContentLength;
    /**
     * Sent as-is as Content-Encoding; it only labels the body and does not by itself compress
     * anything, which pack and gz control.
     */
    protected String contentEncoding;
	
	
    
 	//jnlp specific
    protected String versionId;

    /**
     * When true, the body is Pack200-packed in memory on its way out.
     */
    protected boolean pack = false;

    /**
     * When true, the body is gzipped at best compression on its way out, after any packing.
     */
    protected boolean gz = false;
    
    /**
     * When non-null, the raw response stream is wrapped in a CachingOutputStream aimed at this
     * file, innermost, so it receives the final, already compressed bytes.
     */
    protected File cacheTarget;

    protected DownloadResponse() {

    }
    
    public void setLastModified(Date lm){
        //this line constraints this date to mimic seconds resolution
        //because that's what the client sends in if-modified-since
        if(lm!=null){
            // Integer division drops the milliseconds, e.g. 1700000000123 becomes 1700000000000,
            // so a client echoing the same second is not judged older.
            lm=new Date(lm.getTime()/1000*1000);
        }
        this.lastModified=lm;
        
    }
    /**
     * Each wrapper goes around the previous one, so the last one added sees the data first: with
     * both flags set, bytes go through Pack200, then gzip, then the caching stream and the client.
     */
    private OutputStream getOutputStream(HttpServletResponse resp) throws IOException {

        OutputStream os = resp.getOutputStream();
        
        if(cacheTarget!=null){
            os = new CachingOutputStream(os, cacheTarget);
        }
        
        if (gz) {
            log.debug("Streaming: " + this + " will gz with commons gz");
            GzipParameters gzParams = new GzipParameters();
            gzParams.setCompressionLevel(Deflater.BEST_COMPRESSION);
            os = new GzipCompressorOutputStream(os, gzParams);
           
        }
        if (pack) {
            log.debug("Streaming: " + this + " will pack");
            os = new Pack200CompressorOutputStream(os, Pack200Strategy.IN_MEMORY);
            
        }
        // The size of a recompressed body is not known in advance, so the source length is kept as
        // realContentLength and contentLength is zeroed to suppress Content-Length; e.g. a
        // 500000-byte jar gives realContentLength 500000 and no Content-Length.
        if (pack || gz) {
            realContentLength = contentLength;
            contentLength = 0;
        }
        return os;
    }

    public void sendResponse(DownloadRequest dr, HttpServletResponse resp) throws IOException, ServletException {
        // the output stream is opened only once a body is sent, so a 404 or 304 caches nothing, and
        // before the headers as it adjusts the content length for packed / gzipped streams
        try (InputStream is = getInputStream()) {
            if (is == null) {
                log.debug("Not Found " + dr);
                resp.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            } else if (dr.getIfModifiedSince() != null) {
                // The body is sent only when the resource is strictly newer than the client's
                // date; an equal or older date gives 304.
                if (lastModified.after(dr.getIfModifiedSince())) {
                    // content is newer - ok
                } else {
                    log.debug("Not modified " + this);
                    resp.sendError(HttpServletResponse.SC_NOT_MODIFIED);
                    return;
                }
            }
            // Closing this stream at the end of the block finishes the compressors, so the packed
            // and gzipped output is complete before the input is closed.
            try (OutputStream os = getOutputStream(resp)) {
                if (lastModified != null) {
                    log.debug("Last-Modified: " + lastModified);
                    resp.setDateHeader("Last-Modified", lastModified.getTime());
                }
                if (versionId != null) {
                    log.debug("x-java-jnlp-version-id: " + versionId);
                    resp.setHeader("x-java-jnlp-version-id", versionId);
                }
                // Zero, whether forced by getOutputStream for recompressed bodies or left by a
                // subclass, omits the header.
                if (contentLength != 0) {
                    log.debug("Content-Length: " + contentLength);
                    resp.setContentLengthLong(contentLength);
                }
                if(realContentLength!=0){
                    log.debug("Real-Content-Length:" + realContentLength);
                    resp.setHeader("Real-Content-Length", (realContentLength+"")); 
                }
                if (contentEncoding != null) {
                    log.debug("Content-Encoding: " + contentEncoding);
                    resp.setHeader("Content-Encoding", contentEncoding);
                }
                if (mimeType != null) {
                    log.debug("Content-Type (MimeType): " + mimeType);
                    resp.setContentType(mimeType);
                }

                log.debug("Streaming: " + is);
                IOUtils.copy(is, os);
            }
        } catch (Exception e) {
            log.error("Exception in sendResponse", e);
           // Any failure, including one from getInputStream or the copy, is logged and rethrown as
           // ServletException.
           throw new ServletException(e);
        }
    }

    /**
     * Returns the resource bytes, or null when the resource does not exist, which sendResponse
     * answers with 404.
     */
    protected abstract InputStream getInputStream() throws Exception;

    @Override
    public String toString() {
        return  " , lastModified=" + lastModified + ", mimeType=" + mimeType + ", contentLength=" + contentLength + '}';
    }

    /**
     * @return the lastModified
     */
    public Date getLastModified() {
        return lastModified;
    }

    /**
     * @return the mimeType
     */
    public String getMimeType() {
        return mimeType;
    }

    /**
     * @return the contentLength
     */
    public long getContentLength() {
        return contentLength;
    }

    /**
     * @return the realContentLength
     */
    public long getRealContentLength() {
        return realContentLength;
    }

    /**
     * @return the contentEncoding
     */
    public String getContentEncoding() {
        return contentEncoding;
    }

    /**
     * @return the versionId
     */
    public String getVersionId() {
        return versionId;
    }

    /**
     * @param mimeType the mimeType to set
     */
    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    /**
     * @param contentEncoding the contentEncoding to set
     */
    public void setContentEncoding(String contentEncoding) {
        this.contentEncoding = contentEncoding;
    }

    /**
     * @param versionId the versionId to set
     */
    public void setVersionId(String versionId) {
        this.versionId = versionId;
    }

    /**
     * @param pack the pack to set
     */
    public void setPack(boolean pack) {
        this.pack = pack;
    }

    /**
     * @return the pack
     */
    public boolean isPack() {
        return pack;
    }

    /**
     * @param gz the gz to set
     */
    public void setGz(boolean gz) {
        this.gz = gz;
    }

    /**
     * @return the gz
     */ 
    public boolean isGz() {
        return gz;
    }

    /**
     * @param cacheTarget the cacheTarget to set
     */
    public void setCacheTarget(File cacheTarget) {
        this.cacheTarget = cacheTarget;
    }

    /**
     * @return the cacheTarget
     */
    public File getCacheTarget() {
        return cacheTarget;
    }
    
    
}
