// Stand-in for sardine-android's OkHttpSardine (not served by Maven Central): the WebDAV calls the
// app makes (PROPFIND, MKCOL, PUT, GET, MOVE, DELETE) over OkHttp, with HTTP Basic credentials.
package app.dav.client.impl;

import app.dav.client.DavClient;
import app.dav.client.DavResource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;

import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DavClientImpl implements DavClient {

    private static final String DAV = "DAV:";
    private static final String PROPFIND_BODY = "<?xml version=\"1.0\" encoding=\"utf-8\"?><d:propfind xmlns:d=\"DAV:\"><d:allprop/></d:propfind>";

    private final OkHttpClient client = new OkHttpClient();
    private String authorization;

    @Override
    public void setCredentials(String username, String password) {
        authorization = username == null ? null : Credentials.basic(username, password == null ? "" : password);
    }

    private Request.Builder request(String url) {
        Request.Builder builder = new Request.Builder().url(HttpUrl.get(url));
        if (authorization != null) {
            builder.header("Authorization", authorization);
        }
        return builder;
    }

    private Response execute(Request request) throws IOException {
        Response response = client.newCall(request).execute();
        if (!response.isSuccessful()) {
            response.close();
            throw new IOException(request.method() + " " + request.url() + " failed: " + response.code() + " " + response.message());
        }
        return response;
    }

    private Response propfind(String url, String depth) throws IOException {
        RequestBody body = RequestBody.create(PROPFIND_BODY, MediaType.get("text/xml; charset=utf-8"));
        return client.newCall(request(url).header("Depth", depth).method("PROPFIND", body).build()).execute();
    }

    @Override
    public List<DavResource> list(String url) throws IOException {
        try (Response response = propfind(url, "1")) {
            if (response.code() != 207) {
                throw new IOException("PROPFIND " + url + " failed: " + response.code() + " " + response.message());
            }
            return parse(response.request().url().uri(), response.body().byteStream());
        }
    }

    @Override
    public boolean exists(String url) throws IOException {
        try (Response response = propfind(url, "0")) {
            if (response.code() == 404) {
                return false;
            }
            if (!response.isSuccessful()) {
                throw new IOException("PROPFIND " + url + " failed: " + response.code() + " " + response.message());
            }
            return true;
        }
    }

    @Override
    public void createDirectory(String url) throws IOException {
        execute(request(url).method("MKCOL", null).build()).close();
    }

    @Override
    public void delete(String url) throws IOException {
        execute(request(url).delete().build()).close();
    }

    @Override
    public void move(String sourceUrl, String destinationUrl, boolean overwrite) throws IOException {
        execute(request(sourceUrl).header("Destination", HttpUrl.get(destinationUrl).toString())
                .header("Overwrite", overwrite ? "T" : "F").method("MOVE", null).build()).close();
    }

    @Override
    public void put(String url, File file, String contentType) throws IOException {
        MediaType mediaType = contentType == null ? null : MediaType.parse(contentType);
        execute(request(url).put(RequestBody.create(file, mediaType)).build()).close();
    }

    @Override
    public InputStream get(String url) throws IOException {
        return execute(request(url).get().build()).body().byteStream();
    }

    private static List<DavResource> parse(URI base, InputStream stream) throws IOException {
        Document document;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            document = factory.newDocumentBuilder().parse(stream);
        } catch (Exception e) {
            throw new IOException("PROPFIND answer is not a multistatus document", e);
        }
        List<DavResource> resources = new ArrayList<>();
        NodeList responses = document.getElementsByTagNameNS(DAV, "response");
        for (int i = 0; i < responses.getLength(); i++) {
            Element response = (Element) responses.item(i);
            URI href = base.resolve(child(response, "href"));
            // A status on the response itself wins; otherwise the status of the first propstat.
            int statusCode = statusCode(child(response, "status"));
            Element prop = null;
            NodeList propstats = response.getElementsByTagNameNS(DAV, "propstat");
            for (int j = 0; j < propstats.getLength(); j++) {
                Element propstat = (Element) propstats.item(j);
                int code = statusCode(text(propstat, "status"));
                if (prop == null || code == 200) {
                    prop = (Element) propstat.getElementsByTagNameNS(DAV, "prop").item(0);
                    if (statusCode == -1 || code == 200) {
                        statusCode = code;
                    }
                }
            }
            String length = prop == null ? null : text(prop, "getcontentlength");
            boolean directory = prop != null && prop.getElementsByTagNameNS(DAV, "collection").getLength() > 0;
            resources.add(new DavResource(href, statusCode, prop == null ? null : text(prop, "getcontenttype"),
                    length == null ? -1 : Long.parseLong(length), prop == null ? null : text(prop, "getetag"),
                    prop == null ? null : date(text(prop, "getlastmodified")), directory));
        }
        return resources;
    }

    private static String text(Element element, String name) {
        NodeList nodes = element.getElementsByTagNameNS(DAV, name);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
    }

    // The text of a direct child: a response's own href and status, not those nested in propstat.
    private static String child(Element element, String name) {
        for (org.w3c.dom.Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && DAV.equals(node.getNamespaceURI()) && name.equals(node.getLocalName())) {
                return node.getTextContent().trim();
            }
        }
        return null;
    }

    // "HTTP/1.1 200 OK" gives 200; a missing status gives -1.
    private static int statusCode(String status) {
        if (status == null) {
            return -1;
        }
        String[] parts = status.split(" ");
        return parts.length > 1 ? Integer.parseInt(parts[1]) : -1;
    }

    private static Date date(String value) {
        if (value == null) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            return format.parse(value);
        } catch (ParseException e) {
            return null;
        }
    }
}
