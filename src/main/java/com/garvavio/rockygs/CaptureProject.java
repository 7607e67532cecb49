package com.garvavio.rockygs;

/**
 * One row of the proj table: id, name and creation time text.
 */
public class CaptureProject {
    public int id;
    public String name;
    public String t;
}
