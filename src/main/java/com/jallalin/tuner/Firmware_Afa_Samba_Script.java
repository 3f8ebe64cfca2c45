package com.jallalin.tuner;

import com.jallalin.Type;

/**
 * Placeholder for device data that cannot be had: the Samba tuner register script, which
 * Afatech_SAMBA picks for SAMBA_NORMAL (tuner id 0x70). Same shape as the other tuner scripts (a
 * table of address/value pairs and the entry count of each set), but empty: loadScript then
 * writes no tuner registers. A real stick needs the real table.
 */
public class Firmware_Afa_Samba_Script {
    public static final Type.ValueSet[] SAMBA_scripts = {};
    public static final int[] SAMBA_scriptSets = {0};
}
