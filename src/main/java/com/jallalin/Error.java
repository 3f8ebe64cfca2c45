/*
 * Defines the package's numeric result codes as long constants, where 0 means success and every
 * other value names one failure cause. Nothing here computes or converts a code, so causes can
 * only be told apart by value, and two constants with the same value would be indistinguishable.
 * Plain causes use 0 to 77 and 0x101 to 0x104. Several groups use large hexadecimal values that
 * share a top byte, such as 0x02 for the I2C codes and 0x03 for the USB codes. User.delay and
 * User.mpegConfig return Error_NO_ERROR from this set.
 */
package com.jallalin;

public class Error {
	/**
	 * Being 0, this also equals the default value of an uninitialised long field or array element.
	 */
	public static final long Error_NO_ERROR = 0;

	/**
	 * The codes from here through Error_INVALID_STREAM_TYPE run from 1 to 77 in steps of one, with
	 * no gaps or repeats, so 78 is the next unused small value below the 0x101 group.
	 */
	public static final long Error_RESET_TIMEOUT = 1;
	public static final long Error_WRITE_REG_TIMEOUT = 2;
	public static final long Error_WRITE_TUNER_TIMEOUT = 3;
	public static final long Error_WRITE_TUNER_FAIL = 4;
	public static final long Error_RSD_COUNTER_NOT_READY = 5;
	public static final long Error_VTB_COUNTER_NOT_READY = 6;
	public static final long Error_FEC_MON_NOT_ENABLED = 7;
	public static final long Error_INVALID_DEV_TYPE = 8;
	public static final long Error_INVALID_TUNER_TYPE = 9;

	public static final long Error_OPEN_FILE_FAIL = 10;
	public static final long Error_WRITEFILE_FAIL = 11;
	public static final long Error_READFILE_FAIL = 12;
	public static final long Error_CREATEFILE_FAIL = 13;
	public static final long Error_MALLOC_FAIL = 14;
	public static final long Error_INVALID_FILE_SIZE = 15;
	public static final long Error_INVALID_READ_SIZE = 16;

	public static final long Error_LOAD_FW_DONE_BUT_FAIL = 17;
	public static final long Error_NOT_IMPLEMENTED = 18;
	public static final long Error_NOT_SUPPORT = 19;
	public static final long Error_WRITE_MBX_TUNER_TIMEOUT = 20;
	public static final long Error_DIV_MORE_THAN_8_CHIPS = 21;
	public static final long Error_DIV_NO_CHIPS = 22;
	public static final long Error_SUPER_FRAME_CNT_0 = 23;

	public static final long Error_INVALID_FFT_MODE = 24;
	public static final long Error_INVALID_CONSTELLATION_MODE = 25;
	public static final long Error_RSD_PKT_CNT_0 = 26;
	public static final long Error_FFT_SHIFT_TIMEOUT = 27;
	public static final long Error_WAIT_TPS_TIMEOUT = 28;
	public static final long Error_INVALID_BW = 29;
	public static final long Error_INVALID_BUF_LEN = 30;
	public static final long Error_NULL_PTR = 31;
	public static final long Error_INVALID_AGC_VOLT = 32;

	public static final long Error_MT_OPEN_FAIL = 33;
	public static final long Error_MT_TUNE_FAIL = 34;
	public static final long Error_CMD_NOT_SUPPORTED = 35;

	public static final long Error_CE_NOT_READY = 36;
	public static final long Error_EMBX_INT_NOT_CLEARED = 37;
	public static final long Error_INV_PULLUP_VOLT = 38;
	public static final long Error_FREQ_OUT_OF_RANGE = 39;
	public static final long Error_INDEX_OUT_OF_RANGE = 40;
	public static final long Error_NULL_SETTUNER_PTR = 41;
	public static final long Error_NULL_INITSCRIPT_PTR = 42;
	public static final long Error_INVALID_INITSCRIPT_LEN = 43;
	public static final long Error_INVALID_POS = 44;
	public static final long Error_BACK_TO_BOOTCODE_FAIL = 45;
	public static final long Error_GET_BUFFER_VALUE_FAIL = 46;
	public static final long Error_INVALID_REG_VALUE = 47;
	public static final long Error_INVALID_INDEX = 48;
	public static final long Error_READ_TUNER_TIMEOUT = 49;
	public static final long Error_READ_TUNER_FAIL = 50;
	public static final long Error_UNDEFINED_SAW_BW = 51;
	public static final long Error_MT_NOT_AVAILABLE = 52;
	public static final long Error_NO_SUCH_TABLE = 53;

