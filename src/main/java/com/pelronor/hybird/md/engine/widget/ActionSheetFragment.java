/*
 * Shows a bottom action sheet as an overlay laid directly on the activity's window decor view,
 * using a fragment only to tie that overlay to the lifecycle. ActionSheetBuilder collects titles,
 * items and listeners, and show2 creates the fragment through newItemInstance, attaches the
 * listeners and posts an add transaction. onCreateView hides the soft keyboard, builds a dimmed
 * full-window mask holding the sheet, adds it to the decor view and slides the sheet up. Taps on
 * the mask or on any button call dismiss, which posts a remove transaction, and onDestroyView then
 * slides the sheet down and detaches the mask after a delay. The isDismiss flag shared by show,
 * onCreateView and dismiss keeps each from acting twice.
 */
package com.pelronor.hybird.md.engine.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pelronor.hybird.md.engine.util.MDResourcesUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * onCreateView returns the base result, which for a support Fragment is null, so the fragment has
 * no view of its own; everything drawn lives in pop_child_layout on the decor view.
 */
public class ActionSheetFragment extends Fragment {
    /**
     * Set by newItemInstance and used to build every view, so it must be assigned before
     * onCreateView runs; a sheet that the fragment manager re-creates takes its new activity.
     */
    private static Context mcontext;

    /**
     * True while no sheet is shown or pending. show sets it false before posting the add and
     * dismiss sets it true before posting the remove, so repeated taps or a second show on the
     * same instance return early instead of committing twice.
     */
    boolean isDismiss = true;
    /**
     * Bound to the looper of the thread that constructs the fragment, which should therefore be
     * one with a looper, normally the main thread; show's add transaction runs there on a later
     * message.
     */
    private Handler handler =new Handler();

    /**
     * Receives the tapped row's position in the items list, counted from 0.
     */
    public interface ItemClickListener {
        void onItemClick2(int id);
    }

    public interface CancelListener {
        void onCancel();
    }

    public interface DestructiveListener {
        void onDestructive();
    }

    /**
     * The three listeners are optional and each click handler checks for null before calling them.
     * They are plain fields, so a sheet re-created by the fragment manager starts without them.
     */
    ItemClickListener onItemClickListener;

    CancelListener onCancelListener;

    DestructiveListener onDestructiveListener;

    View realView;

    /**
     * Puts the texts and items in the arguments bundle, which the fragment manager keeps across
     * re-creation, and keeps the context in the static field because a Context can't go in a
     * bundle. A null title, destructive title, cancel title or item list leaves that row out.
     */
    public static ActionSheetFragment newItemInstance(Context context, String title,
                                                      String cancelTitle, String destructiveTitle,ArrayList<String> items) {
        ActionSheetFragment f = new ActionSheetFragment();

        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("destructiveTitle", destructiveTitle);
        args.putString("cancelTitle", cancelTitle);
        args.putStringArrayList("items", items);
        args.putInt("type", 1);
        mcontext = context;
        f.setArguments(args);

        return f;
    }


