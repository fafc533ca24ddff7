package app.base;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Scroller;

/**
 * Side menu of the main screen. It takes the place of the activity's content: the content moves
 * into contentView, and the menu (leftView, filled through menuContainer) lies under it. Opening
 * scrolls the content aside by leftWidth to reveal the menu; while it is open, a TouchTrackView
 * over the content drags it (SwipeTouchHandler) and a tap on it closes the menu.
 */
public final class RevealLayout extends FrameLayout {

    public final OwnerLinearLayout leftView;
    public final OwnerLinearLayout rightView;
    public final ViewGroup menuContainer;
    public final FrameLayout contentView;
    public final TouchTrackView trackView;
    public final SwipeTouchHandler leftHandler;
    public final SwipeTouchHandler rightHandler;
    public Scroller scroller;
    public int leftWidth;
    public int rightWidth;
    public int leftDuration = 300;
    public int rightDuration = 300;
    private final Runnable scrollStep = this::computeScroll;

    /**
     * Must be created after the activity's setContentView: the views set there become the content.
     */
    public RevealLayout(Activity activity) {
        super(activity);
        scroller = new Scroller(activity);
        // The menu covers four fifths of the screen width, so part of the content stays in sight.
        leftWidth = activity.getResources().getDisplayMetrics().widthPixels * 4 / 5;
        rightWidth = leftWidth;

        leftView = new OwnerLinearLayout(this, activity);
        leftView.setOrientation(LinearLayout.VERTICAL);
        addView(leftView, new LayoutParams(leftWidth, LayoutParams.MATCH_PARENT, android.view.Gravity.START));
        menuContainer = leftView;

        rightView = new OwnerLinearLayout(this, activity);
        rightView.setOrientation(LinearLayout.VERTICAL);
        rightView.setVisibility(View.GONE);
        addView(rightView, new LayoutParams(rightWidth, LayoutParams.MATCH_PARENT, android.view.Gravity.END));

        contentView = new FrameLayout(activity);
        addView(contentView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        ViewGroup root = activity.findViewById(android.R.id.content);
        while (root.getChildCount() > 0) {
            View child = root.getChildAt(0);
            root.removeViewAt(0);
            contentView.addView(child);
        }
        root.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // Shown only while the content is moved aside, so a closed menu leaves the content's own
        // touches alone.
        trackView = new TouchTrackView(this, activity);
        trackView.clickListener = new ActionClickListener(0, this);
        trackView.setVisibility(View.GONE);
        contentView.addView(trackView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        leftHandler = new SwipeTouchHandler(this, 0);
        rightHandler = new SwipeTouchHandler(this, 1);
    }

    /**
     * Slides the content aside to show the menu.
     */
    public void open() {
        int startX = contentView.getScrollX();
        trackView.setVisibility(View.VISIBLE);
        if (leftView.getVisibility() != View.GONE) {
            scroller.startScroll(startX, 0, -leftWidth - startX, 0, leftDuration);
        } else if (rightView.getVisibility() != View.GONE) {
            scroller.startScroll(startX, 0, rightWidth - startX, 0, rightDuration);
        }
        invalidate();
    }

    /**
     * Slides the content back over the menu.
     */
    public void close() {
        int startX = contentView.getScrollX();
        int duration = startX < 0 ? leftDuration : rightDuration;
        scroller.startScroll(startX, 0, -startX, 0, duration);
        invalidate();
    }

    /**
     * Drags of the content while the menu is open, passed on by the TouchTrackView.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event == null) {
            return false;
        }
        if (leftView.getVisibility() != View.GONE) {
            leftHandler.handleTouch(event);
        } else if (rightView.getVisibility() != View.GONE) {
            rightHandler.handleTouch(event);
        }
        return true;
    }

    /**
     * Drawing is what calls computeScroll; this frame callback moves the scroll on as well, so it
     * also runs where the view is not drawn.
     */
    @Override
    public void invalidate() {
        super.invalidate();
        if (scrollStep != null) {
            removeCallbacks(scrollStep);
            postOnAnimation(scrollStep);
        }
    }

    @Override
    public void computeScroll() {
        if (scroller != null && scroller.computeScrollOffset()) {
            contentView.scrollTo(scroller.getCurrX(), 0);
            invalidate();
        } else if (contentView != null && contentView.getScrollX() == 0) {
            trackView.setVisibility(View.GONE);
        }
    }
}
