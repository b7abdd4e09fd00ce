// Stand-in for the WebDAV client of sardine-android (its Sardine interface), which Maven Central
// does not serve. Only the calls the app makes; DavClientImpl does them over OkHttp.
package app.dav.client;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public interface DavClient {

    void setCredentials(String username, String password);

    /** PROPFIND with depth 1: the folder itself and its direct children. */
    List<DavResource> list(String url) throws IOException;

    boolean exists(String url) throws IOException;

    void createDirectory(String url) throws IOException;

    void delete(String url) throws IOException;

    void move(String sourceUrl, String destinationUrl, boolean overwrite) throws IOException;

    void put(String url, File file, String contentType) throws IOException;

    /** The caller closes the stream. */
    InputStream get(String url) throws IOException;
}
