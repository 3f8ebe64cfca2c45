/*
 * Holds a fixed configuration table and its metadata as public static constants, with no methods
 * and no state that changes at run time. The central table is an array of Type.ValueSet pairs
 * built once when the class loads. Two trailing constants describe how that table is grouped, and
 * an address and four version numbers sit beside it for whatever code reads them. Every member is
 * static and final, so callers read the values straight from the class and never need an instance.
 */
package com.elroren.tuner;

import com.jallalin.Type;

/**
 * Carries only constants, and nothing here depends on an instance, although the implicit public
 * no-argument constructor still allows one to be created.
 */
public class Firmware_Afa_Omega_LNA_Config_2_Script {
    /**
     * Integer address kept next to the table; nothing in this class combines it with the table or
     * the version numbers, so any pairing of them is left to the code that reads them.
     */
    public static final int OMEGA_ADDRESS = 152;
    /**
     * First of four version components held as separate ints, VERSION1 through VERSION4, rather
     * than as one packed number or a string, so each part can be read or compared on its own.
     */
    public static final int VERSION1 = 2;
    public static final int VERSION2 = 47;
    public static final int VERSION3 = 14;
    public static final int VERSION4 = 0;
    /**
     * 212 pairs of two ints, ordered by strictly ascending first number with no repeated first
     * number, so walking the array by index visits each first value once, in increasing order.
     * First numbers run from 67 up to 64907, which is more than one byte can hold but still below
     * 65536. Every second number lies between 0 and 255. A pair inserted out of ascending order,
     * or with a first number already present, would break both of these properties for any reader
     * that walks the table.
     */
    public static final Type.ValueSet[] OMEGA_LNA_Config_2_scripts = new Type.ValueSet[]{new Type.ValueSet(67, 0), new Type.ValueSet(70, 82), new Type.ValueSet(81, 1), new Type.ValueSet(95, 0), new Type.ValueSet(96, 0), new Type.ValueSet(104, 16), new Type.ValueSet(112, 10), new Type.ValueSet(113, 5), new Type.ValueSet(114, 2), new Type.ValueSet(117, 140), new Type.ValueSet(118, 140), new Type.ValueSet(119, 140), new Type.ValueSet(120, 160), new Type.ValueSet(121, 1), new Type.ValueSet(126, 4), new Type.ValueSet(127, 0), new Type.ValueSet(129, 10), new Type.ValueSet(130, 18), new Type.ValueSet(131, 3), new Type.ValueSet(132, 10), new Type.ValueSet(133, 3), new Type.ValueSet(134, 179), new Type.ValueSet(135, 151), new Type.ValueSet(136, 192), new Type.ValueSet(137, 158), new Type.ValueSet(138, 1), new Type.ValueSet(142, 1), new Type.ValueSet(146, 6), new Type.ValueSet(147, 0), new Type.ValueSet(148, 0), new Type.ValueSet(149, 0), new Type.ValueSet(150, 0), new Type.ValueSet(153, 1), new Type.ValueSet(155, 60), new Type.ValueSet(156, 40), new Type.ValueSet(159, 225), new Type.ValueSet(160, 207), new Type.ValueSet(163, 1), new Type.ValueSet(164, 92), new Type.ValueSet(165, 1), new Type.ValueSet(166, 1), new Type.ValueSet(169, 0), new Type.ValueSet(170, 1), new Type.ValueSet(176, 1), new Type.ValueSet(179, 2), new Type.ValueSet(180, 60), new Type.ValueSet(182, 20), new Type.ValueSet(192, 17), new Type.ValueSet(193, 0), new Type.ValueSet(194, 5), new Type.ValueSet(196, 0), new Type.ValueSet(198, 25), new Type.ValueSet(199, 0), new Type.ValueSet(204, 46), new Type.ValueSet(205, 81), new Type.ValueSet(206, 51), new Type.ValueSet(243, 5), new Type.ValueSet(244, 145), new Type.ValueSet(245, 140), new Type.ValueSet(248, 3), new Type.ValueSet(249, 6), new Type.ValueSet(250, 6), new Type.ValueSet(252, 3), new Type.ValueSet(253, 2), new Type.ValueSet(254, 2), new Type.ValueSet(255, 9), new Type.ValueSet(256, 80), new Type.ValueSet(257, 116), new Type.ValueSet(258, 119), new Type.ValueSet(259, 2), new Type.ValueSet(260, 2), new Type.ValueSet(261, 174), new Type.ValueSet(262, 2), new Type.ValueSet(263, 110), new Type.ValueSet(265, 2), new Type.ValueSet(277, 10), new Type.ValueSet(278, 3), new Type.ValueSet(279, 2), new Type.ValueSet(280, 128), new Type.ValueSet(282, 205), new Type.ValueSet(283, 98), new Type.ValueSet(284, 164), new Type.ValueSet(285, 140), new Type.ValueSet(290, 3), new Type.ValueSet(291, 24), new Type.ValueSet(292, 158), new Type.ValueSet(295, 0), new Type.ValueSet(296, 7), new Type.ValueSet(298, 83), new Type.ValueSet(299, 81), new Type.ValueSet(300, 78), new Type.ValueSet(301, 67), new Type.ValueSet(311, 0), new Type.ValueSet(312, 0), new Type.ValueSet(313, 7), new Type.ValueSet(314, 0), new Type.ValueSet(315, 6), new Type.ValueSet(317, 0), new Type.ValueSet(318, 1), new Type.ValueSet(319, 91), new Type.ValueSet(320, 182), new Type.ValueSet(321, 89), new Type.ValueSet(61440, 15), new Type.ValueSet(61462, 16), new Type.ValueSet(61463, 4), new Type.ValueSet(61464, 5), new Type.ValueSet(61465, 4), new Type.ValueSet(61466, 5), new Type.ValueSet(61471, 140), new Type.ValueSet(61472, 0), new Type.ValueSet(61473, 3), new Type.ValueSet(61474, 10), new Type.ValueSet(61475, 10), new Type.ValueSet(61481, 140), new Type.ValueSet(61482, 0), new Type.ValueSet(61483, 0), new Type.ValueSet(61484, 1), new Type.ValueSet(61540, 3), new Type.ValueSet(61541, 249), new Type.ValueSet(61542, 3), new Type.ValueSet(61543, 1), new Type.ValueSet(61551, 224), new Type.ValueSet(61552, 3), new Type.ValueSet(61554, 15), new Type.ValueSet(61555, 3), new Type.ValueSet(61559, 1), new Type.ValueSet(61560, 0), new Type.ValueSet(61573, 192), new Type.ValueSet(61574, 1), new Type.ValueSet(61575, 0), new Type.ValueSet(61595, 63), new Type.ValueSet(61596, 0), new Type.ValueSet(61597, 32), new Type.ValueSet(61598, 0), new Type.ValueSet(61599, 12), new Type.ValueSet(61600, 0), new Type.ValueSet(61744, 4), new Type.ValueSet(61746, 4), new Type.ValueSet(61764, 26), new Type.ValueSet(61766, 0), new Type.ValueSet(61770, 1), new Type.ValueSet(61772, 0), new Type.ValueSet(61773, 0), new Type.ValueSet(61775, 4), new Type.ValueSet(61784, 127), new Type.ValueSet(61786, 0), new Type.ValueSet(61787, 8), new Type.ValueSet(61789, 3), new Type.ValueSet(61790, 5), new Type.ValueSet(61795, 5), new Type.ValueSet(61798, 1), new Type.ValueSet(61799, 64), new Type.ValueSet(61800, 15), new Type.ValueSet(61818, 0), new Type.ValueSet(61819, 0), new Type.ValueSet(61827, 1), new Type.ValueSet(61853, 64), new Type.ValueSet(61884, 54), new Type.ValueSet(61885, 0), new Type.ValueSet(61899, 160), new Type.ValueSet(61900, 1), new Type.ValueSet(61956, 16), new Type.ValueSet(61972, 0), new Type.ValueSet(62028, 136), new Type.ValueSet(62029, 149), new Type.ValueSet(62030, 154), new Type.ValueSet(62031, 144), new Type.ValueSet(62042, 7), new Type.ValueSet(62043, 232), new Type.ValueSet(62044, 3), new Type.ValueSet(62045, 176), new Type.ValueSet(62046, 4), new Type.ValueSet(62064, 1), new Type.ValueSet(62065, 2), new Type.ValueSet(62066, 1), new Type.ValueSet(62067, 2), new Type.ValueSet(62478, 10), new Type.ValueSet(62479, 64), new Type.ValueSet(62480, 8), new Type.ValueSet(62815, 10), new Type.ValueSet(62817, 21), new Type.ValueSet(62818, 32), new Type.ValueSet(62943, 251), new Type.ValueSet(62944, 0), new Type.ValueSet(62947, 9), new Type.ValueSet(62948, 1), new Type.ValueSet(62949, 1), new Type.ValueSet(62968, 1), new Type.ValueSet(62973, 1), new Type.ValueSet(62976, 5), new Type.ValueSet(62977, 8), new Type.ValueSet(62978, 11), new Type.ValueSet(62979, 14), new Type.ValueSet(62980, 17), new Type.ValueSet(62981, 20), new Type.ValueSet(62982, 23), new Type.ValueSet(62983, 31), new Type.ValueSet(62990, 0), new Type.ValueSet(62991, 4), new Type.ValueSet(62992, 50), new Type.ValueSet(62993, 16), new Type.ValueSet(63239, 252), new Type.ValueSet(63240, 0), new Type.ValueSet(63241, 55), new Type.ValueSet(63242, 0), new Type.ValueSet(63371, 1), new Type.ValueSet(63503, 64), new Type.ValueSet(63504, 84), new Type.ValueSet(63505, 90), new Type.ValueSet(63749, 1), new Type.ValueSet(64262, 3), new Type.ValueSet(64907, 0)};
    /**
     * Equals 1, which matches the number of elements in OMEGA_LNA_Config_2_scriptSets below, so
     * adding an element there leaves this value one short of that array's length.
     */
    public static final int OMEGA_SCRIPTSETLENGTH = 1;
    /**
     * Its only value, 212, equals the number of pairs in OMEGA_LNA_Config_2_scripts above. If a
     * pair is added to or removed from that table, this value no longer matches the table's
     * length.
     */
    public static final int[] OMEGA_LNA_Config_2_scriptSets = new int[]{212};
}
