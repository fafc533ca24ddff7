package app.base;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * {@link LinearLayout} that keeps a reference to its owning RevealLayout.
 */
public final class OwnerLinearLayout extends LinearLayout {

    public final RevealLayout owner;

    /**
     * This is the only constructor, so the owner is fixed at creation and the view cannot be
     * inflated from XML.
     */
    public OwnerLinearLayout(RevealLayout owner, Context context) {
        super(context);
        this.owner = owner;
    }

}
