package app.base;

import android.text.Editable;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.Scroller;
import android.widget.TextView;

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
                if (layout.leftView.getVisibility() != View.GONE) {
                    // Left is checked first, so when both sides are visible only the left one
                    // closes. With leftWidth 200 the scroll runs from -200 to 0 over leftDuration.
                    int startX = -layout.leftWidth;
                    Scroller scroller = layout.scroller;
                    if (scroller != null) {
                        scroller.startScroll(startX, 0, -startX, 0, layout.leftDuration);
                    }
                    layout.invalidate();
                } else if (layout.rightView.getVisibility() != View.GONE) {
                    // From rightWidth down to 0, e.g. 150 to 0 over rightDuration.
                    int startX = layout.rightWidth;
                    Scroller scroller = layout.scroller;
                    if (scroller != null) {
                        scroller.startScroll(startX, 0, -startX, 0, layout.rightDuration);
                    }
                    layout.invalidate();
                }
                break;
            }
            case 1:
                ((com.google.android.material.datepicker.l_2) target).q();
                throw null;
            case 2: {
                n2.d_2 delegate = (n2.d_2) target;
                EditText editText = delegate.i;
                if (editText != null) {
                    Editable text = editText.getText();
                    if (text != null) {
                        // Text is cleared only when getText() is non-null, but q() runs whenever
                        // the field exists.
                        text.clear();
                    }
                    delegate.q();
                }
                break;
            }
            case 3:
                ((n2.j) target).u();
                break;
            default: {
                // Toggle between hidden and visible password, keeping the cursor position
                n2.u_2 delegate = (n2.u_2) target;
                TextView editText = delegate.f;
                if (editText != null) {
                    // The selection end is read before swapping the transformation and restored
                    // after it. -1 means no selection and is not restored.
                    int selectionEnd = editText.getSelectionEnd();
                    TextView current = delegate.f;
                    // A null transformation method counts as visible, so this click hides the
                    // text.
                    if (current != null && current.getTransformationMethod() instanceof PasswordTransformationMethod) {
                        delegate.f.setTransformationMethod(null);
                    } else {
                        delegate.f.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    }
                    if (selectionEnd >= 0) {
                        delegate.f.setSelection(selectionEnd);
                    }
                    delegate.q();
                }
                break;
            }
        }
    }
}
