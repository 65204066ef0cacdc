package com.solnoro.hybird.module.photobrowser;

import static com.pelronor.PageTestSupport.lastCallback;
import static com.pelronor.PageTestSupport.prompt;
import static com.pelronor.PageTestSupport.startApp;
import static com.pelronor.PageTestSupport.waitOnMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.github.chrisbanes.photoview.PhotoView;
import com.pelronor.hybird.md.engine.webview.MDWebview;
import com.pelronor.scsyb.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class PhotoBrowserTest {

    private static ViewGroup content(MDWebview webview) {
        return (ViewGroup) ((Activity) webview.getContext()).findViewById(android.R.id.content);
    }

    /** Opens the browser and waits until every page it shows has loaded. */
    private static ViewPager open(MDWebview webview, JSONArray images) throws Exception {
        prompt(webview, "photoBrowser", "open", new JSONObject().put("images", images), "9");
        // The pager is expected as the second child of the content view.
        ViewPager pager = (ViewPager) content(webview).getChildAt(1);
        // Polls until no page still shows loadProgress and the pager holds a view for every
        // adapter item.
        waitOnMainLooper(() -> {
            for (int i = 0; i < pager.getChildCount(); i++) {
                if (pager.getChildAt(i).findViewById(R.id.loadProgress).getVisibility() != View.GONE) return false;
            }
            return pager.getChildCount() == pager.getAdapter().getCount();
        });
        return pager;
    }

    private static String event(MDWebview webview) throws Exception {
        JSONArray answer = lastCallback(webview);
        // Events answer on open's callback id 9.
        assertEquals("9", answer.getString(0));
        JSONObject data = new JSONObject(answer.getString(1));
        return data.getString("eventType") + " " + data.getInt("index");
    }

    @Test
    public void showsTwoImagesAndReportsTapAndLongPress() throws Exception {
        MDWebview webview = startApp();
        File dir = webview.getContext().getFilesDir();
        ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", new File(dir, "a.png"));
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", new File(dir, "b.png"));

        ViewPager pager = open(webview, new JSONArray().put("fs://a.png").put(new File(dir, "b.png").getAbsolutePath()));
        assertEquals(2, pager.getChildCount());
        // Pages are found by their position tag.
        PhotoView first = pager.findViewWithTag(0).findViewById(R.id.photoView);
        PhotoView second = pager.findViewWithTag(1).findViewById(R.id.photoView);
        assertNotNull(first.getDrawable());
        // b.png is 4 pixels wide and a.png 8, so width 4 shows page 1 holds b.
        assertEquals(4, second.getDrawable().getIntrinsicWidth());
        // Only the type is checked, since either image may finish loading last.
        assertEquals("loadImgSuccess", event(webview).split(" ")[0]);

        long now = SystemClock.uptimeMillis();
        // A down and an up 50 ms later at the same point (5, 5) make a tap, reported as click on
        // page 0.
        first.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        first.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        assertEquals("click 0", event(webview));
        second.performLongClick();
        assertEquals("longPress 1", event(webview));

        // Deleting the first image shows the second on the first page.
        ((ImageBrowserAdapter) pager.getAdapter()).deleteData(0);
        waitOnMainLooper(() -> {
            // Page 0 may be rebuilt after the delete, so it is looked up afresh on every poll
            // until it shows the 4-pixel-wide b.png.
            View page = pager.findViewWithTag(0);
            PhotoView shown = page == null ? null : page.findViewById(R.id.photoView);
            return shown != null && shown.getDrawable() != null && shown.getDrawable().getIntrinsicWidth() == 4;
        });

        prompt(webview, "photoBrowser", "close", "", "10");
        // close removes the pager from the content view.
        assertNull(pager.getParent());
    }

    @Test
    public void aMissingImageReportsLoadImgFail() throws Exception {
        MDWebview webview = startApp();
        open(webview, new JSONArray().put("fs://missing.png"));
        // A path with no file reports loadImgFail for its page index.
        assertEquals("loadImgFail 0", event(webview));

        prompt(webview, "photoBrowser", "open", "{}", "11");
        // Open without images answers the error in index 2 of its own callback 11.
        assertEquals("images不能为空", lastCallback(webview).getString(2));
    }
}
