/*
 * Holds a user's account state and bridges it to the native rockygs library, which performs login,
 * sign-up, reset, privilege queries, mission operations and pricing. initDevice derives a device
 * identifier into register_mac and then calls load to fill username, password and the flags from a
 * local SQLite table. login, register and reset hand those values to native calls, and login keeps
 * a positive result as uid and saves the credentials when remember is set. initDevice must run
 * before login, because login returns 0 while register_mac is null. uploadError sends a file to a
 * server as a multipart POST.
 */
package com.garvavio.rockygs;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

public class PhotoMetricUser {
    static {
        // Runs once when the class loads; every native method below needs this library, and if it
        // is missing, class initialization fails with UnsatisfiedLinkError.
        System.loadLibrary("rockygs");
    }

    public native void log(String str);

    /**
     * Set only from a positive logIn result; 0 means this object has had no successful login.
     */
    public Integer uid = 0;
    /**
     * A nonzero remember makes login save the credentials; logout resets both flags to 0 and saves
     * them.
     */
    public int remember = 0;
    public int autologin = 0;
    public String username;
    public String password;
    public String email = "";
    public String mobile = "";
    public String company = "";

    /**
     * SharedPreferences file and keys under which the fallback Android ID and the generated device
     * ID persist across runs.
     */
    protected static final String PREFS_FILE = "device_id.xml";
    protected static final String PREFS_DEVICE_ID = "device_id";
    protected static final String PREFS_ANDROID_ID = "android_id";


    /**
     * Replaced by the package versionName in the constructor and passed to logIn; it stays at its
     * default if the lookup fails.
     */
    private String version_string = "1.0.0";
    /**
     * Device identifier sent with login, sign-up and reset; it is null until initDevice runs, and
     * below Android 10 it stays null when both telephony values are empty.
     */
    private String register_mac;
    private Context context;


    public static final String PRIV_PERMANET_DATE = "2050-01-01";
    public static final int PRIV_TYPE_FLIGHT = 3;
    public static final int PRIV_TYPE_CAMERA = 21;
    public static final int PRIV_TYPE_POS = 23;
    public static final int PRIV_TYPE_FACADE = 24;
    public static final int PRIV_TYPE_KML = 25;
    public static final int PRIV_TYPE_STRIP = 26;
    public static final int PRIV_TYPE_TERRAIN = 27;
    public static final int PRIV_TYPE_ORBIT = 28;

    public native void queryPriv(String type);

    /**
     * Each priv* method returns a Date for one privilege; isPermanent checks such a date against
     * PRIV_PERMANET_DATE and returns false for null.
     */
    public native Date privFlight();

    public native Date privCamera();

    public native Date privPos();

    public native Date privKml();

    public native Date privFacade();

    public native Date privTerrain();

    public native Date privStrip();

    public native Date privOrbit();

    public native boolean canFly();

    public native boolean checked();

    public native boolean exportPos(boolean op_ok);

    public native boolean loadKml(boolean op_ok);

    public native String[] importMission(int target);

    public native boolean createFacadeMission(boolean op_ok);

    public native boolean createTerrainMission(boolean op_ok);

    public native boolean createStripMission(boolean op_ok);

    public native boolean createLidarMission(boolean op_ok);

    public native boolean createOrbitMission(boolean op_ok);

    public native boolean customizeCamera(boolean op_ok);

    public native boolean createPanoMission(boolean op_ok);

    public native float[] getFeaturePrice(int i);

    public native String buildOrderInfo(int productId, int count, int month, float total_fee);

    public native String getTaobaoUrl(int productId);


