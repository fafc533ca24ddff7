/*
 * A click listener that picks its action from the kind fixed at construction and casts target to
 * the type that kind expects, so the pairing of kind and object must match or the click fails with
 * ClassCastException. Kind 2 clears an edit text before notifying its delegate, kind 3 forwards to
 * u(), and every other kind switches password masking on or off while keeping the cursor where it
 * was.
 */
package app.base;

// Library internals (kinds 1 to 3 and the default: Material date picker, end-icon and password
// toggle delegates) that were kept inside ActionClickListener. Out of the build.

import android.text.Editable;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.Scroller;
import android.widget.TextView;

public final class ActionClickListenerLibrary implements android.view.View.OnClickListener {
    public final int kind;
    public final java.lang.Object target;

    public ActionClickListenerLibrary(int kind, java.lang.Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onClick(android.view.View view) {
        switch (kind) {
            case 1:
                ((com.google.android.material.datepicker.l_2) target).q();
                throw null;
            case 2: {
                n2.d_2 delegate = (n2.d_2) target;
                EditText editText = delegate.i;
                // With no attached EditText the click does nothing, and q() is not called either.
                if (editText != null) {
                    Editable text = editText.getText();
                    if (text != null) {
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
                    // Read before the transformation changes, since swapping it can move the
                    // cursor; -1 (no selection) skips the restore below.
                    int selectionEnd = editText.getSelectionEnd();
                    TextView current = delegate.f;
                    // Only an active PasswordTransformationMethod switches to plain text (null);
                    // any other method becomes masked.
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
