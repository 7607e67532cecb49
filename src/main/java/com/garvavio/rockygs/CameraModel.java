package com.garvavio.rockygs;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A camera: image size in pixels, focal length and pixel size in mm, the shortest time between
 * photos in seconds, payload 1 for a camera the aircraft controls (0: none), and extent as a
 * fraction. Built-in cameras have ids 1..38; id 255 is a custom camera.
 */
public class CameraModel {
    /** Preferences file and key of the user's custom cameras, as a JSON list. */
    private static final String PREFS_FILE = "camera_model.xml";
    private static final String PREFS_CAMERA_LIST = "camera_list";

    public String name;
    public int id;
    public int width;
    public int height;
    public double focal_length;
    public double pixel_size;
    public double camera_speed = 2.0;
    public int payload;
    public double extent = 0;

    public CameraModel() {
    }

    public CameraModel(CameraModel m) {
        this(m.name, m.id, m.width, m.height, m.focal_length, m.pixel_size, m.camera_speed, m.payload, m.extent);
    }

    public CameraModel(String name, int id, int width, int height, double focal_length, double pixel_size,
                       double camera_speed, int payload, double extent) {
        this.name = name;
        this.id = id;
        this.width = width;
        this.height = height;
        this.focal_length = focal_length;
        this.pixel_size = pixel_size;
        this.camera_speed = camera_speed;
        this.payload = payload;
        this.extent = extent;
    }

    /** The user's custom cameras in the order they were first saved. */
    public static List<CameraModel> listCameras(Context context) {
        List<CameraModel> list = new ArrayList<CameraModel>();
        try {
            JSONArray array = readList(context);
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                list.add(new CameraModel(o.getString("name"), o.getInt("id"), o.getInt("width"), o.getInt("height"),
                        o.getDouble("focal_length"), o.getDouble("pixel_size"), o.getDouble("camera_speed"),
                        o.getInt("payload"), o.getDouble("extent")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    /** Adds the camera to the list, or replaces the one of the same name. */
    public static void saveCamera(Context context, CameraModel m) {
        try {
            JSONArray array = readList(context);
            JSONObject o = new JSONObject();
            o.put("name", m.name);
            o.put("id", m.id);
            o.put("width", m.width);
            o.put("height", m.height);
            o.put("focal_length", m.focal_length);
            o.put("pixel_size", m.pixel_size);
            o.put("camera_speed", m.camera_speed);
            o.put("payload", m.payload);
            o.put("extent", m.extent);
            int i = 0;
            while (i < array.length() && !m.name.equals(array.getJSONObject(i).getString("name"))) {
                i++;
            }
            array.put(i, o);
            context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).edit()
                    .putString(PREFS_CAMERA_LIST, array.toString()).commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static JSONArray readList(Context context) throws JSONException {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        return new JSONArray(prefs.getString(PREFS_CAMERA_LIST, "[]"));
    }
}
