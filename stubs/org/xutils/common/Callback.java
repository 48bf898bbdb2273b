package org.xutils.common;

/** Replacement, written from this app's callers, for the callbacks of an HTTP library that no registry here serves. */
public interface Callback {

    interface ProgressCallback<ResultType> {
        void onWaiting();

        void onStarted();

        void onLoading(long total, long current, boolean isDownloading);

        void onSuccess(ResultType result);

        void onError(Throwable ex, boolean isOnCallback);

        void onCancelled(CancelledException cex);

        void onFinished();
    }

    class CancelledException extends RuntimeException {
    }
}
