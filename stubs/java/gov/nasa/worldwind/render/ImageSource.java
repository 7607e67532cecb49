// Stand-in for NASA WorldWind Android (3D globe renderer): keeps what the app gives it, draws nothing.
package gov.nasa.worldwind.render;

/** Where an image comes from: an Android resource id or a URL. Nothing is loaded. */
public class ImageSource {
    private final int resourceId;
    private final String url;

    private ImageSource(int resourceId, String url) {
        this.resourceId = resourceId;
        this.url = url;
    }

    public static ImageSource fromResource(int id) {
        return new ImageSource(id, null);
    }

    public static ImageSource fromUrl(String urlString) {
        return new ImageSource(0, urlString);
    }

    public boolean isUrl() {
        return url != null;
    }

    public int asResource() {
        return resourceId;
    }

    public String asUrl() {
        return url;
    }
}
