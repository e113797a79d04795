/*
 * Stand-in for com.jpeng.jpspringmenu.SpringMenu of the JPSpringMenu library: a side menu inflated
 * from a layout and laid over the activity (added to its decor view). openMenu slides it in from the
 * side set by setDirection (0 left, 1 right) on a Rebound spring, dimming the content behind it when
 * fade is on; closeMenu or a tap beside the menu slides it out. The activity hands its touches to
 * dispatchTouchEvent, which passes them on to the activity's window as Activity.dispatchTouchEvent
 * would: while the menu is open they reach the menu's views, while it is closed the activity's own.
 */
package com.jpeng.jpspringmenu;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringSystem;

public class SpringMenu {

    private final Activity mActivity;
    private final FrameLayout mOverlay;
    private final View mMenuView;
    private final ColorDrawable mDim = new ColorDrawable(0xff000000);
    private final Spring mSpring;
    private MenuListener mListener;
    private boolean mOpened;
    private boolean mFadeEnable;
    private int mDirection;

    public SpringMenu(Activity activity, int menuLayoutId) {
        mActivity = activity;
        mOverlay = new FrameLayout(activity) {
            @Override
            public boolean dispatchTouchEvent(MotionEvent ev) {
                // While closed (also while sliding out) touches go past to the content below.
                return mOpened && super.dispatchTouchEvent(ev);
            }
        };
        mMenuView = LayoutInflater.from(activity).inflate(menuLayoutId, mOverlay, false);
        if (mMenuView.getLayoutParams().width == ViewGroup.LayoutParams.MATCH_PARENT)
            mMenuView.getLayoutParams().width = activity.getResources().getDisplayMetrics().widthPixels * 3 / 4;
        mMenuView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        mMenuView.setClickable(true);
        mOverlay.addView(mMenuView);
        mOverlay.setOnClickListener(v -> closeMenu());
        mOverlay.setBackground(mDim);
        mOverlay.setVisibility(View.GONE);
        ((ViewGroup) activity.getWindow().getDecorView()).addView(mOverlay,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mSpring = SpringSystem.create().createSpring();
        mSpring.addListener(new SimpleSpringListener() {
            @Override
            public void onSpringUpdate(Spring spring) {
                showProgress((float) spring.getCurrentValue());
            }

            @Override
            public void onSpringAtRest(Spring spring) {
                if (!mOpened) mOverlay.setVisibility(View.GONE);
            }
        });
        setDirection(0);
    }

    public void setMenuListener(MenuListener listener) {
        mListener = listener;
    }

    public void setFadeEnable(boolean fadeEnable) {
        mFadeEnable = fadeEnable;
    }

    public void setChildSpringConfig(SpringConfig config) {
        mSpring.setSpringConfig(config);
    }

    /** Unused: this stand-in opens the menu only through openMenu, not by dragging. */
    public void setDragOffset(float dragOffset) {
    }

    public void setDirection(int direction) {
        mDirection = direction;
        ((FrameLayout.LayoutParams) mMenuView.getLayoutParams()).gravity =
                (direction == 1 ? Gravity.RIGHT : Gravity.LEFT) | Gravity.TOP;
        mMenuView.requestLayout();
        showProgress((float) mSpring.getCurrentValue());
    }

    public boolean isOpened() {
        return mOpened;
    }

    public void openMenu() {
        if (mOpened) return;
        mOpened = true;
        mOverlay.setVisibility(View.VISIBLE);
        mOverlay.bringToFront();
        mSpring.setEndValue(1);
        if (mListener != null) mListener.onMenuOpen();
    }

    public void closeMenu() {
        if (!mOpened) return;
        mOpened = false;
        mSpring.setEndValue(0);
        if (mListener != null) mListener.onMenuClose();
    }

    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) mActivity.onUserInteraction();
        if (mActivity.getWindow().superDispatchTouchEvent(ev)) return true;
        return mActivity.onTouchEvent(ev);
    }

    /** Places the menu for a progress between 0 (out of sight) and 1 (fully in). */
    private void showProgress(float progress) {
        float shown = Math.max(0, Math.min(1, progress));
        int width = mMenuView.getWidth() > 0 ? mMenuView.getWidth() : mActivity.getResources().getDisplayMetrics().widthPixels;
        mMenuView.setTranslationX((1 - shown) * width * (mDirection == 1 ? 1 : -1));
        mDim.setAlpha(mFadeEnable ? (int) (shown * 0x80) : 0);
        if (mListener != null) mListener.onProgressUpdate(progress, mOpened);
    }
}
