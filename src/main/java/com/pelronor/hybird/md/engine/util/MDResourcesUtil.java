/*
 * Looks up resource ids by name in the app's own package through MDApplication's context, so
 * MDApplication must have been created first.
 */
package com.pelronor.hybird.md.engine.util;

import android.content.Context;

import com.pelronor.hybird.md.engine.context.MDApplication;
import com.pelronor.hybird.md.engine.widget.ActionSheetFragment;

/**
 * 按名称取资源id
 */
public class MDResourcesUtil {

    private static int getId(String name, String type) {
        Context context = MDApplication.getContext();
        // getIdentifier returns 0 when no resource of that name and type exists.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getResLayoutID(String name) {
        return getId(name, "layout");
    }

    public static int getResIdID(String name) {
        return getId(name, "id");
    }

    public static int getResDrawableID(String name) {
        return getId(name, "drawable");
    }

    public static int getResRawID(String name) {
        return getId(name, "raw");
    }

    public static int dipToPixels(int dip) {
        // Converts using the application context's display metrics through
        // ActionSheetFragment.dp2px.
        return ActionSheetFragment.dp2px(MDApplication.getContext(), dip);
    }
}
