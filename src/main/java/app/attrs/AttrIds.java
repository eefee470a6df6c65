/*
 * Defines fixed integer id arrays and named positions within them. Other code reads one entry by
 * pairing an array with one of its index constants; for example,
 * STYLEABLE_24[STYLEABLE_24_INDEX_21] yields 2130969732. The class has no methods and no state
 * beyond these static finals, and because it is abstract it cannot be instantiated directly. An
 * index constant is tied to its array only by name. The same value can sit at different positions
 * in different arrays, and nothing here checks that an index is below its array's length. So any
 * edit to an array means rechecking every constant whose name carries that array's number.
 */
package app.attrs;

/**
 * Styleable attribute id arrays and the indices of single attributes within them.
 * Each STYLEABLE_n_INDEX_k constant is position k in the array STYLEABLE_n.
 */
public abstract class AttrIds {
    /**
     * Each index constant is a compile-time constant, so javac copies the literal into every class
     * that uses it. After changing one, recompile its callers, or they keep the old number. Here
     * STYLEABLE_24[12] is 2130968714.
     */
    public static final int STYLEABLE_24_INDEX_12 = 12;
    /**
     * Selects 2130969219 from STYLEABLE_30. Inserting any value before position 33 would move
     * 2130969219 to 34 while this constant still said 33.
     */
    public static final int STYLEABLE_30_INDEX_33 = 33;
    /**
     * STYLEABLE_77 has eleven entries, but constants exist only for positions 1 to 5 and 7 to 10.
     * Position 0 (16843277) and position 6 (2130969574) have no named constant. Position 5 holds
     * 2130969003.
     */
    public static final int STYLEABLE_77_INDEX_5 = 5;
    /**
     * Picks 2130968724, the first entry after the four smaller values at positions 0 to 3 of
     * STYLEABLE_102.
     */
    public static final int STYLEABLE_102_INDEX_4 = 4;
    /**
     * Positions 0 to 9 of STYLEABLE_116 all have constants, matching its ten entries. Position 4
     * holds 2130968952 and position 5 holds 2130968954 because the array skips 2130968953, so
     * positions and values do not advance in step.
     */
    public static final int STYLEABLE_116_INDEX_4 = 4;
    /**
     * STYLEABLE_130 has 27 entries and a constant for each of positions 0 to 26. Position 17 is
     * 2130969882.
     */
    public static final int STYLEABLE_130_INDEX_17 = 17;
    /**
     * Position 25 of STYLEABLE_133 is 2130968968. Seven smaller values fill 0 to 6, 2130968729 to
     * 2130968739 fill 7 to 17, 2130968959 to 2130968964 fill 18 to 23, and 2130968967 takes 24.
     */
    public static final int STYLEABLE_133_INDEX_25 = 25;
    /**
     * Constants for different arrays are interleaved instead of grouped. Java resolves them by
     * name, so declaration order has no effect and a new constant may go anywhere in the block.
     */
    public static final int STYLEABLE_24_INDEX_13 = 13;
    public static final int STYLEABLE_30_INDEX_34 = 34;
    public static final int STYLEABLE_77_INDEX_7 = 7;
    /**
     * Selects 16843958 from STYLEABLE_86, while STYLEABLE_87_INDEX_0 selects 16842804. Positions 1
     * and 2 hold 16844159 and 2130969400 in both arrays, so those index constants agree in value,
     * yet each still names its own array.
     */
    public static final int STYLEABLE_86_INDEX_0 = 0;
    public static final int STYLEABLE_102_INDEX_5 = 5;
    public static final int STYLEABLE_116_INDEX_5 = 5;
    public static final int STYLEABLE_130_INDEX_18 = 18;
    public static final int STYLEABLE_133_INDEX_26 = 26;
    public static final int STYLEABLE_24_INDEX_14 = 14;
    public static final int STYLEABLE_30_INDEX_35 = 35;
    public static final int STYLEABLE_77_INDEX_8 = 8;
    /**
     * Position 1 of STYLEABLE_86 is 16844159, the same value that STYLEABLE_87_INDEX_1 reaches in
     * the other array.
     */
    public static final int STYLEABLE_86_INDEX_1 = 1;
    public static final int STYLEABLE_102_INDEX_6 = 6;
    public static final int STYLEABLE_116_INDEX_6 = 6;
    public static final int STYLEABLE_130_INDEX_19 = 19;
    public static final int STYLEABLE_133_INDEX_27 = 27;
    public static final int STYLEABLE_24_INDEX_15 = 15;
    public static final int STYLEABLE_30_INDEX_36 = 36;
    public static final int STYLEABLE_77_INDEX_9 = 9;
    public static final int STYLEABLE_86_INDEX_2 = 2;
    public static final int STYLEABLE_102_INDEX_7 = 7;
    public static final int STYLEABLE_116_INDEX_7 = 7;
    public static final int STYLEABLE_130_INDEX_20 = 20;
    public static final int STYLEABLE_133_INDEX_28 = 28;
    public static final int STYLEABLE_24_INDEX_16 = 16;
    public static final int STYLEABLE_30_INDEX_37 = 37;
    public static final int STYLEABLE_77_INDEX_10 = 10;
    public static final int STYLEABLE_102_INDEX_8 = 8;
    public static final int STYLEABLE_116_INDEX_8 = 8;
    public static final int STYLEABLE_130_INDEX_21 = 21;
    public static final int STYLEABLE_133_INDEX_29 = 29;
    public static final int STYLEABLE_24_INDEX_17 = 17;
    public static final int STYLEABLE_30_INDEX_39 = 39;
    /**
     * STYLEABLE_87 has three entries, and each position has a constant. Its position 0 value,
     * 16842804, is also position 0 of STYLEABLE_114, STYLEABLE_115 and STYLEABLE_134.
     */
    public static final int STYLEABLE_87_INDEX_0 = 0;
    public static final int STYLEABLE_102_INDEX_9 = 9;
    public static final int STYLEABLE_116_INDEX_9 = 9;
    /**
     * Selects 2130969888, not 2130969887. Positions 0 to 21 of STYLEABLE_130 run consecutively
     * from 2130969865 to 2130969886, and the array then skips 2130969887.
     */
    public static final int STYLEABLE_130_INDEX_22 = 22;
    public static final int STYLEABLE_133_INDEX_30 = 30;
    /**
     * STYLEABLE_20 has 27 entries with constants for all positions 0 to 26. Index 0 is 2130968660
     * and index 26 is 2130970054.
     */
    public static final int STYLEABLE_20_INDEX_0 = 0;
    public static final int STYLEABLE_24_INDEX_18 = 18;
    public static final int STYLEABLE_30_INDEX_40 = 40;
    /**
     * All ten positions of STYLEABLE_78 have constants. Positions 0 to 3 hold 16843191 to
     * 16843194, the same four values that STYLEABLE_75 holds at positions 1 to 4, so one value
     * needs a different index in each array.
     */
    public static final int STYLEABLE_78_INDEX_0 = 0;
    public static final int STYLEABLE_87_INDEX_1 = 1;
    public static final int STYLEABLE_102_INDEX_10 = 10;
    public static final int STYLEABLE_130_INDEX_23 = 23;
    public static final int STYLEABLE_133_INDEX_31 = 31;
    public static final int STYLEABLE_20_INDEX_1 = 1;
    public static final int STYLEABLE_24_INDEX_19 = 19;
    public static final int STYLEABLE_30_INDEX_41 = 41;
    /**
     * STYLEABLE_72 has five entries with constants 0 to 4. Its index 4, 2130968680, sits at
     * position 3 in STYLEABLE_24 and position 1 in STYLEABLE_50.
     */
    public static final int STYLEABLE_72_INDEX_0 = 0;
    public static final int STYLEABLE_78_INDEX_1 = 1;
    public static final int STYLEABLE_87_INDEX_2 = 2;
    public static final int STYLEABLE_102_INDEX_11 = 11;
    public static final int STYLEABLE_130_INDEX_24 = 24;
    public static final int STYLEABLE_133_INDEX_32 = 32;
    public static final int STYLEABLE_20_INDEX_2 = 2;
    public static final int STYLEABLE_24_INDEX_20 = 20;
    public static final int STYLEABLE_72_INDEX_1 = 1;
    public static final int STYLEABLE_78_INDEX_2 = 2;
    public static final int STYLEABLE_102_INDEX_12 = 12;
    /**
     * STYLEABLE_118 has eight entries, but constants only for positions 2 to 6. INDEX_2 gives
     * 16843840 and INDEX_6 gives 2130969732, while positions 0, 1 and 7 have none.
     */
    public static final int STYLEABLE_118_INDEX_2 = 2;
    public static final int STYLEABLE_130_INDEX_25 = 25;
    public static final int STYLEABLE_133_INDEX_33 = 33;
    public static final int STYLEABLE_20_INDEX_3 = 3;
    public static final int STYLEABLE_24_INDEX_21 = 21;
    /**
     * STYLEABLE_31 has seven entries, all with constants. Its values 2130969727 and 2130969787 are
     * at positions 4 and 6 here, but at 2 and 3 in STYLEABLE_76.
     */
    public static final int STYLEABLE_31_INDEX_0 = 0;
    public static final int STYLEABLE_72_INDEX_2 = 2;
    public static final int STYLEABLE_78_INDEX_3 = 3;
    public static final int STYLEABLE_102_INDEX_13 = 13;
    public static final int STYLEABLE_118_INDEX_3 = 3;
    public static final int STYLEABLE_130_INDEX_26 = 26;
    public static final int STYLEABLE_133_INDEX_34 = 34;
    public static final int STYLEABLE_20_INDEX_4 = 4;
    /**
     * The last position of the 24-entry STYLEABLE_24, holding 2130969765. Position 22 (2130969740)
     * has no constant, so the declared indices for this array jump from 21 to 23.
     */
    public static final int STYLEABLE_24_INDEX_23 = 23;
    public static final int STYLEABLE_31_INDEX_1 = 1;
    public static final int STYLEABLE_72_INDEX_3 = 3;
    public static final int STYLEABLE_78_INDEX_4 = 4;
    /**
     * STYLEABLE_89 has five entries, each with a constant. Position 2, for instance, is
     * 2130969567.
     */
    public static final int STYLEABLE_89_INDEX_0 = 0;
    public static final int STYLEABLE_102_INDEX_14 = 14;
    public static final int STYLEABLE_118_INDEX_4 = 4;
    public static final int STYLEABLE_133_INDEX_35 = 35;
    public static final int STYLEABLE_20_INDEX_5 = 5;
    public static final int STYLEABLE_31_INDEX_2 = 2;
    public static final int STYLEABLE_72_INDEX_4 = 4;
    public static final int STYLEABLE_78_INDEX_5 = 5;
    public static final int STYLEABLE_89_INDEX_1 = 1;
    public static final int STYLEABLE_102_INDEX_15 = 15;
    public static final int STYLEABLE_118_INDEX_5 = 5;
    /**
     * STYLEABLE_131 has sixteen entries, with constants for 0 to 10, 12 and 14. Index 0 is
     * 16842901.
     */
    public static final int STYLEABLE_131_INDEX_0 = 0;
    public static final int STYLEABLE_133_INDEX_36 = 36;
    public static final int STYLEABLE_20_INDEX_6 = 6;
    public static final int STYLEABLE_31_INDEX_3 = 3;
    public static final int STYLEABLE_78_INDEX_6 = 6;
    public static final int STYLEABLE_89_INDEX_2 = 2;
    public static final int STYLEABLE_102_INDEX_16 = 16;
    public static final int STYLEABLE_118_INDEX_6 = 6;
    public static final int STYLEABLE_131_INDEX_1 = 1;
    public static final int STYLEABLE_133_INDEX_37 = 37;
    public static final int STYLEABLE_20_INDEX_7 = 7;
    public static final int STYLEABLE_31_INDEX_4 = 4;
    /**
     * STYLEABLE_49 and STYLEABLE_51 both start with 2130968703, so STYLEABLE_49_INDEX_0 and
     * STYLEABLE_51_INDEX_0 select the same value. Only STYLEABLE_49 also has 2130968704, at
     * position 1.
     */
    public static final int STYLEABLE_49_INDEX_0 = 0;
    public static final int STYLEABLE_78_INDEX_7 = 7;
    public static final int STYLEABLE_89_INDEX_3 = 3;
    public static final int STYLEABLE_102_INDEX_17 = 17;
    public static final int STYLEABLE_131_INDEX_2 = 2;
    public static final int STYLEABLE_133_INDEX_38 = 38;
    public static final int STYLEABLE_20_INDEX_8 = 8;
    /**
     * The only constant for the 13-entry STYLEABLE_27, selecting 2130968759.
     */
    public static final int STYLEABLE_27_INDEX_3 = 3;
    public static final int STYLEABLE_31_INDEX_5 = 5;
    public static final int STYLEABLE_49_INDEX_1 = 1;
    /**
     * STYLEABLE_74 has seven entries, and all positions have constants. Index 0 is 16843296.
     */
    public static final int STYLEABLE_74_INDEX_0 = 0;
    public static final int STYLEABLE_78_INDEX_8 = 8;
    public static final int STYLEABLE_89_INDEX_4 = 4;
    public static final int STYLEABLE_102_INDEX_18 = 18;
    public static final int STYLEABLE_131_INDEX_3 = 3;
    public static final int STYLEABLE_133_INDEX_39 = 39;
    public static final int STYLEABLE_20_INDEX_9 = 9;
    public static final int STYLEABLE_31_INDEX_6 = 6;
    public static final int STYLEABLE_74_INDEX_1 = 1;
    public static final int STYLEABLE_78_INDEX_9 = 9;
    public static final int STYLEABLE_102_INDEX_19 = 19;
    public static final int STYLEABLE_131_INDEX_4 = 4;
    public static final int STYLEABLE_133_INDEX_40 = 40;
    public static final int STYLEABLE_20_INDEX_10 = 10;
    /**
     * The only constant for the eleven-entry STYLEABLE_28, selecting 2130968767.
     */
    public static final int STYLEABLE_28_INDEX_0 = 0;
    /**
     * STYLEABLE_50 has 17 entries with constants for 0 to 12, 15 and 16. Index 0 is 16842766.
     */
    public static final int STYLEABLE_50_INDEX_0 = 0;
    public static final int STYLEABLE_74_INDEX_2 = 2;
    public static final int STYLEABLE_102_INDEX_20 = 20;
    /**
     * STYLEABLE_121 has ten entries and constants for all of 0 to 9, including positions 8 and 9,
     * which hold 2130969732 and 2130969740.
     */
    public static final int STYLEABLE_121_INDEX_0 = 0;
    public static final int STYLEABLE_131_INDEX_5 = 5;
    public static final int STYLEABLE_133_INDEX_41 = 41;
    public static final int STYLEABLE_20_INDEX_11 = 11;
    public static final int STYLEABLE_50_INDEX_1 = 1;
    public static final int STYLEABLE_74_INDEX_3 = 3;
    public static final int STYLEABLE_79_INDEX_0 = 0;
    public static final int STYLEABLE_102_INDEX_21 = 21;
    public static final int STYLEABLE_121_INDEX_1 = 1;
    public static final int STYLEABLE_131_INDEX_6 = 6;
    public static final int STYLEABLE_133_INDEX_42 = 42;
    public static final int STYLEABLE_20_INDEX_12 = 12;
    /**
     * Both entries of STYLEABLE_33 have constants: 0 is 2130968832 and 1 is 2130968835.
     */
    public static final int STYLEABLE_33_INDEX_0 = 0;
    public static final int STYLEABLE_50_INDEX_2 = 2;
    public static final int STYLEABLE_74_INDEX_4 = 4;
    public static final int STYLEABLE_79_INDEX_1 = 1;
    public static final int STYLEABLE_102_INDEX_22 = 22;
    public static final int STYLEABLE_121_INDEX_2 = 2;
    public static final int STYLEABLE_131_INDEX_7 = 7;
    public static final int STYLEABLE_133_INDEX_43 = 43;
    public static final int STYLEABLE_20_INDEX_13 = 13;
    /**
     * STYLEABLE_30 has 42 entries, with constants for 0 to 37 and 39 to 41. Index 0 is 16842804,
     * and position 38 (2130969740) has no constant.
     */
    public static final int STYLEABLE_30_INDEX_0 = 0;
    public static final int STYLEABLE_33_INDEX_1 = 1;
    public static final int STYLEABLE_50_INDEX_3 = 3;
    public static final int STYLEABLE_74_INDEX_5 = 5;
    public static final int STYLEABLE_79_INDEX_2 = 2;
    public static final int STYLEABLE_102_INDEX_23 = 23;
    public static final int STYLEABLE_121_INDEX_3 = 3;
    public static final int STYLEABLE_131_INDEX_8 = 8;
    public static final int STYLEABLE_133_INDEX_44 = 44;
    public static final int STYLEABLE_20_INDEX_14 = 14;
    public static final int STYLEABLE_30_INDEX_1 = 1;
    public static final int STYLEABLE_50_INDEX_4 = 4;
    public static final int STYLEABLE_74_INDEX_6 = 6;
    public static final int STYLEABLE_79_INDEX_3 = 3;
    public static final int STYLEABLE_102_INDEX_24 = 24;
    public static final int STYLEABLE_121_INDEX_4 = 4;
    public static final int STYLEABLE_131_INDEX_9 = 9;
    public static final int STYLEABLE_133_INDEX_45 = 45;
    public static final int STYLEABLE_20_INDEX_15 = 15;
    public static final int STYLEABLE_30_INDEX_2 = 2;
    /**
     * STYLEABLE_34 has three entries, all indexed. Its index 1, 2130969472, is also the single
     * entry of STYLEABLE_108.
     */
    public static final int STYLEABLE_34_INDEX_0 = 0;
    public static final int STYLEABLE_50_INDEX_5 = 5;
    public static final int STYLEABLE_79_INDEX_4 = 4;
    public static final int STYLEABLE_102_INDEX_25 = 25;
    public static final int STYLEABLE_121_INDEX_5 = 5;
    public static final int STYLEABLE_131_INDEX_10 = 10;
    public static final int STYLEABLE_133_INDEX_46 = 46;
    public static final int STYLEABLE_20_INDEX_16 = 16;
    public static final int STYLEABLE_30_INDEX_3 = 3;
    public static final int STYLEABLE_34_INDEX_1 = 1;
    public static final int STYLEABLE_50_INDEX_6 = 6;
    /**
     * STYLEABLE_75 has 22 entries, with constants for 0 to 16 and 19 to 21. Index 0 is 16842964.
     */
    public static final int STYLEABLE_75_INDEX_0 = 0;
    public static final int STYLEABLE_79_INDEX_5 = 5;
    public static final int STYLEABLE_102_INDEX_26 = 26;
    public static final int STYLEABLE_121_INDEX_6 = 6;
    /**
     * Selects 2130969177. Position 11 (16844165) has no constant, so this array's indices go 10,
     * 12.
     */
    public static final int STYLEABLE_131_INDEX_12 = 12;
    public static final int STYLEABLE_133_INDEX_47 = 47;
    public static final int STYLEABLE_20_INDEX_17 = 17;
    public static final int STYLEABLE_30_INDEX_4 = 4;
    public static final int STYLEABLE_34_INDEX_2 = 2;
    public static final int STYLEABLE_50_INDEX_7 = 7;
    public static final int STYLEABLE_75_INDEX_1 = 1;
    public static final int STYLEABLE_79_INDEX_6 = 6;
    public static final int STYLEABLE_102_INDEX_27 = 27;
    public static final int STYLEABLE_121_INDEX_7 = 7;
    /**
     * Selects 2130969898. Positions 13 and 15 of STYLEABLE_131 have no constant.
     */
    public static final int STYLEABLE_131_INDEX_14 = 14;
    public static final int STYLEABLE_133_INDEX_48 = 48;
    public static final int STYLEABLE_20_INDEX_18 = 18;
    public static final int STYLEABLE_30_INDEX_5 = 5;
    public static final int STYLEABLE_50_INDEX_8 = 8;
    public static final int STYLEABLE_75_INDEX_2 = 2;
    public static final int STYLEABLE_79_INDEX_7 = 7;
    public static final int STYLEABLE_102_INDEX_28 = 28;
    public static final int STYLEABLE_121_INDEX_8 = 8;
    public static final int STYLEABLE_133_INDEX_49 = 49;
    public static final int STYLEABLE_20_INDEX_19 = 19;
    public static final int STYLEABLE_30_INDEX_6 = 6;
    /**
     * STYLEABLE_35 has 24 entries, and constants cover every position from 0 to 23. Index 0 is
     * 2130968847.
     */
    public static final int STYLEABLE_35_INDEX_0 = 0;
    public static final int STYLEABLE_50_INDEX_9 = 9;
    public static final int STYLEABLE_75_INDEX_3 = 3;
    /**
     * Selects 2130969836 from the 13-entry STYLEABLE_79. Positions 8, 9 and 10 have no constants,
     * and index 12, its last, is 2130969837.
     */
    public static final int STYLEABLE_79_INDEX_11 = 11;
    /**
     * STYLEABLE_99 has five entries, all indexed. Index 4, its last, is 2130969732.
     */
    public static final int STYLEABLE_99_INDEX_0 = 0;
    /**
     * Selects 2130969839. Positions 29 and 30 of STYLEABLE_102 have no constants, and its last
     * position, 35, holds 2130970017.
     */
    public static final int STYLEABLE_102_INDEX_31 = 31;
    public static final int STYLEABLE_121_INDEX_9 = 9;
    /**
     * STYLEABLE_132 has a single entry, 2130969948, so 0 is its only valid index.
     */
    public static final int STYLEABLE_132_INDEX_0 = 0;
    public static final int STYLEABLE_133_INDEX_50 = 50;
    public static final int STYLEABLE_20_INDEX_20 = 20;
    public static final int STYLEABLE_30_INDEX_7 = 7;
    public static final int STYLEABLE_35_INDEX_1 = 1;
    public static final int STYLEABLE_50_INDEX_10 = 10;
    public static final int STYLEABLE_75_INDEX_4 = 4;
    public static final int STYLEABLE_79_INDEX_12 = 12;
    public static final int STYLEABLE_99_INDEX_1 = 1;
    public static final int STYLEABLE_102_INDEX_32 = 32;
    public static final int STYLEABLE_133_INDEX_51 = 51;
    public static final int STYLEABLE_20_INDEX_21 = 21;
    public static final int STYLEABLE_30_INDEX_8 = 8;
    public static final int STYLEABLE_35_INDEX_2 = 2;
    public static final int STYLEABLE_50_INDEX_11 = 11;
    public static final int STYLEABLE_75_INDEX_5 = 5;
    public static final int STYLEABLE_99_INDEX_2 = 2;
    public static final int STYLEABLE_102_INDEX_33 = 33;
    /**
     * STYLEABLE_133 has 74 entries, with constants for 0 to 61 and 64 to 73. Index 0 is 16842766.
     */
    public static final int STYLEABLE_133_INDEX_0 = 0;
    public static final int STYLEABLE_133_INDEX_52 = 52;
    public static final int STYLEABLE_20_INDEX_22 = 22;
    public static final int STYLEABLE_30_INDEX_9 = 9;
    public static final int STYLEABLE_35_INDEX_3 = 3;
    public static final int STYLEABLE_50_INDEX_12 = 12;
    public static final int STYLEABLE_75_INDEX_6 = 6;
    /**
     * STYLEABLE_80 has eleven entries, with constants for 0 to 4 and 6 to 10. Index 0 is 16843015.
     */
    public static final int STYLEABLE_80_INDEX_0 = 0;
    public static final int STYLEABLE_99_INDEX_3 = 3;
    public static final int STYLEABLE_102_INDEX_34 = 34;
    public static final int STYLEABLE_133_INDEX_1 = 1;
    public static final int STYLEABLE_133_INDEX_53 = 53;
    public static final int STYLEABLE_20_INDEX_23 = 23;
    public static final int STYLEABLE_30_INDEX_10 = 10;
    public static final int STYLEABLE_35_INDEX_4 = 4;
    /**
     * Selects 2130969772. Positions 13 and 14 of STYLEABLE_50 have no constants.
     */
    public static final int STYLEABLE_50_INDEX_15 = 15;
    public static final int STYLEABLE_75_INDEX_7 = 7;
    public static final int STYLEABLE_80_INDEX_1 = 1;
    public static final int STYLEABLE_99_INDEX_4 = 4;
    public static final int STYLEABLE_102_INDEX_35 = 35;
    public static final int STYLEABLE_133_INDEX_2 = 2;
    public static final int STYLEABLE_133_INDEX_54 = 54;
    public static final int STYLEABLE_20_INDEX_24 = 24;
    public static final int STYLEABLE_30_INDEX_11 = 11;
    public static final int STYLEABLE_35_INDEX_5 = 5;
    public static final int STYLEABLE_50_INDEX_16 = 16;
    public static final int STYLEABLE_75_INDEX_8 = 8;
    public static final int STYLEABLE_80_INDEX_2 = 2;
    public static final int STYLEABLE_133_INDEX_3 = 3;
    public static final int STYLEABLE_133_INDEX_55 = 55;
    public static final int STYLEABLE_20_INDEX_25 = 25;
    public static final int STYLEABLE_30_INDEX_12 = 12;
    public static final int STYLEABLE_35_INDEX_6 = 6;
    public static final int STYLEABLE_75_INDEX_9 = 9;
    public static final int STYLEABLE_80_INDEX_3 = 3;
    /**
     * STYLEABLE_100 has 16 entries, with a constant for every position. Index 15 is 2130969502.
     */
    public static final int STYLEABLE_100_INDEX_0 = 0;
    public static final int STYLEABLE_133_INDEX_4 = 4;
    public static final int STYLEABLE_133_INDEX_56 = 56;
    public static final int STYLEABLE_20_INDEX_26 = 26;
    public static final int STYLEABLE_30_INDEX_13 = 13;
    public static final int STYLEABLE_35_INDEX_7 = 7;
    /**
     * STYLEABLE_51 holds one entry, so this is its only valid index.
     */
    public static final int STYLEABLE_51_INDEX_0 = 0;
    public static final int STYLEABLE_75_INDEX_10 = 10;
    public static final int STYLEABLE_80_INDEX_4 = 4;
    public static final int STYLEABLE_100_INDEX_1 = 1;
    public static final int STYLEABLE_133_INDEX_5 = 5;
    public static final int STYLEABLE_133_INDEX_57 = 57;
    public static final int STYLEABLE_30_INDEX_14 = 14;
    public static final int STYLEABLE_35_INDEX_8 = 8;
    public static final int STYLEABLE_75_INDEX_11 = 11;
    /**
     * Selects 2130968778. The unindexed position 5 before it holds 2130968756, which STYLEABLE_83
     * reaches as its index 0.
     */
    public static final int STYLEABLE_80_INDEX_6 = 6;
    public static final int STYLEABLE_100_INDEX_2 = 2;
    public static final int STYLEABLE_133_INDEX_6 = 6;
    public static final int STYLEABLE_133_INDEX_58 = 58;
    public static final int STYLEABLE_30_INDEX_15 = 15;
    public static final int STYLEABLE_35_INDEX_9 = 9;
    /**
     * Both entries of STYLEABLE_52 have constants: 0 is 2130969294 and 1 is 2130969401.
     */
    public static final int STYLEABLE_52_INDEX_0 = 0;
    public static final int STYLEABLE_75_INDEX_12 = 12;
    public static final int STYLEABLE_80_INDEX_7 = 7;
    public static final int STYLEABLE_100_INDEX_3 = 3;
    public static final int STYLEABLE_133_INDEX_7 = 7;
    public static final int STYLEABLE_133_INDEX_59 = 59;
    public static final int STYLEABLE_30_INDEX_16 = 16;
    public static final int STYLEABLE_35_INDEX_10 = 10;
    public static final int STYLEABLE_52_INDEX_1 = 1;
    public static final int STYLEABLE_75_INDEX_13 = 13;
    public static final int STYLEABLE_80_INDEX_8 = 8;
    public static final int STYLEABLE_100_INDEX_4 = 4;
    /**
     * Selects 2130969865, the first of the consecutive run at the start of STYLEABLE_130.
     */
    public static final int STYLEABLE_130_INDEX_0 = 0;
    public static final int STYLEABLE_133_INDEX_8 = 8;
    public static final int STYLEABLE_133_INDEX_60 = 60;
    /**
     * STYLEABLE_23 has five entries, but constants only for positions 0 to 2. Positions 3 and 4
     * hold 2130969732 and 2130969740.
     */
    public static final int STYLEABLE_23_INDEX_0 = 0;
    public static final int STYLEABLE_30_INDEX_17 = 17;
    public static final int STYLEABLE_35_INDEX_11 = 11;
    public static final int STYLEABLE_75_INDEX_14 = 14;
    public static final int STYLEABLE_80_INDEX_9 = 9;
    public static final int STYLEABLE_100_INDEX_5 = 5;
    /**
     * STYLEABLE_108 holds the single value 2130969472.
     */
    public static final int STYLEABLE_108_INDEX_0 = 0;
    public static final int STYLEABLE_130_INDEX_1 = 1;
    public static final int STYLEABLE_133_INDEX_9 = 9;
    public static final int STYLEABLE_133_INDEX_61 = 61;
    /**
     * STYLEABLE_11 has nine entries, each with a constant. Index 0 is 16842964 and index 8 is
     * 2130969833.
     */
    public static final int STYLEABLE_11_INDEX_0 = 0;
    public static final int STYLEABLE_23_INDEX_1 = 1;
    public static final int STYLEABLE_30_INDEX_18 = 18;
    public static final int STYLEABLE_35_INDEX_12 = 12;
    public static final int STYLEABLE_75_INDEX_15 = 15;
    public static final int STYLEABLE_80_INDEX_10 = 10;
    public static final int STYLEABLE_100_INDEX_6 = 6;
    public static final int STYLEABLE_130_INDEX_2 = 2;
    public static final int STYLEABLE_133_INDEX_10 = 10;
    /**
     * Selects 2130969815. Positions 62 and 63 of STYLEABLE_133, holding 2130969732 and 2130969740,
     * have no constants.
     */
    public static final int STYLEABLE_133_INDEX_64 = 64;
    public static final int STYLEABLE_11_INDEX_1 = 1;
    public static final int STYLEABLE_23_INDEX_2 = 2;
    public static final int STYLEABLE_30_INDEX_19 = 19;
    public static final int STYLEABLE_35_INDEX_13 = 13;
    public static final int STYLEABLE_75_INDEX_16 = 16;
    public static final int STYLEABLE_100_INDEX_7 = 7;
    public static final int STYLEABLE_130_INDEX_3 = 3;
    public static final int STYLEABLE_133_INDEX_11 = 11;
    public static final int STYLEABLE_133_INDEX_65 = 65;
    public static final int STYLEABLE_11_INDEX_2 = 2;
    public static final int STYLEABLE_30_INDEX_20 = 20;
    public static final int STYLEABLE_35_INDEX_14 = 14;
    /**
     * STYLEABLE_55 has three entries, all indexed. Index 2 is 2130969192.
     */
    public static final int STYLEABLE_55_INDEX_0 = 0;
    /**
     * Selects 2130969836. Positions 17 and 18 of STYLEABLE_75 have no constants.
     */
    public static final int STYLEABLE_75_INDEX_19 = 19;
    public static final int STYLEABLE_100_INDEX_8 = 8;
    public static final int STYLEABLE_130_INDEX_4 = 4;
    public static final int STYLEABLE_133_INDEX_12 = 12;
    public static final int STYLEABLE_133_INDEX_66 = 66;
    public static final int STYLEABLE_11_INDEX_3 = 3;
    /**
     * Selects 16843039, which is also position 0 of STYLEABLE_118 and STYLEABLE_121.
     */
    public static final int STYLEABLE_24_INDEX_0 = 0;
    public static final int STYLEABLE_30_INDEX_21 = 21;
    public static final int STYLEABLE_35_INDEX_15 = 15;
    public static final int STYLEABLE_55_INDEX_1 = 1;
    public static final int STYLEABLE_75_INDEX_20 = 20;
    /**
     * STYLEABLE_82 has five entries, all indexed. Its index 1, 2130969027, sits at position 5 in
     * STYLEABLE_102.
     */
    public static final int STYLEABLE_82_INDEX_0 = 0;
    public static final int STYLEABLE_100_INDEX_9 = 9;
    /**
     * The only constant for the twelve-entry STYLEABLE_111, selecting 16842948.
     */
    public static final int STYLEABLE_111_INDEX_0 = 0;
    public static final int STYLEABLE_130_INDEX_5 = 5;
    public static final int STYLEABLE_133_INDEX_13 = 13;
    public static final int STYLEABLE_133_INDEX_67 = 67;
    public static final int STYLEABLE_11_INDEX_4 = 4;
    public static final int STYLEABLE_24_INDEX_1 = 1;
    public static final int STYLEABLE_30_INDEX_22 = 22;
    public static final int STYLEABLE_35_INDEX_16 = 16;
    public static final int STYLEABLE_55_INDEX_2 = 2;
    public static final int STYLEABLE_75_INDEX_21 = 21;
    public static final int STYLEABLE_82_INDEX_1 = 1;
    public static final int STYLEABLE_100_INDEX_10 = 10;
    public static final int STYLEABLE_130_INDEX_6 = 6;
    public static final int STYLEABLE_133_INDEX_14 = 14;
    public static final int STYLEABLE_133_INDEX_68 = 68;
    public static final int STYLEABLE_11_INDEX_5 = 5;
    public static final int STYLEABLE_24_INDEX_2 = 2;
    public static final int STYLEABLE_30_INDEX_23 = 23;
    public static final int STYLEABLE_35_INDEX_17 = 17;
    public static final int STYLEABLE_82_INDEX_2 = 2;
    public static final int STYLEABLE_100_INDEX_11 = 11;
    /**
     * STYLEABLE_112 has one entry, 2130969267.
     */
    public static final int STYLEABLE_112_INDEX_0 = 0;
    public static final int STYLEABLE_130_INDEX_7 = 7;
    public static final int STYLEABLE_133_INDEX_15 = 15;
    public static final int STYLEABLE_133_INDEX_69 = 69;
    public static final int STYLEABLE_11_INDEX_6 = 6;
    public static final int STYLEABLE_24_INDEX_3 = 3;
    public static final int STYLEABLE_30_INDEX_24 = 24;
    public static final int STYLEABLE_35_INDEX_18 = 18;
    /**
     * STYLEABLE_76 has four entries, all indexed. Index 0 is 16842766.
     */
    public static final int STYLEABLE_76_INDEX_0 = 0;
    public static final int STYLEABLE_82_INDEX_3 = 3;
    public static final int STYLEABLE_100_INDEX_12 = 12;
    public static final int STYLEABLE_130_INDEX_8 = 8;
    public static final int STYLEABLE_133_INDEX_16 = 16;
    public static final int STYLEABLE_133_INDEX_70 = 70;
    public static final int STYLEABLE_11_INDEX_7 = 7;
    public static final int STYLEABLE_24_INDEX_4 = 4;
    public static final int STYLEABLE_30_INDEX_25 = 25;
    public static final int STYLEABLE_35_INDEX_19 = 19;
    public static final int STYLEABLE_76_INDEX_1 = 1;
    public static final int STYLEABLE_82_INDEX_4 = 4;
    public static final int STYLEABLE_100_INDEX_13 = 13;
    /**
     * STYLEABLE_113 has one entry, 2130968710.
     */
    public static final int STYLEABLE_113_INDEX_0 = 0;
    public static final int STYLEABLE_130_INDEX_9 = 9;
    public static final int STYLEABLE_133_INDEX_17 = 17;
    public static final int STYLEABLE_133_INDEX_71 = 71;
    public static final int STYLEABLE_11_INDEX_8 = 8;
    public static final int STYLEABLE_24_INDEX_5 = 5;
    public static final int STYLEABLE_30_INDEX_26 = 26;
    public static final int STYLEABLE_35_INDEX_20 = 20;
    public static final int STYLEABLE_76_INDEX_2 = 2;
    public static final int STYLEABLE_100_INDEX_14 = 14;
    public static final int STYLEABLE_130_INDEX_10 = 10;
    public static final int STYLEABLE_133_INDEX_18 = 18;
    public static final int STYLEABLE_133_INDEX_72 = 72;
    public static final int STYLEABLE_24_INDEX_6 = 6;
    public static final int STYLEABLE_30_INDEX_27 = 27;
    public static final int STYLEABLE_35_INDEX_21 = 21;
    public static final int STYLEABLE_76_INDEX_3 = 3;
    /**
     * STYLEABLE_83 has two entries, both indexed. Its index 1, 2130970050, is index 0 of the
     * one-entry STYLEABLE_128.
     */
    public static final int STYLEABLE_83_INDEX_0 = 0;
    public static final int STYLEABLE_100_INDEX_15 = 15;
    public static final int STYLEABLE_130_INDEX_11 = 11;
    public static final int STYLEABLE_133_INDEX_19 = 19;
    public static final int STYLEABLE_133_INDEX_73 = 73;
    public static final int STYLEABLE_24_INDEX_7 = 7;
    public static final int STYLEABLE_30_INDEX_28 = 28;
    public static final int STYLEABLE_35_INDEX_22 = 22;
    public static final int STYLEABLE_83_INDEX_1 = 1;
    public static final int STYLEABLE_130_INDEX_12 = 12;
    public static final int STYLEABLE_133_INDEX_20 = 20;
    /**
     * STYLEABLE_13 has three entries, all indexed, running 2130969392 to 2130969394.
     */
    public static final int STYLEABLE_13_INDEX_0 = 0;
    public static final int STYLEABLE_24_INDEX_8 = 8;
    public static final int STYLEABLE_30_INDEX_29 = 29;
    public static final int STYLEABLE_35_INDEX_23 = 23;
    /**
     * Selects 2130968680. STYLEABLE_77 declares no constant for position 0.
     */
    public static final int STYLEABLE_77_INDEX_1 = 1;
    public static final int STYLEABLE_116_INDEX_0 = 0;
    public static final int STYLEABLE_130_INDEX_13 = 13;
    public static final int STYLEABLE_133_INDEX_21 = 21;
    /**
     * STYLEABLE_134 has three entries, all indexed. Index 0 is 16842804.
     */
    public static final int STYLEABLE_134_INDEX_0 = 0;
    public static final int STYLEABLE_13_INDEX_1 = 1;
    public static final int STYLEABLE_24_INDEX_9 = 9;
    public static final int STYLEABLE_30_INDEX_30 = 30;
    public static final int STYLEABLE_77_INDEX_2 = 2;
    /**
     * STYLEABLE_84 holds only 2130969732 and 2130969740, at indices 0 and 1.
     */
    public static final int STYLEABLE_84_INDEX_0 = 0;
    /**
     * Selects 16842964. STYLEABLE_102 declares no constant for position 0 (16842931).
     */
    public static final int STYLEABLE_102_INDEX_1 = 1;
    public static final int STYLEABLE_116_INDEX_1 = 1;
    public static final int STYLEABLE_130_INDEX_14 = 14;
    public static final int STYLEABLE_133_INDEX_22 = 22;
    public static final int STYLEABLE_134_INDEX_1 = 1;
    public static final int STYLEABLE_13_INDEX_2 = 2;
    public static final int STYLEABLE_24_INDEX_10 = 10;
    public static final int STYLEABLE_30_INDEX_31 = 31;
    /**
     * STYLEABLE_36 has two entries, both indexed: 2130969323 and 2130969324.
     */
    public static final int STYLEABLE_36_INDEX_0 = 0;
    public static final int STYLEABLE_77_INDEX_3 = 3;
    public static final int STYLEABLE_84_INDEX_1 = 1;
    public static final int STYLEABLE_102_INDEX_2 = 2;
    public static final int STYLEABLE_116_INDEX_2 = 2;
    public static final int STYLEABLE_130_INDEX_15 = 15;
    public static final int STYLEABLE_133_INDEX_23 = 23;
    public static final int STYLEABLE_134_INDEX_2 = 2;
    public static final int STYLEABLE_24_INDEX_11 = 11;
    public static final int STYLEABLE_30_INDEX_32 = 32;
    public static final int STYLEABLE_36_INDEX_1 = 1;
    public static final int STYLEABLE_77_INDEX_4 = 4;
    public static final int STYLEABLE_102_INDEX_3 = 3;
    public static final int STYLEABLE_116_INDEX_3 = 3;
    public static final int STYLEABLE_130_INDEX_16 = 16;
    /**
     * Selects 2130968967, the position just before STYLEABLE_133_INDEX_25.
     */
    public static final int STYLEABLE_133_INDEX_24 = 24;
    /**
     * Unlike the index constants, these arrays are not compile-time constants. Each is built when
     * the class is initialized and is read through its field at run time. STYLEABLE_1 has 29
     * entries, and no index constant above carries its number.
     */
    public static final int[] STYLEABLE_1 = {2130968671, 2130968678, 2130968679, 2130968930, 2130968931, 2130968932, 2130968933, 2130968934, 2130968935, 2130968976, 2130969023, 2130969024, 2130969067, 2130969213, 2130969221, 2130969227, 2130969228, 2130969232, 2130969252, 2130969283, 2130969418, 2130969568, 2130969644, 2130969663, 2130969664, 2130969844, 2130969848, 2130969993, 2130970007};
    /**
     * STYLEABLE_2 and STYLEABLE_3 each hold a single value, so 0 is their only valid position.
     */
    public static final int[] STYLEABLE_2 = {16842931};
    public static final int[] STYLEABLE_3 = {16843071};
    /**
     * Has length zero, so any index read throws ArrayIndexOutOfBoundsException, and no index
     * constant names it.
     */
    public static final int[] STYLEABLE_4 = new int[0];
    public static final int[] STYLEABLE_5 = {2130968671, 2130968678, 2130968843, 2130969213, 2130969848, 2130970007};
    public static final int[] STYLEABLE_6 = {2130969099, 2130969264};
    public static final int[] STYLEABLE_7 = {16842994, 2130968749, 2130968752, 2130969407, 2130969408, 2130969564, 2130969776, 2130969784};
    /**
     * Holds the same six values in the same order as STYLEABLE_124, but the two are separate
     * objects. Comparing them with == gives false, while Arrays.equals gives true.
     */
    public static final int[] STYLEABLE_8 = {16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
    public static final int[] STYLEABLE_9 = {16842960, 16843161};
    public static final int[] STYLEABLE_10 = {16843161, 16843849, 16843850, 16843851};
    /**
     * Indexed by STYLEABLE_11_INDEX_0 through _8. Position 3, 2130969067, also appears in
     * STYLEABLE_47, STYLEABLE_48 and STYLEABLE_50.
     */
    public static final int[] STYLEABLE_11 = {16842964, 16843919, 16844096, 2130969067, 2130969101, 2130969396, 2130969397, 2130969398, 2130969833};
    public static final int[] STYLEABLE_12 = {2130969824, 2130969825, 2130969829, 2130969830};
    public static final int[] STYLEABLE_13 = {2130969392, 2130969393, 2130969394};
    /**
     * Like STYLEABLE_4, this array is empty, and any index read throws.
     */
    public static final int[] STYLEABLE_14 = new int[0];
    public static final int[] STYLEABLE_15 = {16843033, 2130969811, 2130969990, 2130969991};
    public static final int[] STYLEABLE_16 = {16843074, 2130969983, 2130969984, 2130969985};
    public static final int[] STYLEABLE_17 = {16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667};
    public static final int[] STYLEABLE_18 = {16842804, 2130968664, 2130968665, 2130968666, 2130968667, 2130968668, 2130969045, 2130969046, 2130969047, 2130969048, 2130969050, 2130969051, 2130969052, 2130969053, 2130969071, 2130969141, 2130969177, 2130969188, 2130969314, 2130969400, 2130969898, 2130969953};
    /**
     * The longest arrays here, such as this one, have no index constants, so any position read
     * from them is not named in this class.
     */
    public static final int[] STYLEABLE_19 = {16842839, 16842926, 2130968592, 2130968593, 2130968594, 2130968595, 2130968596, 2130968597, 2130968598, 2130968599, 2130968600, 2130968601, 2130968602, 2130968603, 2130968604, 2130968606, 2130968607, 2130968608, 2130968609, 2130968610, 2130968611, 2130968612, 2130968613, 2130968614, 2130968615, 2130968616, 2130968617, 2130968618, 2130968619, 2130968620, 2130968621, 2130968622, 2130968623, 2130968624, 2130968630, 2130968634, 2130968635, 2130968636, 2130968637, 2130968662, 2130968722, 2130968741, 2130968742, 2130968743, 2130968744, 2130968745, 2130968754, 2130968755, 2130968784, 2130968795, 2130968856, 2130968857, 2130968858, 2130968860, 2130968861, 2130968862, 2130968863, 2130968888, 2130968890, 2130968912, 2130968945, 2130969014, 2130969019, 2130969020, 2130969026, 2130969031, 2130969058, 2130969059, 2130969063, 2130969064, 2130969066, 2130969227, 2130969246, 2130969403, 2130969404, 2130969405, 2130969406, 2130969409, 2130969410, 2130969411, 2130969412, 2130969413, 2130969414, 2130969415, 2130969416, 2130969417, 2130969601, 2130969602, 2130969603, 2130969643, 2130969645, 2130969673, 2130969675, 2130969676, 2130969677, 2130969717, 2130969722, 2130969724, 2130969725, 2130969797, 2130969798, 2130969861, 2130969921, 2130969923, 2130969924, 2130969925, 2130969927, 2130969928, 2130969929, 2130969930, 2130969941, 2130969942, 2130970010, 2130970011, 2130970013, 2130970014, 2130970055, 2130970070, 2130970071, 2130970072, 2130970073, 2130970074, 2130970075, 2130970076, 2130970077, 2130970078, 2130970079};
    /**
     * Read through STYLEABLE_20_INDEX_0 to _26. Inserting a value anywhere would shift every later
     * constant by one.
     */
    public static final int[] STYLEABLE_20 = {2130968660, 2130968672, 2130968682, 2130968683, 2130968684, 2130968685, 2130968686, 2130968688, 2130968689, 2130968690, 2130968691, 2130968692, 2130968693, 2130968694, 2130968695, 2130968696, 2130968697, 2130968698, 2130969229, 2130969230, 2130969311, 2130969494, 2130969498, 2130969575, 2130969577, 2130970053, 2130970054};
    public static final int[] STYLEABLE_21 = {16843065, 2130969218, 2130969254, 2130969262, 2130969508, 2130969767, 2130969769, 2130970022, 2130970025, 2130970032};
    public static final int[] STYLEABLE_22 = {2130968632, 2130968680, 2130969067, 2130969119, 2130969120, 2130969121, 2130969122, 2130969124, 2130969125, 2130969126, 2130969222, 2130969503, 2130969567, 2130969592, 2130969594, 2130969595, 2130969687};
    public static final int[] STYLEABLE_23 = {16843072, 2130968920, 2130969277, 2130969732, 2130969740};
    /**
     * Values run in ascending order, from 16843039 at position 0 to 2130969765 at 23. A new value
     * placed by that order lands mid-array and pushes the positions after it up by one.
     */
    public static final int[] STYLEABLE_24 = {16843039, 16843040, 16843840, 2130968680, 2130968705, 2130968706, 2130968707, 2130968708, 2130968709, 2130968711, 2130968712, 2130968713, 2130968714, 2130969196, 2130969440, 2130969441, 2130969442, 2130969592, 2130969594, 2130969595, 2130969599, 2130969732, 2130969740, 2130969765};
    public static final int[] STYLEABLE_25 = {2130968642};
    public static final int[] STYLEABLE_26 = {2130969671, 2130969763};
    public static final int[] STYLEABLE_27 = {16843071, 16843072, 2130968758, 2130968759, 2130968760, 2130968762, 2130968763, 2130968764, 2130968936, 2130968937, 2130968939, 2130968940, 2130968942};
    public static final int[] STYLEABLE_28 = {2130968767, 2130968768, 2130968769, 2130968770, 2130968771, 2130968772, 2130968773, 2130968774, 2130968775, 2130968776, 2130968777};
    public static final int[] STYLEABLE_29 = {16843016, 2130968781, 2130968782, 2130968783};
    /**
     * Position 37 is 2130969732 and position 38 is 2130969740. Only 37 has a named constant.
     */
    public static final int[] STYLEABLE_30 = {16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, 2130968787, 2130968788, 2130968792, 2130968793, 2130968796, 2130968797, 2130968798, 2130968800, 2130968801, 2130968802, 2130968803, 2130968804, 2130968805, 2130968806, 2130968811, 2130968812, 2130968813, 2130968815, 2130968836, 2130968837, 2130968838, 2130968839, 2130968840, 2130968841, 2130968842, 2130969086, 2130969219, 2130969233, 2130969238, 2130969690, 2130969732, 2130969740, 2130969772, 2130969943, 2130969958};
    public static final int[] STYLEABLE_31 = {2130968786, 2130968807, 2130968808, 2130968809, 2130969727, 2130969785, 2130969787};
    public static final int[] STYLEABLE_32 = {2130969255, 2130969257, 2130969261};
    public static final int[] STYLEABLE_33 = {2130968832, 2130968835};
    public static final int[] STYLEABLE_34 = {2130968833, 2130969472, 2130969728};
    public static final int[] STYLEABLE_35 = {2130968847, 2130968848, 2130968849, 2130968943, 2130969103, 2130969104, 2130969105, 2130969106, 2130969107, 2130969108, 2130969109, 2130969110, 2130969118, 2130969190, 2130969497, 2130969701, 2130969703, 2130969834, 2130969993, 2130969995, 2130969996, 2130970003, 2130970006, 2130970009};
    public static final int[] STYLEABLE_36 = {2130969323, 2130969324};
    public static final int[] STYLEABLE_37 = {16843173, 16843551, 16844359, 2130968643, 2130969307};
    public static final int[] STYLEABLE_38 = {16843015, 2130968746, 2130968756, 2130968757};
    /**
     * STYLEABLE_39, STYLEABLE_40 and STYLEABLE_67 share long runs of values at different offsets.
     * For example, 2130968700 is at position 29 here, 25 in STYLEABLE_40 and 9 in STYLEABLE_67.
     */
    public static final int[] STYLEABLE_39 = {16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968647, 2130968650, 2130968700, 2130968701, 2130968702, 2130968779, 2130968925, 2130968926, 2130969044, 2130969157, 2130969158, 2130969159, 2130969160, 2130969161, 2130969162, 2130969163, 2130969164, 2130969165, 2130969166, 2130969167, 2130969168, 2130969169, 2130969171, 2130969172, 2130969173, 2130969174, 2130969175, 2130969209, 2130969328, 2130969329, 2130969330, 2130969331, 2130969332, 2130969333, 2130969334, 2130969335, 2130969336, 2130969337, 2130969338, 2130969339, 2130969340, 2130969341, 2130969342, 2130969343, 2130969344, 2130969345, 2130969346, 2130969347, 2130969348, 2130969349, 2130969350, 2130969351, 2130969352, 2130969353, 2130969354, 2130969355, 2130969356, 2130969357, 2130969358, 2130969359, 2130969360, 2130969361, 2130969362, 2130969363, 2130969364, 2130969365, 2130969366, 2130969367, 2130969368, 2130969369, 2130969370, 2130969371, 2130969372, 2130969373, 2130969375, 2130969376, 2130969377, 2130969378, 2130969379, 2130969380, 2130969381, 2130969382, 2130969383, 2130969387, 2130969395, 2130969558, 2130969559, 2130969609, 2130969635, 2130969641, 2130969666, 2130969667, 2130969668, 2130970035, 2130970037, 2130970039, 2130970060};
    /**
     * Begins with 16842948 like STYLEABLE_39, but adds 16842965 to 16842969 early on, which moves
     * every shared value after them to a later position.
     */
    public static final int[] STYLEABLE_40 = {16842948, 16842965, 16842966, 16842967, 16842968, 16842969, 16842972, 16842996, 16842997, 16842998, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843699, 16843700, 16843701, 16843702, 16843840, 16844091, 16844092, 2130968700, 2130968701, 2130968702, 2130968779, 2130968819, 2130968820, 2130968821, 2130968822, 2130968823, 2130968922, 2130968925, 2130968926, 2130969157, 2130969158, 2130969159, 2130969160, 2130969161, 2130969162, 2130969163, 2130969164, 2130969165, 2130969166, 2130969167, 2130969168, 2130969169, 2130969171, 2130969172, 2130969173, 2130969174, 2130969175, 2130969209, 2130969317, 2130969328, 2130969329, 2130969330, 2130969331, 2130969332, 2130969333, 2130969334, 2130969335, 2130969336, 2130969337, 2130969338, 2130969339, 2130969340, 2130969341, 2130969342, 2130969343, 2130969344, 2130969345, 2130969346, 2130969347, 2130969348, 2130969349, 2130969350, 2130969351, 2130969352, 2130969353, 2130969354, 2130969355, 2130969356, 2130969357, 2130969358, 2130969359, 2130969360, 2130969361, 2130969362, 2130969363, 2130969364, 2130969365, 2130969366, 2130969367, 2130969368, 2130969369, 2130969370, 2130969371, 2130969372, 2130969373, 2130969375, 2130969376, 2130969377, 2130969378, 2130969379, 2130969380, 2130969381, 2130969382, 2130969383, 2130969387, 2130969388, 2130969395};
    public static final int[] STYLEABLE_41 = {2130968928, 2130969640};
    public static final int[] STYLEABLE_42 = {16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843189, 16843190, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968647, 2130968650, 2130968700, 2130968701, 2130968702, 2130968779, 2130968921, 2130968925, 2130968926, 2130969013, 2130969044, 2130969157, 2130969158, 2130969159, 2130969160, 2130969161, 2130969162, 2130969163, 2130969164, 2130969165, 2130969166, 2130969167, 2130969168, 2130969169, 2130969171, 2130969172, 2130969173, 2130969174, 2130969175, 2130969209, 2130969328, 2130969329, 2130969330, 2130969331, 2130969332, 2130969333, 2130969334, 2130969335, 2130969336, 2130969337, 2130969338, 2130969339, 2130969340, 2130969341, 2130969342, 2130969343, 2130969344, 2130969345, 2130969347, 2130969348, 2130969349, 2130969350, 2130969351, 2130969352, 2130969353, 2130969354, 2130969355, 2130969356, 2130969357, 2130969358, 2130969359, 2130969360, 2130969361, 2130969362, 2130969363, 2130969364, 2130969365, 2130969366, 2130969367, 2130969368, 2130969370, 2130969371, 2130969372, 2130969373, 2130969375, 2130969376, 2130969377, 2130969378, 2130969379, 2130969380, 2130969381, 2130969382, 2130969383, 2130969387, 2130969395, 2130969558, 2130969559, 2130969609, 2130969635, 2130969641, 2130969668, 2130969822, 2130970037, 2130970039};
    public static final int[] STYLEABLE_43 = {2130969306, 2130969832};
    public static final int[] STYLEABLE_44 = {16842931, 2130969320, 2130969321, 2130969322, 2130969374, 2130969385, 2130969386};
    public static final int[] STYLEABLE_45 = {2130968659, 2130968970, 2130968971, 2130968972, 2130968973, 2130968974, 2130968975, 2130968977, 2130968978, 2130968979, 2130969505};
    public static final int[] STYLEABLE_46 = {2130968656, 2130968657, 2130968699, 2130968855, 2130969049, 2130969195, 2130969796, 2130969964};
    public static final int[] STYLEABLE_47 = {2130969067};
    public static final int[] STYLEABLE_48 = {2130968846, 2130969067, 2130969111, 2130969112, 2130969219, 2130969772, 2130969777};
    public static final int[] STYLEABLE_49 = {2130968703, 2130968704};
    /**
     * Read through STYLEABLE_50_INDEX_0 to _12, _15 and _16. Position 16 holds 2130970047.
     */
    public static final int[] STYLEABLE_50 = {16842766, 2130968680, 2130968681, 2130968721, 2130969067, 2130969086, 2130969127, 2130969132, 2130969219, 2130969231, 2130969496, 2130969661, 2130969690, 2130969732, 2130969740, 2130969772, 2130970047};
    public static final int[] STYLEABLE_51 = {2130968703};
    public static final int[] STYLEABLE_52 = {2130969294, 2130969401};
    public static final int[] STYLEABLE_53 = {2130969179, 2130969180, 2130969181, 2130969182, 2130969183, 2130969184, 2130969185, 2130969186};
    public static final int[] STYLEABLE_54 = {16844082, 16844083, 16844095, 16844143, 16844144, 2130969176, 2130969187, 2130969188, 2130969189, 2130970044};
    public static final int[] STYLEABLE_55 = {16843017, 16843264, 2130969192};
    public static final int[] STYLEABLE_56 = {16842755, 16842960, 16842961};
    public static final int[] STYLEABLE_57 = {16842755, 16842961};
    public static final int[] STYLEABLE_58 = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
    public static final int[] STYLEABLE_59 = {16843173, 16844052};
    public static final int[] STYLEABLE_60 = {2130968645, 2130968715, 2130968740, 2130968944, 2130968965, 2130969247, 2130969248, 2130969249, 2130969250, 2130969590, 2130969692, 2130969693, 2130969697, 2130970062};
    public static final int[] STYLEABLE_61 = {2130969440, 2130969441, 2130969442, 2130969592, 2130969594, 2130969595, 2130969597, 2130969599};
    public static final int[] STYLEABLE_62 = {16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968969, 2130969194, 2130969558, 2130969560, 2130970035, 2130970037, 2130970039};
    public static final int[] STYLEABLE_63 = {16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968969, 2130969194, 2130969558, 2130969560, 2130970037, 2130970039, 2130970064, 2130970065, 2130970066, 2130970067, 2130970068};
    public static final int[] STYLEABLE_64 = {2130968969, 2130969044, 2130969194, 2130969304, 2130969560, 2130969609, 2130969611, 2130969612, 2130969613, 2130969614, 2130969789, 2130970037};
    public static final int[] STYLEABLE_65 = {16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968969, 2130969194, 2130969558, 2130969560, 2130970037, 2130970039, 2130970063, 2130970064, 2130970065, 2130970066, 2130970067};
    public static final int[] STYLEABLE_66 = {2130969194, 2130969560, 2130969561, 2130969562, 2130969578, 2130969580, 2130969581, 2130970041, 2130970042, 2130970043, 2130970057, 2130970058, 2130970059};
    public static final int[] STYLEABLE_67 = {16842948, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843701, 16843702, 2130968700, 2130968701, 2130968702, 2130968779, 2130968925, 2130968926, 2130969209, 2130969328, 2130969329, 2130969330, 2130969331, 2130969332, 2130969333, 2130969334, 2130969335, 2130969336, 2130969337, 2130969338, 2130969339, 2130969340, 2130969341, 2130969342, 2130969343, 2130969344, 2130969345, 2130969346, 2130969347, 2130969348, 2130969349, 2130969350, 2130969351, 2130969352, 2130969353, 2130969354, 2130969355, 2130969356, 2130969357, 2130969358, 2130969359, 2130969360, 2130969361, 2130969363, 2130969364, 2130969365, 2130969366, 2130969367, 2130969368, 2130969369, 2130969370, 2130969371, 2130969372, 2130969373, 2130969375, 2130969376, 2130969377, 2130969378, 2130969379, 2130969380, 2130969381, 2130969382, 2130969383, 2130969387, 2130969395, 2130969495, 2130969500, 2130969507, 2130969511};
    public static final int[] STYLEABLE_68 = {16842927, 16842948, 16843046, 16843047, 16843048, 2130969024, 2130969029, 2130969501, 2130969770};
    public static final int[] STYLEABLE_69 = {16842931, 16842996, 16842997, 16843137};
    public static final int[] STYLEABLE_70 = {2130969251, 2130969256, 2130970031};
    public static final int[] STYLEABLE_71 = {16843436, 16843437};
    public static final int[] STYLEABLE_72 = {2130968673, 2130968674, 2130968675, 2130968676, 2130968680};
    public static final int[] STYLEABLE_73 = {2130969444, 2130969445, 2130969446, 2130969447, 2130969448, 2130969449};
    public static final int[] STYLEABLE_74 = {16843296, 16843916, 2130969057, 2130969780, 2130969781, 2130969782, 2130969783};
    /**
     * Positions 1 to 4 repeat the opening values of STYLEABLE_78, one place further along.
     */
    public static final int[] STYLEABLE_75 = {16842964, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968680, 2130968681, 2130968953, 2130969067, 2130969232, 2130969234, 2130969235, 2130969236, 2130969239, 2130969240, 2130969690, 2130969732, 2130969740, 2130969836, 2130969837, 2130970008};
    public static final int[] STYLEABLE_76 = {16842766, 2130968785, 2130969727, 2130969787};
    public static final int[] STYLEABLE_77 = {16843277, 2130968680, 2130969000, 2130969001, 2130969002, 2130969003, 2130969574, 2130969674, 2130970080, 2130970081, 2130970082};
    public static final int[] STYLEABLE_78 = {16843191, 16843192, 16843193, 16843194, 2130969275, 2130969287, 2130969288, 2130969295, 2130969296, 2130969301};
    /**
     * Of its 13 positions, 0 to 7, 11 and 12 have constants.
     */
    public static final int[] STYLEABLE_79 = {16843237, 2130968761, 2130968787, 2130968789, 2130968790, 2130968791, 2130968792, 2130969690, 2130969732, 2130969740, 2130969826, 2130969836, 2130969837};
    public static final int[] STYLEABLE_80 = {16843015, 2130968746, 2130968748, 2130968750, 2130968751, 2130968756, 2130968778, 2130968794, 2130969089, 2130969096, 2130970050};
    public static final int[] STYLEABLE_81 = {2130969827, 2130969828};
    public static final int[] STYLEABLE_82 = {2130969025, 2130969027, 2130969028, 2130969030, 2130969315};
    public static final int[] STYLEABLE_83 = {2130968756, 2130970050};
    public static final int[] STYLEABLE_84 = {2130969732, 2130969740};
    public static final int[] STYLEABLE_85 = {2130969968, 2130969969, 2130969970, 2130969971, 2130970026, 2130970027, 2130970028};
    /**
     * Differs from STYLEABLE_87 only in its first entry.
     */
    public static final int[] STYLEABLE_86 = {16843958, 16844159, 2130969400};
    public static final int[] STYLEABLE_87 = {16842804, 16844159, 2130969400};
    public static final int[] STYLEABLE_88 = {2130968680, 2130968834, 2130969305};
    public static final int[] STYLEABLE_89 = {2130969419, 2130969421, 2130969567, 2130969845, 2130969994};
    public static final int[] STYLEABLE_90 = {16842766, 16842960, 16843156, 16843230, 16843231, 16843232};
    public static final int[] STYLEABLE_91 = {16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234, 16843235, 16843236, 16843237, 16843375, 2130968605, 2130968625, 2130968627, 2130968644, 2130968929, 2130969239, 2130969240, 2130969576, 2130969768, 2130970016};
    public static final int[] STYLEABLE_92 = {16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969660, 2130969838};
    public static final int[] STYLEABLE_93 = {2130969512, 2130969513, 2130969514, 2130969515, 2130969516, 2130969517};
    public static final int[] STYLEABLE_94 = {2130968647, 2130968650, 2130969044, 2130969557, 2130969559, 2130969609, 2130969666, 2130969667, 2130969668, 2130970037};
    public static final int[] STYLEABLE_95 = {2130969579, 2130969582};
    public static final int[] STYLEABLE_96 = {2130968654, 2130968966, 2130969317, 2130969518, 2130969558, 2130969773};
    public static final int[] STYLEABLE_97 = {2130969004, 2130969318};
    public static final int[] STYLEABLE_98 = {2130969895, 2130969896, 2130969897};
    public static final int[] STYLEABLE_99 = {16843093, 16843097, 16843173, 2130969439, 2130969732};
    public static final int[] STYLEABLE_100 = {2130968628, 2130968680, 2130969067, 2130969273, 2130969274, 2130969279, 2130969280, 2130969284, 2130969285, 2130969286, 2130969298, 2130969299, 2130969300, 2130969301, 2130969310, 2130969502};
    public static final int[] STYLEABLE_101 = {2130969212, 2130969282, 2130969504, 2130969592, 2130969597, 2130969599, 2130969732, 2130969740};
    /**
     * Indexed from 1 to 28 and from 31 to 35. Position 0 and positions 29 to 30 have no named
     * constants.
     */
    public static final int[] STYLEABLE_102 = {16842931, 16842964, 16842973, 16843039, 2130968724, 2130969027, 2130969028, 2130969055, 2130969067, 2130969212, 2130969274, 2130969276, 2130969278, 2130969279, 2130969280, 2130969281, 2130969286, 2130969287, 2130969288, 2130969289, 2130969290, 2130969291, 2130969292, 2130969293, 2130969297, 2130969299, 2130969301, 2130969302, 2130969502, 2130969732, 2130969740, 2130969839, 2130969840, 2130969841, 2130969842, 2130970017};
    public static final int[] STYLEABLE_103 = {2130968830, 2130969894};
    public static final int[] STYLEABLE_104 = {2130968661, 2130969041, 2130969042, 2130969043, 2130969399, 2130969491, 2130969499, 2130969563, 2130969572, 2130969584, 2130969691, 2130969804, 2130969805, 2130969806, 2130969807, 2130969808, 2130970018, 2130970019, 2130970020};
    public static final int[] STYLEABLE_105 = {16843126, 16843465, 2130969589};
    public static final int[] STYLEABLE_106 = {2130969823};
    public static final int[] STYLEABLE_107 = {16842972, 16843551, 2130969362, 2130969558, 2130970060};
    public static final int[] STYLEABLE_108 = {2130969472};
    public static final int[] STYLEABLE_109 = {2130969509, 2130970052};
    public static final int[] STYLEABLE_110 = {2130969591, 2130969598};
    public static final int[] STYLEABLE_111 = {16842948, 16842987, 16842993, 2130969133, 2130969134, 2130969135, 2130969136, 2130969137, 2130969319, 2130969689, 2130969795, 2130969812};
    public static final int[] STYLEABLE_112 = {2130969267};
    public static final int[] STYLEABLE_113 = {2130968710};
    public static final int[] STYLEABLE_114 = {16842804, 16843087, 16843088, 2130968680, 2130969005, 2130969007, 2130969067, 2130969191, 2130969220, 2130969567, 2130969836, 2130969837, 2130969992};
    public static final int[] STYLEABLE_115 = {16842804, 16842970, 16843039, 16843087, 16843088, 16843296, 16843364, 2130968648, 2130968649, 2130968663, 2130968670, 2130968680, 2130968836, 2130968919, 2130969006, 2130969197, 2130969212, 2130969220, 2130969241, 2130969316, 2130969669, 2130969670, 2130969714, 2130969715, 2130969716, 2130969843, 2130969852, 2130970049, 2130970061};
    public static final int[] STYLEABLE_116 = {2130968948, 2130968949, 2130968950, 2130968951, 2130968952, 2130968954, 2130968955, 2130968956, 2130968957, 2130968958};
    public static final int[] STYLEABLE_117 = {2130968936, 2130968937, 2130968938, 2130968939, 2130968940, 2130968941, 2130968942, 2130969732, 2130969740, 2130969836, 2130969837};
    public static final int[] STYLEABLE_118 = {16843039, 16843040, 16843840, 2130968680, 2130968705, 2130968947, 2130969732, 2130969740};
    public static final int[] STYLEABLE_119 = {16842766, 16842788, 16843078, 16843486, 16843487, 2130969210, 2130969211, 2130969308, 2130969309, 2130969510, 2130969965, 2130969966, 2130969967, 2130969972, 2130969973, 2130969974, 2130969978, 2130969979, 2130969980, 2130969981, 2130969982, 2130969986, 2130969987, 2130969988, 2130970022, 2130970023, 2130970024, 2130970029, 2130970030, 2130970031};
    public static final int[] STYLEABLE_120 = {2130969791, 2130969792, 2130969793};
    public static final int[] STYLEABLE_121 = {16843039, 2130968626, 2130968652, 2130968677, 2130968680, 2130968681, 2130969067, 2130969492, 2130969732, 2130969740};
    public static final int[] STYLEABLE_122 = {16842930, 16843126, 16843131, 16843362, 2130969644};
    public static final int[] STYLEABLE_123 = {16842960, 2130968927};
    /**
     * Same contents as STYLEABLE_8 but a different object.
     */
    public static final int[] STYLEABLE_124 = {16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
    /**
     * Its single value, 16843161, is also position 1 of STYLEABLE_9 and position 0 of
     * STYLEABLE_10.
     */
    public static final int[] STYLEABLE_125 = {16843161};
    public static final int[] STYLEABLE_126 = {2130969008};
    public static final int[] STYLEABLE_127 = {16843044, 16843045, 16843074, 2130969775, 2130969803, 2130969857, 2130969858, 2130969862, 2130969975, 2130969976, 2130969977, 2130970021, 2130970033, 2130970034};
    public static final int[] STYLEABLE_128 = {2130970050};
    public static final int[] STYLEABLE_129 = {16842754, 16842994, 16843087};
    /**
     * Every one of its 27 positions has a constant, from 2130969865 at 0 to 2130969893 at 26.
     */
    public static final int[] STYLEABLE_130 = {2130969865, 2130969866, 2130969867, 2130969868, 2130969869, 2130969870, 2130969871, 2130969872, 2130969873, 2130969874, 2130969875, 2130969876, 2130969877, 2130969878, 2130969879, 2130969880, 2130969881, 2130969882, 2130969883, 2130969884, 2130969885, 2130969886, 2130969888, 2130969889, 2130969891, 2130969892, 2130969893};
    public static final int[] STYLEABLE_131 = {16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107, 16843108, 16843692, 16844165, 2130969177, 2130969188, 2130969898, 2130969953};
    public static final int[] STYLEABLE_132 = {2130969948};
    /**
     * At 74 entries, this is the largest indexed array here. Its last position, 73, is 2130969851.
     */
    public static final int[] STYLEABLE_133 = {16842766, 16842906, 16843039, 16843071, 16843088, 16843095, 16843098, 2130968729, 2130968730, 2130968731, 2130968732, 2130968733, 2130968734, 2130968735, 2130968736, 2130968737, 2130968738, 2130968739, 2130968959, 2130968960, 2130968961, 2130968962, 2130968963, 2130968964, 2130968967, 2130968968, 2130969076, 2130969077, 2130969078, 2130969079, 2130969080, 2130969081, 2130969082, 2130969083, 2130969090, 2130969091, 2130969092, 2130969093, 2130969094, 2130969095, 2130969097, 2130969098, 2130969102, 2130969214, 2130969215, 2130969216, 2130969217, 2130969223, 2130969224, 2130969225, 2130969226, 2130969604, 2130969605, 2130969606, 2130969607, 2130969608, 2130969637, 2130969638, 2130969639, 2130969657, 2130969658, 2130969659, 2130969732, 2130969740, 2130969815, 2130969816, 2130969817, 2130969818, 2130969819, 2130969820, 2130969821, 2130969849, 2130969850, 2130969851};
    public static final int[] STYLEABLE_134 = {16842804, 2130969084, 2130969085};
    /**
     * From here to the end, none of the arrays has an index constant declared above.
     */
    public static final int[] STYLEABLE_135 = {16842927, 16843072, 2130968747, 2130968844, 2130968845, 2130968930, 2130968931, 2130968932, 2130968933, 2130968934, 2130968935, 2130969418, 2130969420, 2130969493, 2130969502, 2130969565, 2130969566, 2130969644, 2130969844, 2130969846, 2130969847, 2130969993, 2130969997, 2130969998, 2130969999, 2130970000, 2130970001, 2130970002, 2130970004, 2130970005};
    public static final int[] STYLEABLE_136 = {16842804, 16842904, 16842965, 16842998, 16843071, 16843072, 16843087, 2130968680, 2130969771};
    public static final int[] STYLEABLE_137 = {16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130970035};
    public static final int[] STYLEABLE_138 = {16842960, 2130968669, 2130968923, 2130968924, 2130969061, 2130969318, 2130969555, 2130969609, 2130969813, 2130970036, 2130970038};
    public static final int[] STYLEABLE_139 = {2130968927, 2130969683, 2130969684, 2130969685, 2130969686};
    public static final int[] STYLEABLE_140 = {16842752, 16842970, 2130969593, 2130969596, 2130969963};
    public static final int[] STYLEABLE_141 = {16842964, 2130968680, 2130968681};
    public static final int[] STYLEABLE_142 = {16842948};
    /**
     * The last array holds three values, so valid positions are 0 to 2.
     */
    public static final int[] STYLEABLE_143 = {16842960, 16842994, 16842995};
}
