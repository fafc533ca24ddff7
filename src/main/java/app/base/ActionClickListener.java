/*
 * Closes a RevealLayout's revealed side when clicked, animating its scroller back to scroll x 0
 * over that side's duration. Kind selects the action; only kind 0 has one, so any other kind does
 * nothing.
 */
package app.base;

import android.view.View;
import android.widget.Scroller;

/**
 * Click listener that performs one of several actions on the target, chosen by kind.
 */
public final class ActionClickListener implements android.view.View.OnClickListener {

    public final int kind;
    public final java.lang.Object target;

    public ActionClickListener(int kind, java.lang.Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onClick(android.view.View view) {
        switch (kind) {
            case 0: {
                // Scroll the revealed side back to the closed position
                RevealLayout layout = (RevealLayout) target;
                // The left side is checked first, so when both side views are visible only the
                // left one closes. The scroll starts at -leftWidth and moves by +leftWidth, e.g.
                // from -200 to 0; invalidate runs even when there is no scroller.
                if (layout.leftView.getVisibility() != View.GONE) {
                    int startX = -layout.leftWidth;
                    Scroller scroller = layout.scroller;
                    if (scroller != null) {
                        scroller.startScroll(startX, 0, -startX, 0, layout.leftDuration);
                    }
                    layout.invalidate();
                } else if (layout.rightView.getVisibility() != View.GONE) {
                    int startX = layout.rightWidth;
                    Scroller scroller = layout.scroller;
                    if (scroller != null) {
                        scroller.startScroll(startX, 0, -startX, 0, layout.rightDuration);
                    }
                    layout.invalidate();
                }
                break;
            }
        }
    }
}