	public static final long Error_WRONG_CHECKSUM = 54;
	public static final long Error_INVALID_XTAL_FREQ = 55;
	public static final long Error_COUNTER_NOT_AVAILABLE = 56;
	public static final long Error_INVALID_DATA_LENGTH = 57;
	public static final long Error_BOOT_FAIL = 58;
	public static final long Error_BUFFER_INSUFFICIENT = 59;
	public static final long Error_NOT_READY = 60;

	public static final long Error_DRIVER_INVALID = 61;
	public static final long Error_INTERFACE_FAIL = 62;

	public static final long Error_PID_FILTER_FULL = 63;

	public static final long Error_OPERATION_TIMEOUT = 64;
	public static final long Error_LOADFIRMWARE_SKIPPED = 65;

	public static final long Error_REBOOT_FAIL = 66;
	public static final long Error_PROTOCOL_FORMAT_INVALID = 67;
	public static final long Error_ACTIVESYNC_ERROR = 68;
	public static final long Error_CE_READWRITEBUS_ERROR = 69;
	public static final long Error_CE_NODATA_ERROR = 70;

	public static final long Error_NULL_FW_SCRIPT = 71;
	public static final long Error_NULL_TUNER_SCRIPT = 72;
	public static final long Error_INVALID_CHIP_TYPE = 73;
	public static final long Error_TUNER_TYPE_NOT_COMPATIBLE = 74;
	public static final long Error_NO_SMART_CARD = 75;
	public static final long Error_GET_ATR_TIMEOUT = 76;
	public static final long Error_INVALID_STREAM_TYPE = 77;

	/**
	 * Error_FIRMWARE_STATUS, Error_AF9035U2I and Error_TUNER_INIT_FAIL each have zero in their low
	 * three bytes, so each is the lowest value carrying its top byte (0x01, 0x04 and 0x05).
	 */
	public static final long Error_FIRMWARE_STATUS = 0x01000000;

	public static final long Error_AF9035U2I = 0x04000000;

	public static final long Error_TUNER_INIT_FAIL = 0x05000000;
	/**
	 * These four sit above the 1 to 77 run, so they cannot clash with it.
	 */
	public static final long Error_INVALID_INDICATOR_TYPE = 0x101; // 257
	public static final long Error_INVALID_SC_NUMBER = 0x102; // 258
	public static final long Error_INVALID_SC_INFO = 0x103; // 259
	public static final long Error_FIGBYPASS_FAIL = 0x104; // 260

	/**
	 * The two codes after Error_CASTOR keep its top byte 0x70 and differ from it only in bits 12
	 * to 15 (0x1000 and 0x2000).
	 */
	public static final long Error_CASTOR = 0x70000000;

	public static final long Error_CASTOR_BUS_NO_SUPPORT = 0x70001000;
	public static final long Error_CASTOR_I2C_ADDR = 0x70002000;

	/**
	 * The I2C codes share top byte 0x02 and differ only in bits 12 to 14 (0x1000, 0x2000, 0x3000,
	 * 0x4000), although the four lines are not in numeric order.
	 */
	public static final long Error_I2C_WRITE_NO_ACK = 0x02003000;
	public static final long Error_I2C_DATA_HIGH_FAIL = 0x02001000;
	public static final long Error_I2C_CLK_HIGH_FAIL = 0x02002000;
	public static final long Error_I2C_DATA_LOW_FAIL = 0x02004000;

	/**
	 * The USB codes share top byte 0x03, and most differ only in the low byte, between 0x02 and
	 * 0x3A; the lines are not sorted by value, so check the whole 0x03 group for a clash before
	 * adding a code.
	 */
	public static final long Error_USB_BOOT_BAD_BOOT_HEADER = 0x03000021;
	public static final long Error_USB_BOOT_BAD_BOOT_SIZE = 0x03000022;
	public static final long Error_USB_BOOT_BAD_BOOT_SN = 0x03000023;
	public static final long Error_USB_BOOT_BAD_BOOT_PATTERN_01 = 0x03000024;
	public static final long Error_USB_BOOT_BAD_BOOT_PATTERN_10 = 0x03000025;
	public static final long Error_USB_BOOT_BAD_BOOT_CHKSUM = 0x03000026;

