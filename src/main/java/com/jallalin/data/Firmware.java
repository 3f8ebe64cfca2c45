package com.jallalin.data;

import com.jallalin.Type;

/**
 * Placeholder for device data that cannot be had: the ISDB-T firmware image the Receiver
 * downloads to a stick that has no firmware running yet, and its board script. The image here is
 * 130 zero bytes in one download segment (sent as command 0x21 frames of 57 bytes), which is all
 * the Receiver reads of it; the board script is empty but not null, so loadScript still runs for
 * the tuner script. A real stick needs the real image.
 */
public class Firmware {
    public static final int[] Firmware_codes = new int[130];
    public static final Type.Segment[] Firmware_segments = {new Type.Segment(0, 130)};
    /* segments in partition 0, the only partition loadFirmware reads */
    public static final int[] Firmware_partitions = {1};
    public static final int[] Firmware_scriptSets = {0};
    public static final Type.ValueSet[] Firmware_scripts = {};
}
