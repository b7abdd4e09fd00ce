// Stand-in for sardine-android's DavResource (not served by Maven Central): one <response> of a
// PROPFIND multistatus answer, with the properties the app reads.
package app.dav.client;

import java.net.URI;
import java.util.Date;

public class DavResource {

    private final URI href;
    private final int statusCode;
    private final String contentType;
    private final long contentLength;
    private final String etag;
    private final Date modified;
    private final boolean directory;

    public DavResource(URI href, int statusCode, String contentType, long contentLength, String etag, Date modified, boolean directory) {
        this.href = href;
        this.statusCode = statusCode;
        this.contentType = contentType;
        this.contentLength = contentLength;
        this.etag = etag;
        this.modified = modified;
        this.directory = directory;
    }

    public URI getHref() {
        return href;
    }

    /** The decoded path of the href. */
    public String getPath() {
        return href.getPath();
    }

    /** The last segment of the decoded path, without the trailing slash of a folder. */
    public String getName() {
        String path = getPath();
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getContentType() {
        return contentType;
    }

    public long getContentLength() {
        return contentLength;
    }

    public String getEtag() {
        return etag;
    }

    public Date getModified() {
        return modified;
    }

    public boolean isDirectory() {
        return directory;
    }
}
