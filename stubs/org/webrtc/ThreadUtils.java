// Stand-in for the WebRTC SDK's ThreadUtils (the native media engine is not on this JVM), written
// from this project's callers: runs a task on a handler's thread and waits for it.
package org.webrtc;

import android.os.Handler;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

public class ThreadUtils {
    public static <V> V invokeAtFrontUninterruptibly(Handler handler, Callable<V> callable) {
        if (handler.getLooper().getThread() == Thread.currentThread()) {
            try {
                return callable.call();
            } catch (RuntimeException e) {
                // A RuntimeException from the task is rethrown as it is, here and after the posted
                // run below, unlike the WebRTC SDK, which wraps every exception from the task in a
                // new RuntimeException.
                throw e;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        final Object[] result = new Object[1];
        final Throwable[] error = new Throwable[1];
        final CountDownLatch done = new CountDownLatch(1);
        handler.postAtFrontOfQueue(() -> {
            try {
                result[0] = callable.call();
            } catch (Throwable e) {
                error[0] = e;
            } finally {
                done.countDown();
            }
        });
        boolean interrupted = false;
        while (true) {
            try {
                done.await();
                break;
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted)
            Thread.currentThread().interrupt();
        if (error[0] instanceof RuntimeException)
            throw (RuntimeException) error[0];
        if (error[0] instanceof Error)
            throw (Error) error[0];
        if (error[0] != null)
            throw new RuntimeException(error[0]);
        @SuppressWarnings("unchecked")
        V value = (V) result[0];
        return value;
    }

    public static void invokeAtFrontUninterruptibly(Handler handler, Runnable runnable) {
        invokeAtFrontUninterruptibly(handler, () -> {
            runnable.run();
            return null;
        });
    }
}
