/*
 * Holds fixed settings, such as I2C addresses, USB packet and frame sizes and a retry limit, plus
 * two helpers that both return Error.Error_NO_ERROR.
 */
package com.jallalin;

import android.os.SystemClock;

public class User {

    public static final int User_Chip2_I2C_ADDRESS = 0x3A;
    public static final int User_I2C_ADDRESS = 0x38;
    public static final int User_USE_DRIVER = 0x00;
    public static final int User_USE_INTERRUPT = 0x00;
    public static final int User_USB20_MAX_PACKET_SIZE = 0x200;
    public static final int User_USB11_MAX_PACKET_SIZE = 0x40;
    public static final int User_USB20_FRAME_SIZE = 15040;
    public static final int User_USB11_FRAME_SIZE = 3948;
    /**
     * Frame sizes in 4-byte words: 15040 / 4 = 3760 and 3948 / 4 = 987, both exact divisions.
     */
    public static final int User_USB20_FRAME_SIZE_DW = (User_USB20_FRAME_SIZE / 4);
    public static final int User_USB11_FRAME_SIZE_DW = (User_USB11_FRAME_SIZE / 4);
    public static final int User_RETRY_MAX_LIMIT = 100;
    public static final int User_USE_SHORT_CMD = 0x00;
    public static final int User_MAX_PKT_SIZE = 0xFF;

    public static final int User_I2C_SPEED = 0x07;

    /**
     * SystemClock.sleep blocks the calling thread for dwMs milliseconds and swallows interrupts,
     * so the method always reports success.
     */
    public static long delay(long dwMs) {
        SystemClock.sleep(dwMs);
        return Error.Error_NO_ERROR;
    }

    public static long mpegConfig() {
        return Error.Error_NO_ERROR;
    }
}
