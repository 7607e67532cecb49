// Stand-in for NASA WorldWind Android (3D globe renderer): keeps the layers, camera and paths, draws nothing.
package gov.nasa.worldwind.render;

/** Where an image comes from: an Android resource id or a URL. Nothing is loaded. */
public class ImageSource {

    public static ImageSource fromResource(int id) {
        return new ImageSource();
    }

    public static ImageSource fromUrl(String urlString) {
        return new ImageSource();
    }
}
