/*
 * Parses a KML stream into a DOM with the JDK parser and walks every Placemark element, in any
 * namespace, in document order. read does the whole pass: first finds a descendant by local name,
 * and parseCoordinates turns one coordinates text per placemark into Points.
 */
package com.garvavio.androidkml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Reads a KML document into Placemarks and hands them to the callback before read returns.
 * A placemark keeps its name and its first polygon's outer ring, or its first line string, as
 * the polygon; a Point geometry becomes its point. Placemarks without these are left out.
 */
public class KmlReader {
    public interface Callback {
        void onDocumentParsed(List<Placemark> placemarks);
    }

    private final Callback callback;

    public KmlReader(Callback callback) {
        this.callback = callback;
    }

    public void read(InputStream stream) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // The "*" lookups below match local names, which a parser that is not namespace-aware
        // leaves unset, so without this no Placemark would be found.
        factory.setNamespaceAware(true);
        DocumentBuilder builder = factory.newDocumentBuilder();
        // Every external entity or DTD the document names is read as empty text, so parsing never
        // opens it.
        builder.setEntityResolver(new EntityResolver() {
            @Override
            public InputSource resolveEntity(String publicId, String systemId) {
                return new InputSource(new StringReader(""));
            }
        });
        Document doc = builder.parse(stream);
        List<Placemark> placemarks = new ArrayList<Placemark>();
        NodeList nodes = doc.getElementsByTagNameNS("*", "Placemark");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element element = (Element) nodes.item(i);
            Placemark placemark = new Placemark();
            Element name = first(element, "name");
            if (name != null) {
                placemark.name = name.getTextContent().trim();
            }
            Element ring = first(element, "outerBoundaryIs");
            Element line = first(element, "LineString");
            Element point = first(element, "Point");
            // Fixed order: outer ring, then line string, then point. Lookups search all
            // descendants, so coordinates inside the ring's LinearRing are found.
            Element geometry = ring != null ? ring : (line != null ? line : point);
            Element coordinates = geometry == null ? null : first(geometry, "coordinates");
            if (coordinates == null) {
                continue;
            }
            List<Point> points = parseCoordinates(coordinates.getTextContent());
            // Reference comparison, true only when no ring or line string exists. A point without
            // a readable tuple is dropped; a ring or line without one still yields an empty
            // polygon.
            if (geometry == point) {
                if (points.isEmpty()) {
                    continue;
                }
                placemark.setPoint(points.get(0));
            } else {
                placemark.setPolygon(points);
            }
            placemarks.add(placemark);
        }
        callback.onDocumentParsed(placemarks);
    }

    private static Element first(Element parent, String tag) {
        NodeList list = parent.getElementsByTagNameNS("*", tag);
        return list.getLength() > 0 ? (Element) list.item(0) : null;
    }

    /** KML tuples are "lon,lat[,alt]", separated by white space. */
    private static List<Point> parseCoordinates(String text) {
        List<Point> points = new ArrayList<Point>();
        // Blank text splits into one empty tuple, which the length check skips. A non-numeric
        // value throws out of read before the callback runs.
        for (String tuple : text.trim().split("\\s+")) {
            String[] v = tuple.split(",");
            if (v.length < 2) {
                continue;
            }
            double height = v.length > 2 ? Double.parseDouble(v[2]) : 0;
            // "12.5,41.9,30" becomes latitude 41.9, longitude 12.5, height 30; a missing altitude
            // is 0.
            points.add(new Point(Double.parseDouble(v[1]), Double.parseDouble(v[0]), height));
        }
        return points;
    }
}
