// Stand-in for NASA WorldWind Android (3D globe renderer): keeps the layers, camera and paths, draws nothing.
package gov.nasa.worldwind.util;

import android.util.Log;

public class Logger {
    public static final int ERROR = Log.ERROR;

    /** Logs a message about className.methodName at level and returns its text. */
    public static String logMessage(int level, String className, String methodName, String message) {
        String text = className + "." + methodName + ": " + message;
        Log.println(level, "WorldWind", text);
        return text;
    }
}
