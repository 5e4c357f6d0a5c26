/*
 * Four fixed string resource ids held as compile-time int constants, with no other code.
 */
package res.string;

/**
 * Resource ids of string entries.
 */
public final class StringIds {
    public static final int STRING_1 = 0x7f130004;
    public static final int STRING_2 = 0x7f130209;
    public static final int STRING_3 = 0x7f130215;
    public static final int STRING_4 = 0x7f130216;
}
