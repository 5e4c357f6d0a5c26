package res.ids;

/**
 * Resource ids of id entries.
 */
public final class IdIds {
    /**
     * These are plain int ids. Changing a value makes lookups resolve to another entry.
     */
    public static final int ID_1 = 0x7f0a0134;
    public static final int ID_2 = 0x7f0a0250;
    public static final int ID_3 = 0x7f0a0335;
}
