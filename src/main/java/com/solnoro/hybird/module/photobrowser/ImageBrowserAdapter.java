/*
 * Shows a list of image paths as pager pages and reports page events back to a PhotoBrowser.
 * instantiateItem inflates "photo_browser_item", resolving its layout and view ids by name. It
 * starts a load through the browser's ImageLoader and wires tap, long-press and load listeners
 * that call photoBrowser.callback with an event name and the page index. The add, delete and
 * update methods edit the path list in place and notify the pager. Because getItemPosition answers
 * POSITION_NONE, every existing page is rebuilt after each change.
 */
package com.solnoro.hybird.module.photobrowser;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.github.chrisbanes.photoview.OnPhotoTapListener;
import com.github.chrisbanes.photoview.PhotoView;
import com.pelronor.hybird.md.engine.util.MDResourcesUtil;

import java.util.ArrayList;


public class ImageBrowserAdapter extends PagerAdapter {
    /**
     * This is the same list object passed to the constructor and returned by getDatas, so the
     * caller sees the changes made by the data methods.
     */
    private ArrayList<String> mImagePaths;
    private PhotoBrowser photoBrowser;
    private ImageLoader mImageLoader;
    private Context mContext;

    public ImageBrowserAdapter(Context context, ArrayList<String> imagePaths, PhotoBrowser photoBrowser) {
        mImagePaths = imagePaths;
        this.photoBrowser = photoBrowser;
        // The loader is fetched once here and shared by every page.
        mImageLoader = photoBrowser.getImageLoader();
        this.mContext = context;
    }


    @Override
    public int getCount() {
        // A null list yields zero pages instead of failing.
        return mImagePaths == null ? 0 : mImagePaths.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }


    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        int layouId = MDResourcesUtil.getResLayoutID("photo_browser_item");
        View view = View.inflate(this.mContext, layouId, null);
        view.setTag(Integer.valueOf(position));
        int photoViewId = MDResourcesUtil.getResIdID("photoView");
        final PhotoView photoView = (PhotoView) view.findViewById(photoViewId);
        int loadProgressId = MDResourcesUtil.getResIdID("loadProgress");
        final ProgressBar loadProgress = (ProgressBar) view.findViewById(loadProgressId);
        // The index is stored on the progress bar because the load listener gets back only the bar
        // and reads the page index from its tag.
        loadProgress.setTag(Integer.valueOf(position));
        mImageLoader.load(photoView, loadProgress, mImagePaths.get(position));
        // The listener is set on the shared loader after each load call, so each new page replaces
        // the listener installed by the previous one.
        mImageLoader.setOnLoadCompleteListener(new ImageLoader.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(ProgressBar progressBar) {
                if (photoBrowser != null) {
                    photoBrowser.callback("loadImgSuccess", (Integer) progressBar.getTag());
                }

            }

            @Override
            public void onLoadFailed(final ProgressBar progressBar) {
                if (photoBrowser != null) {
                    photoBrowser.callback("loadImgFail", (Integer) progressBar.getTag());
                }

                // Posting to the main looper makes the visibility change run on the UI thread,
                // whichever thread reports the failure.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                    }
                });

            }
        });
        photoView.setOnPhotoTapListener(new OnPhotoTapListener() {
            @Override
            public void onPhotoTap(ImageView view, float x, float y) {
                if (photoBrowser != null) {
                    photoBrowser.callback("click", position);
                }
            }
        });

        photoView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                if (photoBrowser != null) {
                    photoBrowser.callback("longPress", position);
                }
                // Returning false leaves the long click unconsumed, so other handlers still see
                // it.
                return false;
            }
        });
        // The view was inflated with no parent, so normally it is added directly. The else branch
        // detaches it first, because addView throws when a view already has a parent.
        if (view.getParent() == null) {
            container.addView(view);
        } else {
            ((ViewGroup) view.getParent()).removeView(view);
            container.addView(view);
        }

        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the page view returned by instantiateItem, which isViewFromObject relies
        // on.
        container.removeView((View) object);
    }



    public ArrayList<String> getDatas() {
        return mImagePaths;
    }

    public void addData(ArrayList<String> imagePaths) {
        mImagePaths.addAll(imagePaths);
        notifyDataSetChanged();
    }

    public void deleteData(int position) {
        // An empty list makes this a no-op. Otherwise position must lie from zero to size minus
        // one, or remove throws.
        if (mImagePaths.size() > 0) {
            mImagePaths.remove(position);
            notifyDataSetChanged();
        }
    }

    public void updateData(int position, String data) {
        // Replaces the path at an existing index, and the rebuilt page then loads the new path.
        mImagePaths.set(position, data);
        notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager recreate the pages already created, so they show the
        // changed data and report their new indexes.
        return POSITION_NONE;
    }

}
