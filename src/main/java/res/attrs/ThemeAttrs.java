/*
 * Holds a fixed array of five attribute resource identifiers.
 */
package res.attrs;

public abstract class ThemeAttrs {
    public static final int[] themeAttrs = {
          0x0101013f
        , 0x01010140
        , 0x7f0400b0
        , 0x7f0400b1
        , 0x7f0400f0
    };
}
