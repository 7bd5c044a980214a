/*
 * Installs itself as the process-wide uncaught-exception handler and remembers the one it
 * replaced. When a thread dies, it first writes a timestamped log of app version, device, thread
 * name and stack trace, then forwards the same thread and throwable to the remembered handler.
 * install must run before a crash for the log to be written; without it crashDir is null and
 * saving fails into the logged catch.
 */
package cn.valnetia.electronic.signature.crash;

import android.content.Context;
import android.os.Build;

import cn.valnetia.electronic.signature.logger.Logger;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 未捕获异常处理：把应用版本、设备信息与异常堆栈写入 crash 目录下的日志文件，
 * 再交给原来的处理器（系统默认会结束进程）。
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final CrashHandler INSTANCE = new CrashHandler();

    private Thread.UncaughtExceptionHandler defaultHandler;
    private File crashDir;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return INSTANCE;
    }

    public void install(Context context) {
        File base = context.getExternalFilesDir(null);
        // Falls back to internal storage when external storage gives null, the same choice
        // FileConfig makes.
        crashDir = new File(base != null ? base : context.getFilesDir(), "crash");
        // 重复安装时不把自己当作原处理器
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            // Captured only on the first install, so a later call refreshes crashDir but keeps the
            // handler recorded originally.
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // Saving comes first and any failure is swallowed and logged, so a broken log write never
        // stops the crash from reaching the previous handler.
        try {
            saveCrashLog(thread, throwable);
        } catch (Exception e) {
            Logger.e("crash log not saved: " + e.getMessage());
        }
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, throwable);
        }
    }

    private void saveCrashLog(Thread thread, Throwable throwable) throws Exception {
        // The directory is created here, not in install, so it is only made once a crash is
        // actually logged.
        crashDir.mkdirs();
        String time = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA).format(new Date());
        // Names have second resolution: crash_ followed by 8 date digits, an underscore and 6 time
        // digits. FileWriter opens without append, so two crashes in the same second share a name
        // and the later one replaces the file.
        File file = new File(crashDir, "crash_" + time + ".log");
        // try-with-resources closes the writer, flushing the text, before control returns to
        // uncaughtException.
        try (PrintWriter writer = new PrintWriter(new FileWriter(file))) {
            writer.println("app: " + AppInfo.getInstance().getAppName() + " " + AppInfo.getInstance().getVersion());
            writer.println("device: " + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE);
            writer.println("thread: " + thread.getName());
            throwable.printStackTrace(writer);
        }
    }
}
