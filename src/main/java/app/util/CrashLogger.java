/*
 * Installs itself as the process-wide default uncaught-exception handler. On a crash, if
 * AppSettings allows logging, it appends a timestamped stack trace to log.txt in the "log"
 * directory. It then hands the crash to the handler that was installed before it. Static methods
 * let other code find, measure or delete that same file. Crashes are caught only after install()
 * has run.
 */
package app.util;

import android.text.TextUtils;

import app.log.AppLog;
import app.settings.AppSettings;
import app.util2.DateFormatUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

public class CrashLogger implements Thread.UncaughtExceptionHandler {

    /**
     * Holds the handler that was in place before install(); if it is null, the crash goes no
     * further after logging.
     */
    private Thread.UncaughtExceptionHandler previousHandler;

    /**
     * 清空log
     */
    public static void clearLog() {
        File logFolder = NoteFiles.getDirectory("log");
        File logFile = new File(logFolder, "log.txt");
        if (logFile.exists()) {
            try {
                // File.delete reports failure by returning false, which is not checked here. The
                // catch covers only thrown errors such as SecurityException.
                logFile.delete();
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }
    }

    /**
     * 获取log大小
     */
    public static long getLogSize() {
        File file = NoteFiles.getDirectory("log");
        long defaultSize = 0;
        try {
            File logFile = new File(file, "log.txt");
            if (logFile.exists()) {
                // Returns 0 both when the file is absent and when reading its length throws.
                return logFile.length();
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return defaultSize;
    }

    /**
     * 获取Log文件
     */
    public static File getLogFile() {
        File file = NoteFiles.getDirectory("log");
        File logFile = new File(file, "log.txt");
        return logFile;
    }

    /**
     * 开始捕获异常
     */
    public void install() {
        // The previous default handler is kept and receives the crash after it has been logged.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Skipping itself keeps a second install() call from making the handler forward to itself
        // in an endless loop.
        if (previous != this) {
            previousHandler = previous;
        }
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // With logging off, nothing is written and the crash is passed straight on.
        if (!AppSettings.isLoggable()) {
            dispatchToPrevious(thread, throwable);
            return;
        }
        try {
            // 异常写入文件
            File folder = NoteFiles.getDirectory("log");
            // A plain file sitting at the log path is replaced by a directory. When nothing exists
            // there, mkdir creates only the last path level.
            if (folder.exists()) {
                if (!folder.isDirectory()) {
                    folder.delete();
                    folder.mkdirs();
                }
            } else {
                folder.mkdir();
            }
            String errorLog = stackTraceToString(throwable);
            // An empty string means converting the trace to text failed, so nothing is written.
            if (!TextUtils.isEmpty(errorLog)) {
                writeLog(folder.getAbsolutePath(), errorLog);
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
        // This runs even when logging threw, so the previous handler still receives every crash.
        dispatchToPrevious(thread, throwable);
    }

    private void dispatchToPrevious(Thread thread, Throwable throwable) {
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, throwable);
        }
    }

    private String stackTraceToString(Throwable throwable) {
        // printStackTrace also writes the chain of causes and any suppressed exceptions.
        try (StringWriter sw = new StringWriter(); PrintWriter pw = new PrintWriter(sw)) {
            throwable.printStackTrace(pw);
            return sw.toString();
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return "";
    }

    private void writeLog(String folder, String content) {
        File logFile = new File(folder, "log.txt");
        try {
            if (!logFile.exists()) {
                logFile.createNewFile();
            }
            // Append mode keeps earlier crashes. Each entry is a timestamp, a separator, the trace
            // and another separator.
            try (FileOutputStream fos = new FileOutputStream(logFile, true)) {
                // getBytes uses the platform default charset.
                fos.write(DateFormatUtils.formatWithPattern(System.currentTimeMillis(), "yyyy/MM/dd HH:mm:ss").getBytes());
                fos.write(StringUtil.lineSeparatorChar);
                fos.write(content.getBytes());
                fos.write(StringUtil.lineSeparatorChar);
                fos.flush();
            } catch (Exception e) {
                AppLog.logException(e);
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }
}
