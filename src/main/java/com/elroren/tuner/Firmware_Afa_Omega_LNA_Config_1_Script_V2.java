/*
 * Holds the fixed register script for the V2 Omega tuner in LNA configuration 1. It consists of a
 * table of 209 ValueSet pairs, a one-element table of set sizes, and address and version
 * constants. Afatech_OMEGA.OMEGA_supportLNA assigns both arrays to tunerScript and
 * tunerScriptSets, and sets tunerId to 0x61. It does so only when the chip id reads 0x9135, the
 * version byte reads 2, and OMEGA_LNA_Config_1 is requested. The class has no methods and no
 * instance state.
 */
package com.elroren.tuner;

import com.jallalin.Type.ValueSet;

/**
 * Every member is static. OMEGA_supportLNA assigns these array references rather than copies, so a
 * change made through any instance's tunerScript or tunerScriptSets would alter this table for
 * every instance and every later selection.
 */
public class Firmware_Afa_Omega_LNA_Config_1_Script_V2 {
    /**
     * Four version parts, 0x3, 0x16 (22 decimal), 0x1 and 0x0, kept here next to the table they
     * belong to.
     */
    public static final int V2_VERSION1 = 0x3;
    public static final int V2_VERSION2 = 0x16;
    public static final int V2_VERSION3 = 0x1;
    public static final int V2_VERSION4 = 0x0;

