package cz.dorvezo.ali;

/**
 * Writes to Android's log, tagged with the name of the class that owns the logger.
 */
public class Log {
    private final String tag;

    public Log(Class<?> owner) {
        tag = owner.getSimpleName();
    }

    public void debug(String message) {
        android.util.Log.d(tag, message);
    }

    public void warning(String message) {
        android.util.Log.w(tag, message);
    }

    public void error(String message) {
        android.util.Log.e(tag, message);
    }
}