	public static final long Error_USB_BOOT_BAD_CONFIRM_CHKSUM = 0x03000020;
	public static final long Error_USB_BOOT_BAD_CONFIG_HEADER = 0x0300000F;
	public static final long Error_USB_BOOT_BAD_CONFIG_SIZE = 0x03000010;
	public static final long Error_USB_BOOT_BAD_CONFIG_SN = 0x03000011;
	public static final long Error_USB_BOOT_BAD_CONFIG_SUBTYPE = 0x03000012;
	public static final long Error_USB_BOOT_BAD_CONFIG_VALUE = 0x03000013;
	public static final long Error_USB_BOOT_BAD_CONFIG_CHKSUM = 0x03000014;
	public static final long Error_USB_BOOT_INVALID_PKT_TYPE = 0x0300000E;

	/**
	 * Error_USB_BOOT_BAD_CONFIG_VAlUE differs from Error_USB_BOOT_BAD_CONFIG_VALUE only in the
	 * case of one letter; Java names are case-sensitive, so these are two constants with different
	 * values, 0x03000028 and 0x03000013.
	 */
	public static final long Error_USB_BOOT_BAD_CONFIG_VAlUE = 0x03000028;
	public static final long Error_USB_BOOT_BAD_CONFIRM_HEADER = 0x03000015;
	public static final long Error_USB_BOOT_BAD_CONFIRM_SIZE = 0x03000016;
	public static final long Error_USB_BOOT_BAD_CONFIRM_SN = 0x03000017;
	public static final long Error_USB_BOOT_BAD_CONFIRM_SUBTYPE = 0x03000018;
	public static final long Error_USB_BOOT_BAD_CONFIRM_VALUE = 0x03000019;

	/**
	 * These four vary in bits 8 to 10 (0x100, 0x200, 0x300, 0x400) instead of the low byte, which
	 * keeps them apart from the other USB codes.
	 */
	public static final long Error_USB_INVALID_HANDLE = 0x03000100;
	public static final long Error_USB_WRITE_FAIL = 0x03000200;
	public static final long Error_USB_READ_FAIL = 0x03000400;
	public static final long Error_USB_UNEXPECTED_WRITE_LEN = 0x03000300;

	public static final long Error_USB_INVALID_STATUS = 0x03000005;
	public static final long Error_USB_INVALID_READ_SIZE = 0x03000004;
	public static final long Error_USB_WRITEFILE_FAIL = 0x03000002;
	public static final long Error_USB_READFILE_FAIL = 0x03000003;
	public static final long Error_USB_INVALID_PKT_SIZE = 0x03000007;
	public static final long Error_USB_INVALID_HEADER = 0x03000008;
	public static final long Error_USB_INVALID_SN = 0x03000006;
	public static final long Error_USB_INVALID_DATA_LEN = 0x0300000B;
	public static final long Error_USB_INVALID_IR_PKT = 0x0300000A;
	public static final long Error_USB_EP4_READFILE_FAIL = 0x0300000C;
	/**
	 * The $ is a legal character in a Java identifier, so references must spell the name with it
	 * exactly as declared.
	 */
	public static final long Error_USB_EP$_INVALID_READ_SIZE = 0x0300000D;
	public static final long Error_USB_NO_IR_PKT = 0x03000009;

	public static final long Error_USB_COINITIALIZEEX_FAIL = 0x03000029;
	public static final long Error_USB_INVALID_BOOT_PKT_TYPE = 0x03000027;
	public static final long Error_USB_COCREATCLSEENUMERATOR_FAIL = 0x0300002B;
	public static final long Error_USB_PKSCTRL_NL = 0x0300002D;
	public static final long Error_USB_INVALID_REGMODE = 0x0300002E;
	public static final long Error_USB_INVALID_REG_COUNT = 0x0300002F;

	public static final long Error_USB_COCREATEINSTANCE_FAIL = 0x0300003A;
	public static final long Error_USB_QUERY_INTERFACE_FAIL = 0x0300002C;
	/**
	 * Error_USB_NL_HANDLE is the only code that sets a bit in the second byte (0x03010001), so it
	 * stays distinct from Error_USB_WRITEFILE_FAIL and every other 0x03 code.
	 */
	public static final long Error_USB_NL_HANDLE = 0x03010001;
}
