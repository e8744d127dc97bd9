/*
 * Reports uncaught exceptions: the full stack trace is URL-encoded, posted as the "log" form field
 * to PackageUtils.logUrl, and then the exception is passed to whichever default handler was
 * installed before. LaunchActivity installs it only after it has assigned logUrl from the server's
 * version response. The calling thread blocks for up to five seconds so the report can finish
 * before the earlier handler runs.
 */
package com.solvomex.shendu.chaoyougdt1;

import com.solvomex.shendu.chaoyougdt1.utils.PackageUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * 未捕获异常的堆栈上报到 PackageUtils.logUrl，然后交给原来的处理器
 */
class CrashHandler implements Thread.UncaughtExceptionHandler {
    /**
     * This is created lazily on the first getInstance call and shared after that.
     */
    private static CrashHandler instance;
    private Thread.UncaughtExceptionHandler defaultHandler;

    public static CrashHandler getInstance() {
        if (instance == null) {
            instance = new CrashHandler();
        }
        return instance;
    }

    public void setDefaultUnCachExceptionHandler() {
        // The identity check keeps a second call from saving this handler as its own predecessor,
        // which would make uncaughtException call itself.
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        StringWriter trace = new StringWriter();
        ex.printStackTrace(new PrintWriter(trace));
        // Either callback releases the latch, so a failed post unblocks the wait just as a
        // successful one does.
        final CountDownLatch sent = new CountDownLatch(1);
        try {
            NetWork.getInstance().sendHttpGetRequest(PackageUtils.logUrl, "POST", "log=" + URLEncoder.encode(trace.toString(), "UTF-8"), new NetWorkCallback() {
                @Override
                public void onSuccess(String response) {
                    sent.countDown();
                }

                @Override
                public void onFail(NetWorkFailType type) {
                    sent.countDown();
                }
            });
            //等待上报完成，原来的处理器可能结束进程
            sent.await(5, TimeUnit.SECONDS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // When no handler was installed before, nothing runs after the report.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }
}
