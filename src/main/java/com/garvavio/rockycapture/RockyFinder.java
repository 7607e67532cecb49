/*
 * Follows a remote device's position. subscribe stores an IMEI and password in shared preferences
 * and starts a worker thread. The worker opens a socket, sends one length-prefixed JSON login
 * frame, then reads length-prefixed frames, copying each parsed position into latest and notifying
 * CaptureApplication. unSubscribe only raises the volatile toStop flag; the worker then leaves its
 * loops, clears connected and thread, and reports the disconnect. QueryLatest and ChangePassword
 * are blocking HTTP form posts that run on the caller's thread.
 */
package com.garvavio.rockycapture;

import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class RockyFinder {
    /**
     * Single position fix: a time string, coordinates, altitude and a status code.
     */
    public class Epoch {
        public String t = "1970-01-01";
        /**
         * 181 lies outside any valid latitude or longitude, so untouched values are out of range.
         */
        public double  latitude = 181;
        public double  longitude = 181;
        public double  altitude = 0;
        public int	status = 0;

        /**
         * Copies field by field, so the object returned by getLatest keeps its identity while its
         * values change.
         */
        public void copy(Epoch e){
            t = e.t;
            latitude = e.latitude;
            longitude= e.longitude;
            altitude = e.altitude;
            status   = e.status;
        }
    }

    /**
     * Shared preferences file and keys under which subscribe saves the credentials and the
     * constructor reads them back.
     */
    protected final static String PREFS_FILE = "device_id.xml";
    protected final static String PREFS_FINDER_IMEI = "finder_imei";
    protected final static String PREFS_FINDER_PSW = "finder_psw";

    /**
     * Volatile because unSubscribe sets it on the caller's thread while the worker polls it.
     */
    private volatile boolean toStop = false;
    /**
     * Set true once a socket is open and cleared when the worker exits; getStatus reports it.
     */
    private boolean connected = false;

    /**
     * Worker running finderRunnable. It is null when no worker runs, which lets connectCloud start
     * a new one.
     */
    private Thread thread;
    private String imei;
    private String password;
    /**
     * One shared instance, updated in place by the worker and by QueryLatest.
     */
    private Epoch latest = new Epoch();

    /**
     * Two lowercase hex digits per byte, zero-padded: byte 0x0A gives "0a". A null array gives an
     * empty string.
     */
    private static String byteArrayToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; bytes!=null && i<bytes.length; i++) {
            String hex = Integer.toHexString(bytes[i] & 0xFF);
            if (hex.length() == 1)
                sb.append('0');
            sb.append(hex);
        }
        return sb.toString().toLowerCase();
    }

    /**
     * HMAC-SHA256 of message keyed by secret, as lowercase hex. Returns null if the Mac cannot be
     * built or run. Both strings become bytes in the platform default charset.
     */
    private String hmac_sha256(String secret, String message) {
        String hash = null;
        try {
            // get an hmac_sha256 key from the raw secret bytes
            Mac mac = Mac.getInstance("HmacSHA256");
            SecretKeySpec keySpec = new SecretKeySpec(secret.getBytes(), "HmacSHA256");
            mac.init(keySpec);

            // compute the hmac on input data bytes
            byte[] bytes = mac.doFinal(message.getBytes());
            hash = byteArrayToHexString(bytes);
        } catch (Exception e) {
            System.out.println("Error");
        }
        return hash;
    }

    /**
     * Plain, unkeyed MD5 digest of password as 32 lowercase hex characters. An empty password or a
     * missing MD5 provider gives an empty string.
     */
    private String hmac_md5(String password) {
        if (password.isEmpty())
            return "";
        try {
            StringBuilder sb = new StringBuilder();
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] tmp = md.digest(password.getBytes());
            for (byte b : tmp) {
                // 将每个字节与0xFF进行与运算，然后转化为十六进制 如果是一位的话 补0
                String str = Integer.toHexString(b & 0xFF);
                if (str.length() == 1)
                    str = "0" + str;
                sb.append(str);
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Returns null unless data is valid JSON holding all of t, stat, lat, lon and alt. Any parse
     * or type error is swallowed and also gives null.
     */
    private Epoch parseJSON(String data) {
        Epoch epoch = null;
        try {
            JSONObject root = new JSONObject(data);
            if (root.has("t") && root.has("stat") && root.has("lat") && root.has("lon") && root.has("alt")) {
                epoch = new Epoch();
                epoch.t = root.getString("t");
                epoch.status = root.getInt("stat");
                epoch.latitude = root.getDouble("lat");
                epoch.longitude = root.getDouble("lon");
                epoch.altitude = root.getDouble("alt");
            }
        } catch (Exception e) {}
        return epoch;
    }

    /**
     * Big-endian split: 300 gives bytes 00 00 01 2C.
     */
    private byte[] intToByteArray(int value)
    {
        byte[] byteRet = new byte[4];
        byteRet[0] = (byte) ((value >> 24) & 0xFF);
        byteRet[1] = (byte) ((value >> 16) & 0xFF);
        byteRet[2] = (byte) ((value >> 8) & 0xFF);
        byteRet[3] = (byte) (value & 0xFF);
        return byteRet;
    }

    /**
     * Inverse of intToByteArray. It reads the first four bytes as big-endian, so data needs at
     * least four; bytes 00 00 01 2C give 300.
     */
    private int byteArrayToInt(byte[] data){
        int v;
        v = (data[0] & 0xFF) << 24;
        v += (data[1] & 0xFF) << 16;
        v += (data[2] & 0xFF) << 8;
        v += (data[3] & 0xFF);
        return v;
    }

    /**
     * Worker loop: connect, log in, and read frames until stop or end of stream, then reconnect.
     * Any exception ends the worker.
     */
    private Runnable finderRunnable = new Runnable() {
        @Override
        public void run() {
            while(!toStop) {
                Socket socket = null;
                try {
                    // The Socket constructor connects before returning, so connection failures
                    // surface as exceptions handled below.
                    socket = new Socket("tracker.example", 2347);
                    // A 100 ms read timeout lets the read loop recheck toStop at least that often.
                    socket.setSoTimeout(100);
                    if(socket.isConnected()){
                        connected = true;
                        CaptureApplication.getInstance().connectFinder();

                        InputStream in = socket.getInputStream();
                        OutputStream out = socket.getOutputStream();

                        int index = 0;
                        int len = 0;
                        final int CACHE_SIZE = 1024;

                        byte[] buf = new byte[CACHE_SIZE];
                        byte[] cache = new byte[CACHE_SIZE];

                        // The login frame signs the IMEI with HMAC-SHA256 and carries the password
                        // as its MD5 hex.
                        String signature = hmac_sha256("YOUR_CLOUD_KEY", imei);
                        String msg = String.format("{\"type\":\"capture\",\"imei\":\"%s\",\"signature\":\"%s\",\"password\":\"%s\"}",
                                                    imei, signature, hmac_md5(password));

                        // 4-byte big-endian length header followed by the JSON payload
                        len = msg.length() + 4;
                        // The header value counts the 4 header bytes too: a 60-character message
                        // gives len 64, sent as 00 00 00 40.
                        cache[0] = (byte) ((len >> 24) % 256);
                        cache[1] = (byte) ((len >> 16) % 256);
                        cache[2] = (byte) ((len >> 8) % 256);
                        cache[3] = (byte) ((len) % 256);

                        // The payload follows the header at offset 4, and out.write sends exactly
                        // len bytes, header included.
                        System.arraycopy(msg.getBytes(), 0, cache, 4, msg.length());
                        out.write(cache, 0, len);

                        while(!toStop) {
                            int n;
                            try {
                                n = in.read(buf, 0, CACHE_SIZE);
                            } catch (SocketTimeoutException te) {
                                // A read timeout is normal here; the loop goes back to check
                                // toStop.
                                continue;
                            }
                            // End of stream means the server closed the connection; leave the read
                            // loop and let the outer loop reconnect.
                            if (n < 0)
                                break;
                            if (n > 0) {
                                // Frames may split or join across reads, so bytes are fed one at a
                                // time into cache. index counts bytes of the current frame, and
                                // len is that frame's total length.
                                for (int i = 0; i < n; i++) {
                                    if (index < 4) {
                                        cache[index++] = buf[i];
                                        if(index == 4){
                                            byte[] a = new byte[4];
                                            System.arraycopy(cache, 0, a, 0, 4);
                                            len = byteArrayToInt(a);
                                            // Lengths of 4 or less, or beyond the 1024-byte cache,
                                            // are rejected by resetting, and the following bytes
                                            // are read as a new header.
                                            if(len <= 4 || len > CACHE_SIZE) {
                                                len = 0;
                                                index = 0;
                                            }
                                        }
                                    }
                                    else if(index < len) {
                                        cache[index++] = buf[i];
                                        // Whole frame received: header 00 00 00 20 gives len 32,
                                        // so bytes 4 to 31 become the 28-character JSON text.
                                        if(index == len) {
                                            String json = new String(cache, 4, len - 4);
                                            // A payload starting with "error" ends the session:
                                            // toStop stops both loops and the user sees a toast.
                                            if(json.length() >= 5 && json.substring(0, 5).equals("error")){
                                                toStop = true;
                                                CaptureApplication.getInstance().showToast("Connect failed.");
                                                break;
                                            }
                                            Epoch epoch = parseJSON(json);
                                            // Frames without all position fields are dropped, but
                                            // they still reset the frame state below.
                                            if (epoch != null) {
                                                latest.copy(epoch);
                                                CaptureApplication.getInstance().updateFinder();
                                            }
                                            index = 0;
                                            len = 0;
                                        }
                                    }
                                }
                            }
                        }
                        // Normal close after the read loop ends; the outer loop then reconnects
                        // unless toStop is set.
                        in.close();
                        out.close();
                        socket.close();
                    } else{
                        // Reached only if the socket reports itself unconnected; waits 10 s before
                        // the next attempt.
                        Thread.sleep(10*1000);
                    }
                } catch (Exception e) {
                    // Any failure closes the socket, shows the exception message and stops the
                    // worker for good, so a new subscribe is needed to restart it.
                    try { if (socket != null) socket.close(); } catch (Exception ignored) {}
                    CaptureApplication.getInstance().showToast(e.getMessage());
                    break;
                }
            }
            // Runs on every exit path. Nulling thread lets connectCloud start a fresh worker.
            connected = false;
            thread = null;
            CaptureApplication.getInstance().disconnectFinder();
        }
    };

    /**
     * Restores the saved credentials; both are null if subscribe was never called.
     */
    RockyFinder(){
        SharedPreferences preferences = CaptureApplication.getInstance().getSharedPreferences(PREFS_FILE, 0);
        imei = preferences.getString(PREFS_FINDER_IMEI, null);
        password = preferences.getString(PREFS_FINDER_PSW, null);
    }

    public void subscribe(String _imei, String psw) {
        imei = _imei;
        password = psw;
        SharedPreferences preferences = CaptureApplication.getInstance().getSharedPreferences(PREFS_FILE, 0);
        // commit writes synchronously, so the credentials are stored before the worker starts.
        preferences.edit().putString(PREFS_FINDER_IMEI, _imei).putString(PREFS_FINDER_PSW, psw).commit();
        connectCloud();
    }

    public void unSubscribe() {
        disConnectCloud();
    }

    /**
     * Allows at most one worker: a call while one runs is ignored, but the fields already hold the
     * new credentials for the next login.
     */
    private void connectCloud(){
        if(thread != null) return;
        toStop = false;
        thread = new Thread(finderRunnable);
        thread.start();
    }

    /**
     * Only signals the worker, which stops at its next toStop check. thread stays set until the
     * worker exits, so connectCloud does nothing in the meantime.
     */
    private void disConnectCloud() {
        if(thread == null) return;
        toStop = true;
    }

    public boolean getStatus () {
        return connected;
    }

    public String getIMEI () {
        return imei;
    }

    public String getPassword() { return password; }

    public Epoch getLatest () { return latest; }

    /**
     * Blocking POST of imei and password. Both also replace the fields the worker logs in with,
     * without saving them. Returns true and updates the time, coordinates and altitude of latest
     * when the reply has all four keys; status is left unchanged.
     */
    public boolean QueryLatest(String _imei, String psw){
        imei = _imei;
        password = psw;

        HttpURLConnection connection = null;
        try {
            URL url = new URL("https://tracker.example/finder/QueryLatest.php");
            connection = (HttpURLConnection) url.openConnection();

            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setUseCaches(false);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            connection.setRequestProperty("Charset", "utf-8");
            connection.connect();

            DataOutputStream out = new DataOutputStream(connection.getOutputStream());
            // String.valueOf turns a null field into the text "null" instead of failing.
            String content = "imei=" + URLEncoder.encode(String.valueOf(imei), "UTF-8");
            content += "&password=" + URLEncoder.encode(String.valueOf(password), "UTF-8");
            out.writeBytes(content);

            out.flush();
            out.close();

            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder response = new StringBuilder();
            String line;
            // Lines are joined without separators before parsing.
            while ((line = reader.readLine()) != null){response.append(line);}
            reader.close();
            connection.disconnect();
            String json = response.toString();
            try {
                JSONObject root = new JSONObject(json);
                if(root.has("time") && root.has("latitude") && root.has("longitude") && root.has("altitude")){
                    latest.t = root.getString("time");
                    latest.latitude = root.getDouble("latitude");
                    latest.longitude= root.getDouble("longitude");
                    latest.altitude = root.getDouble("altitude");
                    return true;
                }
            }
            catch (Exception e){e.printStackTrace();}
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (connection != null) connection.disconnect();
        }
        return false;
    }

    /**
     * Blocking POST of imei with psw1 and psw2. Returns true only when the reply body, with lines
     * joined, is exactly "success"; any network error gives false.
     */
    public boolean ChangePassword (String _imei, String psw1, String psw2){
        HttpURLConnection connection = null;
        try {
            URL url = new URL("https://tracker.example/finder/ChangePsw.php");
            connection = (HttpURLConnection) url.openConnection();

            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setUseCaches(false);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            connection.setRequestProperty("Charset", "utf-8");
            connection.connect();

            DataOutputStream out = new DataOutputStream(connection.getOutputStream());
            String content = "imei=" + URLEncoder.encode(String.valueOf(_imei), "UTF-8");
            content += "&psw1=" + URLEncoder.encode(String.valueOf(psw1), "UTF-8");
            content += "&psw2=" + URLEncoder.encode(String.valueOf(psw2), "UTF-8");
            out.writeBytes(content);
            out.flush();
            out.close();

            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder response = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null){response.append(line);}
            reader.close();
            connection.disconnect();
            String result = response.toString();
            if(result.equals("success")){
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (connection != null) connection.disconnect();
        }
        return false;
    }
}
