/*
 * Runs one update check across two threads: a plain Thread does the blocking download, and a
 * main-looper Handler runs every UpdateBase step, so UpdateBase code never runs on the network
 * thread. The parsed UpdateInfo is kept in result, which proceed later hands to the listener, so
 * proceed only has a value after parsing.
 */
package com.pelronor;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * 一次更新检查：后台线程取回 url 的更新说明，再在主线程依次 onBegin、parseUpdate、dispatchResult、onFinish；
 * proceed() 把解析结果交给 UpdateInfoListener。取不回时经 onMessage 报告
 */
public class UpdateWorker {
    private final UpdateBase updateBase;
    private final String url;
    private final UpdateInfoListener listener;
    /**
     * Bound to the main looper, so posting works whichever thread built the worker.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private UpdateInfo result;

    public UpdateWorker(UpdateBase updateBase, String url, UpdateInfoListener listener) {
        this.updateBase = updateBase;
        this.url = url;
        this.listener = listener;
    }

    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The blocking read happens off the main thread, where Android forbids network
                    // access.
                    final String text = fetch();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            updateBase.onBegin();
                            result = updateBase.parseUpdate(text);
                            updateBase.dispatchResult(result, UpdateWorker.this);
                            updateBase.onFinish();
                        }
                    });
                } catch (final IOException e) {
                    // Only read failures reach onMessage; parseUpdate runs later on the main
                    // thread, outside this try.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            updateBase.onMessage("检查更新失败:" + e);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * If parseUpdate has not run yet, result is still null and the listener receives null.
     */
    public void proceed() {
        listener.onUpdateInfo(result);
    }

    private String fetch() throws IOException {
        InputStream in = new URL(url).openStream();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            // The whole response is buffered and decoded as UTF-8; the stream is closed even when
            // reading fails.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
