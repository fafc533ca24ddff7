/*
 * Holds five int arrays as static constants in an abstract class that declares nothing else, so
 * the class serves only reads of these fields. Each array lists its values in ascending order.
 */
package C;

public abstract class a_2 {

    /**
     * Declaring the field final fixes only the reference, so a caller can still overwrite
     * elements. Arrays a and e both start with the same value.
     */
    public static final int[] a = {
        16843173,
        16843551,
        16844359,
        2130968622,
        2130969201,
    };

    public static final int[] b = {
        2130969096,
        2130969097,
        2130969098,
        2130969099,
        2130969100,
        2130969101,
        2130969102,
    };

    public static final int[] c = {
        16844082,
        16844083,
        16844095,
        16844143,
        16844144,
        2130969094,
        2130969103,
        2130969104,
        2130969105,
        2130969811,
    };

    public static final int[] d = {
        16843165,
        16843166,
        16843169,
        16843170,
        16843171,
        16843172,
        16843265,
        16843275,
        16844048,
        16844049,
        16844050,
        16844051,
    };

    public static final int[] e = {
        16843173,
        16844052,
    };
}
