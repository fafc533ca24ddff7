/*
 * Moves a RevealLayout's content view sideways as the finger drags, then animates it to fully open
 * or fully closed on release. Mode 0 works on the left side, where scroll x runs from -leftWidth
 * to 0; every other mode works on the right side, from 0 to rightWidth. A drag is followed only
 * when the content is already scrolled away from 0 at ACTION_DOWN. The direction of the last move
 * decides where the content settles. The owner's scroller, widths and durations are read at each
 * event.
 */
package app.base;

import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

/**
 * Drags the content of a RevealLayout horizontally; mode 0 handles the left side, any other mode the right side.
 */
public final class SwipeTouchHandler {

    public float lastX;        // ドラッグ中の移動判定用
    /**
     * In mode 0 this is true when the last move went toward larger x; in other modes, when it went
     * toward smaller x. Only the latest ACTION_MOVE counts.
     */
    public boolean movedLeft;  // 左、及び末尾のどちらへスクロールしたか
    public boolean dragging;   // ドラッグ判定
    public final int mode;
    public final RevealLayout owner;

    public SwipeTouchHandler(RevealLayout owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    public final void handleTouch(MotionEvent event) {
        switch (mode) {
            case 0:
                int action = event.getAction() & MotionEvent.ACTION_MASK;
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        lastX = event.getX();
                        View content = owner.contentView;
                        int currentScrollX = content.getScrollX();
                        // A drag starts only from a partly or fully open state. At scroll x 0,
                        // moves and release are ignored until the next ACTION_DOWN.
                        dragging = (currentScrollX != 0);
                        break;

                    case MotionEvent.ACTION_MOVE:
                        if (dragging) {
                            float nx = event.getX();
                            // distance is the negated finger delta. A move from x 100 to 130 gives
                            // -30, which lowers scroll x by 30 and shows more of the left side.
                            float distance = -(nx - lastX);

                            View movable = owner.contentView;
                            int currentScrollX2 = movable.getScrollX();
                            movedLeft = (lastX < nx);
                            lastX = nx;

                            // The new position is clamped to -leftWidth..0. With leftWidth 200,
                            // scroll -190 and distance -30, the content is pinned at -200.
                            // scrollBy drops the fraction, so 2.7 moves 2.
                            if (0 < currentScrollX2 + distance) {
                                View movable2 = owner.contentView;
                                movable2.scrollTo(0, 0);
                            } else if (currentScrollX2 + distance < (-owner.leftWidth)) {
                                View movable2 = owner.contentView;
                                movable2.scrollTo(-owner.leftWidth, 0);
                            } else {
                                View movable2 = owner.contentView;
                                movable2.scrollBy((int) distance, 0);
                            }
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                        if (dragging) {
                            View content2 = owner.contentView;
                            int currentScrollX3 = content2.getScrollX();
                            int dx;
                            if (movedLeft) {
                                // Settles at -leftWidth when the last move went right, else at 0.
                                // With leftWidth 200 and scroll -120, dx is -80 and the content
                                // ends at -200.
                                dx = -(currentScrollX3 + owner.leftWidth);
                            } else {
                                dx = -currentScrollX3;
                            }

                            Scroller useSc = owner.scroller;
                            if (useSc != null) {
                                useSc.startScroll(currentScrollX3, 0, dx, 0, owner.leftDuration);
                            }
                            owner.invalidate();
                        }
                        break;
                }
                break;
            default:
                int action2 = event.getAction() & MotionEvent.ACTION_MASK;
                switch (action2) {
                    case MotionEvent.ACTION_DOWN:
                        lastX = event.getX();
                        View content = owner.contentView;
                        int currentScrollX = content.getScrollX();
                        dragging = (currentScrollX != 0);
                        break;

                    case MotionEvent.ACTION_MOVE:
                        if (dragging) {
                            float nx = event.getX();
                            float distance = -(nx - lastX);

                            View movable = owner.contentView;
                            int currentScrollX2 = movable.getScrollX();
                            movedLeft = nx < lastX;
                            lastX = nx;

                            // Clamped to 0..rightWidth; a result exactly equal to rightWidth also
                            // falls to the final scrollTo.
                            if (currentScrollX2 + distance < 0) {
                                View movable2 = owner.contentView;
                                movable2.scrollTo(0, 0);
                            } else if (currentScrollX2 + distance < owner.rightWidth) {
                                View movable2 = owner.contentView;
                                movable2.scrollBy((int) distance, 0);
                            } else {
                                View movable2 = owner.contentView;
                                movable2.scrollTo(owner.rightWidth, 0);
                            }
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                        if (dragging) {
                            View content2 = owner.contentView;
                            int currentScrollX3 = content2.getScrollX();
                            int dx;
                            if (movedLeft) {
                                // With rightWidth 150 and scroll 100, a last leftward move gives
                                // dx 50 and ends at 150; otherwise dx is -100 and the content
                                // returns to 0.
                                dx = owner.rightWidth - currentScrollX3;
                            } else {
                                dx = -currentScrollX3;
                            }
                            Scroller useSc = owner.scroller;
                            if (useSc != null) {
                                useSc.startScroll(currentScrollX3, 0, dx, 0, owner.rightDuration);
                            }
                            owner.invalidate();
                        }
                        break;
                }
                break;
        }
    }
}