    /**
     * Only stores the context and reads the version; no device ID or saved user is loaded until
     * initDevice is called.
     */
    public PhotoMetricUser(Context context) {
        this.context = context;
        try {
            version_string = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {

        }
    }

    //是否为永久授权
    public static boolean isPermanent(Date date) {
        String dateStr;
        if (date == null) {
            return false;
        }
        // Formatting uses the default time zone, so a Date close to midnight can produce the
        // neighbouring day's string.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        dateStr = format.format(date);
        // yyyy-MM-dd is fixed-width and zero-padded, so string order matches date order:
        // "2049-12-31" compares below "2050-01-01" and gives false, while "2050-01-01" itself
        // gives true.
        return dateStr.compareTo(PRIV_PERMANET_DATE) >= 0 ? true : false;
    }

    // 登录判断用的唯一标识是否有效
    public boolean isValid()    {
        return register_mac!=null;
    }

    // 获取登录判断用的唯一标识
    public void initDevice()    {
        //获取 ANDROID_ID
        String androidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // When ANDROID_ID is null or equals the listed constant, a random UUID is generated once,
        // stored, and read back on later runs.
        if (androidID == null || "9774d56d682e549c".equals(androidID)) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
            androidID = prefs.getString(PREFS_ANDROID_ID, "");
            if (androidID.equals("")) {
                androidID = UUID.randomUUID().toString();
                prefs.edit().putString(PREFS_ANDROID_ID, androidID).apply();
            }
        }
        // On Android 10 and later the ID combines the Android ID hash with the hash of a random
        // UUID; it is generated on first run and then read from preferences, and the stored text
        // "null" is treated like an empty value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
            register_mac = prefs.getString(PREFS_DEVICE_ID,"");
            if(register_mac.equals("") || register_mac.equals("null")){
                String tmDevice = UUID.randomUUID().toString();
                UUID deviceUuid = new UUID(androidID.hashCode(), tmDevice.hashCode());
                register_mac = deviceUuid.toString();
                prefs.edit().putString(PREFS_DEVICE_ID, register_mac).apply();
            }
        }
        else {//android Q以下
            // Below Android 10 the device and SIM serial numbers are read; concatenating with ""
            // turns a null return into the text "null", so a value stays empty only when its call
            // throws.
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String tmDevice = "", tmSerial = "";
            try {

                tmDevice = "" + tm.getDeviceId();
                tmSerial = "" + tm.getSimSerialNumber();

            } catch (Exception e) {
                e.printStackTrace();
            }

            // Both values empty means no telephony value was read; register_mac is then null, so
            // isValid is false and login returns 0.
            if (tmDevice.equals("") && tmSerial.equals("")) {
                register_mac = null;
            } else {
                // The high half of the UUID comes from the Android ID hash, and the low half from
                // the device hash shifted into the upper 32 bits combined with the serial hash.
                UUID deviceUuid = new UUID(androidID.hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
                register_mac = deviceUuid.toString();
            }
        }

        // LogUtil writes to its file after initLog and to logcat otherwise.
        LogUtil.log(String.format("androidid=%s,mac=%s", androidID, register_mac));
        //加载用户登录信息
        load();
    }

