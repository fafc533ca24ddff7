package app.base;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

/**
 * {@link View} that tracks MotionEvents and delegates them to RevealLayout.onTouchEvent.
 */
public final class TouchTrackView extends View {

    public final RevealLayout owner;

    public TouchTrackView(RevealLayout owner, Context context) {
        super(context);
        this.owner = owner;
    }

    public MotionEvent lastEvent; // 最後のイベント
    public float downX;           // クリック判定に利用

    /**
     * Track MotionEvent
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event != null) {
            // The event is changed in place: x is shifted by the content's scroll and y is forced
            // to 0 before RevealLayout sees it.
            event.setLocation(event.getX() - owner.contentView.getScrollX(), 0);
            lastEvent = event;
            // performClick runs for every event, not just taps, and does the tap check itself.
            performClick();
        }
        return true;
    }

    /**
     * Call RevealLayout.onTouchEvent(), and then handles onClick.
     */
    @Override
    public boolean performClick() {
        super.performClick();
        // The owner receives null if performClick is called before any touch event.
        owner.onTouchEvent(lastEvent);
        if (lastEvent == null) {
            return true;
        }

        int action = lastEvent.getAction() & MotionEvent.ACTION_MASK;

        float x = lastEvent.getX();

        float y = lastEvent.getY();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                break;

            case MotionEvent.ACTION_UP:
                if (clickListener != null) {
                    // A tap needs less than 3 px of movement from the down point on each axis. y
                    // is always 0 for events coming through onTouchEvent, so only x really counts.
                    if (Math.abs(downX - x) < 3.0f
                            && Math.abs(downY - y) < 3.0f) {
                        clickListener.onClick(this);
                    }
                }
                break;
        }
        return true;
    }

    public View.OnClickListener clickListener;
    public float downY;

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        // Kept here for the tap check in performClick only: the base performClick, which runs for
        // every touch event, would call a listener passed on to it on each of them.
        clickListener = l;
        setClickable(true);
    }
}
