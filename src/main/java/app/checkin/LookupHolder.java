/*
 * Builds a static int table with one slot per DspTypeHelper.values(30) entry, setting only index
 * 11 to 1.
 */
package app.checkin;

import app.types.DspTypeHelper;

public abstract class LookupHolder {
    public static final int[] SWITCH_MAP;

    static {
        int length = DspTypeHelper.values(30).length;
        int[] iArr = new int[length];
        try {
            iArr[11] = 1;
        } catch (NoSuchFieldError e) {
        }
        SWITCH_MAP = iArr;
    }
}
