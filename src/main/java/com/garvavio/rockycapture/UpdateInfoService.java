/*
 * Fetches update details with one blocking HTTP GET and parses the JSON reply into an UpdateInfo
 * holding version, url and description.
 */
package com.garvavio.rockycapture;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateInfoService {
    private Context context;

    public UpdateInfoService(Context context) {
        this.context = context;
    }

    /**
     * Performs network I/O on the calling thread, and Android rejects network calls made on the
     * main thread, so callers need a background thread.
     */
    public UpdateInfo getUpDateInfo() throws Exception {

        String path = "https://updates.example/capture/capture_update.php";

        StringBuffer jsonStr = new StringBuffer();

        BufferedReader in = null;

        try {
            URL url = new URL(path);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(false);
            conn.setRequestMethod("GET");
            conn.setUseCaches(false);

            in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line;
            // Lines are joined without separators, which leaves the JSON text parseable.
            while ((line = in.readLine()) != null) {
                jsonStr.append(line);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        String jsonString = jsonStr.toString();
        UpdateInfo info = null;
        if (jsonString != null) {
            info = new UpdateInfo();
            // Network errors are printed and rethrown before parsing. A reply that is malformed or
            // missing a key throws a JSONException, which is passed on to the caller.
            try {
                JSONObject jsonObject = new JSONObject(jsonString);
                info.setVersion(jsonObject.getString("version"));
                info.setUrl(jsonObject.getString("url"));
                info.setDescription(jsonObject.getString("description"));
            } catch (JSONException e) {
                throw e;
            }
        }

        return info;
    }
}
