// Stand-in for NASA WorldWind Android (3D globe renderer): keeps what the app gives it, draws nothing.
package gov.nasa.worldwind.render;

public interface Renderable {
}