    /**
     * mLayout is the sliding sheet, pop_child_layout the full-window dimmed mask that holds it,
     * and decorView the window root they hang from; onDestroyView uses the last two to detach the
     * mask.
     */
    LinearLayout mLayout;
    LinearLayout pop_child_layout;
    View decorView;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) {
        // Showing now, also when the fragment manager re-creates the sheet, so dismiss() works.
        isDismiss = false;
        // A saved state means the manager re-created this fragment, so the static context may
        // still point at an earlier activity; the current activity is used instead.
        if (savedInstanceState != null) mcontext = getActivity();
        //关闭软键盘
        InputMethodManager imm =  (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        View currentFocus = getActivity().getCurrentFocus();
        // The keyboard can only be hidden through a focused view's window token, so nothing is
        // done when no view has focus.
        if  (imm.isActive() && currentFocus != null) {
            imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0 );
        }

        pop_child_layout = new LinearLayout(mcontext);
        LinearLayout.LayoutParams layout_param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        pop_child_layout.setLayoutParams(layout_param);
        pop_child_layout.setOrientation(LinearLayout.VERTICAL);
        // BOTTOM gravity pushes the sheet to the lower edge of the full-window mask.
        pop_child_layout.setGravity(Gravity.BOTTOM);
        int maskColor = Color.parseColor("#e0000000");
        pop_child_layout.setBackgroundColor(maskColor);
        // setAlpha on the color drawable scales the alpha already in the parsed color, so the mask
        // ends up lighter than the color string alone gives.
        pop_child_layout.getBackground().setAlpha(100);
        initViews(pop_child_layout);
        // Adding to the decor view puts the mask above all activity content, action bar included,
        // instead of inside a fragment container.
        decorView = getActivity().getWindow().getDecorView();
        ((ViewGroup) decorView).addView(pop_child_layout);
        // startPlay posts its work, so the slide-up begins only after this new hierarchy is
        // measured.
        startPlay();

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Builds the sheet inside parent: a white block holding the title, the red destructive row and
     * the item list in that order, then a 10dp gray gap and the cancel row below it.
     */
    private void initViews(final LinearLayout parent){
        mLayout = new LinearLayout(mcontext);
        LinearLayout.LayoutParams layout_param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mLayout.setLayoutParams(layout_param);
        // Starts invisible so it is not drawn at its resting place before startPlay moves it
        // below; the animator makes it visible when it starts.
        mLayout.setVisibility(View.INVISIBLE);
        mLayout.setGravity(Gravity.BOTTOM);
        mLayout.setOrientation(LinearLayout.VERTICAL);



        LinearLayout childlayout = new LinearLayout(mcontext);
        ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        childlayout.setLayoutParams(layoutParams);
        childlayout.setOrientation(LinearLayout.VERTICAL);
        // Height of the gray gap drawn above the cancel row.
        int px_10 = MDResourcesUtil.dipToPixels(10);
        childlayout.setBackgroundColor(Color.WHITE);



        // Taps that reach the dimmed mask dismiss the sheet; the buttons and the list handle their
        // own taps.
        parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        //title
        String title = getArguments().getString("title");
        if (title != null) {
            int height = MDResourcesUtil.dipToPixels(45);
            TextView mTitle = new TextView(mcontext);
            LinearLayout.LayoutParams mtitle_layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
            mTitle.setGravity(Gravity.CENTER);
            mTitle.setLayoutParams(mtitle_layoutParams);
            mTitle.setText(title);
            mTitle.setTextColor(Color.parseColor("#999999"));
            mTitle.setTextSize(13);
            childlayout.addView(mTitle);
        }

        //红色textview
        String destructiveTitle = getArguments().getString("destructiveTitle");
        int type = getArguments().getInt("type");
        // newItemInstance always stores 1, so this is the branch that builds the sheet.
        if(type == 1) {
            if (destructiveTitle != null) {
                int height = MDResourcesUtil.dipToPixels(45);
                TextView mDestructiveTitle = new TextView(mcontext);
                LinearLayout.LayoutParams mdestructiveTitle_layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
                mDestructiveTitle.setGravity(Gravity.CENTER);
                mDestructiveTitle.setLayoutParams(mdestructiveTitle_layoutParams);
                mDestructiveTitle.setTextSize(16);
                mDestructiveTitle.setTextColor(Color.WHITE);
                mDestructiveTitle.setVisibility(View.VISIBLE);
                mDestructiveTitle.setText(destructiveTitle);
                mDestructiveTitle.setVisibility(View.VISIBLE);
                mDestructiveTitle.setBackgroundColor(Color.RED);
                // The listener runs before dismiss, while the sheet is still attached.
                mDestructiveTitle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (onDestructiveListener != null) {
                            onDestructiveListener.onDestructive();
                        }
                        dismiss();
                    }
                });
                childlayout.addView(mDestructiveTitle);
            }
            ArrayList<String> items = getArguments().getStringArrayList("items");
            if (items != null) {
                //ListView
                ListView mListView = new ListView(mcontext);
                LinearLayout.LayoutParams mListView_layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                mListView.setLayoutParams(mListView_layoutParams);
                // Each string becomes one row in the platform's single-line item layout, so a
                // click position indexes the same list.
                ArrayAdapter mAdapter = new ArrayAdapter(mcontext, android.R.layout.simple_list_item_1, items);
                mListView.setAdapter(mAdapter);
                mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Without an item listener a tap on a row neither reports nor closes the
                        // sheet.
                        if (onItemClickListener != null) {
                            onItemClickListener.onItemClick2(position);
                            dismiss();
                        }
                    }
                });
                childlayout.addView(mListView);
            }
            // The white block goes in first so the gap and cancel row are stacked under it.
            mLayout.addView(childlayout);
            String cancelTitle = getArguments().getString("cancelTitle");
            if (cancelTitle != null) {
                TextView splite = new TextView(mcontext);
                splite.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, px_10));
                splite.setBackgroundColor(Color.parseColor("#F4F4F4"));
                mLayout.addView(splite);

                int height = MDResourcesUtil.dipToPixels(45);
                TextView mCancel = new TextView(mcontext);
                LinearLayout.LayoutParams mcancel_layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
                mCancel.setGravity(Gravity.CENTER);
                mCancel.setLayoutParams(mcancel_layoutParams);
                mCancel.setTextColor(Color.BLACK);
                mCancel.setTextSize(16);
                mCancel.setVisibility(View.VISIBLE);
                mCancel.setText(cancelTitle);
                mCancel.setBackgroundColor(Color.WHITE);
                mCancel.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        if (onCancelListener != null) {
                            onCancelListener.onCancel();
                        }
                        dismiss();
                    }
                });
                mLayout.addView(mCancel);
            }
            parent.addView(mLayout);
        }
    }
    /**
     * Returns early when the manager is destroyed, where a transaction can't be run, or when
     * isDismiss is false, meaning this sheet is already shown or about to be.
     * commitAllowingStateLoss lets the add go through even after the activity saved its state, at
     * the cost of the add not being in that saved state.
     */
    private void show(final FragmentManager manager, final String tag) {
        if(manager.isDestroyed()||!isDismiss){
            return;
        }
        isDismiss=false;
        this.handler.post(new Runnable() {
            public void run() {
                FragmentTransaction transaction = manager.beginTransaction();
                // Added without a container id, so the fragment takes no place in any layout; the
                // tag is how the manager can find it.
                transaction.add(ActionSheetFragment.this, tag);
                transaction.commitAllowingStateLoss();
            }
        });
    }

    /**
     * Sets isDismiss first, so a second tap before the posted remove runs returns at once. The
     * remove is posted rather than run inside the click handler and committed allowing state loss
     * as in show; removing the fragment leads to onDestroyView, which slides the sheet out.
     */
    private void dismiss() {
        if(isDismiss){
            return;
        }
        isDismiss=true;
        new Handler().post(new Runnable(){
            @Override
            public void run() {
                getChildFragmentManager().popBackStack();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.remove(ActionSheetFragment.this);
                transaction.commitAllowingStateLoss();
            }
        });


    }

    /**
     * The mask stays attached for 500 ms so the 300 ms slide-down in stopPlay is seen before mask
     * and sheet leave the decor view. A tap on the mask in that window calls dismiss, which
     * returns at once after a dismiss since isDismiss is already true.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        stopPlay();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ((ViewGroup) decorView).removeView(pop_child_layout);
            }
        }, 500);
    }
    /**
     * Entry point: callers chain the builder's setters and finish with show2.
     */
    public static ActionSheetBuilder build(FragmentManager fragmentManager) {
        return new ActionSheetBuilder(fragmentManager);
    }

    /**
     * The three title fields default to non-null strings, so each of those rows appears unless its
     * setter is given null; items defaults to null, which leaves the list out.
     */
    public static class ActionSheetBuilder {
        FragmentManager fragmentManager;
        Context context;
        String tag = "ActionSheetFragment";
        String title = "title";
        String cancelTitle = "cancelTitle";
        String destructiveTitle = "destructiveTitle";
        ArrayList<String> items;
        int[] flags;

        ItemClickListener itemClickListener;
        DestructiveListener destructiveListener;
        CancelListener cancelListener;

        public ActionSheetBuilder(FragmentManager fragmentManager) {
            this.fragmentManager = fragmentManager;
        }

        public ActionSheetBuilder setTag(String tag) {
            this.tag = tag;

            return this;
        }

        /**
         * Every view of the sheet is built with this context, so it has to be set before show2.
         */
        public ActionSheetBuilder setContext(Context context) {
            this.context = context;

            return this;
        }

        public ActionSheetBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public ActionSheetBuilder setCancelTitle(String cancelTitle) {
            this.cancelTitle = cancelTitle;
            return this;
        }

        public ActionSheetBuilder setDestructiveTitle(String destructiveTitle) {
            this.destructiveTitle = destructiveTitle;
            return this;
        }

        public ActionSheetBuilder setItems(ArrayList<String> items) {
            this.items = items;
            return this;
        }


        public ActionSheetBuilder setFlags(int[] flags) {
            this.flags = flags;
            return this;
        }

        public ActionSheetBuilder setOnItemClickListener2(ItemClickListener onItemClickListener) {
            this.itemClickListener = onItemClickListener;
            return this;
        }
        public ActionSheetBuilder setOnDestructiveListener2(
                DestructiveListener onDestructiveListener) {
            this.destructiveListener = onDestructiveListener;
            return this;
        }
        public ActionSheetBuilder setOnCancelListener2(CancelListener onCancelListener) {
            this.cancelListener = onCancelListener;
            return this;
        }
        /**
         * Each call creates a new fragment with its own isDismiss flag and hands it the builder's
         * current values and listeners.
         */
        public void show2() {
            ActionSheetFragment fragment = ActionSheetFragment.newItemInstance(context, title, cancelTitle, destructiveTitle, items);
            fragment.setOnItemClickListener(itemClickListener);
            fragment.setOnCancelListener(cancelListener);
            fragment.setOnDestructiveListener(destructiveListener);
            fragment.show(fragmentManager, tag);
        }
    }

    public void setOnItemClickListener(ItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void setOnCancelListener(CancelListener onCancelListener) {
        this.onCancelListener = onCancelListener;
    }

    public void setOnDestructiveListener(
            DestructiveListener onDestructiveListener) {
        this.onDestructiveListener = onDestructiveListener;
    }


    /**
     * Adding 0.5 before the int cast rounds to the nearest pixel: 10dp at density 2.75 gives 27.5
     * + 0.5 = 28, and at density 1.5 gives 15 + 0.5 = 15.5, cast to 15.
     */
    public static int dp2px(Context ctx, float dp) {
        float scale = ctx.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }
    /**
     * 获得状态栏的高度
     */
    public static int getStatusBarHeight(Context context) {
        // The platform dimen is looked up by name; getIdentifier returns 0 when it doesn't exist,
        // and the height then stays 0.
        int statusHeight = 0;
        int resourceId = context.getResources().getIdentifier(
                "status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusHeight = context.getResources().getDimensionPixelSize(
                    resourceId);
        }
        return statusHeight;
    }

    /**
     * 获取屏幕的高度
     */
    public static int getScreenHeight(Context context) {
        // Uses the default display's metrics, so the result describes the display rather than this
        // window.
        WindowManager windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.heightPixels;
    }

    /**
     * 获取屏幕的宽度
     */
    public static int getScreenWidth(Context context) {
        WindowManager windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.widthPixels;
    }


    /**
     * Posting to mLayout defers the work until the view has been laid out, so getMeasuredHeight
     * returns the sheet's real height instead of 0. The animator then moves the sheet from that
     * height below its resting place up to it over 300 ms.
     */
    private void startPlay() {
        mLayout.post(new Runnable() {
            @Override
            public void run() {
                final int mHiddenViewMeasuredHeight = mLayout.getMeasuredHeight();
                final ValueAnimator animator = ValueAnimator
                        .ofFloat(0f, 1f);
                animator.setDuration(300);
                animator.addListener(new AnimatorListenerAdapter() {

                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        mLayout.setVisibility(View.VISIBLE);
                    }
                });
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {

                        // With a navigation bar present and the decor view's height differing from
                        // the display height, the resting place is raised by the bar's height. For
                        // a 600px sheet and a 126px bar the translation runs from 726 * 1 - 126 =
                        // 600 down to 726 * 0 - 126 = -126; otherwise it runs from 600 to 0.
                        if(getNavBarHeight(mLayout.getContext()) > 0 && decorView.getMeasuredHeight()!= getScreenHeight(mLayout.getContext())){
                            mLayout.setTranslationY((mHiddenViewMeasuredHeight + getNavBarHeight(mLayout.getContext())) * (1 - animation.getAnimatedFraction()) - getNavBarHeight(mLayout.getContext()));
                        }else {
                            mLayout.setTranslationY(mHiddenViewMeasuredHeight * (1 - animation.getAnimatedFraction()));
                        }
                    }
                });
                animator.start();
            }
        });

    }

    /**
     * Mirror of startPlay that uses the fraction directly, moving the sheet from its resting place
     * down by its full height, for example from -126 to 726 * 1 - 126 = 600. The sheet is left
     * visible; detaching the mask in onDestroyView removes it.
     */
    private void stopPlay() {
        mLayout.post(new Runnable() {
            @Override
            public void run() {
                final int mHiddenViewMeasuredHeight = mLayout.getMeasuredHeight();
                ValueAnimator animator = ValueAnimator
                        .ofFloat(0f, 1f);
                animator.setDuration(300);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        if(getNavBarHeight(mLayout.getContext()) > 0 && decorView.getMeasuredHeight() != getScreenHeight(mLayout.getContext())){
                            mLayout.setTranslationY((mHiddenViewMeasuredHeight + getNavBarHeight(mLayout.getContext())) * animation.getAnimatedFraction() - getNavBarHeight(mLayout.getContext()));
                        }else {
                            mLayout.setTranslationY(mHiddenViewMeasuredHeight  * (animation.getAnimatedFraction()));
                        }

                    }
                });
                animator.start();
            }
        });
    }
    /**
     * Gives 0 both when the platform has no such dimen and when the device is judged to have no
     * on-screen bar, so a result above 0 means a bar is taken to be present.
     */
    public static int getNavBarHeight(Context context) {
        Resources res = context.getResources();
        int result = 0;
        int resourceId = res.getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            if (checkDeviceHasNavigationBar(context)) {
                result = res.getDimensionPixelSize(resourceId);
            }
        }
        return result;
    }

    private static boolean checkDeviceHasNavigationBar(Context context) {
        // Starts from the platform's config_showNavigationBar setting, or false when that resource
        // is missing.
        boolean hasNavigationBar = false;
        Resources rs = context.getResources();
        int id = rs.getIdentifier("config_showNavigationBar", "bool", "android");
        if (id > 0) {
            hasNavigationBar = rs.getBoolean(id);
        }
        // A system property can override the resource setting
        try {
            // SystemProperties is not public API, so its static get is reached through reflection,
            // with the class passed as the ignored receiver. "1" marks hardware keys and so no
            // bar, "0" forces a bar, and any other value or a reflection failure keeps the
            // resource setting.
            Class systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method m = systemPropertiesClass.getMethod("get", String.class);
            String navBarOverride = (String) m.invoke(systemPropertiesClass, "qemu.hw.mainkeys");
            if ("1".equals(navBarOverride)) {
                hasNavigationBar = false;
            } else if ("0".equals(navBarOverride)) {
                hasNavigationBar = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hasNavigationBar;
    }
}
