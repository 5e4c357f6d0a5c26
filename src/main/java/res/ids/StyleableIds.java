/*
 * Constant ints and int arrays, with no logic.
 */
package res.ids;

/**
 * Resource ids of styleable entries.
 */
public final class StyleableIds {
    public static final int VALUE_0 = 0;
    public static final int VALUE_1 = 1;
    public static final int VALUE_2 = 2;
    /**
     * VALUE_3 and VALUE_4 repeat the values of VALUE_0 and VALUE_1.
     */
    public static final int VALUE_3 = 0;
    public static final int VALUE_4 = 1;
    /**
     * Each ATTRS_ array is sorted in ascending order. A value can appear in more than one array,
     * as 16843173 does in ATTRS_A and ATTRS_L.
     */
    public static final int[] ATTRS_A = { 16843173, 16843551, 16844359, 2130968624, 2130969167 };
    public static final int[] ATTRS_B = { 2130969068, 2130969069, 2130969070, 2130969071, 2130969072, 2130969073, 2130969074 };
    public static final int[] ATTRS_C = { 16844082, 16844083, 16844095, 16844143, 16844144, 2130969066, 2130969075, 2130969076,
            2130969077, 2130969732 };
    public static final int[] ATTRS_D = { 16842755, 16842960, 16842961 };
    public static final int[] ATTRS_H = { 16842755, 16842961 };
    public static final int[] ATTRS_K = { 16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275,
            16844048, 16844049, 16844050, 16844051 };
    public static final int[] ATTRS_L = { 16843173, 16844052 };
}