    // 加载保存的用户信息
    public void load() {
        // Any database error is ignored and leaves the fields as they were; the finally block
        // closes the database whether or not the query worked.
        SQLiteDatabase db = null;
        try {
            db = context.openOrCreateDatabase("user.db", Context.MODE_PRIVATE, null);
            // Creates the table on first use so the query works on a fresh install; only the first
            // row is read, and save keeps at most one.
            db.execSQL(String.format("create table if not exists t_user(name text,password text,remember integer,autologin integer);"));
            Cursor cursor = db.query("t_user", null, null, null, null, null, null);
            try {
                if (cursor.moveToNext()) {
                    username = cursor.getString(0);
                    password = cursor.getString(1);
                    remember = cursor.getInt(2);
                    autologin = cursor.getInt(3);
                }
            } finally {
                cursor.close();
            }
        } catch (Exception e) {

        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    // 储存用户信息
    public void save() {
        try {
            SQLiteDatabase db = context.openOrCreateDatabase("user.db", Context.MODE_PRIVATE, null);
            db.execSQL(String.format("create table if not exists t_user(name text,password text,remember integer,autologin integer);"));
            // Deleting every row before the insert keeps at most one saved user; the values are
            // bound as arguments rather than built into the SQL text.
            db.execSQL("delete from t_user;");
            db.execSQL("insert into t_user values(?,?,?,?);", new Object[]{username, password, remember, autologin});
            db.close();
        } catch (Exception e) {

        }
    }

    // 注销
    public void logout() {
        // Clears the flags and saves before the native logOut, so the stored row keeps the
        // username and password with both flags at 0.
        remember = 0;
        autologin = 0;
        save();
        logOut();
    }

    // 登录
    public int login() {
        // Without a device identifier, 0 is returned and no native call is made.
        if (register_mac == null) {
            return 0;
        }

        int ret = logIn(username, password, register_mac, version_string);

        // Only a positive result counts as success and becomes uid; email, mobile and company are
        // cleared so that get_user_info fetches them again.
        if (ret > 0) {
            uid = ret;
            email = mobile = company = "";
            if (remember > 0) {
                save();
            }
        }

        return ret;
    }

    public native int logIn(String user, String password, String register_mac, String version);

    // 注册
    public int register(String user, String password, String _email, String _mobile, String _company) {
        // register and reset pass register_mac as it stands, which is still null if initDevice has
        // not run.
        return signUp(user, password, _email, _mobile, _company, register_mac);
    }

    public native int signUp(String user, String password, String _email, String _mobile, String _company, String register_mac);

    // 重置
    public int reset(String user, String password, String _email) {
        return resetUser(user, password, _email, register_mac);
    }

    public native int resetUser(String user, String password, String _email, String register_mac);

    // 登出
    public native void logOut();

    // 获取用户信息
    public native void getUserInfo();

    // 获取用户状态
    public native int status();

    public int get_user_info() {
        // Calls native getUserInfo only when mobile or email is empty, for example right after
        // login cleared them; it returns 1 whether or not anything was fetched.
        if ("".equals(mobile) || "".equals(email)) {
            getUserInfo();
        }
        return 1;
    }

    public native Date serverTime();

    public native void updateServerTime(long now);

    /******************************
     * multipart 请求体的每一部分以 -- + boundary 开头，并以回车换行符结尾
     */
    private static final String BOUNDARY = "******";
    /**
     * The body ends with TWOHYPHENS + BOUNDARY + TWOHYPHENS; END is the CRLF line break that
     * multipart parts use.
     */
    private static final String TWOHYPHENS = "--";
    private static final String END = "\r\n";

    /**
     * Posts one form-data part named uploadedfile with a 5 s connect timeout; any failure is
     * printed and not reported to the caller.
     */
    public void uploadError(String filename) {

        String urlStr = "http://logs.example/capture/log_error.php";
        HttpURLConnection conn = null;
        DataOutputStream ds = null;
        FileInputStream fStream = null;
        try {
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(5000);
            conn.setRequestMethod("POST");
            //允许输入
            conn.setDoInput(true);
            //POST请求必须设置允许输出
            conn.setDoOutput(true);
            //使用Post方式不能使用缓存
            conn.setUseCaches(false);
            //设置永久连接
            conn.setRequestProperty("Connection", "keep-alive");
            conn.setRequestProperty("Charset", "UTF-8");
            //设置编码
            conn.setRequestProperty("Content-Type", "multipart/form-data;" + "boundary=" + BOUNDARY);

            // 实例化输出流
            ds = new DataOutputStream(conn.getOutputStream());
            /**
             * filename:文件名字，发送什么样的文件，文件名就写什么；
             * 文件头之后需要写入一个空行再写文件内容
             */

            ds.writeBytes(TWOHYPHENS + BOUNDARY + "\r\n");
            // Only the text after the last slash is sent as the file name, so "/a/b/err.log"
            // becomes "err.log"; with no slash, lastIndexOf returns -1 and the whole string is
            // used.
            ds.writeBytes(
                    "Content-Disposition: form-data; "
                            + "name=\"uploadedfile\"; filename=\""
                            + filename.substring(filename.lastIndexOf("/") + 1) + "\""
                            + "\r\n");
            ds.writeBytes("\r\n");
            /**
             * 读取 filename 路径下的文件，转化为字节流输出，上传到服务器
             */
            fStream = new FileInputStream(filename);
            // The buffer is sized by available() but is never smaller than 1 byte, so an empty
            // file or a zero estimate still gives a usable array; the loop reads until -1, so a
            // low estimate only adds more passes.
            byte[] buffer = new byte[Math.max(fStream.available(), 1)];
            int length = -1;
            while ((length = fStream.read(buffer)) != -1) {
                ds.write(buffer, 0, length);
            }
            // Closes the file data with CRLF, then writes the final boundary, whose trailing two
            // hyphens mark the last part.
            ds.writeBytes(END);
            ds.writeBytes(TWOHYPHENS + BOUNDARY + TWOHYPHENS + END);
            /**
             * 获取响应码 200=成功
             * 当响应成功，读取响应的流
             */
            ds.flush();
            // getResponseCode sends the request and waits for the status; on 200 the response body
            // is read to the end and discarded.
            int resultCode = conn.getResponseCode();
            if (resultCode == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = conn.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
                while (br.readLine() != null) {
                }
                inputStream.close();
            }
            ds.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closed again here because an exception can skip ds.close above; closing a Closeable
            // that is already closed has no effect.
            closeQuietly(fStream);
            closeQuietly(ds);
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Ignores null and swallows any exception from close, runtime ones included.
     */
    private static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (Exception e) {
        }
    }

}
