/*
 * Each level method first hands the message to android.util.Log, with null turned into "null", and
 * then passes it to write(). write() appends a timestamped "level/tag: message" line to the file,
 * but only once init() has opened a writer. init() and write() both synchronise on the class, so a
 * re-init that closes the old writer cannot race a write. The one SimpleDateFormat, which is not
 * thread-safe, is only used under that lock. The error overloads turn a throwable or a stack array
 * into text and funnel it through e(tag, msg).
 */
package com.zalmetix.decatur.log;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's log. Every line goes to android.util.Log and, once {@link #init(String)} has run, is
 * appended to nsmtrace.log in the log directory. Safe to call from any thread.
 */
public final class Log
{
    private static final String    LOG_FILE  = "nsmtrace.log";
    private static final String    TAG       = "decatur";
    /**
     * Null before init() and after a failed open; while it is null, write() drops the file copy
     * and only logcat gets the line.
     */
    private static Writer          sWriter;
    private static final SimpleDateFormat sFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    private Log()
    {
    }

    /** Open (append to) nsmtrace.log in the given directory. */
    public static synchronized void init(String pLogDirectory) throws IOException
    {
        // Closing first lets init() be called again, for a new directory say, without keeping the
        // previous file handle open.
        if (sWriter != null)
        {
            sWriter.close();
            sWriter = null;
        }
        File stDirectory = new File(pLogDirectory);
        // The result of mkdirs() is ignored; if the directory cannot be made, the FileWriter
        // constructor below throws the IOException to the caller.
        stDirectory.mkdirs();
        // true opens in append mode, so lines from earlier runs are kept.
        sWriter = new FileWriter(new File(stDirectory, LOG_FILE), true);
    }

    /** Log the app, its version and the device once at start. */
    public static void appInfo(Context pContext)
    {
        String stVersion = "";
        // Any failure, such as the package not being found, leaves the version empty rather than
        // stopping the log line.
        try
        {
            PackageInfo stInfo = pContext.getPackageManager().getPackageInfo(pContext.getPackageName(), 0);
            stVersion = stInfo.versionName;
        }
        catch (Exception pE)
        {
        }
        i("AppInfo", pContext.getPackageName() + " " + stVersion + " on " + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")");
    }

    public static void d(String pTag, String pMsg)
    {
        android.util.Log.d(pTag, String.valueOf(pMsg));
        write('D', pTag, pMsg);
    }

    public static void v(String pTag, String pMsg)
    {
        android.util.Log.v(pTag, String.valueOf(pMsg));
        write('V', pTag, pMsg);
    }

    public static void i(String pTag, String pMsg)
    {
        android.util.Log.i(pTag, String.valueOf(pMsg));
        write('I', pTag, pMsg);
    }

    public static void w(String pTag, String pMsg)
    {
        android.util.Log.w(pTag, String.valueOf(pMsg));
        write('W', pTag, pMsg);
    }

    public static void e(String pTag, String pMsg)
    {
        android.util.Log.e(pTag, String.valueOf(pMsg));
        write('E', pTag, pMsg);
    }

    /** Log an exception with its stack. */
    public static void e(Throwable pThrowable)
    {
        // Uses the fixed "decatur" tag, since a bare throwable has no tag of its own.
        e(TAG, getStackTrace(pThrowable));
    }

    public static void e(String pTag, String pMsg, Throwable pThrowable)
    {
        e(pTag, pMsg + "\n" + getStackTrace(pThrowable));
    }

    public static void e(String pTag, String pMsg, StackTraceElement[] pTrace)
    {
        StringBuilder stBuilder = new StringBuilder(String.valueOf(pMsg));
        for (StackTraceElement aElement : pTrace)
        {
            stBuilder.append("\n\tat ").append(aElement);
        }
        e(pTag, stBuilder.toString());
    }

    /** The printable stack trace of a throwable. */
    public static String getStackTrace(Throwable pThrowable)
    {
        StringWriter stWriter = new StringWriter();
        pThrowable.printStackTrace(new PrintWriter(stWriter));
        return stWriter.toString();
    }

    /** Log one Core notification. */
    public static void logNotification(String pName, int pNotification, int pError, int pContext, int pExtra)
    {
        d(pName, "notification " + pNotification + " error " + pError + " context " + pContext + " extra " + pExtra);
    }

    /** Lines are written through at once, so the file is complete whenever it is read. */
    private static synchronized void write(char pLevel, String pTag, String pMsg)
    {
        if (sWriter == null)
        {
            return;
        }
        try
        {
            sWriter.write(sFormat.format(new Date()) + " " + pLevel + "/" + pTag + ": " + pMsg + "\n");
            // FileWriter buffers, so without this flush the last lines would sit in memory until
            // the writer is closed.
            sWriter.flush();
        }
        catch (IOException pE)
        {
            // Reported to logcat only, not through e(), which would call write() again and fail
            // the same way.
            android.util.Log.e(TAG, "Writing " + LOG_FILE + " failed", pE);
        }
    }
}
