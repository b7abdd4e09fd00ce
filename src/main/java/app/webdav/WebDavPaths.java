package app.webdav;

import com.telvira.android.entity.DriveEntity;

import app.dav.client.DavResource;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * URLs of the resources a WebDAV drive lists. getUrl and getParentUrl give decoded paths;
 * encodeUrl percent-encodes them for a request.
 */
public class WebDavPaths {

    /** The drive's scheme and host with the resource's path. */
    public static String getUrl(DriveEntity drive, DavResource resource) throws MalformedURLException {
        URL url = new URL(drive.getUrl());
        return url.getProtocol() + "://" + url.getAuthority() + resource.getPath();
    }

    /** The URL of the folder holding the resource, without a trailing slash. */
    public static String getParentUrl(DriveEntity drive, DavResource resource) throws MalformedURLException {
        String url = getUrl(drive, resource);
        if (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url.substring(0, url.lastIndexOf('/'));
    }

    public static String encodeUrl(String path) throws MalformedURLException {
        URL url = new URL(path);
        try {
            return new URI(url.getProtocol(), url.getAuthority(), url.getPath(), url.getQuery(), null).toASCIIString();
        } catch (URISyntaxException e) {
            throw new MalformedURLException(e.getMessage());
        }
    }
}
