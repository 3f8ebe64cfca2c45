package com.elroren.tuner;

import com.jallalin.Type;

/**
 * Placeholder for device data that cannot be had: the Omega V2 LNA config 3 tuner register
 * script, which Afatech_OMEGA picks for OMEGA_LNA_Config_3 on chip 0x9135 version 2 (tuner id
 * 0x63). Same shape as the other tuner scripts (a table of address/value pairs and the entry
 * count of each set), but empty: loadScript then writes no tuner registers. A real stick needs
 * the real table.
 */
public class Firmware_Afa_Omega_LNA_Config_3_Script_V2 {
    public static final Type.ValueSet[] V2_OMEGA_LNA_Config_3_scripts = {};
    public static final int[] V2_OMEGA_LNA_Config_3_scriptSets = {0};
}
