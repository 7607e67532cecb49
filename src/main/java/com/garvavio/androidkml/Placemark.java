package com.garvavio.androidkml;

import java.util.ArrayList;
import java.util.List;

/**
 * A KML placemark: its name and either a polygon (an outer ring or a line string) or a point.
 * The polygon stays null for a point placemark.
 */
public class Placemark {
    String name;
    private List<Point> polygon;
    private Point point;

    public Placemark() {
    }

    public String getName() {
        return name;
    }

    public List<Point> getPolygon() {
        return polygon;
    }

    public void setPolygon(List<Point> polygon) {
        this.polygon = polygon;
    }

    public void addPolygonPoint(Point p) {
        if (polygon == null) {
            polygon = new ArrayList<Point>();
        }
        polygon.add(p);
    }

    public Point getPoint() {
        return point;
    }

    public void setPoint(Point point) {
        this.point = point;
    }
}
