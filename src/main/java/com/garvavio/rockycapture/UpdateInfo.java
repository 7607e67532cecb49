package com.garvavio.rockycapture;

/**
 * The latest release as the update server describes it: version name, download url and release
 * notes. UpdateInfoService fills it from the reply's "version", "url" and "description" keys.
 */
public class UpdateInfo {
    private String version;
    private String url;
    private String description;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
