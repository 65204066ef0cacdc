/*
 * Starts a new background thread on each call, which decodes the image through
 * MDModlueUtil.openStream and BitmapFactory. It then posts to the main thread to hide the progress
 * bar, show the bitmap and notify the optional listener. The listener gets the same progress bar
 * back, and success is told apart from failure only by whether a bitmap came back.
 */
package com.solnoro.hybird.module.photobrowser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;

import com.github.chrisbanes.photoview.PhotoView;
import com.pelronor.hybird.md.engine.util.MDModlueUtil;

import java.io.IOException;
import java.io.InputStream;

/**
 * 在后台线程读取图片（网址、fs://、wgt:// 或文件路径），回到主线程显示，隐藏进度条，
 * 并以同一个进度条报告加载完成或失败
 */
public class ImageLoader {

    public interface OnLoadCompleteListener {
        void onLoadComplete(ProgressBar progressBar);

        void onLoadFailed(ProgressBar progressBar);
    }

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private OnLoadCompleteListener mListener;

    public void setOnLoadCompleteListener(OnLoadCompleteListener listener) {
        mListener = listener;
    }

    public void load(final PhotoView photoView, final ProgressBar progressBar, final String path) {
        final Context context = photoView.getContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try {
                    bitmap = decode(context, path);
                } catch (IOException e) {
                    // An I/O failure is only logged; the null bitmap then takes the failure path.
                    MDModlueUtil.log("图片加载失败:" + path + " " + e);
                }
                final Bitmap loaded = bitmap;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The progress bar is hidden on both outcomes, and on failure the view
                        // keeps whatever image it already had.
                        progressBar.setVisibility(View.GONE);
                        if (loaded != null) photoView.setImageBitmap(loaded);
                        // The listener is read when the post runs, not when load was called.
                        if (mListener == null) return;
                        if (loaded != null) {
                            mListener.onLoadComplete(progressBar);
                        } else {
                            mListener.onLoadFailed(progressBar);
                        }
                    }
                });
            }
        }).start();
    }

    private static Bitmap decode(Context context, String path) throws IOException {
        InputStream in = MDModlueUtil.openStream(path, context);
        try {
            // decodeStream returns null for data it cannot decode, and that is also reported as a
            // failure.
            return BitmapFactory.decodeStream(in);
        } finally {
            in.close();
        }
    }
}
