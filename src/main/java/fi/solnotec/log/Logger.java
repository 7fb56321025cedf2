package fi.solnotec.log;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Method;

/**
 * Logging front end. Output goes to logcat through RealLogger when it is in use,
 * and optionally to a file.
 * 
 * Extend and replace this to provide custom output.
 */
public class Logger
{
	/**
	 * Created lazily on the first log call; once set it is never replaced, so the choice of
	 * RealLogger or the silent base class is fixed by useRealLogger at that moment.
	 */
	private static Logger instance = null;

	private static boolean useRealLogger = true;
	private static boolean useFileLogging = false;
	private static boolean useFuncLogging = false;

	/**
	 * Resolved once at class load. If the lookup fails it stays null, and getMethod then catches
	 * the NullPointerException and returns null.
	 */
	private static Method stacktrace;
	
	static
	{
		try
		{
			stacktrace = Throwable.class.getDeclaredMethod("getStackTrace");
			stacktrace.setAccessible(true);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	protected Logger()
	{

	}
	
	/**
	 * Can be enabled/disabled during runtime.
	 * 
	 * @param enabled
	 *            true to enable, false to disable
	 */
	static public synchronized void setFunctionLoggingEnabled(boolean enabled)
	{
		useFuncLogging = enabled;
	}

	/**
	 * Writes message to debug log.
	 * 
	 * @param tag
	 *            string tag of log (classname)
	 * @param msg
	 *            message to write
	 */
	static public synchronized void logE(String tag, String msg)
	{
		getLogger().writeLogE(tag, msg);
		writeToFile(tag, msg);
	}

	/**
	 * Writes message to debug log with exception information.
	 * 
	 * @param tag
	 *            string tag of log (classname)
	 * @param msg
	 *            message to write
	 * @param tr
	 *            exception to include in the log message
	 */
	static public synchronized void logE(String tag, String msg, Throwable tr)
	{
		getLogger().writeLogE(tag, msg, tr);

		writeToFile(tag, msg);
		// The file gets the message and the stack trace as two separately timestamped entries.
		writeToFile(tag, Log.getStackTraceString(tr));
	}

	/**
	 * Writes message to debug log.
	 * 
	 * @param tag
	 *            string tag of log (classname)
	 * @param msg
	 *            message to write
	 */
	static public synchronized void logW(String tag, String msg)
	{
		getLogger().writeLogW(tag, msg);
		writeToFile(tag, msg);
	}

	/**
	 * Writes message to debug log.
	 * 
	 * @param tag
	 *            string tag of log (classname)
	 * @param msg
	 *            message to write
	 */
	static public synchronized void logI(String tag, String msg)
	{
		getLogger().writeLogI(tag, msg);
		writeToFile(tag, msg);
	}

	/**
	 * Writes message to debug log.
	 * 
	 * @param tag
	 *            string tag of log (classname)
	 * @param msg
	 *            message to write
	 */
	static public synchronized void logD(String tag, String msg)
	{
		getLogger().writeLogD(tag, msg);
		writeToFile(tag, msg);
	}

	/**
	 * Writes message to debug log.
	 * 
	 * @param tag
	 *            string tag of log (classname)
	 * @param msg
	 *            message to write
	 */
	static public synchronized void logV(String tag, String msg)
	{
		getLogger().writeLogV(tag, msg);
		writeToFile(tag, msg);
	}

	static public synchronized void logF()
	{
		// logF is a no-op unless setFunctionLoggingEnabled(true) has been called.
		if (true == useFuncLogging)
		{
			// Level 1 skips logF itself and names the method that called logF.
			final String[] funcInfo = getMethod(1);
			// Keeps only the simple class name, for example "fi.solnotec.math.Matrix33f" becomes
			// "Matrix33f". A name with no dot is kept whole, because lastIndexOf returns -1 and
			// the substring starts at 0.
			final String classTag = funcInfo[0].substring(funcInfo[0].lastIndexOf('.') + 1);
			final String func = funcInfo[1];

			// Function traces always go to the verbose level.
			getLogger().writeLogV(classTag, func + "()");
			writeToFile(classTag, func + "()");
		}
	}

	/**
	 * Writes message to debug log.
	 * 
	 * @param tag
	 *            string tag of log (classname)
	 * @param msg
	 *            message to write
	 */
	protected synchronized void writeLogE(String tag, String msg)
	{
		// Print nothing
	}

	/**
	 * Writes message to debug log with exception information.
	 * 
	 * @param tag
	 *            string tag of log (classname)
	 * @param msg
	 *            message to write
	 * @param tr
	 *            exception to include in the log message
	 */
	protected synchronized void writeLogE(String tag, String msg, Throwable tr)
	{
		// Print nothing
	}

	/**
	 * Writes message to debug log.
	 * 
	 * @param tag
	 *            string tag of log (classname)
	 * @param msg
	 *            message to write
	 */
	protected synchronized void writeLogD(String tag, String msg)
	{
		// Print nothing
	}

	/**
	 * Writes message to debug log.
	 * 
	 * @param tag
	 *            string tag of log (classname)
	 * @param msg
	 *            message to write
	 */
	protected synchronized void writeLogI(String tag, String msg)
	{
		// Print nothing
	}

	/**
	 * Writes message to debug log.
	 * 
	 * @param tag
	 *            string tag of log (classname)
	 * @param msg
	 *            message to write
	 */
	protected synchronized void writeLogW(String tag, String msg)
	{
		// Print nothing
	}

	/**
	 * Writes message to debug log.
	 * 
	 * @param tag
	 *            string tag of log (classname)
	 * @param msg
	 *            message to write
	 */
	protected synchronized void writeLogV(String tag, String msg)
	{
		// Print nothing
	}

	/**
	 * Not synchronized itself; it relies on being called only from the synchronized static log
	 * methods, which hold the class lock.
	 */
	private static void writeToFile(String tag, String msg)
	{
		if (true == useFileLogging)
		{
			// The path is rebuilt and the folder and file are checked on every call, so a folder
			// deleted while the app runs is created again.
			String logFolderPath = Environment.getExternalStorageDirectory() + File.separator
					+ Environment.DIRECTORY_DOWNLOADS + File.separator + "AndroidDebugLogs";
			File logFolder = new File(logFolderPath);

			if (!logFolder.exists())
			{
				Log.e("LOGGER", "Creating directory: " + logFolderPath);
				boolean createResult = logFolder.mkdirs();
				Log.e("LOGGER", "Creation result: " + createResult);
			}

			final String logFileName = "logfile.txt";
			String logFilePath = logFolderPath + File.separator + logFileName;
			File logFile = new File(logFilePath);
			// A failure to create the file is only printed. The canWrite check below then skips
			// the write, so logging never throws to the caller.
			if (false == logFile.exists())
			{
				try
				{
					logFile.createNewFile();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}

			if (true == logFile.canWrite())
			{
				// The entry format is "<epoch millis> - <tag> --- <msg>", one per line.
				String writeString = System.currentTimeMillis() + " - " + tag + " --- " + msg + "\n";
				FileWriter writeLog;
				try
				{
					// Opens in append mode and closes after every entry, so the file keeps growing
					// and no handle stays open between calls.
					writeLog = new FileWriter(logFile, true);
					writeLog.write(writeString);
					writeLog.flush();
					writeLog.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	private static Logger getLogger()
	{
		if (instance == null)
		{
			if (true == useRealLogger)
			{
				instance = new RealLogger();
			}
			else
			{
				instance = new Logger();
			}
		}

		return instance;
	}
	
	/**
	 * Gets class and method name from the current call stack.
	 * 
	 * @param n
	 *            stack trace level: 0 - method where getMethod() was called, 1 - its caller, and so on
	 * @return string array {classname, methodname}, or null on error
	 */
	public static String[] getMethod(int n)
	{
		String[] methodArray = null;		
		try
		{
			// Depth 0 of this trace is getMethod itself, so trace[n + 1] is the frame n levels
			// above getMethod's caller. An n that is too deep throws
			// ArrayIndexOutOfBoundsException, which is caught, and null is returned.
			StackTraceElement[] trace = (StackTraceElement[]) stacktrace.invoke(new Throwable(), (Object[]) null);
			methodArray = new String[] { trace[n + 1].getClassName(), trace[n + 1].getMethodName() };
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return methodArray;
	}
}
