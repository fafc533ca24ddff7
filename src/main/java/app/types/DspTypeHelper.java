package app.types;

/**
 * Request and screen types as an unboxed enum of 30 constants: the constant with ordinal i is
 * carried as the int i + 1.
 */
public final class DspTypeHelper {

    private DspTypeHelper() {
    }

    /** The carried values of the first {@code count} constants, in ordinal order. */
    public static int[] values(int count) {
        int[] result = new int[count];
        for (int i = 0; i < count; i++) {
            result[i] = i + 1;
        }
        return result;
    }

    /** The ordinal of a carried value. */
    public static int ordinal(int value) {
        return value - 1;
    }

    /** The type of a request id: the id itself within the 30 constants, else that of the first. */
    public static int toType(int id) {
        return ordinal(id > 0 && values(30).length > id ? values(30)[id] : 1);
    }
}