    /**
     * Equals the default Afatech_OMEGA.tunerAddress of 0x98. Selecting this script does not touch
     * tunerAddress, so the two values agree only as long as neither one is changed.
     */
    public static final int V2_OMEGA_ADDRESS = 0x98;
    /**
     * Equals the length of V2_OMEGA_LNA_Config_1_scriptSets, which holds one element. If a second
     * set is added to that array, this count must change with it.
     */
    public static final int V2_OMEGA_SCRIPTSETLENGTH = 0x1;
    /**
     * The single count 0xd1 is 209, which equals the number of ValueSet entries in
     * V2_OMEGA_LNA_Config_1_scripts. The one set therefore spans the whole table. Adding or
     * removing an entry in the table without updating this count would leave the two out of step.
     */
    public static final int[] V2_OMEGA_LNA_Config_1_scriptSets = {
            0xd1 // 209 entries
    };
    /**
     * Each ValueSet takes two numbers. The first numbers rise strictly, from 0x43 to 0x191, and
     * then from 0xed02 to 0xfd8b. Their top value needs two bytes, and
     * Afatech_OMEGA.registerAddressLength is 2. Every second number fits in one byte, the largest
     * being 0xfc. Each trailing comment gives the second number in octal, then the first number in
     * decimal. For example, ValueSet(0x46, 0x61) is commented "141 (0070)", because 0x61 = 97 =
     * 141 octal and 0x46 = 70. New entries should keep this order and comment format.
     */
    public static final ValueSet[] V2_OMEGA_LNA_Config_1_scripts = {

            new ValueSet(0x43, 0x0),  // 000 (0067)

            new ValueSet(0x46, 0x61),  // 141 (0070)

            new ValueSet(0x51, 0x1),  // 001 (0081)

            new ValueSet(0x5f, 0x0),  // 000 (0095)

            new ValueSet(0x60, 0x0),  // 000 (0096)

            new ValueSet(0x68, 0x6),  // 006 (0104)

            new ValueSet(0x6a, 0x3),  // 003 (0106)

            new ValueSet(0x70, 0xa),  // 012 (0112)

            new ValueSet(0x71, 0x5),  // 005 (0113)

            new ValueSet(0x72, 0x2),  // 002 (0114)

            new ValueSet(0x75, 0x8c), // 214 (0117)

            new ValueSet(0x76, 0x8c), // 214 (0118)

            new ValueSet(0x77, 0x8c), // 214 (0119)

            new ValueSet(0x78, 0x90), // 220 (0120)

            new ValueSet(0x79, 0x1),  // 001 (0121)

            new ValueSet(0x7e, 0x4),  // 004 (0126)

            new ValueSet(0x81, 0xa),  // 012 (0129)

            new ValueSet(0x82, 0x12), // 022 (0130)

            new ValueSet(0x84, 0xa),  // 012 (0132)

            new ValueSet(0x85, 0x33), // 063 (0133)

            new ValueSet(0x86, 0xbc), // 274 (0134)

            new ValueSet(0x87, 0x9c), // 234 (0135)

            new ValueSet(0x88, 0xcc), // 314 (0136)

            new ValueSet(0x89, 0xa8), // 250 (0137)

            new ValueSet(0x8a, 0x1),  // 001 (0138)

            new ValueSet(0x8e, 0x1),  // 001 (0142)

            new ValueSet(0x92, 0x6),  // 006 (0146)

            new ValueSet(0x93, 0x0),  // 000 (0147)

            new ValueSet(0x94, 0x0),  // 000 (0148)

            new ValueSet(0x95, 0x0),  // 000 (0149)

            new ValueSet(0x96, 0x0),  // 000 (0150)

            new ValueSet(0x99, 0x1),  // 001 (0153)

            new ValueSet(0x9b, 0x3c), // 074 (0155)

            new ValueSet(0x9c, 0x28), // 050 (0156)

            new ValueSet(0x9f, 0xe1), // 341 (0159)

            new ValueSet(0xa0, 0xcf), // 317 (0160)

            new ValueSet(0xa3, 0x1),  // 001 (0163)

            new ValueSet(0xa4, 0x5c), // 134 (0164)

            new ValueSet(0xa5, 0x1),  // 001 (0165)

            new ValueSet(0xa6, 0x1),  // 001 (0166)

            new ValueSet(0xa9, 0x0),  // 000 (0169)

            new ValueSet(0xaa, 0x1),  // 001 (0170)

            new ValueSet(0xb0, 0x1),  // 001 (0176)

            new ValueSet(0xb3, 0x2),  // 002 (0179)

            new ValueSet(0xb4, 0x3a), // 072 (0180)

            new ValueSet(0xb6, 0x14), // 024 (0182)

            new ValueSet(0xc0, 0x11), // 021 (0192)

            new ValueSet(0xc1, 0x0),  // 000 (0193)

            new ValueSet(0xc2, 0x5),  // 005 (0194)

            new ValueSet(0xc3, 0x1),  // 001 (0195)

            new ValueSet(0xc4, 0x0),  // 000 (0196)

            new ValueSet(0xc6, 0x19), // 031 (0198)

            new ValueSet(0xc7, 0x0),  // 000 (0199)

            new ValueSet(0xcb, 0x32), // 062 (0203)

            new ValueSet(0xcc, 0x2c), // 054 (0204)

            new ValueSet(0xcd, 0x4f), // 117 (0205)

            new ValueSet(0xce, 0x30), // 060 (0206)

            new ValueSet(0xf3, 0x5),  // 005 (0243)

            new ValueSet(0xf4, 0xa0), // 240 (0244)

            new ValueSet(0xf5, 0x8c), // 214 (0245)

            new ValueSet(0xf8, 0x3),  // 003 (0248)

            new ValueSet(0xf9, 0x6),  // 006 (0249)

            new ValueSet(0xfa, 0x6),  // 006 (0250)

            new ValueSet(0xfc, 0x3),  // 003 (0252)

            new ValueSet(0xfd, 0x3),  // 003 (0253)

            new ValueSet(0xfe, 0x2),  // 002 (0254)

            new ValueSet(0xff, 0x8),  // 010 (0255)

            new ValueSet(0x100, 0x50), // 120 (0256)

            new ValueSet(0x101, 0x7b), // 173 (0257)

            new ValueSet(0x102, 0x8c), // 214 (0258)

            new ValueSet(0x103, 0x1),  // 001 (0259)

            new ValueSet(0x104, 0x2),  // 002 (0260)

            new ValueSet(0x105, 0xc8), // 310 (0261)

            new ValueSet(0x106, 0x0),  // 000 (0262)

            new ValueSet(0x115, 0xa),  // 012 (0277)

            new ValueSet(0x116, 0x3),  // 003 (0278)

            new ValueSet(0x11a, 0xc6), // 306 (0282)

            new ValueSet(0x124, 0xa8), // 250 (0292)

            new ValueSet(0x127, 0x0),  // 000 (0295)

            new ValueSet(0x12a, 0x59), // 131 (0298)

            new ValueSet(0x12b, 0x50), // 120 (0299)

            new ValueSet(0x12c, 0x47), // 107 (0300)

            new ValueSet(0x12d, 0x42), // 102 (0301)

            new ValueSet(0x137, 0x0),  // 000 (0311)

            new ValueSet(0x13b, 0x5),  // 005 (0315)

            new ValueSet(0x13f, 0x5b), // 133 (0319)

            new ValueSet(0x141, 0x59), // 131 (0321)

            new ValueSet(0x142, 0xf9), // 371 (0322)

            new ValueSet(0x143, 0x59), // 131 (0323)

            new ValueSet(0x144, 0x1),  // 001 (0324)

            new ValueSet(0x145, 0x8c), // 214 (0325)

            new ValueSet(0x146, 0x8c), // 214 (0326)

            new ValueSet(0x147, 0x8c), // 214 (0327)

            new ValueSet(0x148, 0x7b), // 173 (0328)

            new ValueSet(0x149, 0x8c), // 214 (0329)

            new ValueSet(0x14a, 0x50), // 120 (0330)

            new ValueSet(0x14b, 0x8c), // 214 (0331)

            new ValueSet(0x14d, 0xa8), // 250 (0333)

            new ValueSet(0x14e, 0xc6), // 306 (0334)

            new ValueSet(0x151, 0x28), // 050 (0337)

            new ValueSet(0x153, 0xcc), // 314 (0339)

            new ValueSet(0x178, 0x9),  // 011 (0376)

            new ValueSet(0x181, 0x9c), // 234 (0385)

            new ValueSet(0x182, 0x76), // 166 (0386)

            new ValueSet(0x185, 0x28), // 050 (0389)

            new ValueSet(0x189, 0xaa), // 252 (0393)

            new ValueSet(0x18c, 0x3),  // 003 (0396)

            new ValueSet(0x18d, 0x5f), // 137 (0397)

            new ValueSet(0x18f, 0xfb), // 373 (0399)

            new ValueSet(0x190, 0x5c), // 134 (0400)

            new ValueSet(0x191, 0x0),  // 000 (0401)

            new ValueSet(0xed02, 0x40), // 100 (60674)

            new ValueSet(0xee42, 0x40), // 100 (60994)

            new ValueSet(0xee82, 0x40), // 100 (61058)

            new ValueSet(0xf000, 0xf),  // 017 (61440)

            new ValueSet(0xf01f, 0x8c), // 214 (61471)

            new ValueSet(0xf020, 0x0),  // 000 (61472)

            new ValueSet(0xf029, 0x8c), // 214 (61481)

            new ValueSet(0xf02a, 0x0),  // 000 (61482)

            new ValueSet(0xf02b, 0x0),  // 000 (61483)

            new ValueSet(0xf064, 0x3),  // 003 (61540)

            new ValueSet(0xf065, 0xf9), // 371 (61541)

            new ValueSet(0xf066, 0x3),  // 003 (61542)

            new ValueSet(0xf067, 0x1),  // 001 (61543)

            new ValueSet(0xf06f, 0xe0), // 340 (61551)

            new ValueSet(0xf070, 0x3),  // 003 (61552)

            new ValueSet(0xf072, 0xf),  // 017 (61554)

            new ValueSet(0xf073, 0x3),  // 003 (61555)

            new ValueSet(0xf077, 0x1),  // 001 (61559)

            new ValueSet(0xf078, 0x0),  // 000 (61560)

            new ValueSet(0xf087, 0x0),  // 000 (61575)

            new ValueSet(0xf09b, 0x3f), // 077 (61595)

            new ValueSet(0xf09c, 0x0),  // 000 (61596)

            new ValueSet(0xf09d, 0x20), // 040 (61597)

            new ValueSet(0xf09e, 0x0),  // 000 (61598)

            new ValueSet(0xf09f, 0xc),  // 014 (61599)

            new ValueSet(0xf0a0, 0x0),  // 000 (61600)

            new ValueSet(0xf130, 0x4),  // 004 (61744)

            new ValueSet(0xf132, 0x4),  // 004 (61746)

            new ValueSet(0xf144, 0x1a), // 032 (61764)

            new ValueSet(0xf146, 0x0),  // 000 (61766)

            new ValueSet(0xf14a, 0x1),  // 001 (61770)

            new ValueSet(0xf14c, 0x0),  // 000 (61772)

            new ValueSet(0xf14d, 0x0),  // 000 (61773)

            new ValueSet(0xf14f, 0x4),  // 004 (61775)

            new ValueSet(0xf158, 0x7f), // 177 (61784)

            new ValueSet(0xf15a, 0x0),  // 000 (61786)

            new ValueSet(0xf15b, 0x8),  // 010 (61787)

            new ValueSet(0xf15d, 0x3),  // 003 (61789)

            new ValueSet(0xf15e, 0x5),  // 005 (61790)

            new ValueSet(0xf163, 0x5),  // 005 (61795)

            new ValueSet(0xf166, 0x1),  // 001 (61798)

            new ValueSet(0xf167, 0x40), // 100 (61799)

            new ValueSet(0xf168, 0xf),  // 017 (61800)

            new ValueSet(0xf17a, 0x0),  // 000 (61818)

            new ValueSet(0xf17b, 0x0),  // 000 (61819)

            new ValueSet(0xf183, 0x1),  // 001 (61827)

            new ValueSet(0xf19d, 0x40), // 100 (61853)

            new ValueSet(0xf1bc, 0x36), // 066 (61884)

            new ValueSet(0xf1bd, 0x0),  // 000 (61885)

            new ValueSet(0xf1cb, 0xa0), // 240 (61899)

            new ValueSet(0xf1cc, 0x1),  // 001 (61900)

            new ValueSet(0xf204, 0x10), // 020 (61956)

            new ValueSet(0xf214, 0x0),  // 000 (61972)

            new ValueSet(0xf24c, 0x88), // 210 (62028)

            new ValueSet(0xf24d, 0x95), // 225 (62029)

            new ValueSet(0xf24e, 0x9a), // 232 (62030)

            new ValueSet(0xf24f, 0x90), // 220 (62031)

            new ValueSet(0xf25a, 0x7),  // 007 (62042)

            new ValueSet(0xf25b, 0xe8), // 350 (62043)

            new ValueSet(0xf25c, 0x3),  // 003 (62044)

            new ValueSet(0xf25d, 0xb0), // 260 (62045)

            new ValueSet(0xf25e, 0x4),  // 004 (62046)

            new ValueSet(0xf270, 0x1),  // 001 (62064)

            new ValueSet(0xf271, 0x2),  // 002 (62065)

            new ValueSet(0xf272, 0x1),  // 001 (62066)

            new ValueSet(0xf273, 0x2),  // 002 (62067)

            new ValueSet(0xf40e, 0xa),  // 012 (62478)

            new ValueSet(0xf40f, 0x40), // 100 (62479)

            new ValueSet(0xf410, 0x8),  // 010 (62480)

            new ValueSet(0xf55f, 0xa),  // 012 (62815)

            new ValueSet(0xf561, 0x15), // 025 (62817)

            new ValueSet(0xf562, 0x20), // 040 (62818)

            new ValueSet(0xf5e3, 0x9),  // 011 (62947)

            new ValueSet(0xf5e4, 0x1),  // 001 (62948)

            new ValueSet(0xf5e5, 0x1),  // 001 (62949)

            new ValueSet(0xf600, 0x5),  // 005 (62976)

            new ValueSet(0xf601, 0x8),  // 010 (62977)

            new ValueSet(0xf602, 0xb),  // 013 (62978)

            new ValueSet(0xf603, 0xe),  // 016 (62979)

            new ValueSet(0xf604, 0x11), // 021 (62980)

            new ValueSet(0xf605, 0x14), // 024 (62981)

            new ValueSet(0xf606, 0x17), // 027 (62982)

            new ValueSet(0xf607, 0x1f), // 037 (62983)

            new ValueSet(0xf60e, 0x0),  // 000 (62990)

            new ValueSet(0xf60f, 0x4),  // 004 (62991)

            new ValueSet(0xf610, 0x32), // 062 (62992)

            new ValueSet(0xf611, 0x10), // 020 (62993)

            new ValueSet(0xf707, 0xfc), // 374 (63239)

            new ValueSet(0xf708, 0x0),  // 000 (63240)

            new ValueSet(0xf709, 0x37), // 067 (63241)

            new ValueSet(0xf70a, 0x0),  // 000 (63242)

            new ValueSet(0xf78b, 0x1),  // 001 (63371)

            new ValueSet(0xf80f, 0x40), // 100 (63503)

            new ValueSet(0xf810, 0x54), // 124 (63504)

            new ValueSet(0xf811, 0x5a), // 132 (63505)

            new ValueSet(0xf905, 0x1),  // 001 (63749)

            new ValueSet(0xfb06, 0x3),  // 003 (64262)

            new ValueSet(0xfd8b, 0x0),  // 000 (64907)

    };
}
