/*
 * Builds and keeps one D0.a_2 from a context, passing a zero byte.
 */
package C0;

import android.content.Context;

public final class a_2 {
    public final D0.a_2 a;

    public a_2(final Context context) {
        this.a = new D0.a_2(context, (byte) 0);
    }
}
