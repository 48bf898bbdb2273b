package org.xutils;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Small working replacement, written from this app's callers, for an HTTP library that no registry here
 * serves: get downloads the URL into the save path on a thread of its own and calls back on the main thread.
 */
public class x {
    private static final Http http = new Http();

    public static Http http() {
        return http;
    }

    public static class Ext {
        /** This replacement needs no application context: nothing to set up. */
        public static void init(Application application) {
        }
    }

    public static class Http {
        public void get(final RequestParams params, final Callback.ProgressCallback<File> callback) {
            final Handler main = new Handler(Looper.getMainLooper());
            main.post(() -> {
                callback.onStarted();
                new Thread(() -> download(params, callback, main)).start();
            });
        }

        private static void download(RequestParams params, Callback.ProgressCallback<File> callback, Handler main) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(params.getUri()).openConnection();
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + params.getUri());
                }
                final long total = connection.getContentLengthLong();
                final File file = new File(params.getSaveFilePath());
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    long current = 0;
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                        final long loaded = current += n;
                        main.post(() -> callback.onLoading(total, loaded, true));
                    }
                }
                main.post(() -> callback.onSuccess(file));
            } catch (final Exception ex) {
                main.post(() -> callback.onError(ex, false));
            }
            main.post(callback::onFinished);
        }
    }
}
