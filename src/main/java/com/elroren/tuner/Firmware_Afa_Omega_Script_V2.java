package com.elroren.tuner;

import com.jallalin.Type;

/**
 * Placeholder for device data that cannot be had: the Omega V2 tuner register script, which
 * Afatech_OMEGA picks for OMEGA_NORMAL on chip 0x9135 version 2 (tuner id 0x60). Same shape as
 * the other tuner scripts (a table of address/value pairs and the entry count of each set), but
 * empty: loadScript then writes no tuner registers. A real stick needs the real table.
 */
public class Firmware_Afa_Omega_Script_V2 {
    public static final Type.ValueSet[] V2_OMEGA_scripts = {};
    public static final int[] V2_OMEGA_scriptSets = {0};
}
