/*
 * Holds one credited library's title, link and licence text, which stay null until their setters
 * run and are read back unchanged by the getters.
 */
package app.model;

/** A library credited on the licences screen. */
public class LicenseItem {

    private String title;
    private String url;
    private String license;

    public String getTitle() {
        return title;
    }

    /**
     * Returns the title field, so it always gives the same value as getTitle.
     */
    public String getName() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getLicense() {
        return license;
    }

    public void setLicense(String license) {
        this.license = license;
    }
}
