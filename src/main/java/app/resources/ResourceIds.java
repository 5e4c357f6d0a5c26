/*
 * Holds fixed tables of integer ids in the int[] fields attrs1 through attrs140, plus int
 * constants that name positions inside some of those tables, so that attrsN[attrsNIndexK] reads
 * the entry at slot K of attrsN. Nothing here computes anything. Every value is a literal, except
 * attrs4 and attrs14, which the static block at the end fills with empty arrays. A constant is
 * tied to its array only by the shared attrsN prefix and by its own value. Adding or removing an
 * entry in an array therefore moves every later entry, and each constant that points past that
 * spot needs a new value.
 */
package app.resources;

/**
 * Attribute id arrays for styled attributes, each followed by the index constants
 * that point into its array.
 */
public final class ResourceIds {
    /**
     * Index constants for attrs13, which holds three ids, so these three constants cover every
     * slot. attrs13[attrs13Index2] reads 2130969238, the last entry, and any index of 3 or more
     * throws ArrayIndexOutOfBoundsException. Each of these constants is a static final int with a
     * literal value, so Java copies it into the classes that use it at compile time. A changed
     * number reaches those classes only when they are recompiled.
     */
    public static final int attrs13Index0 = 0;
    public static final int attrs13Index1 = 1;
    public static final int attrs13Index2 = 2;
    /**
     * attrs20 has twelve entries, and they match attrs20Index0 through attrs20Index11 one for one.
     * Each constant's value equals the number in its name, so attrs20Index7 selects the eighth id,
     * 2130969104.
     */
    public static final int attrs20Index0 = 0;
    public static final int attrs20Index1 = 1;
    public static final int attrs20Index2 = 2;
    public static final int attrs20Index3 = 3;
    public static final int attrs20Index4 = 4;
    public static final int attrs20Index5 = 5;
    public static final int attrs20Index6 = 6;
    public static final int attrs20Index7 = 7;
    public static final int attrs20Index8 = 8;
    public static final int attrs20Index9 = 9;
    public static final int attrs20Index10 = 10;
    public static final int attrs20Index11 = 11;
    /**
     * attrs24 holds twenty-two ids, but these constants stop at attrs24Index20, so slot 21
     * (2130969493) has no name here. attrs24Index20 reads 2130969485.
     */
    public static final int attrs24Index0 = 0;
    public static final int attrs24Index1 = 1;
    public static final int attrs24Index2 = 2;
    public static final int attrs24Index3 = 3;
    public static final int attrs24Index4 = 4;
    public static final int attrs24Index5 = 5;
    public static final int attrs24Index6 = 6;
    public static final int attrs24Index7 = 7;
    public static final int attrs24Index8 = 8;
    public static final int attrs24Index9 = 9;
    public static final int attrs24Index10 = 10;
    public static final int attrs24Index11 = 11;
    public static final int attrs24Index12 = 12;
    public static final int attrs24Index13 = 13;
    public static final int attrs24Index14 = 14;
    public static final int attrs24Index15 = 15;
    public static final int attrs24Index16 = 16;
    public static final int attrs24Index17 = 17;
    public static final int attrs24Index18 = 18;
    public static final int attrs24Index19 = 19;
    public static final int attrs24Index20 = 20;
    /**
     * attrs29 holds forty-two ids, so attrs29Index41 is the last valid slot. The named positions
     * run 0 and 1, then 3 through 37, then 39 through 41.
     */
    public static final int attrs29Index0 = 0;
    public static final int attrs29Index1 = 1;
    /**
     * No constant names slot 2 (16842904). The numbering still matches array positions, so
     * attrs29Index3 reads the fourth id, 16842923.
     */
    public static final int attrs29Index3 = 3;
    public static final int attrs29Index4 = 4;
    public static final int attrs29Index5 = 5;
    public static final int attrs29Index6 = 6;
    public static final int attrs29Index7 = 7;
    public static final int attrs29Index8 = 8;
    public static final int attrs29Index9 = 9;
    public static final int attrs29Index10 = 10;
    public static final int attrs29Index11 = 11;
    public static final int attrs29Index12 = 12;
    public static final int attrs29Index13 = 13;
    public static final int attrs29Index14 = 14;
    public static final int attrs29Index15 = 15;
    public static final int attrs29Index16 = 16;
    public static final int attrs29Index17 = 17;
    public static final int attrs29Index18 = 18;
    public static final int attrs29Index19 = 19;
    public static final int attrs29Index20 = 20;
    public static final int attrs29Index21 = 21;
    public static final int attrs29Index22 = 22;
    public static final int attrs29Index23 = 23;
    public static final int attrs29Index24 = 24;
    public static final int attrs29Index25 = 25;
    public static final int attrs29Index26 = 26;
    public static final int attrs29Index27 = 27;
    public static final int attrs29Index28 = 28;
    public static final int attrs29Index29 = 29;
    public static final int attrs29Index30 = 30;
    public static final int attrs29Index31 = 31;
    public static final int attrs29Index32 = 32;
    public static final int attrs29Index33 = 33;
    public static final int attrs29Index34 = 34;
    public static final int attrs29Index35 = 35;
    public static final int attrs29Index36 = 36;
    public static final int attrs29Index37 = 37;
    /**
     * Slot 38 (2130969493) has no constant. attrs29Index37 reads 2130969485, attrs29Index39 reads
     * 2130969502, and attrs29Index41 reads 2130969661, the final entry.
     */
    public static final int attrs29Index39 = 39;
    public static final int attrs29Index40 = 40;
    public static final int attrs29Index41 = 41;
    /**
     * attrs32 has two entries and attrs33 has three, and each is fully covered by its constants.
     * The single id in attrs107, 2130969296, is the same value that attrs33Index1 selects.
     */
    public static final int attrs32Index0 = 0;
    public static final int attrs32Index1 = 1;
    public static final int attrs33Index0 = 0;
    public static final int attrs33Index1 = 1;
    public static final int attrs33Index2 = 2;
    /**
     * attrs50 holds only 2130968664, which is also the first id of attrs48. So
     * attrs48[attrs48Index0] and attrs50[attrs50Index0] yield the same value even though the
     * arrays are separate objects.
     */
    public static final int attrs48Index0 = 0;
    public static final int attrs48Index1 = 1;
    public static final int attrs50Index0 = 0;
    /**
     * attrs54 has three entries, and each one is named. Index 2 reads 2130969079.
     */
    public static final int attrs54Index0 = 0;
    public static final int attrs54Index1 = 1;
    public static final int attrs54Index2 = 2;
    /**
     * attrs73 has six entries, and attrs73Index0 through attrs73Index5 name every one. Slot 0 is
     * 16843296, which is also the fourth entry of attrs113.
     */
    public static final int attrs73Index0 = 0;
    public static final int attrs73Index1 = 1;
    public static final int attrs73Index2 = 2;
    public static final int attrs73Index3 = 3;
    public static final int attrs73Index4 = 4;
    public static final int attrs73Index5 = 5;
    /**
     * attrs74 holds twenty-two ids. Slots 0 to 16 and 19 to 21 are named, while slots 17 and 18
     * are not. Its entries at slots 1 to 4 (16843191 to 16843194) are the same four ids that start
     * attrs77.
     */
    public static final int attrs74Index0 = 0;
    public static final int attrs74Index1 = 1;
    public static final int attrs74Index2 = 2;
    public static final int attrs74Index3 = 3;
    public static final int attrs74Index4 = 4;
    public static final int attrs74Index5 = 5;
    public static final int attrs74Index6 = 6;
    public static final int attrs74Index7 = 7;
    public static final int attrs74Index8 = 8;
    public static final int attrs74Index9 = 9;
    public static final int attrs74Index10 = 10;
    public static final int attrs74Index11 = 11;
    public static final int attrs74Index12 = 12;
    public static final int attrs74Index13 = 13;
    public static final int attrs74Index14 = 14;
    public static final int attrs74Index15 = 15;
    public static final int attrs74Index16 = 16;
    /**
     * The run skips slots 17 and 18, which hold 2130969485 and 2130969493. attrs74Index19 reads
     * 2130969550, and attrs74Index21 reads 2130969699, the last of the twenty-two.
     */
    public static final int attrs74Index19 = 19;
    public static final int attrs74Index20 = 20;
    public static final int attrs74Index21 = 21;
    /**
     * attrs75 has three entries, all named. Its last two ids, 2130969483 and 2130969515, also
     * appear near the end of attrs30.
     */
    public static final int attrs75Index0 = 0;
    public static final int attrs75Index1 = 1;
    public static final int attrs75Index2 = 2;
    /**
     * Naming for attrs76 starts at slot 1, so slot 0 (16843277) has no constant. Slot 5
     * (2130969383) is also skipped further on. attrs76Index1 reads 2130968914.
     */
    public static final int attrs76Index1 = 1;
    public static final int attrs76Index2 = 2;
    public static final int attrs76Index3 = 3;
    public static final int attrs76Index4 = 4;
    /**
     * After the gap at slot 5, attrs76Index6 reads 2130969453. attrs76Index9 reads 2130969762, the
     * last of the ten entries.
     */
    public static final int attrs76Index6 = 6;
    public static final int attrs76Index7 = 7;
    public static final int attrs76Index8 = 8;
    public static final int attrs76Index9 = 9;
    /**
     * attrs77 has ten entries, all named. Its first four ids are the ones attrs74 keeps at slots 1
     * to 4, so attrs77[attrs77Index0] equals attrs74[attrs74Index1].
     */
    public static final int attrs77Index0 = 0;
    public static final int attrs77Index1 = 1;
    public static final int attrs77Index2 = 2;
    public static final int attrs77Index3 = 3;
    public static final int attrs77Index4 = 4;
    public static final int attrs77Index5 = 5;
    public static final int attrs77Index6 = 6;
    public static final int attrs77Index7 = 7;
    public static final int attrs77Index8 = 8;
    public static final int attrs77Index9 = 9;
    /**
     * attrs79 holds eleven ids. Slots 0 to 4 and 6 to 10 are named, and slot 5 (2130968710) is
     * not. attrs79Index10 reads 2130969735, the final entry.
     */
    public static final int attrs79Index0 = 0;
    public static final int attrs79Index1 = 1;
    public static final int attrs79Index2 = 2;
    public static final int attrs79Index3 = 3;
    public static final int attrs79Index4 = 4;
    public static final int attrs79Index6 = 6;
    public static final int attrs79Index7 = 7;
    public static final int attrs79Index8 = 8;
    public static final int attrs79Index9 = 9;
    public static final int attrs79Index10 = 10;
    /**
     * attrs82 holds 2130968710 and 2130969735. These are the ids at attrs79 slot 5 and
     * attrs79Index10, so here the first of them has a name.
     */
    public static final int attrs82Index0 = 0;
    public static final int attrs82Index1 = 1;
    /**
     * attrs83 holds 2130969485 and 2130969493, named as slots 0 and 1. The same pair sits unnamed
     * in attrs74 slots 17 and 18, attrs101 slots 28 and 29 and attrs130 slots 57 and 58.
     */
    public static final int attrs83Index0 = 0;
    public static final int attrs83Index1 = 1;
    /**
     * attrs85 and attrs86 both hold three ids and differ only at slot 0. attrs85 has 16843958
     * there and attrs86 has 16842804. Index 1 and index 2 read the same values, 16844159 and
     * 2130969242, in both arrays.
     */
    public static final int attrs85Index0 = 0;
    public static final int attrs85Index1 = 1;
    public static final int attrs85Index2 = 2;
    public static final int attrs86Index0 = 0;
    public static final int attrs86Index1 = 1;
    public static final int attrs86Index2 = 2;
    /**
     * attrs88 has five entries, all named. attrs88Index4 reads 2130969685.
     */
    public static final int attrs88Index0 = 0;
    public static final int attrs88Index1 = 1;
    public static final int attrs88Index2 = 2;
    public static final int attrs88Index3 = 3;
    public static final int attrs88Index4 = 4;
    /**
     * attrs101 holds thirty-five ids. Slots 0 to 27 and 30 to 34 are named, so attrs101Index34
     * reads the last one, 2130969708.
     */
    public static final int attrs101Index0 = 0;
    public static final int attrs101Index1 = 1;
    public static final int attrs101Index2 = 2;
    public static final int attrs101Index3 = 3;
    public static final int attrs101Index4 = 4;
    public static final int attrs101Index5 = 5;
    public static final int attrs101Index6 = 6;
    public static final int attrs101Index7 = 7;
    public static final int attrs101Index8 = 8;
    public static final int attrs101Index9 = 9;
    public static final int attrs101Index10 = 10;
    public static final int attrs101Index11 = 11;
    public static final int attrs101Index12 = 12;
    public static final int attrs101Index13 = 13;
    public static final int attrs101Index14 = 14;
    public static final int attrs101Index15 = 15;
    public static final int attrs101Index16 = 16;
    public static final int attrs101Index17 = 17;
    public static final int attrs101Index18 = 18;
    public static final int attrs101Index19 = 19;
    public static final int attrs101Index20 = 20;
    public static final int attrs101Index21 = 21;
    public static final int attrs101Index22 = 22;
    public static final int attrs101Index23 = 23;
    public static final int attrs101Index24 = 24;
    public static final int attrs101Index25 = 25;
    public static final int attrs101Index26 = 26;
    public static final int attrs101Index27 = 27;
    /**
     * Slots 28 and 29 (2130969485 and 2130969493) are skipped, so attrs101Index30 reads 2130969553
     * rather than the next id after slot 27.
     */
    public static final int attrs101Index30 = 30;
    public static final int attrs101Index31 = 31;
    public static final int attrs101Index32 = 32;
    public static final int attrs101Index33 = 33;
    public static final int attrs101Index34 = 34;
    /**
     * attrs107, attrs111 and attrs112 each hold a single id, so 0, the only value these constants
     * take, is the only index that does not throw.
     */
    public static final int attrs107Index0 = 0;
    public static final int attrs111Index0 = 0;
    public static final int attrs112Index0 = 0;
    /**
     * attrs114 has ten entries, all named. The ids climb from 2130968853 to 2130968863 but leave
     * out 2130968858, so from attrs114Index5 on the id is one further along than the slot:
     * attrs114Index5 reads 2130968859.
     */
    public static final int attrs114Index0 = 0;
    public static final int attrs114Index1 = 1;
    public static final int attrs114Index2 = 2;
    public static final int attrs114Index3 = 3;
    public static final int attrs114Index4 = 4;
    public static final int attrs114Index5 = 5;
    public static final int attrs114Index6 = 6;
    public static final int attrs114Index7 = 7;
    public static final int attrs114Index8 = 8;
    public static final int attrs114Index9 = 9;
    /**
     * attrs118 has ten entries, all named. Its last two slots, attrs118Index8 and attrs118Index9,
     * hold 2130969485 and 2130969493, the pair that several other arrays here leave without a
     * constant.
     */
    public static final int attrs118Index0 = 0;
    public static final int attrs118Index1 = 1;
    public static final int attrs118Index2 = 2;
    public static final int attrs118Index3 = 3;
    public static final int attrs118Index4 = 4;
    public static final int attrs118Index5 = 5;
    public static final int attrs118Index6 = 6;
    public static final int attrs118Index7 = 7;
    public static final int attrs118Index8 = 8;
    public static final int attrs118Index9 = 9;
    /**
     * attrs127 has twenty-six entries, all named. Slots 0 to 21 hold consecutive ids 2130969579 to
     * 2130969600, and the tail then skips values. attrs127Index22 reads 2130969602, and
     * attrs127Index25 reads 2130969606.
     */
    public static final int attrs127Index0 = 0;
    public static final int attrs127Index1 = 1;
    public static final int attrs127Index2 = 2;
    public static final int attrs127Index3 = 3;
    public static final int attrs127Index4 = 4;
    public static final int attrs127Index5 = 5;
    public static final int attrs127Index6 = 6;
    public static final int attrs127Index7 = 7;
    public static final int attrs127Index8 = 8;
    public static final int attrs127Index9 = 9;
    public static final int attrs127Index10 = 10;
    public static final int attrs127Index11 = 11;
    public static final int attrs127Index12 = 12;
    public static final int attrs127Index13 = 13;
    public static final int attrs127Index14 = 14;
    public static final int attrs127Index15 = 15;
    public static final int attrs127Index16 = 16;
    public static final int attrs127Index17 = 17;
    public static final int attrs127Index18 = 18;
    public static final int attrs127Index19 = 19;
    public static final int attrs127Index20 = 20;
    public static final int attrs127Index21 = 21;
    public static final int attrs127Index22 = 22;
    public static final int attrs127Index23 = 23;
    public static final int attrs127Index24 = 24;
    public static final int attrs127Index25 = 25;
    /**
     * attrs128 holds sixteen ids. Slots 0 to 10, 12 and 14 are named. Slots 11, 13 and 15
     * (16844165, 2130969076 and 2130969660) have no constant.
     */
    public static final int attrs128Index0 = 0;
    public static final int attrs128Index1 = 1;
    public static final int attrs128Index2 = 2;
    public static final int attrs128Index3 = 3;
    public static final int attrs128Index4 = 4;
    public static final int attrs128Index5 = 5;
    public static final int attrs128Index6 = 6;
    public static final int attrs128Index7 = 7;
    public static final int attrs128Index8 = 8;
    public static final int attrs128Index9 = 9;
    public static final int attrs128Index10 = 10;
    /**
     * attrs128Index12 reads 2130969067, the entry after the unnamed 16844165 at slot 11.
     */
    public static final int attrs128Index12 = 12;
    /**
     * attrs128Index14 reads 2130969611. The last entry, at slot 15, is left without a name.
     */
    public static final int attrs128Index14 = 14;
    /**
     * attrs129 holds one id, 2130969655, so index 0 is its only valid slot.
     */
    public static final int attrs129Index0 = 0;
    /**
     * attrs130 holds sixty-seven ids, so attrs130Index66 reads the last one, 2130969565. Slots 0
     * to 56 and 59 to 66 are named.
     */
    public static final int attrs130Index0 = 0;
    public static final int attrs130Index1 = 1;
    public static final int attrs130Index2 = 2;
    public static final int attrs130Index3 = 3;
    public static final int attrs130Index4 = 4;
    public static final int attrs130Index5 = 5;
    public static final int attrs130Index6 = 6;
    public static final int attrs130Index7 = 7;
    public static final int attrs130Index8 = 8;
    public static final int attrs130Index9 = 9;
    public static final int attrs130Index10 = 10;
    public static final int attrs130Index11 = 11;
    public static final int attrs130Index12 = 12;
    public static final int attrs130Index13 = 13;
    public static final int attrs130Index14 = 14;
    public static final int attrs130Index15 = 15;
    public static final int attrs130Index16 = 16;
    public static final int attrs130Index17 = 17;
    public static final int attrs130Index18 = 18;
    public static final int attrs130Index19 = 19;
    public static final int attrs130Index20 = 20;
    public static final int attrs130Index21 = 21;
    public static final int attrs130Index22 = 22;
    public static final int attrs130Index23 = 23;
    public static final int attrs130Index24 = 24;
    public static final int attrs130Index25 = 25;
    public static final int attrs130Index26 = 26;
    public static final int attrs130Index27 = 27;
    public static final int attrs130Index28 = 28;
    public static final int attrs130Index29 = 29;
    public static final int attrs130Index30 = 30;
    public static final int attrs130Index31 = 31;
    public static final int attrs130Index32 = 32;
    public static final int attrs130Index33 = 33;
    public static final int attrs130Index34 = 34;
    public static final int attrs130Index35 = 35;
    public static final int attrs130Index36 = 36;
    public static final int attrs130Index37 = 37;
    public static final int attrs130Index38 = 38;
    public static final int attrs130Index39 = 39;
    public static final int attrs130Index40 = 40;
    public static final int attrs130Index41 = 41;
    public static final int attrs130Index42 = 42;
    public static final int attrs130Index43 = 43;
    public static final int attrs130Index44 = 44;
    public static final int attrs130Index45 = 45;
    public static final int attrs130Index46 = 46;
    public static final int attrs130Index47 = 47;
    public static final int attrs130Index48 = 48;
    public static final int attrs130Index49 = 49;
    public static final int attrs130Index50 = 50;
    public static final int attrs130Index51 = 51;
    public static final int attrs130Index52 = 52;
    public static final int attrs130Index53 = 53;
    public static final int attrs130Index54 = 54;
    public static final int attrs130Index55 = 55;
    public static final int attrs130Index56 = 56;
    /**
     * Slots 57 and 58 (2130969485 and 2130969493) are skipped, so attrs130Index59 reads
     * 2130969533.
     */
    public static final int attrs130Index59 = 59;
    public static final int attrs130Index60 = 60;
    public static final int attrs130Index61 = 61;
    public static final int attrs130Index62 = 62;
    public static final int attrs130Index63 = 63;
    public static final int attrs130Index64 = 64;
    public static final int attrs130Index65 = 65;
    public static final int attrs130Index66 = 66;
    /**
     * attrs131 has three entries, all named. Its slot 0, 16842804, is also the first id of
     * attrs17, attrs18, attrs29, attrs86 and attrs133.
     */
    public static final int attrs131Index0 = 0;
    public static final int attrs131Index1 = 1;
    public static final int attrs131Index2 = 2;
    /**
     * attrs1 has twenty-nine ids in ascending order, and no index constant here names its slots.
     * It shares its first two ids with attrs5. The final modifier fixes only the reference, not
     * the elements, so a write to any slot would be seen by every user of the shared array.
     */
    public static final int[] attrs1 = {2130968643, 2130968650, 2130968651, 2130968836, 2130968837, 2130968838, 2130968839, 2130968840, 2130968841, 2130968911, 2130968935, 2130968936, 2130968969, 2130969088, 2130969095, 2130969101, 2130969102, 2130969106, 2130969120, 2130969144, 2130969260, 2130969377, 2130969428, 2130969447, 2130969448, 2130969558, 2130969562, 2130969684, 2130969698};
    /**
     * attrs2 holds the single id 16842931. That id is also slot 0 of attrs43, attrs68 and
     * attrs101.
     */
    public static final int[] attrs2 = {16842931};
    /**
     * attrs3 holds the single id 16843071. That id also appears inside attrs27, attrs38, attrs39,
     * attrs41, attrs130 and attrs133.
     */
    public static final int[] attrs3 = {16843071};
    /**
     * attrs4 is declared without an initializer. A static final field must be definitely assigned
     * exactly once, and the static block at the end of the class does this.
     */
    public static final int[] attrs4;
    public static final int[] attrs5 = {2130968643, 2130968650, 2130968774, 2130969088, 2130969562, 2130969698};
    public static final int[] attrs6 = {2130968997, 2130969126};
    public static final int[] attrs7 = {16842994, 2130968703, 2130968706, 2130969249, 2130969250, 2130969373, 2130969506, 2130969512};
    /**
     * attrs8 has the same six ids in the same order as attrs121. They are still two distinct array
     * objects, so == between them is false.
     */
    public static final int[] attrs8 = {16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
    public static final int[] attrs9 = {16842960, 16843161};
    public static final int[] attrs10 = {16843161, 16843849, 16843850, 16843851};
    public static final int[] attrs11 = {16842964, 16843919, 16844096, 2130968969, 2130968998, 2130969239, 2130969240, 2130969548};
    public static final int[] attrs12 = {2130969539, 2130969540, 2130969544, 2130969545};
    public static final int[] attrs13 = {2130969236, 2130969237, 2130969238};
    /**
     * Like attrs4, attrs14 gets its value only in the static block. Until that block runs during
     * class initialization, the field is null.
     */
    public static final int[] attrs14;
    public static final int[] attrs15 = {16843033, 2130969530, 2130969682, 2130969683};
    public static final int[] attrs16 = {16843074, 2130969678, 2130969679, 2130969680};
    public static final int[] attrs17 = {16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667};
    public static final int[] attrs18 = {16842804, 2130968637, 2130968638, 2130968639, 2130968640, 2130968641, 2130968948, 2130968949, 2130968950, 2130968951, 2130968953, 2130968954, 2130968955, 2130968956, 2130968973, 2130969031, 2130969067, 2130969076, 2130969171, 2130969242, 2130969611, 2130969660};
    /**
     * No index constant names a slot of attrs19. Its two ids below 2130968576 come first, and the
     * whole array is in ascending order, so a new id has to go in at its sorted place, which
     * shifts every later position.
     */
    public static final int[] attrs19 = {16842839, 16842926, 2130968576, 2130968577, 2130968578, 2130968579, 2130968580, 2130968581, 2130968582, 2130968583, 2130968584, 2130968585, 2130968586, 2130968587, 2130968588, 2130968590, 2130968591, 2130968592, 2130968593, 2130968594, 2130968595, 2130968596, 2130968597, 2130968598, 2130968599, 2130968600, 2130968601, 2130968602, 2130968603, 2130968604, 2130968605, 2130968606, 2130968607, 2130968608, 2130968613, 2130968616, 2130968617, 2130968618, 2130968619, 2130968636, 2130968676, 2130968695, 2130968696, 2130968697, 2130968698, 2130968699, 2130968708, 2130968709, 2130968726, 2130968737, 2130968787, 2130968788, 2130968789, 2130968791, 2130968792, 2130968793, 2130968794, 2130968812, 2130968814, 2130968825, 2130968851, 2130968926, 2130968931, 2130968932, 2130968938, 2130968943, 2130968960, 2130968961, 2130968965, 2130968966, 2130968968, 2130969101, 2130969118, 2130969245, 2130969246, 2130969247, 2130969248, 2130969251, 2130969252, 2130969253, 2130969254, 2130969255, 2130969256, 2130969257, 2130969258, 2130969259, 2130969404, 2130969405, 2130969406, 2130969427, 2130969429, 2130969452, 2130969454, 2130969455, 2130969456, 2130969474, 2130969479, 2130969481, 2130969482, 2130969523, 2130969524, 2130969575, 2130969634, 2130969636, 2130969637, 2130969638, 2130969640, 2130969641, 2130969642, 2130969643, 2130969649, 2130969650, 2130969701, 2130969702, 2130969704, 2130969705, 2130969740, 2130969750, 2130969751, 2130969752, 2130969753, 2130969754, 2130969755, 2130969756, 2130969757, 2130969758, 2130969759};
    public static final int[] attrs20 = {2130968644, 2130968654, 2130968655, 2130968657, 2130968658, 2130968659, 2130969103, 2130969104, 2130969313, 2130969384, 2130969738, 2130969739};
    public static final int[] attrs21 = {16843065, 2130969093, 2130969121, 2130969325, 2130969498, 2130969500, 2130969713, 2130969716, 2130969721};
    public static final int[] attrs22 = {2130968652, 2130968969, 2130969015, 2130969016, 2130969017, 2130969018, 2130969019, 2130969020, 2130969021, 2130969096, 2130969321, 2130969376, 2130969397, 2130969399, 2130969400, 2130969462};
    public static final int[] attrs23 = {16843072, 2130969138};
    /**
     * Slots 13 to 19 of attrs24 hold exactly the seven ids of attrs60, in the same order. So
     * attrs60[0] equals attrs24[attrs24Index13], and attrs60[6] equals attrs24[attrs24Index19].
     */
    public static final int[] attrs24 = {16843039, 16843040, 16843840, 2130968652, 2130968666, 2130968667, 2130968668, 2130968669, 2130968670, 2130968672, 2130968673, 2130968674, 2130969083, 2130969265, 2130969266, 2130969267, 2130969397, 2130969399, 2130969400, 2130969403, 2130969485, 2130969493};
    public static final int[] attrs25 = {2130968623};
    public static final int[] attrs26 = {2130969451, 2130969496};
    public static final int[] attrs27 = {16843071, 16843072, 2130968712, 2130968713, 2130968714, 2130968716, 2130968717, 2130968718, 2130968842, 2130968843, 2130968845, 2130968846, 2130968848};
    public static final int[] attrs28 = {16843016, 2130968723, 2130968724, 2130968725};
    public static final int[] attrs29 = {16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, 2130968729, 2130968730, 2130968734, 2130968735, 2130968738, 2130968739, 2130968740, 2130968742, 2130968743, 2130968744, 2130968745, 2130968746, 2130968747, 2130968748, 2130968753, 2130968754, 2130968755, 2130968757, 2130968767, 2130968768, 2130968769, 2130968770, 2130968771, 2130968772, 2130968773, 2130968985, 2130969094, 2130969107, 2130969112, 2130969464, 2130969485, 2130969493, 2130969502, 2130969651, 2130969661};
    public static final int[] attrs30 = {2130968728, 2130968749, 2130968750, 2130968751, 2130969483, 2130969513, 2130969515};
    public static final int[] attrs31 = {2130969122, 2130969124, 2130969125};
    public static final int[] attrs32 = {2130968763, 2130968766};
    public static final int[] attrs33 = {2130968764, 2130969296, 2130969484};
    public static final int[] attrs34 = {2130968778, 2130968779, 2130968780, 2130968849, 2130969000, 2130969001, 2130969002, 2130969003, 2130969004, 2130969005, 2130969006, 2130969007, 2130969014, 2130969078, 2130969316, 2130969469, 2130969471, 2130969549, 2130969684, 2130969686, 2130969687, 2130969694, 2130969697, 2130969700};
    public static final int[] attrs35 = {2130969180, 2130969181};
    public static final int[] attrs36 = {16843173, 16843551, 16844359, 2130968624, 2130969167};
    public static final int[] attrs37 = {16843015, 2130968700, 2130968710, 2130968711};
    /**
     * attrs38 and attrs41 differ only slightly: attrs41 adds 16843189, 16843190 and 2130968925,
     * and drops 2130969741. Those insertions shift positions, so 16843551 sits at index 13 here
     * and at index 15 in attrs41.
     */
    public static final int[] attrs38 = {16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968628, 2130968661, 2130968662, 2130968663, 2130968721, 2130968832, 2130968947, 2130969047, 2130969048, 2130969049, 2130969050, 2130969051, 2130969052, 2130969053, 2130969054, 2130969055, 2130969056, 2130969057, 2130969058, 2130969059, 2130969061, 2130969062, 2130969063, 2130969064, 2130969065, 2130969182, 2130969183, 2130969184, 2130969185, 2130969186, 2130969187, 2130969188, 2130969189, 2130969190, 2130969191, 2130969192, 2130969193, 2130969194, 2130969195, 2130969196, 2130969197, 2130969198, 2130969199, 2130969200, 2130969201, 2130969202, 2130969203, 2130969204, 2130969205, 2130969206, 2130969207, 2130969208, 2130969209, 2130969210, 2130969211, 2130969212, 2130969213, 2130969214, 2130969215, 2130969216, 2130969217, 2130969218, 2130969219, 2130969220, 2130969221, 2130969222, 2130969223, 2130969225, 2130969226, 2130969227, 2130969228, 2130969229, 2130969230, 2130969231, 2130969232, 2130969367, 2130969368, 2130969412, 2130969420, 2130969725, 2130969727, 2130969741};
    public static final int[] attrs39 = {16842948, 16842965, 16842966, 16842967, 16842968, 16842969, 16842972, 16843039, 16843040, 16843071, 16843072, 16843699, 16843700, 16843840, 2130968661, 2130968662, 2130968663, 2130968721, 2130968829, 2130968832, 2130969047, 2130969048, 2130969049, 2130969050, 2130969051, 2130969052, 2130969053, 2130969054, 2130969055, 2130969056, 2130969057, 2130969058, 2130969059, 2130969061, 2130969062, 2130969063, 2130969064, 2130969065, 2130969174, 2130969182, 2130969183, 2130969184, 2130969185, 2130969186, 2130969187, 2130969188, 2130969189, 2130969190, 2130969191, 2130969192, 2130969193, 2130969194, 2130969195, 2130969196, 2130969197, 2130969198, 2130969199, 2130969200, 2130969201, 2130969202, 2130969203, 2130969204, 2130969205, 2130969206, 2130969207, 2130969208, 2130969209, 2130969210, 2130969211, 2130969212, 2130969213, 2130969214, 2130969215, 2130969216, 2130969217, 2130969218, 2130969219, 2130969220, 2130969221, 2130969222, 2130969223, 2130969225, 2130969226, 2130969227, 2130969228, 2130969229, 2130969230, 2130969231, 2130969232, 2130969235};
    public static final int[] attrs40 = {2130968834, 2130969425};
    /**
     * attrs41 is sorted like attrs38, with its two extra small ids placed after 16843072 and
     * 2130968925 placed after 2130968832. It ends at 2130969727, which is the second-to-last id of
     * attrs38.
     */
    public static final int[] attrs41 = {16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843189, 16843190, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968628, 2130968661, 2130968662, 2130968663, 2130968721, 2130968832, 2130968925, 2130968947, 2130969047, 2130969048, 2130969049, 2130969050, 2130969051, 2130969052, 2130969053, 2130969054, 2130969055, 2130969056, 2130969057, 2130969058, 2130969059, 2130969061, 2130969062, 2130969063, 2130969064, 2130969065, 2130969182, 2130969183, 2130969184, 2130969185, 2130969186, 2130969187, 2130969188, 2130969189, 2130969190, 2130969191, 2130969192, 2130969193, 2130969194, 2130969195, 2130969196, 2130969197, 2130969198, 2130969199, 2130969200, 2130969201, 2130969202, 2130969203, 2130969204, 2130969205, 2130969206, 2130969207, 2130969208, 2130969209, 2130969210, 2130969211, 2130969212, 2130969213, 2130969214, 2130969215, 2130969216, 2130969217, 2130969218, 2130969219, 2130969220, 2130969221, 2130969222, 2130969223, 2130969225, 2130969226, 2130969227, 2130969228, 2130969229, 2130969230, 2130969231, 2130969232, 2130969367, 2130969368, 2130969412, 2130969420, 2130969725, 2130969727};
    public static final int[] attrs42 = {2130969166, 2130969547};
    public static final int[] attrs43 = {16842931, 2130969177, 2130969178, 2130969179, 2130969224, 2130969233, 2130969234};
    public static final int[] attrs44 = {2130968635, 2130968905, 2130968906, 2130968907, 2130968908, 2130968909, 2130968910, 2130968912, 2130968913};
    public static final int[] attrs45 = {2130968633, 2130968634, 2130968660, 2130968786, 2130968952, 2130969082, 2130969522, 2130969663};
    public static final int[] attrs46 = {2130968969};
    public static final int[] attrs47 = {2130968777, 2130968969, 2130969008, 2130969094, 2130969502, 2130969507};
    public static final int[] attrs48 = {2130968664, 2130968665};
    public static final int[] attrs49 = {16842766, 2130968652, 2130968653, 2130968675, 2130968969, 2130968985, 2130969022, 2130969023, 2130969094, 2130969105, 2130969315, 2130969445, 2130969464, 2130969485, 2130969493, 2130969502, 2130969734};
    public static final int[] attrs50 = {2130968664};
    public static final int[] attrs51 = {2130969155, 2130969243};
    public static final int[] attrs52 = {2130969068, 2130969069, 2130969070, 2130969071, 2130969072, 2130969073, 2130969074};
    public static final int[] attrs53 = {16844082, 16844083, 16844095, 16844143, 16844144, 2130969066, 2130969075, 2130969076, 2130969077, 2130969732};
    public static final int[] attrs54 = {16843017, 16843264, 2130969079};
    /**
     * attrs55 holds three ids and attrs56 is the same array without its middle entry 16842960. As
     * a result, 16842961 is at index 2 here and at index 1 in attrs56.
     */
    public static final int[] attrs55 = {16842755, 16842960, 16842961};
    public static final int[] attrs56 = {16842755, 16842961};
    public static final int[] attrs57 = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
    public static final int[] attrs58 = {16843173, 16844052};
    public static final int[] attrs59 = {2130968626, 2130968694, 2130968850, 2130968902, 2130969395, 2130969465, 2130969466, 2130969467, 2130969743};
    public static final int[] attrs60 = {2130969265, 2130969266, 2130969267, 2130969397, 2130969399, 2130969400, 2130969403};
    public static final int[] attrs61 = {16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968904, 2130969081, 2130969367, 2130969369, 2130969725, 2130969727};
    /**
     * attrs62 and attrs64 share their first sixteen entries and differ in the last four. attrs62
     * ends 2130969745 to 2130969748, while attrs64 ends 2130969744 to 2130969747. So 2130969745 is
     * at index 16 here and at index 17 in attrs64.
     */
    public static final int[] attrs62 = {16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968904, 2130969081, 2130969367, 2130969369, 2130969725, 2130969727, 2130969745, 2130969746, 2130969747, 2130969748};
    public static final int[] attrs63 = {2130968904, 2130968947, 2130969081, 2130969164, 2130969369, 2130969412, 2130969414, 2130969415, 2130969416, 2130969417, 2130969516, 2130969725};
    public static final int[] attrs64 = {16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968904, 2130969081, 2130969367, 2130969369, 2130969725, 2130969727, 2130969744, 2130969745, 2130969746, 2130969747};
    public static final int[] attrs65 = {2130969081, 2130969369, 2130969370, 2130969371, 2130969386, 2130969388, 2130969389, 2130969729, 2130969730, 2130969731};
    /**
     * Within its long run from 2130969182 to 2130969232, attrs66 skips 2130969213, which attrs38
     * and attrs41 include. Every entry after that point is one position earlier than a naive count
     * would put it.
     */
    public static final int[] attrs66 = {16842948, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843701, 16843702, 2130968661, 2130968662, 2130968663, 2130968721, 2130968832, 2130969182, 2130969183, 2130969184, 2130969185, 2130969186, 2130969187, 2130969188, 2130969189, 2130969190, 2130969191, 2130969192, 2130969193, 2130969194, 2130969195, 2130969196, 2130969197, 2130969198, 2130969199, 2130969200, 2130969201, 2130969202, 2130969203, 2130969204, 2130969205, 2130969206, 2130969207, 2130969208, 2130969209, 2130969210, 2130969211, 2130969212, 2130969214, 2130969215, 2130969216, 2130969217, 2130969218, 2130969219, 2130969220, 2130969221, 2130969222, 2130969223, 2130969225, 2130969226, 2130969227, 2130969228, 2130969229, 2130969230, 2130969231, 2130969232, 2130969314, 2130969318, 2130969324, 2130969328};
    public static final int[] attrs67 = {16842927, 16842948, 16843046, 16843047, 16843048, 2130968936, 2130968941, 2130969319, 2130969501};
    public static final int[] attrs68 = {16842931, 16842996, 16842997, 16843137};
    public static final int[] attrs69 = {2130969119, 2130969123};
    public static final int[] attrs70 = {16843436, 16843437};
    public static final int[] attrs71 = {2130968645, 2130968646, 2130968647, 2130968648};
    public static final int[] attrs72 = {2130969268, 2130969269, 2130969270, 2130969271, 2130969272, 2130969273};
    public static final int[] attrs73 = {16843296, 16843916, 2130969508, 2130969509, 2130969510, 2130969511};
    public static final int[] attrs74 = {16842964, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968652, 2130968653, 2130968858, 2130968969, 2130969106, 2130969108, 2130969109, 2130969110, 2130969113, 2130969114, 2130969464, 2130969485, 2130969493, 2130969550, 2130969551, 2130969699};
    public static final int[] attrs75 = {2130968727, 2130969483, 2130969515};
    public static final int[] attrs76 = {16843277, 2130968914, 2130968915, 2130968916, 2130968917, 2130969383, 2130969453, 2130969760, 2130969761, 2130969762};
    public static final int[] attrs77 = {16843191, 16843192, 16843193, 16843194, 2130969136, 2130969148, 2130969149, 2130969156, 2130969157, 2130969161};
    public static final int[] attrs78 = {16843237, 2130968715, 2130968729, 2130968731, 2130968732, 2130968733, 2130968734, 2130969464, 2130969485, 2130969493, 2130969541, 2130969550, 2130969551};
    public static final int[] attrs79 = {16843015, 2130968700, 2130968702, 2130968704, 2130968705, 2130968710, 2130968720, 2130968736, 2130968988, 2130968994, 2130969735};
    public static final int[] attrs80 = {2130969542, 2130969543};
    public static final int[] attrs81 = {2130968937, 2130968939, 2130968940, 2130968942, 2130969172};
    public static final int[] attrs82 = {2130968710, 2130969735};
    public static final int[] attrs83 = {2130969485, 2130969493};
    public static final int[] attrs84 = {2130969666, 2130969667, 2130969668, 2130969717, 2130969718, 2130969719};
    public static final int[] attrs85 = {16843958, 16844159, 2130969242};
    public static final int[] attrs86 = {16842804, 16844159, 2130969242};
    public static final int[] attrs87 = {2130968765, 2130969165};
    public static final int[] attrs88 = {2130969261, 2130969263, 2130969376, 2130969559, 2130969685};
    public static final int[] attrs89 = {16842766, 16842960, 16843156, 16843230, 16843231, 16843232};
    public static final int[] attrs90 = {16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234, 16843235, 16843236, 16843237, 16843375, 2130968589, 2130968609, 2130968611, 2130968625, 2130968835, 2130969113, 2130969114, 2130969385, 2130969499, 2130969707};
    public static final int[] attrs91 = {16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969444, 2130969552};
    public static final int[] attrs92 = {2130969329, 2130969330, 2130969331, 2130969332, 2130969333, 2130969334};
    public static final int[] attrs93 = {2130968628, 2130968947, 2130969366, 2130969368, 2130969412, 2130969725};
    public static final int[] attrs94 = {2130969387, 2130969390};
    public static final int[] attrs95 = {2130968631, 2130968903, 2130969174, 2130969335, 2130969367, 2130969503};
    public static final int[] attrs96 = {2130968918, 2130969175};
    public static final int[] attrs97 = {2130969608, 2130969609, 2130969610};
    public static final int[] attrs98 = {16843093, 16843097, 16843173, 2130969264, 2130969485};
    public static final int[] attrs99 = {2130968652, 2130968969, 2130969134, 2130969135, 2130969140, 2130969141, 2130969145, 2130969146, 2130969147, 2130969159, 2130969160, 2130969161, 2130969170, 2130969320};
    public static final int[] attrs100 = {2130969087, 2130969143, 2130969322, 2130969397, 2130969403};
    public static final int[] attrs101 = {16842931, 16842964, 16842973, 16843039, 2130968678, 2130968939, 2130968940, 2130968958, 2130968969, 2130969087, 2130969135, 2130969137, 2130969139, 2130969140, 2130969141, 2130969142, 2130969147, 2130969148, 2130969149, 2130969150, 2130969151, 2130969152, 2130969153, 2130969154, 2130969158, 2130969161, 2130969162, 2130969320, 2130969485, 2130969493, 2130969553, 2130969554, 2130969555, 2130969556, 2130969708};
    public static final int[] attrs102 = {2130968762, 2130969607};
    public static final int[] attrs103 = {2130968944, 2130968945, 2130968946, 2130969241, 2130969310, 2130969317, 2130969372, 2130969381, 2130969391, 2130969709, 2130969710, 2130969711};
    public static final int[] attrs104 = {16843126, 16843465, 2130969394};
    public static final int[] attrs105 = {2130969538};
    public static final int[] attrs106 = {16842972, 16843551, 2130969213, 2130969367, 2130969741};
    public static final int[] attrs107 = {2130969296};
    public static final int[] attrs108 = {2130969326, 2130969737};
    public static final int[] attrs109 = {2130969396, 2130969402};
    public static final int[] attrs110 = {16842948, 16842987, 16842993, 2130969024, 2130969025, 2130969026, 2130969027, 2130969028, 2130969176, 2130969463, 2130969521, 2130969531};
    public static final int[] attrs111 = {2130969128};
    public static final int[] attrs112 = {2130968671};
    public static final int[] attrs113 = {16842970, 16843039, 16843296, 16843364, 2130968767, 2130968828, 2130968919, 2130969084, 2130969115, 2130969173, 2130969449, 2130969450, 2130969472, 2130969473, 2130969557, 2130969566, 2130969742};
    public static final int[] attrs114 = {2130968853, 2130968854, 2130968855, 2130968856, 2130968857, 2130968859, 2130968860, 2130968861, 2130968862, 2130968863};
    public static final int[] attrs115 = {2130968842, 2130968843, 2130968844, 2130968845, 2130968846, 2130968847, 2130968848, 2130969485, 2130969493, 2130969550, 2130969551};
    public static final int[] attrs116 = {16842766, 16842788, 16843078, 16843486, 16843487, 2130969085, 2130969086, 2130969168, 2130969169, 2130969664, 2130969665, 2130969669, 2130969670, 2130969671, 2130969675, 2130969676, 2130969677, 2130969681, 2130969713, 2130969714, 2130969715, 2130969720};
    public static final int[] attrs117 = {2130969518, 2130969519, 2130969520};
    public static final int[] attrs118 = {16843039, 2130968610, 2130968629, 2130968649, 2130968652, 2130968653, 2130968969, 2130969311, 2130969485, 2130969493};
    public static final int[] attrs119 = {16842930, 16843126, 16843131, 16843362, 2130969428};
    public static final int[] attrs120 = {16842960, 2130968833};
    /**
     * attrs121 has the same contents as attrs8, but it is created separately, so the two arrays
     * can be read or written independently.
     */
    public static final int[] attrs121 = {16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
    /**
     * attrs122 holds only 16843161, which is the last entry of attrs9 and the first entry of
     * attrs10.
     */
    public static final int[] attrs122 = {16843161};
    public static final int[] attrs123 = {2130968920};
    public static final int[] attrs124 = {16843044, 16843045, 16843074, 2130969505, 2130969529, 2130969571, 2130969572, 2130969576, 2130969672, 2130969673, 2130969674, 2130969712, 2130969722, 2130969723};
    public static final int[] attrs125 = {2130969735};
    public static final int[] attrs126 = {16842754, 16842994, 16843087};
    public static final int[] attrs127 = {2130969579, 2130969580, 2130969581, 2130969582, 2130969583, 2130969584, 2130969585, 2130969586, 2130969587, 2130969588, 2130969589, 2130969590, 2130969591, 2130969592, 2130969593, 2130969594, 2130969595, 2130969596, 2130969597, 2130969598, 2130969599, 2130969600, 2130969602, 2130969604, 2130969605, 2130969606};
    public static final int[] attrs128 = {16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107, 16843108, 16843692, 16844165, 2130969067, 2130969076, 2130969611, 2130969660};
    public static final int[] attrs129 = {2130969655};
    public static final int[] attrs130 = {16842766, 16842906, 16843039, 16843071, 16843088, 16843095, 16843098, 2130968683, 2130968684, 2130968685, 2130968686, 2130968687, 2130968688, 2130968689, 2130968690, 2130968691, 2130968692, 2130968693, 2130968864, 2130968865, 2130968866, 2130968867, 2130968868, 2130968869, 2130968977, 2130968978, 2130968979, 2130968980, 2130968981, 2130968982, 2130968989, 2130968990, 2130968991, 2130968992, 2130968993, 2130968995, 2130968996, 2130968999, 2130969089, 2130969090, 2130969091, 2130969092, 2130969097, 2130969098, 2130969099, 2130969100, 2130969407, 2130969408, 2130969409, 2130969410, 2130969411, 2130969422, 2130969423, 2130969424, 2130969441, 2130969442, 2130969443, 2130969485, 2130969493, 2130969533, 2130969534, 2130969535, 2130969536, 2130969537, 2130969563, 2130969564, 2130969565};
    public static final int[] attrs131 = {16842804, 2130968983, 2130968984};
    public static final int[] attrs132 = {16842927, 16843072, 2130968701, 2130968775, 2130968776, 2130968836, 2130968837, 2130968838, 2130968839, 2130968840, 2130968841, 2130969260, 2130969262, 2130969312, 2130969320, 2130969374, 2130969375, 2130969428, 2130969558, 2130969560, 2130969561, 2130969684, 2130969688, 2130969689, 2130969690, 2130969691, 2130969692, 2130969693, 2130969695, 2130969696};
    public static final int[] attrs133 = {16842804, 16842904, 16842965, 16842998, 16843071, 16843072, 16843087, 2130968652};
    /**
     * attrs134 is the first twelve ids of attrs61 without the leading 16843551, so attrs134[k]
     * equals attrs61[k + 1] for k from 0 to 10.
     */
    public static final int[] attrs134 = {16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840};
    public static final int[] attrs135 = {16842960, 2130968642, 2130968830, 2130968831, 2130968963, 2130969175, 2130969364, 2130969412, 2130969532, 2130969724, 2130969726};
    public static final int[] attrs136 = {2130968833, 2130969458, 2130969459, 2130969460, 2130969461};
    public static final int[] attrs137 = {16842752, 16842970, 2130969398, 2130969401, 2130969662};
    public static final int[] attrs138 = {16842964, 2130968652, 2130968653};
    public static final int[] attrs139 = {16842948};
    public static final int[] attrs140 = {16842960, 16842994, 16842995};

    static {
        // An empty array rather than null, so reading length yields 0 and a loop over the array
        // runs zero times instead of throwing NullPointerException. This statement runs after all
        // the field initializers above it, in textual order.
        attrs4 = new int[0];
        // This statement is the single assignment that the blank final attrs14 requires. Without
        // it, or with a second assignment, the class would not compile.
        attrs14 = new int[0];
    }
}
