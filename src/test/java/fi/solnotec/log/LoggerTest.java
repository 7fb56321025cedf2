/*
 * Checks Logger through Robolectric's ShadowLog, which keeps each Android log entry by tag. The
 * level methods log at their own priority, and an error with a throwable also logs the exception.
 * logF writes the caller's method name only while function logging is on.
 */
package fi.solnotec.log;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

    /**
     * Each entry becomes its numeric priority followed by the first line of its message, so an
     * error "failed" reads "6 failed" and a stack trace is cut to its first line.
     */
    private static List<String> logged(String tag) {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            lines.add(item.type + " " + item.msg.split("\n")[0]);
        }
        return lines;
    }

    @Test
    public void levelsReachTheAndroidLog() {
        Logger.logE("T", "error");
        Logger.logW("T", "warning");
        Logger.logI("T", "info");
        Logger.logD("T", "debug");
        Logger.logV("T", "verbose");
        assertEquals(List.of(Log.ERROR + " error", Log.WARN + " warning", Log.INFO + " info",
            Log.DEBUG + " debug", Log.VERBOSE + " verbose"), logged("T"));

        Logger.logE("E", "failed", new IllegalStateException("cause"));
        // With an empty message only the exception entry appears, where a message with a throwable
        // gives two entries.
        Logger.logE("E", "", new IllegalStateException("quiet"));
        assertEquals(List.of(Log.ERROR + " failed", Log.ERROR + " java.lang.IllegalStateException: cause",
            Log.ERROR + " java.lang.IllegalStateException: quiet"), logged("E"));
    }

    private void traced() {
        Logger.logF();
    }

    @Test
    public void functionLoggingNamesTheCaller() {
        traced();
        assertTrue(logged("LoggerTest").isEmpty());
        Logger.setFunctionLoggingEnabled(true);
        traced();
        Logger.setFunctionLoggingEnabled(false);
        traced();
        assertEquals(List.of(Log.VERBOSE + " traced()"), logged("LoggerTest"));
        // Depth 0 is the method that calls getMethod, given as class name then method name.
        assertArrayEquals(new String[] {LoggerTest.class.getName(), "functionLoggingNamesTheCaller"},
            Logger.getMethod(0));
        // A depth beyond the call stack gives null.
        assertNull(Logger.getMethod(10000));
    }
}
