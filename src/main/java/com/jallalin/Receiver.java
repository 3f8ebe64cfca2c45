/*
 * Drives one or two receiver chips and a tuner through a shared command bus. It turns requests for
 * tuning, lock status, error counts, stream data, PID filtering, UART and smart-card access into
 * register reads, register writes and bus commands. initializeDevice has to run first: it
 * identifies the chip and clock, boots firmware when none runs, programs the crystal, ADC and FCW
 * words, loads register scripts, and applies stream type, architecture and multiplier. It leaves
 * chipNumber, adcFrequency, fcw, architecture and streamType in fields that acquireChannel,
 * isLocked, controlPowerSaving and the statistic getters rely on. Most methods return a long error
 * code and stop at the first step whose result is above 0.
 */
package com.jallalin;

import android.content.Context;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;

import com.jallalin.bus.Cmd;
import com.jallalin.data.Firmware;
import com.jallalin.tuner.Afatech_SAMBA;

/**
 * Per-device state lives in instance fields, but all hardware access goes through the static cmd
 * and tuner. The static helpers (writeRegisters, readRegisters, the bit variants and the PID
 * methods) therefore work only after some Receiver has been constructed; until then cmd is null.
 */
public class Receiver {

    public static final String TAG = "Samba";


    /**
     * Number of entries in Standard_bandTable that setFrequency scans; a frequency outside all
     * three ranges gets band number 0xFF.
     */
    private static final int Standard_MAX_BAND = 3;

    /**
     * I2C address that initializeDevice writes to LINK register 0x4BFB when more than one chip is
     * used; a single chip gets 0 in that register instead.
     */
    private static final int Chip2_I2c_address = 0x3a;

    /**
     * Static, so every Receiver and every static helper share one bus object; constructing another
     * Receiver replaces it for all of them.
     */
    public static Cmd cmd;
    /**
     * Low-bit masks for field widths 1 to 8, indexed by width minus 1. REG_MASK reads entry len -
     * 1, so a width of 0 or above 8 throws ArrayIndexOutOfBoundsException.
     */
    private static final int Standard_bitMask[] = {0x00000001, 0x00000003, 0x00000007, 0x0000000f, 0x0000001f,
            0x0000003f, 0x0000007f, 0x000000ff,};

    /**
     * Crystal and ADC rate pairs, indexed by the 4-bit value initializeDevice reads from LINK
     * 0xD800, so only 0 and 1 are usable indices. Both entries start at zero and are filled only
     * for chip types 0x9135 and 0x9175. Being static, the filled values stay in place for every
     * later instance.
     */
    private static Type.ClockTable[] Standard_clockTable = {new Type.ClockTable(0, 0), new Type.ClockTable(0, 0),};

    /**
     * Inclusive frequency ranges for band numbers 0, 1 and 2, in the unit setFrequency receives.
     * The scan stops at the first match, so 300000, which ends range 0 and starts range 1, gets
     * band 0.
     */
    private static Type.BandTable[] Standard_bandTable = {new Type.BandTable(30000, 300000),
            new Type.BandTable(300000, 1000000), new Type.BandTable(1670000, 1680000),};
    /**
     * Tuner driver shared by every instance. setFrequency, initializeDevice, setStreamType,
     * setArchitecture and checkChipType read its tunerId, ifFrequency, inversion and script
     * tables.
     */
    private static Afatech_SAMBA tuner;

    /**
     * Seven register values per row, 21 rows indexed 0 to 20 by the register-set number the
     * channel maps produce. setFrequency writes byte j of the chosen row to its j-th target
     * register. The rows differ only in bytes 1 and 2.
     */
    private static final int SDRAM_Clock_Table[][] = {{0x65, 0x32, 0x80, 0x4, 0x4A, 0x48, 0x40},
            {0x65, 0x32, 0x78, 0x4, 0x4A, 0x48, 0x40}, {0x65, 0x32, 0x70, 0x4, 0x4A, 0x48, 0x40},
            {0x65, 0x32, 0x68, 0x4, 0x4A, 0x48, 0x40}, {0x65, 0x32, 0x60, 0x4, 0x4A, 0x48, 0x40},
            {0x65, 0x32, 0x58, 0x4, 0x4A, 0x48, 0x40}, {0x65, 0x32, 0x50, 0x4, 0x4A, 0x48, 0x40},
            {0x65, 0x32, 0x48, 0x4, 0x4A, 0x48, 0x40}, {0x65, 0x32, 0x40, 0x4, 0x4A, 0x48, 0x40},
            {0x65, 0x32, 0x38, 0x4, 0x4A, 0x48, 0x40}, {0x65, 0x32, 0x30, 0x4, 0x4A, 0x48, 0x40},
            {0x65, 0x32, 0x28, 0x4, 0x4A, 0x48, 0x40}, {0x65, 0x32, 0x20, 0x4, 0x4A, 0x48, 0x40},
            {0x65, 0x32, 0x18, 0x4, 0x4A, 0x48, 0x40}, {0x65, 0x32, 0x10, 0x4, 0x4A, 0x48, 0x40},
            {0x65, 0x32, 0x8, 0x4, 0x4A, 0x48, 0x40}, {0x65, 0x32, 0x0, 0x4, 0x4A, 0x48, 0x40},

            {0x65, 0x31, 0xF8, 0x4, 0x4A, 0x48, 0x40}, {0x65, 0x31, 0xF0, 0x4, 0x4A, 0x48, 0x40},
            {0x65, 0x31, 0xE8, 0x4, 0x4A, 0x48, 0x40}, {0x65, 0x31, 0xE0, 0x4, 0x4A, 0x48, 0x40},};
    /**
     * Register-set number for each terrestrial channel number: 70 entries for channels 0 to 69.
     * The terrestrial path in setFrequency yields channels 7 to 69, so its lookups start at index
     * 7.
     */
    private static final int Channel_RegisterSet_Map[] = {0, 0, 0, 0, 0, 0, 0,
            6, 3, 0, 5, 6,
            1, 0, 16, 14,
            14, 13, 13, 1,
            0, 19, 18, 9,
            18, 15, 14, 16,
            13, 20, 12, 1,
            0, 18, 17, 16,
            15, 14, 14, 14,
            13, 20, 6, 19,
            1, 16, 15, 15,
            14, 20, 7, 20,
            12, 18, 11, 16,
            0, 1, 1, 20,
            20, 20, 17, 19,
            17, 19, 16, 18,
            15, 15};
    /**
     * Register-set numbers for cable frequencies below 469000: 63 entries for channel numbers 0 to
     * 62, the range setFrequency clamps to on that path.
     */
    private static final int CATV_VBandChannel_RegisterSet_Map[] = {7, 2,
            7, 3, 13,
            8, 5, 20,
            17, 19, 16, 19,
            15, 17, 10, 3,
            7, 5, 2, 0,
            19, 18, 15, 12,
            11, 9, 8, 2,
            0, 1, 0, 19,
            18, 16, 15, 13,
            12, 20, 17, 11,
            18, 0, 5, 14,
            3, 19, 12, 4,
            11, 0, 3, 5,
            8, 20, 14, 15,
            14, 0, 16, 13,
            20, 18, 20,};

    /**
     * Register-set numbers for cable frequencies from 469000 up: 50 entries for channel numbers 0
     * to 49, the cap setFrequency applies on that path.
     */
    private static final int CATV_UBandChannel_RegisterSet_Map[] = {16, 14,
            14, 13, 13, 1,
            0, 19, 18, 9,
            18, 15, 14, 16,
            13, 20, 12, 1,
            0, 18, 17, 16,
            15, 14, 14, 14,
            13, 20, 6, 19,
            1, 16, 15, 15,
            14, 20, 7, 20,
            12, 18, 11, 16,
            0, 1, 1, 20,
            20, 20, 17, 19,};

    /**
     * ADC sample rate copied from Standard_clockTable by initializeDevice. selectBandwidth picks
     * its coefficient tables by this value, and computeFcw, computeAdc and programFcw divide by
     * it.
     */
    private long adcFrequency;
    /**
     * Cached by setArchitecture after all its writes succeed; isLocked, acquireChannel,
     * maskDcaOutput, controlPowerSaving and the statistic getters branch on it.
     */
    private Type.Architecture architecture;
    /**
     * Set only by setBurstSize. getDataLength and getDatagram switch on it, and switching on a
     * null enum throws NullPointerException, so setBurstSize must have succeeded before either is
     * called.
     */
    private Type.BurstSize burstSize;
    /**
     * Crystal rate from the same clock-table entry. initializeDevice multiplies it by 1000 before
     * converting it with computeCrystal.
     */
    private long crystalFrequency;
    /**
     * Last frequency control word written to register 0x29, set by initializeDevice and replaced
     * by setMultiplier. programFcw adds its shift to this cached value instead of reading the
     * register back.
     */
    private long fcw;
    /**
     * Firmware image, segment list and partition counts from Firmware, assigned by
     * initializeDevice except on chip 0x9135 version 2. While firmwareCodes is null, no download
     * happens.
     */
    private int[] firmwareCodes;
    private int[] firmwarePartitions;
    private Type.Segment[] firmwareSegments;
    /**
     * Script counts and address/value pairs handed to loadScript; when scripts is null,
     * initializeDevice skips script loading.
     */
    private int[] scriptSets;
    private Type.ValueSet[] scripts;
    /**
     * Cached by setStreamType so that controlPowerSaving can apply the same type again after a
     * power state change.
     */
    private Type.StreamType streamType;

    /**
     * Number of chips in use, set first thing by initializeDevice and used as the bound of nearly
     * every per-chip loop. The per-chip arrays below have two slots, so chip indices have to stay
     * below 2.
     */
    private int chipNumber = 0x00;
    /**
     * Last frequency each chip was tuned to. setFrequency updates it only after all its writes
     * succeed, and the getChannelModulation methods report it.
     */
    private int[] frequency = {642000, 642000};
    /**
     * Bandwidth that acquireChannel last recorded for each chip. setFrequency hands this value to
     * the tuner, so it has to be stored before setFrequency runs.
     */
    private int[] bandwidth = new int[2];
    /**
     * Set at the end of initializeDevice. setArchitecture masks DCA output and writes 0 to
     * register 0x00 only when this is true, so it skips those steps while initialization is still
     * running.
     */
    private boolean initialized = false;
    /**
     * True when the firmware reports a nonzero version or loadFirmware succeeded. The crystal, ADC
     * and FCW programming in initializeDevice runs only when it is set.
     */
    private boolean booted = false;
    /**
     * Set when getInterrupts sees bit 2 of LINK 0xF403 or getDatagram sees bit 7 of LINK 0xF448.
     * It is cleared after a successful data read.
     */
    private boolean dataReady = false;
    /**
     * Read by setStreamType and setArchitecture to choose between register branches. No method of
     * this class writes it, so its single slot keeps the value 0.
     */
    private int[] hostInterface = new int[1];
    /**
     * Per-chip lock and signal figures that isLocked and getStatistic fill. getStatistic hands out
     * these same objects, so later calls change what callers already hold.
     */
    private Type.Statistic[] statistic = {new Type.Statistic(true, true, 0, 0), new Type.Statistic(true, true, 0, 0)};

    /**
     * Builds a mask of len ones starting at bit pos: pos 4 with len 1 gives 0x01 << 4 = 0x10, and
     * pos 0 with len 3 gives 0x07.
     */
    private static int REG_MASK(int pos, int len) {
        return (Standard_bitMask[len - 1] << pos);
    }

    /**
     * Returns temp with the len-bit field at pos cleared and every other bit kept.
     */
    private static int REG_CLEAR(int temp, int pos, int len) {
        return (~(REG_MASK(pos, len)) & temp);
    }

    /**
     * Merges val into the field of temp: REG_CREATE(1, 0xA5, 4, 1) clears bit 4 of 0xA5 and ORs in
     * 0x10, giving 0xB5. val is shifted but not masked, so it has to fit in len bits or it spills
     * into higher bits.
     */
    private static int REG_CREATE(int val, int temp, int pos, int len) {
        return ((val << pos) | REG_CLEAR(temp, pos, len));
    }

    /**
     * Extracts a field as a right-aligned number: REG_GET(0xB5, 4, 1) is (0x10 & 0xB5) >> 4 = 1,
     * and REG_GET(0xB5, 0, 3) is 0xB5 & 7 = 5.
     */
    private static int REG_GET(int value, int pos, int len) {
        return ((REG_MASK(pos, len) & value) >> pos);
    }

    /**
     * Returns roughly a * 2^x / b as a fixed-point number with x fraction bits. One division takes
     * the whole part c; the loop then does binary long division on the remainder. Each pass tests
     * before it shifts, so for a remainder below b the first test always fails and the final shift
     * leaves bit 0 clear. Examples: a = 1, b = 2, x = 3 gives 4; a = 1, b = 3, x = 4 gives 4, not
     * 5. b must be nonzero whenever a is positive, or temp / b throws ArithmeticException.
     */
    private static long divider(long a, long b, long x) {

        long answer = 0;
        long temp = a;
        long c = 0;
        int i;

        // Only strictly larger values are split here. When a equals b it passes to the loop
        // unchanged, whose first test then supplies the whole 1, and the result is still 2^x.
        if (temp > b) {
            c = temp / b;
            temp -= c * b;
        }

        // A set bit in pass i is shifted x - i more times, so pass 1 yields the half bit at weight
        // 2^(x-1), pass 2 the quarter bit at 2^(x-2), and so on.
        for (i = 0; i < x; i++) {
            if (temp >= b) {
                answer++;
                temp -= b;
            }

            temp <<= 1;
            answer <<= 1;
        }

        // Places the whole part above the x fraction bits. With a = 12,000,000, b = 1,000,000 and
        // x = 19, the remainder is 0, so the answer is 12 << 19 = 6,291,456 (0x600000).
        answer += (c << x);

        return answer;
    }

    /**
     * Converts the crystal rate to a number with 19 fraction bits per 1,000,000 units.
     * initializeDevice passes crystalFrequency * 1000, so 12000 becomes 12,000,000 and then
     * 0x600000. Nothing here can fail, so the returned error is always 0.
     */
    private long computeCrystal(long crystalFrequency, long[] crystal) {
        long error = 0x00;

        crystal[0] = divider(crystalFrequency, 1000000, 19);

        return error;
    }

    /**
     * Applies the same 19-bit conversion to the ADC rate. 20,250,000 splits into 20 and a
     * remainder of 250,000, which is a quarter and adds 1 << 17. The result is 20 << 19 + 131,072
     * = 10,616,832 (0xA20000); initializeDevice writes its low three bytes to 0xF1CD.
     */
    private long computeAdc(long adcFrequency, long[] adc) {
        long error = 0x00;

        adc[0] = divider(adcFrequency, 1000000, 19);

        return error;
    }

    /**
     * Compute FCW
     */
    private long computeFcw(long adcFrequency, long ifFrequency, boolean inversion, long[] fcw) {
        // Folds the IF into the band from -adc/2 to +adc/2 and expresses its magnitude as a 23-bit
        // fraction of the ADC rate. It then applies the sign, halves the word when OFDM register
        // 0x45 reads 1, and keeps the low 23 bits as a two's-complement word. The register is read
        // from chip 0 whatever chip is being set up, and setMultiplier writes 0x45 before calling
        // this so that the new setting is seen.
        long error = 0x00;
        int adcMultiplier[] = new int[1];
        long adcFreq = adcFrequency;
        long ifFreq = ifFrequency;
        long adcFreqBy2 = adcFreq / 2;
        long adcFreqSample = ifFreq;
        long bfs;
        // Inversion negates the IF before folding, which ends up flipping the sign of the final
        // word.
        if (inversion) {
            ifFreq *= -1;
            adcFreqSample = ifFreq;
        }

        // bfs starts as the sign of the IF; the steps below work on its magnitude.
        if (adcFreqSample < 0) {
            bfs = -1;

            adcFreqSample *= -1;
        } else {
            bfs = 1;
        }

        // Subtracts the ADC rate until the magnitude is at most half of it: an IF of 15,000,000
        // against a rate of 20,250,000 becomes -5,250,000.
        while (adcFreqSample > adcFreqBy2)
            adcFreqSample = adcFreqSample - adcFreq;

        // A folded value at or above 0 flips bfs; a negative one keeps bfs and is made positive.
        // So a plain positive IF below half the rate ends with bfs = -1, while one that folded
        // below zero keeps bfs = 1.
        if (adcFreqSample >= 0) {
            bfs *= -1;
        } else {
            bfs *= 1;

            adcFreqSample *= -1;
        }

        // Example with IF 5,000,000, ADC 20,250,000 and no inversion: divider gives 2,071,260, and
        // bfs is -1, so the word becomes -2,071,260. When register 0x45 is not 1, masking to 23
        // bits yields 8,388,608 - 2,071,260 = 6,317,348 (0x606524).
        long controlWord = divider(adcFreqSample, adcFreq, 23);

        if (bfs == -1)
            controlWord *= bfs;

        if ((error = readRegisters(0, Type.Processor.Processor_OFDM, 0x45, 1, adcMultiplier)) > 0x00)
            return error;

        // Java division truncates toward zero and keeps the sign, so a halved negative word still
        // turns into its 23-bit two's-complement form under the mask below.
        if (adcMultiplier[0] == 1)
            controlWord /= 2;

        // Keeps 23 bits, which matches the three-byte writes whose top byte is limited to 0x7F.
        fcw[0] = (controlWord & 0x007FFFFF);

        return error;
    }

    /**
     * Adds a frequency shift to the cached FCW and writes the result to OFDM 0xF1A3, 0xF1A4 and
     * 0xF1A5, low byte first, stopping at the first failed write. The shift is scaled as shift *
     * 8192 / adcFrequency, rounded with an offset of adcFrequency / 2048, then multiplied by 1024,
     * so it moves in steps of 1024. A shift of 10,000 at 20,250,000 gives (81,920,000 + 9,887) /
     * 20,250,000 = 4, so 4,096 is added. this.fcw has to be set by initializeDevice or
     * setMultiplier first.
     */
    public long programFcw(int chip, long shift, long adcFrequency) {
        long fcw_shift;
        long temp;

        int temp0[] = new int[1];
        int temp1[] = new int[1];
        int temp2[] = new int[1];

        fcw_shift = shift * 1024 * 8;
        fcw_shift = (fcw_shift + (adcFrequency / 2048)) / adcFrequency;
        fcw_shift *= 1024;

        long error = 0x00, fcw;

        // Bits above 22 of the sum are dropped by the 0x7F mask on the third byte.
        fcw = this.fcw + fcw_shift;

        temp0[0] = (int) (fcw & 0x000000FF);
        temp = (fcw & 0x0000FF00) >> 0x08;
        temp1[0] = (int) temp;
        temp = (fcw & 0x007F0000) >> 0x10;
        temp2[0] = (int) temp;

        if ((error = writeRegisters(chip, Type.Processor.Processor_OFDM, 0xF1A3, 0x01, temp0)) > 0x00)
            return error;

        if ((error = writeRegisters(chip, Type.Processor.Processor_OFDM, 0xF1A4, 0x01, temp1)) > 0x00)
            return error;

        if ((error = writeRegisters(chip, Type.Processor.Processor_OFDM, 0xF1A5, 0x01, temp2)) > 0x00)
            return error;

        return error;
    }

    /**
     * Mask DCA Output
     */
    private long maskDcaOutput() {
        // Only with more than one chip in DCA architecture, clears bit 0 of OFDM 0xCFFF on every
        // chip and then waits 5 delay units. Otherwise it writes nothing and returns 0.
        // acquireChannel calls it between bandwidth and frequency setup, and setArchitecture calls
        // it once initialized is set.
        long error = 0x00;

        boolean dcaValid = false;

        if (chipNumber > 0x01)
            if (architecture == Type.Architecture.Architecture_DCA)
                dcaValid = true;

        if (dcaValid) {
            for (int i = 0x00; i < chipNumber; i++) {
                if ((error = writeRegisterBits(i, Type.Processor.Processor_OFDM, 0xCFFF, 0x00, 0x01, 0x00)) > 0x00)
                    return error;
            }

            User.delay(0x05);
        }

        return error;
    }

    /**
     * Passes every argument unchanged to the shared cmd and returns its error code.
     */
    private long sendCommand(int command, int chip, int processor, int writeBufferLength, int[] writeBuffer,
            int readBufferLength, int[] readBuffer) {

        return cmd.sendCommand(command, chip, processor, writeBufferLength, writeBuffer, readBufferLength, readBuffer);
    }

    /**
     * Selects proper bandwidth for the chosen ADC frequency
     */
    private long selectBandwidth(int chip, int bandwidth, long adcFrequency) {
        // Maps the bandwidth in kHz (5000, 6000, 7000 or 8000) to a Type.Bandwidth code and writes
        // it as two bits at 0xCFFF. It then loads the 24-byte table for the ADC rate at 0x011B and
        // builds a 36-byte coefficient block written at OFDM register 0x01. Any other bandwidth
        // returns Error_INVALID_BW before any register is touched. The parameter is reused to hold
        // the code, while acquireChannel stores its own kHz value.
        long error = 0x00;
        int ADC_buf_ptr[];

        int[] buffer = new int[36];

        // The two 24-byte tables: adcFrequency 20,250,000 selects the first, and every other rate
        // selects the second.
        int ADC_20250000[] = {0x5e, 0x45, 0x5b, 0x7f, 0x56, 0x6a, 0x4d, 0xc5, 0x2C, 0xf9, 0x2b, 0xa7, 0x29, 0x3a, 0x25,
                0x1b, 0x17, 0x01, 0x16, 0x53, 0x15, 0x16, 0x12, 0xfa};

        int ADC_20480000[] = {0x5f, 0x57, 0x5c, 0x89, 0x57, 0x65, 0x4e, 0xa8, 0x2D, 0x7c, 0x2C, 0x26, 0x29, 0xb2, 0x25,
                0x86, 0x17, 0x44, 0x16, 0x94, 0x15, 0x53, 0x13, 0x31,};

        int coeff1_2048Nu;
        int coeff1_4096Nu;
        int coeff1_8191Nu;
        int coeff1_8192Nu;
        int coeff1_8193Nu;
        int coeff2_2k;
        int coeff2_4k;
        int coeff2_8k;
        int bfsfcw_fftindex_ratio;
        int fftindex_bfsfcw_ratio;

        if (adcFrequency == 20250000) {
            ADC_buf_ptr = ADC_20250000;
        } else {
            ADC_buf_ptr = ADC_20480000;
        }

        if (bandwidth == 5000) {
            bandwidth = Type.Bandwidth.Bandwidth_5M;
        } else if (bandwidth == 6000) {
            bandwidth = Type.Bandwidth.Bandwidth_6M;
        } else if (bandwidth == 7000) {
            bandwidth = Type.Bandwidth.Bandwidth_7M;
        } else if (bandwidth == 8000) {
            bandwidth = Type.Bandwidth.Bandwidth_8M;
        } else
            return Error.Error_INVALID_BW;

        if ((error = writeRegisterBits(chip, Type.Processor.Processor_OFDM, 0xCFFF, 0x00, 0x02, bandwidth)) > 0x00)
            return error;

        if ((error = writeRegisters(chip, Type.Processor.Processor_OFDM, 0x011B, 0x18, ADC_buf_ptr)) > 0x00)
            return error;
        // Coefficient sets exist only for the two listed ADC rates; any other rate returns 0x37
        // after the two writes above.
        if (adcFrequency == 20250000) {
            coeff1_2048Nu = 53865943;
            coeff1_4096Nu = 26932971;
            coeff1_8191Nu = 13468130;
            coeff1_8192Nu = 13466486;
            coeff1_8193Nu = 13464842;
            coeff2_2k = 26932971;
            coeff2_4k = 13466486;
            coeff2_8k = 6733243;
            bfsfcw_fftindex_ratio = 638;
            fftindex_bfsfcw_ratio = 411;
        } else if (adcFrequency == 20480000) {

            coeff1_2048Nu = 53261003;
            coeff1_4096Nu = 26630502;
            coeff1_8191Nu = 13316876;
            coeff1_8192Nu = 13315251;
            coeff1_8193Nu = 13313626;
            coeff2_2k = 26630502;
            coeff2_4k = 13315251;
            coeff2_8k = 6657625;
            bfsfcw_fftindex_ratio = 645;
            fftindex_bfsfcw_ratio = 406;
        } else {
            return 0x37;
        }

        int[] tmp = new int[1];

        // Register 0x45 is the ADC multiplier flag that setMultiplier writes, read here from chip
        // 0 even when another chip is being set up. When it is 1, the eight coefficients are
        // halved, but the two ratios are not.
        if ((error = readRegisters(0, Type.Processor.Processor_OFDM, 0x45, 1, tmp)) > 0x00)
            return error;

        if (tmp[0] == 1) {
            coeff1_2048Nu /= 2;
            coeff1_4096Nu /= 2;
            coeff1_8191Nu /= 2;
            coeff1_8192Nu /= 2;
            coeff1_8193Nu /= 2;
            coeff2_2k /= 2;
            coeff2_4k /= 2;
            coeff2_8k /= 2;
        }

        // Each coefficient goes out as four bytes, high byte first. With 0x45 not 1, coeff1_2048Nu
        // = 53,865,943 is 0x0335EDD7, so buffer[0..3] become 0x03, 0x35, 0xED, 0xD7; the 0x3000000
        // mask keeps two bits of the top byte.
        int temp0 = coeff1_2048Nu & 0x000000FF;
        int temp1 = (coeff1_2048Nu & 0x0000FF00) >> 0x08;
        int temp2 = (coeff1_2048Nu & 0x00FF0000) >> 0x10;
        int temp3 = (coeff1_2048Nu & 0x3000000) >> 0x18;

        buffer[0x00] = temp3;
        buffer[0x01] = temp2;
        buffer[0x02] = temp1;
        buffer[0x03] = temp0;

        // The coeff2 values keep only one bit of their top byte (mask 0x1000000): 26,932,971 is
        // 0x019AF6EB and goes out as 0x01, 0x9A, 0xF6, 0xEB.
        temp0 = coeff2_2k & 0x000000FF;
        temp1 = (coeff2_2k & 0x0000FF00) >> 0x08;
        temp2 = (coeff2_2k & 0x00FF0000) >> 0x10;
        temp3 = (coeff2_2k & 0x1000000) >> 0x18;

        buffer[0x04] = temp3;
        buffer[0x05] = temp2;
        buffer[0x06] = temp1;
        buffer[0x07] = temp0;

        temp0 = coeff1_8191Nu & 0x000000FF;
        temp1 = (coeff1_8191Nu & 0x0000FF00) >> 0x08;
        temp2 = (coeff1_8191Nu & 0x00FFC000) >> 0x10;
        temp3 = (coeff1_8191Nu & 0x3000000) >> 0x18;
        buffer[0x08] = temp3;
        buffer[0x09] = temp2;
        buffer[0x0A] = temp1;
        buffer[0x0B] = temp0;

        temp0 = coeff1_8192Nu & 0x000000FF;
        temp1 = (coeff1_8192Nu & 0x0000FF00) >> 0x08;
        temp2 = (coeff1_8192Nu & 0x00FFC000) >> 0x10;
        temp3 = (coeff1_8192Nu & 0x3000000) >> 0x18;
        buffer[0x0C] = temp3;
        buffer[0x0D] = temp2;
        buffer[0x0E] = temp1;
        buffer[0x0F] = temp0;

        temp0 = coeff1_8193Nu & 0x000000FF;
        temp1 = (coeff1_8193Nu & 0x0000FF00) >> 0x08;
        temp2 = (coeff1_8193Nu & 0x00FFC000) >> 0x10;
        temp3 = (coeff1_8193Nu & 0x3000000) >> 0x18;
        buffer[0x10] = temp3;
        buffer[0x11] = temp2;
        buffer[0x12] = temp1;
        buffer[0x13] = temp0;

        temp0 = coeff2_8k & 0x000000FF;
        temp1 = (coeff2_8k & 0x0000FF00) >> 0x08;
        temp2 = (coeff2_8k & 0x00FF0000) >> 0x10;
        temp3 = (coeff2_8k & 0x1000000) >> 0x18;
        buffer[0x14] = temp3;
        buffer[0x15] = temp2;
        buffer[0x16] = temp1;
        buffer[0x17] = temp0;

        temp0 = coeff1_4096Nu & 0x000000FF;
        temp1 = (coeff1_4096Nu & 0x0000FF00) >> 0x08;
        temp2 = (coeff1_4096Nu & 0x00FF0000) >> 0x10;
        temp3 = (coeff1_4096Nu & 0x3000000) >> 0x18;
        buffer[0x18] = temp3;
        buffer[0x19] = temp2;
        buffer[0x1A] = temp1;
        buffer[0x1B] = temp0;

        temp0 = coeff2_4k & 0x000000FF;
        temp1 = (coeff2_4k & 0x0000FF00) >> 0x08;
        temp2 = (coeff2_4k & 0x00FF0000) >> 0x10;
        temp3 = (coeff2_4k & 0x1000000) >> 0x18;
        buffer[0x1C] = temp3;
        buffer[0x1D] = temp2;
        buffer[0x1E] = temp1;
        buffer[0x1F] = temp0;

        // The two ratios go out low byte first, unlike the coefficients: 638 is 0x027E, so
        // buffer[0x20] = 0x7E and buffer[0x21] = 0x02.
        temp0 = bfsfcw_fftindex_ratio & 0x000000FF;
        temp1 = (bfsfcw_fftindex_ratio & 0x0000FF00) >> 0x08;

        buffer[0x21] = temp1;
        buffer[0x20] = temp0;

        temp0 = fftindex_bfsfcw_ratio & 0x000000FF;
        temp1 = (fftindex_bfsfcw_ratio & 0x0000FF00) >> 0x08;

        buffer[0x23] = temp1;
        buffer[0x22] = temp0;

        // Block layout: the 2048, 2k, 8191, 8192, 8193, 8k, 4096 and 4k coefficients fill offsets
        // 0x00 to 0x1F, and the two ratios fill 0x20 to 0x23. All 36 (0x24) bytes go in one write
        // starting at register 0x01.
        if ((error = writeRegisters(chip, Type.Processor.Processor_OFDM, 0x01, 0x24, buffer)) > 0x00)
            return error;

        return error;
    }

    /**
     * Set proper frequency to the SAMBA tuner
     */
    private long setFrequency(int chip, int frequency) {
        // Tunes one chip. It clears OFDM 0x40, 0x47 and bit 0 of 0xF999, and records the band
        // number in 0x4B. When OFDM 0x01C6 reads 1, it also maps the frequency to a channel number
        // and writes the matching SDRAM_Clock_Table row. Then the tuner sets the frequency, 0 is
        // written to register 0x00, and only after that is the frequency stored in this.frequency.
        // It uses this.bandwidth[chip], which acquireChannel sets beforehand.
        long error = 0x00;
        int[] isSetSDRAMClock = new int[1];
        int[] isCATV = new int[1];
        int[] tmp = new int[1];
        tmp[0] = 0;

        // 0x47 is also the register isLocked clears and then polls for the values 1 and 2.
        if ((error = writeRegisters(chip, Type.Processor.Processor_OFDM, 0x40, 0x01, tmp)) > 0x00)
            return error;

        tmp[0] = 0;
        if ((error = writeRegisters(chip, Type.Processor.Processor_OFDM, 0x47, 0x01, tmp)) > 0x00)
            return error;

        if ((error = writeRegisterBits(chip, Type.Processor.Processor_OFDM, 0xF999, 0x00, 0x01, 0x00)) > 0x00)
            return error;

        // 0xFF marks a frequency outside all ranges and is written to 0x4B unchanged. Example:
        // 642000 lies in 300000 to 1000000, so its band is 1.
        int band = 0xff;
        for (int i = 0; i < Standard_MAX_BAND; i++) {
            if ((frequency >= Standard_bandTable[i].minimum) && (frequency <= Standard_bandTable[i].maximum)) {
                band = i;
                break;
            }
        }

        tmp[0] = band;
        if ((error = writeRegisters(chip, Type.Processor.Processor_OFDM, 0x4B, 0x01, tmp)) > 0x00)
            return error;

        // When 0x01C6 is not 1, the channel mapping and clock-table writes are skipped entirely.
        if ((error = readRegisters(chip, Type.Processor.Processor_OFDM, 0x01C6, 1, isSetSDRAMClock)) > 0x00)
            return error;

        if (isSetSDRAMClock[0] == 1) {

            if ((error = readRegisters(chip, Type.Processor.Processor_OFDM, 0x01DC, 1, isCATV)) > 0x00)
                return error;

            int channel_no;
            int register_set;

            // Cable path: channel centres are 6000 apart, at 93143 + 6000n below 469000 and at
            // 473143 + 6000n from 469000 up. The first pass below truncates to a channel and the
            // second rounds to the nearer centre.
            if (isCATV[0] == 1) {
                // Below 469000: 100,000 gives (100000 - 93143) / 6000 = 1, anything at or below
                // 93143 gives 0, and results above 62 are capped at 62.
                if (frequency < 469000) {
                    if (frequency > 93143) {
                        channel_no = (frequency - 93143) / 6000;
                    } else {
                        channel_no = 0;
                    }
                    if (channel_no > 62) {
                        channel_no = 62;
                    }
                } else if (frequency < 767143) {
                    // From 469000 up to 767142 the upper grid is used, with channel 0 for anything
                    // below its first centre at 473143. Higher frequencies take channel 49, the
                    // last entry of the upper map.
                    if (frequency < 473143) {
                        channel_no = 0;
                    } else {
                        channel_no = (frequency - 473143) / 6000;
                    }
                } else {
                    channel_no = 49;
                }

                // Rounding step, skipped at channel 62 or for frequencies at or below 93143. For
                // 104,500 the first pass gives 1: its centre 99,143 is 5,357 away while channel
                // 2's centre 105,143 is 643 away, so channel 2 is chosen. From 465143 up to 469000
                // the lower grid is set to 62.
                if ((channel_no < 62) && (frequency > 93143)) {
                    if (frequency < 469000) {
                        if (frequency < 465143) {
                            if ((frequency - (channel_no * 6000 + 93143)) > ((channel_no + 1) * 6000 + 93143 - frequency)) {
                                channel_no++;
                            }
                            if (channel_no > 62) {
                                channel_no = 62;
                            }
                        } else {
                            channel_no = 62;
                        }
                    } else {
                        // On the upper grid the rounded channel is capped at 49, and anything from
                        // 469000 up to 473143 gets channel 0.
                        if (frequency > 473143) {
                            if ((frequency - (channel_no * 6000 + 473143)) > ((channel_no + 1) * 6000 + 473143 - frequency)) {
                                channel_no++;
                            }
                            if (channel_no > 49) {
                                channel_no = 49;
                            }
                        } else {
                            channel_no = 0;
                        }
                    }
                }

                // Below 469000 the lower map (indices 0 to 62) is used, otherwise the upper map
                // (indices 0 to 49). For 104,500, CATV_VBandChannel_RegisterSet_Map[2] selects
                // register set 7.
                if (frequency < 469000) {
                    register_set = CATV_VBandChannel_RegisterSet_Map[channel_no];
                } else {
                    register_set = CATV_UBandChannel_RegisterSet_Map[channel_no];
                }
            } else {
                // Terrestrial path: channels 7 to 13 sit at 177143 + 6000(n - 7) below 400000, and
                // channels 14 and up at 473143 + 6000(n - 14) below 803147. Frequencies from
                // 803147 take channel 69, and below 177143 the channel is 7.
                if (frequency < 400000) {
                    if (frequency > 177143) {
                        channel_no = (frequency - 177143) / 6000 + 7;
                    } else {
                        channel_no = 7;
                    }
                    if (channel_no > 13) {
                        channel_no = 13;
                    }
                } else if (frequency < 803147) {
                    // Between 400000 and 473143 the channel is 14; above that, 474,000 gives
                    // (474000 - 473143) / 6000 + 14 = 14.
                    if (frequency < 473143) {
						/* can not be negative */
                        channel_no = 14;
                    } else {
                        channel_no = (frequency - 473143) / 6000 + 14;
                    }
                } else {
                    channel_no = 69;
                }

                // Rounding step, skipped at channel 69 or for frequencies at or below 177143.
                // 474,000 is 857 above channel 14's centre and 5,143 below channel 15's, so it
                // stays 14, and Channel_RegisterSet_Map[14] = 16 selects row 16. From 213143 up to
                // 400000 the channel is set to 13.
                if ((channel_no < 69) && (frequency > 177143)) {
                    if (frequency < 400000) {
                        if (frequency < 213143) {
                            if (frequency - ((channel_no - 7) * 6000 + 177143)
                                    > (channel_no - 7 + 1) * 6000 + 177143 - frequency) {
                                channel_no++;
                            }
                            if (channel_no > 13) {
                                channel_no = 13;
                            }
                        } else {
                            channel_no = 13;
                        }
                    } else {
                        // Above 473143 the channel rounds to the nearer centre, which can lift
                        // channel 68 to 69, the last map entry; from 400000 up to 473143 it is 14.
                        if (frequency > 473143) {
                            if ((frequency - ((channel_no - 14) * 6000 + 473143)) > ((channel_no - 14 + 1) * 6000 + 473143 - frequency)) {
                                channel_no++;
                            }
                        } else {
                            channel_no = 14;
                        }
                    }
                }
                register_set = Channel_RegisterSet_Map[channel_no];
            }

            // Writes byte j of the chosen row in turn, one single-byte write each, in row order,
            // stopping at the first failure.
            tmp[0] = SDRAM_Clock_Table[register_set][0];
            if ((error = writeRegisters(chip, Type.Processor.Processor_OFDM, 0xFB25, 0x01, tmp)) > 0x00)
                return error;

            tmp[0] = SDRAM_Clock_Table[register_set][1];
            if ((error = writeRegisters(chip, Type.Processor.Processor_OFDM, 0xFBB5, 0x01, tmp)) > 0x00)
                return error;

            tmp[0] = SDRAM_Clock_Table[register_set][2];
            if ((error = writeRegisters(chip, Type.Processor.Processor_OFDM, 0xFBB6, 0x01, tmp)) > 0x00)
                return error;

            tmp[0] = SDRAM_Clock_Table[register_set][3];
            if ((error = writeRegisters(chip, Type.Processor.Processor_OFDM, 0xFBB7, 0x01, tmp)) > 0x00)
                return error;

            tmp[0] = SDRAM_Clock_Table[register_set][4];
            if ((error = writeRegisters(chip, Type.Processor.Processor_OFDM, 0xFBB9, 0x01, tmp)) > 0x00)
                return error;

            tmp[0] = SDRAM_Clock_Table[register_set][5];
            if ((error = writeRegisters(chip, Type.Processor.Processor_OFDM, 0xFBB9, 0x01, tmp)) > 0x00)
                return error;

            tmp[0] = SDRAM_Clock_Table[register_set][6];
            if ((error = writeRegisters(chip, Type.Processor.Processor_OFDM, 0xFBBA, 0x01, tmp)) > 0x00)
                return error;
        }

        /* Offset the two chips slightly when more than one chip is used */
        if ((chipNumber > 1) && (chip == 0x00))
        {
            // With two or more chips, chip 0 is tuned 100 above and chip 1 100 below the requested
            // frequency; this.frequency still records the unshifted value.
            if ((error = tuner.SAMBA_set(chip, bandwidth[chip], frequency + 100)) > 0x00)
                return error;
        } else if ((chipNumber > 1) && (chip == 0x01))
        {
            if ((error = tuner.SAMBA_set(chip, bandwidth[chip], frequency - 100)) > 0x00)
                return error;
        } else {
            if ((error = tuner.SAMBA_set(chip, bandwidth[chip], frequency)) > 0x00)
                return error;
        }

        tmp[0] = 0;

        // Writing 0 to register 0x00 ends the sequence. isLocked and setArchitecture write the
        // same 0, and initializeDevice writes 1 there for SAMBA chips.
        if ((error = writeRegisters(chip, Type.Processor.Processor_OFDM, 0x00, 0x01, tmp)) > 0x00)
            return error;

        this.frequency[chip] = frequency;

        return error;
    }

    /**
     * Creates the bus and the tuner driver and stores them in static fields, replacing whatever an
     * earlier Receiver created. No register is touched here; initializeDevice does the hardware
     * setup.
     */
    public Receiver(UsbManager usbmanager, Context context, int device_filter) {
		/* Initialize command module */
        cmd = new Cmd(usbmanager, context, device_filter);

		/* Tuner Initialization */
        tuner = new Afatech_SAMBA();
    }

    /**
     * Downloads only the segments of the first partition, indices 0 up to firmwarePartitions[0],
     * at I2C speed setting 0x07. Each segment's codes start at the running offset. Type 0 segments
     * are bracketed by commands 0x24 and 0x25. Type 1 segments are sent with command 0x29. Other
     * types take their command word from their first two codes, high byte first.
     */
    public long loadFirmware(int[] firmwareCodes, Type.Segment[] firmwareSegments, int[] firmwarePartitions) {
        long error = 0x00;

        int firmwareLength;
        int command;
        int segmentIndex, beginPartition, endPartition;
        int version[] = new int[1];
        int firmwarelengthcount = 0x00;

        int i2cspeed[] = new int[1];
        // LINK 0xF103 gets User.User_I2C_SPEED for the download; initializeDevice writes 0x1A to
        // the same register once loading is done.
        i2cspeed[0] = User.User_I2C_SPEED;

        if ((error = writeRegisters(0, Type.Processor.Processor_LINK, 0xF103, 0x01, i2cspeed)) > 0x00) {
            return error;
        }

        int[] firmwareCodesPointer = firmwareCodes;

        beginPartition = 0x00;
        // firmwareSegments has to hold at least firmwarePartitions[0] entries, and the lengths of
        // those segments have to sum to no more than firmwareCodes.length, or System.arraycopy
        // throws.
        endPartition = firmwarePartitions[0];

        for (segmentIndex = beginPartition; segmentIndex < endPartition; segmentIndex++) {
            firmwareLength = firmwareSegments[segmentIndex].segmentLength;

            /* Firmware code */
            if (firmwareSegments[segmentIndex].segmentType == 0x00) {

                if ((error = sendCommand(Cmd.Command_FW_DOWNLOAD_BEGIN, 0, 0, 0x00, null, 0x00, null)) > 0x00)
                    return error;

                int[] firmwareCodesPointerTmp = new int[firmwareLength];

                System.arraycopy(firmwareCodesPointer, firmwarelengthcount, firmwareCodesPointerTmp, 0, firmwareLength);

                if ((error = cmd.loadFirmware(firmwareLength, firmwareCodesPointerTmp)) > 0x00)
                    return error;

                if ((error = sendCommand(Cmd.Command_FW_DOWNLOAD_END, 0, 0, 0x00, null, 0x00, null)) > 0x00)
                    return error;
            } else if (firmwareSegments[segmentIndex].segmentType == 0x01) {

                int[] firmwareCodesPointerTmp = new int[firmwareLength];

                System.arraycopy(firmwareCodesPointer, firmwarelengthcount, firmwareCodesPointerTmp, 0, firmwareLength);

                if ((error = sendCommand(Cmd.Command_SCATTER_WRITE, 0, 0, firmwareLength, firmwareCodesPointerTmp, 0x00, null)) > 0x00)
                    return error;
            } else {

                // Everything after the two command codes is the payload. A segment of this kind
                // with fewer than two codes makes the array size negative, which throws
                // NegativeArraySizeException.
                command = (firmwareCodesPointer[firmwarelengthcount] << 8) + firmwareCodesPointer[firmwarelengthcount + 0x01];

                int[] firmwareCodesPointer2 = new int[firmwareLength - 0x02];
                System.arraycopy(firmwareCodesPointer, firmwarelengthcount + 0x02, firmwareCodesPointer2, 0, firmwareLength - 0x02);

                if ((error = sendCommand(command, 0, 0, firmwareLength - 0x02, firmwareCodesPointer2, 0x00, null)) > 0x00)
                    return error;
            }

            // Offset into firmwareCodes of the next segment. It advances by every segment's
            // length, whatever the segment's type.
            firmwarelengthcount += firmwareLength;

        }

        // After the segments, Command_BOOT is sent and a 10-unit delay separates it from the
        // version query. A version of 0 is reported as Error_BOOT_FAIL.
        if ((error = sendCommand(Cmd.Command_BOOT, 0, 0, 0x00, null, 0x00, null)) > 0x00)
            return error;

        User.delay(0x0A);

        error = getFirmwareVersion(Type.Processor.Processor_LINK, version);

        if (error > 0x00)
            return 0x00;

        if (version[0] == 0x00)

            error = Error.Error_BOOT_FAIL;

        return error;
    }

    /**
     * Load Script to the chipset
     */
    public long loadScript(Type.StreamType streamType, int[] scriptSets, Type.ValueSet[] scripts,
            int[] tunerScriptSets, Type.ValueSet[] tunerScripts) {
        // Writes two address/value script lists to OFDM registers on each chip, merging runs of
        // consecutive addresses into writes of up to 20 values. When OFDM 0x4D is nonzero, chip
        // 0's 0x4E is set to 1 before the scripts and back to 0 after, and with two chips only
        // chip 0 receives them. For the tuner lists, the second set replaces the first when it
        // exists, has the same length, and LINK 0x1222 and 0x384F do not read 0xF8 and 0xEA
        // together.
        long error = 0x00;
        int chip, i, j;
        int tunerAddrTemp;
        int tunerAddr;
        int value1[] = new int[1];
        int value2[] = new int[1];
        int bufferLens = 1;

        int[] buffer = new int[0x14];

        int beginScript;
        int endScript;
        int numOfChip;

        int supportRelay[] = new int[1];

        if ((error = readRegisters(0, Type.Processor.Processor_OFDM, 0x4D, 0x01, supportRelay)) > 0x00)
            return error;

        if (supportRelay[0] > 0 && chipNumber == 2) {
            numOfChip = 1;
        } else {
            numOfChip = chipNumber;

        }

        if (supportRelay[0] > 0) {
            int[] tmp = new int[1];
            tmp[0] = 1;
            if ((error = writeRegisters(0, Type.Processor.Processor_OFDM, 0x4E, 0x01, tmp)) > 0x00) {
                return error;
            }
        }

        // Only the first scriptSets[0] entries are sent; nothing happens when that count is 0 or
        // scripts is null.
        if ((scriptSets[0] != 0) && (scripts != null)) {
            i = 0;

            beginScript = i;
            i += scriptSets[0];
            endScript = i;

            for (chip = 0; chip < numOfChip; chip++) {
                for (i = beginScript; i < endScript; i++) {
                    j = i;
                    tunerAddrTemp = scripts[i].address;
                    tunerAddr = tunerAddrTemp;
                    buffer[0] = scripts[j].value;

                    /* Merge consecutive addresses into one write */
                    while ((j < endScript - 1) && (bufferLens < 0x14)) {
                        // Example: addresses 0x100, 0x101, 0x102 and 0x200 produce one 3-value
                        // write at 0x100 and one 1-value write at 0x200. A run also stops at 20
                        // values (0x14, the buffer size) or at the end of the set.
                        tunerAddrTemp++;
                        if (tunerAddrTemp == scripts[j + 1].address) {
                            buffer[bufferLens] = scripts[j + 1].value;

                            bufferLens++;
                            j++;
                        } else
                            break;
                    }

                    // i jumps to the last merged entry, so the i++ of the for loop resumes at the
                    // first entry not yet written.
                    i = j;

                    if ((error = writeRegisters(chip, Type.Processor.Processor_OFDM, tunerAddr, bufferLens, buffer)) > 0x00)
                        return error;

                    // bufferLens has to go back to 1 before the next group, because it is also the
                    // count handed to writeRegisters.
                    bufferLens = 1;
                }
            }
        }

        if ((error = readRegisters(0, Type.Processor.Processor_LINK, 0x1222, 1, value1)) > 0x00)
            return error;

        if ((error = readRegisters(0, Type.Processor.Processor_LINK, 0x384F, 1, value2)) > 0x00)
            return error;

        if ((tunerScriptSets[0] != 0) && (tunerScripts != null)) {

            i = 0;

            // Example: tunerScriptSets {10, 10} with either register differing selects entries 10
            // to 19; otherwise entries 0 to 9 are used. The length check keeps a one-element array
            // on the first set.
            if ((tunerScriptSets.length > 1) && (tunerScriptSets[1] == tunerScriptSets[0])
                    && (value1[0] != 0xf8 || value2[0] != 0xea))
            {
                i += tunerScriptSets[0];
                beginScript = i;
                i += tunerScriptSets[1];
                endScript = i;
            } else {
                beginScript = i;
                i += tunerScriptSets[0];
                endScript = i;

            }

            for (chip = 0; chip < numOfChip; chip++) {
                for (i = beginScript; i < endScript; i++) {
                    j = i;
                    tunerAddrTemp = tunerScripts[i].address;
                    tunerAddr = tunerAddrTemp;
                    buffer[0] = tunerScripts[j].value;

                    while ((j < endScript - 1) && (bufferLens < 0x14)) {
                        tunerAddrTemp++;
                        if (tunerAddrTemp == tunerScripts[j + 1].address) {
                            buffer[bufferLens] = tunerScripts[j + 1].value;

                            bufferLens++;
                            j++;
                        } else
                            break;
                    }

                    i = j;

                    if ((error = writeRegisters(chip, Type.Processor.Processor_OFDM, tunerAddr, bufferLens, buffer)) > 0x00) {
                        return error;
                    }

                    bufferLens = 1;
                }
            }
        }
        // A new int array holds 0, so this restores chip 0's 0x4E after both lists have been
        // written.
        if (supportRelay[0] > 0) {
            int[] tmp = new int[1];
            if ((error = writeRegisters(0, Type.Processor.Processor_OFDM, 0x4E, 0x01, tmp)) > 0x00) {
                return error;
            }
        }
        return error;
    }

    /**
     * Write data to register
     */
    public static long writeRegisters(int chip, int processor, int registerAddress, int buffer_length, int[] buffer) {
        // Chooses the address width passed to cmd. Processor value 0 gets a one-byte address for
        // registers up to 0xFF and two bytes above that, so 0x45 goes as one byte and 0x011B as
        // two. Any other processor always gets two.
        int registerAddressLength;

        if (processor == 0x00) {
            if (registerAddress > 0xFF)
                registerAddressLength = 2;
            else
                registerAddressLength = 1;
        } else
            registerAddressLength = 2;

        return cmd.writeRegisters(chip, processor, registerAddress, registerAddressLength, buffer_length, buffer);
    }

    /**
     * Write Generic data
     */
    public long writeGenericRegisters(int chip, int interfaceIndex, int slaveAddress, int bufferLen, int[] buffer) {
        // Sends Command_GENERIC_WRITE with a three-value header (length, interface index, slave
        // address) followed by bufferLen data values. The staging array holds 256 values, so a
        // bufferLen above 253 throws ArrayIndexOutOfBoundsException, and buffer has to hold at
        // least bufferLen values.
        long error = 0x00;

        int[] writeBuffer = new int[0x100];

        writeBuffer[0] = bufferLen;
        writeBuffer[1] = interfaceIndex;
        writeBuffer[2] = slaveAddress;

        for (int i = 0; i < bufferLen; i++)
            writeBuffer[i + 3] = buffer[i];

        if ((error = sendCommand(Cmd.Command_GENERIC_WRITE, chip, 0, bufferLen + 3, writeBuffer, 0x00, null)) > 0x00)
            return error;

        return error;
    }

    /**
     * Write EEPROM data
     */
    public long writeEepromValues(int chip, int registerAddress, int bufferLen, int[] buffer) {
        // The EEPROM address is fixed at 0x01 with a one-byte register address; only register,
        // length and data come from the caller.
        int eepromAddress = 0x01, registerAddressLength = 0x01;
        return cmd.writeEepromValues(chip, eepromAddress, registerAddress, registerAddressLength, bufferLen, buffer);
    }

    /**
     * Update register data
     */
    public static long writeRegisterBits(int chip, int processor, int registerAddress, int position, int length,
            int value) {
        // Width 8 writes value as the whole byte and ignores position. Any other width reads the
        // byte, merges value with REG_CREATE and writes it back as two separate transfers, so a
        // failed read leaves the register untouched. Example: setting bit 4 to 1 on a register
        // holding 0xA5 writes 0xB5. Address width follows the same rule as writeRegisters.
        long error = 0x00;
        int registerAddressLength;
        int[] buffer = {value};

        if (processor == 0x00) {
            if (registerAddress > 0xFF)
                registerAddressLength = 2;
            else
                registerAddressLength = 1;
        } else
            registerAddressLength = 2;

        if (length == 8) {
            if ((error = cmd.writeRegisters(chip, processor, registerAddress, registerAddressLength, 1, buffer)) > 0x00) {
                return error;
            }
        } else {
            if ((error = cmd.readRegisters(chip, processor, registerAddress, registerAddressLength, 1, buffer)) > 0x00)
                return error;

            buffer[0] = REG_CREATE(value, buffer[0], position, length);

            error = cmd.writeRegisters(chip, processor, registerAddress, registerAddressLength, 1, buffer);
        }

        return error;
    }

    /**
     * Read data from register
     */
    public static long readRegisters(int chip, int processor, int registerAddress, int bufferLen, int[] buffer) {
        int registerAddressLength;

        if (processor == 0) {
            if (registerAddress > 0xFF)
                registerAddressLength = 2;
            else
                registerAddressLength = 1;
        } else
            registerAddressLength = 2;

        return cmd.readRegisters(chip, processor, registerAddress, registerAddressLength, bufferLen, buffer);
    }

    /**
     * Read Generic data
     */
    public long readGenericRegisters(int chip, int interfaceIndex, int slaveAddress, int bufferLen, int[] buffer) {
        // Sends the three-value header of Command_GENERIC_READ and receives bufferLen values
        // directly into buffer.
        int[] writeBuffer = new int[0x03];

        writeBuffer[0] = bufferLen;
        writeBuffer[1] = interfaceIndex;
        writeBuffer[2] = slaveAddress;

        long error;
        if ((error = sendCommand(Cmd.Command_GENERIC_READ, chip, 0, 0x03, writeBuffer, bufferLen, buffer)) > 0x00) {
            return error;
        }

        return error;
    }

    /**
     * Read EEPROM data
     */
    public long readEepromValues(int chip, int registerAddress, int bufferLen, int[] buffer) {
        // Read counterpart of writeEepromValues, with the same fixed EEPROM address 0x01 and
        // one-byte register address.
        int eepromAddress = 0x01, registerAddressLength = 0x01;
        return cmd.readEepromValues(chip, eepromAddress, registerAddress, registerAddressLength, bufferLen, buffer);
    }

    /**
     * Read register data
     */
    public static long readRegisterBits(int chip, int processor, int registerAddress, int position, int length,
            int[] value) {
        // Reads one byte into value[0]. For widths other than 8, the byte is replaced by the field
        // REG_GET extracts; with width 8, position is ignored and the whole byte is returned.
        int registerAddressLength;
        long error;

        if (processor == 0x00) {
            if (registerAddress > 0xFF)
                registerAddressLength = 2;
            else
                registerAddressLength = 1;
        } else
            registerAddressLength = 2;

        if ((error = cmd.readRegisters(chip, processor, registerAddress, registerAddressLength, 1, value)) > 0x00) {
            return error;
        }
        if (length != 8) {
            value[0] = REG_GET(value[0], position, length);
        }

        return error;
    }

    /**
     * Retrieve Firmware Version
     */
    public long getFirmwareVersion(int processor, int[] version) {
        // A failed read of LINK 0x1222 returns before any query is sent. Command_QUERYINFO goes
        // out with a one-value request of 1, and the four reply bytes are assembled high byte
        // first: 0x01, 0x02, 0x03, 0x04 give 0x01020304. A first byte of 0x80 or more makes the
        // int negative, and four 0xFF bytes give -1, the value reboot compares with 0xFFFFFFFF.
        int[] writeBuffer = new int[0x01];
        int[] readBuffer = new int[0x04];
        int[] value = new int[1];
        long error;

        if ((error = readRegisters(0, Type.Processor.Processor_LINK, 0x1222, 1, value)) > 0x00)
            return error;

        writeBuffer[0] = 1;

        if ((error = sendCommand(Cmd.Command_QUERYINFO, 0, processor, 1, writeBuffer, 4, readBuffer)) > 0x00) {
            return error;
        }

        version[0] = (readBuffer[0] << 24) + (readBuffer[1] << 16) + (readBuffer[2] << 8) + readBuffer[3];

        return error;
    }

    /**
     * Reads seven bytes from OFDM 0x32, each count low byte first: bytes 0-1 are the abort count,
     * bytes 2-4 the error count and bytes 5-6 the packet count. The bit count is packets * 204 *
     * 8, so 100 packets give 163,200 bits. With a packet count of 0 it reports 1 error in 2 bits
     * and an abort count of 1000. postErrorCount and postBitCount are zeroed before the read, but
     * abortCount is not.
     */
    private long getPostVitBer(int chip, long[] postErrorCount, long[] postBitCount, long[] abortCount) {
        long error = 0x00, errorCount, bitCount, abort;
        int buffer[] = new int[7];

        postErrorCount[0] = 0x00;
        postBitCount[0] = 0x00;

        if ((error = readRegisters(chip, Type.Processor.Processor_OFDM, 0x32, 7, buffer)) > 0x00)
            return error;


        abort = (buffer[1] << 8) + buffer[0];
        // Example: bytes 2 to 4 reading 0x05, 0x01, 0x00 give 0x000105 = 261 errors.
        errorCount = (buffer[4] << 16) + (buffer[3] << 8) + buffer[2];
        bitCount = (buffer[6] << 8) + buffer[5];



        if (bitCount == 0x00) {
            postErrorCount[0] = 1;
            postBitCount[0] = 2;
            abortCount[0] = 1000;
            return error;
        }
        abortCount[0] = abort;

        if (bitCount == 0x00) {
            postErrorCount[0] = 1;
            postBitCount[0] = 2;
        } else {
            postErrorCount[0] = errorCount;
            postBitCount[0] = (204 * bitCount * 8);
        }

        return error;
    }

    /**
     * Same layout, scaling and zero-count fallback as getPostVitBer, read from OFDM 0xF3 for layer
     * B.
     */
    private long getPostVitBer_LayerB(int chip, long[] postErrorCount, long[] postBitCount, long[] abortCount) {
        long error = 0x00, errorCount, bitCount,abort;
        int buffer[] = new int[7];

        postErrorCount[0] = 0x00;
        postBitCount[0] = 0x00;

        if ((error = readRegisters(chip, Type.Processor.Processor_OFDM, 0xF3, 7, buffer)) > 0x00)
            return error;


        abort = (buffer[1] << 8) + buffer[0];
        errorCount = (buffer[4] << 16) + (buffer[3] << 8) + buffer[2];
        bitCount = (buffer[6] << 8) + buffer[5];



        if (bitCount == 0x00) {
            postErrorCount[0] = 1;
            postBitCount[0] = 2;
            abortCount[0] = 1000;
            return error;
        }
        abortCount[0] = abort;

        if (bitCount == 0x00) {
            postErrorCount[0] = 1;
            postBitCount[0] = 2;
        } else {
            postErrorCount[0] = errorCount;
            postBitCount[0] = (204 * bitCount * 8);
        }

        return error;
    }

    /**
     * Same layout, scaling and zero-count fallback as getPostVitBer, read from OFDM 0xFC for layer
     * C.
     */
    private long getPostVitBer_LayerC(int chip, long[] postErrorCount, long[] postBitCount, long[] abortCount) {
        long error = 0x00, errorCount, bitCount,abort;
        int buffer[] = new int[7];

        postErrorCount[0] = 0x00;
        postBitCount[0] = 0x00;

        if ((error = readRegisters(chip, Type.Processor.Processor_OFDM, 0xFC, 7, buffer)) > 0x00)
            return error;


        abort = (buffer[1] << 8) + buffer[0];
        errorCount = (buffer[4] << 16) + (buffer[3] << 8) + buffer[2];
        bitCount = (buffer[6] << 8) + buffer[5];



        if (bitCount == 0x00) {
            postErrorCount[0] = 1;
            postBitCount[0] = 2;
            abortCount[0] = 1000;
            return error;
        }
        abortCount[0] = abort;

        if (bitCount == 0x00) {
            postErrorCount[0] = 1;
            postBitCount[0] = 2;
        } else {
            postErrorCount[0] = errorCount;
            postBitCount[0] = (204 * bitCount * 8);
        }

        return error;
    }

    /**
     * Writes the super-frame count to 0x39, the register setViterbiRange_LayerC and
     * setViterbiRange also write. Then packetUnit goes to 0xFA and packetUnit >> 8 to 0xFB.
     */
    private long setViterbiRange_LayerB(int chip, int superFrameCount, int packetUnit) {
        long error = 0x00;
        int[] temp = new int[1];
        int[] temp0 = new int[1];
        int[] temp1 = new int[1];
        temp[0] = superFrameCount;
        if ((error = writeRegisters(chip, Type.Processor.Processor_OFDM, 0x39, 0x01, temp)) > 0x00)
            return error;

        temp0[0] = packetUnit;
        temp1[0] = packetUnit >> 8;
        if ((error = writeRegisters(chip, Type.Processor.Processor_OFDM, 0xFA, 0x01, temp0)) > 0x00)
            return error;
        if ((error = writeRegisters(chip, Type.Processor.Processor_OFDM, 0xFB, 0x01, temp1)) > 0x00)
            return error;

        return error;
    }

    /**
     * Writes the shared super-frame count to 0x39, then packetUnit to 0x103 and packetUnit >> 8 to
     * 0x104.
     */
    private long setViterbiRange_LayerC(int chip, int superFrameCount, int packetUnit) {
        long error = 0x00;
        int[] temp = new int[1];
        int[] temp0 = new int[1];
        int[] temp1 = new int[1];
        temp[0] = superFrameCount;
        if ((error = writeRegisters(chip, Type.Processor.Processor_OFDM, 0x39, 0x01, temp)) > 0x00)
            return error;

        temp0[0] = packetUnit;
        temp1[0] = packetUnit >> 8;
        if ((error = writeRegisters(chip, Type.Processor.Processor_OFDM, 0x103, 0x01, temp0)) > 0x00)
            return error;
        if ((error = writeRegisters(chip, Type.Processor.Processor_OFDM, 0x104, 0x01, temp1)) > 0x00)
            return error;

        return error;
    }

    /**
     * Reads the frame count from 0x39 and the packet unit from 0xF8 (low) and 0xF9 (high): 0x10
     * and 0x02 give 0x0210 = 528.
     */
    private long getViterbiRange_LayerB(int chip, int[] frameCount, int[] packetUnit) {
        long error = 0x00;
        int[] temp0 = new int[1];
        int[] temp1 = new int[1];

        if ((error = readRegisters(chip, Type.Processor.Processor_OFDM, 0x39, 0x01, frameCount)) > 0x00)
            return error;

        if ((error = readRegisters(chip, Type.Processor.Processor_OFDM, 0xF8, 0x01, temp0)) > 0x00)
            return error;

        if ((error = readRegisters(chip, Type.Processor.Processor_OFDM, 0xF9, 0x01, temp1)) > 0x00)
            return error;

        packetUnit[0] = (temp1[0] << 8) + temp0[0];

        return error;
    }

    /**
     * Reads the frame count from 0x39 and the packet unit from 0x101 (low) and 0x102 (high),
     * combined as in the layer B version.
     */
    private long getViterbiRange_LayerC(int chip, int[] frameCount, int[] packetUnit) {
        long error = 0x00;
        int[] temp0 = new int[1];
        int[] temp1 = new int[1];

        if ((error = readRegisters(chip, Type.Processor.Processor_OFDM, 0x39, 0x01, frameCount)) > 0x00)
            return error;

        if ((error = readRegisters(chip, Type.Processor.Processor_OFDM, 0x101, 0x01, temp0)) > 0x00)
            return error;

        if ((error = readRegisters(chip, Type.Processor.Processor_OFDM, 0x102, 0x01, temp1)) > 0x00)
            return error;

        packetUnit[0] = (temp1[0] << 8) + temp0[0];

        return error;
    }

    /**
     * Reads layer B's constellation from 3 bits of 0xF907 and its code rate from 3 bits of 0xF908,
     * copying the rate to both high and low. It then reads the guard interval, transmission mode
     * and bandwidth fields that getChannelModulation also reads, and adds the cached frequency.
     * channelModulation[0] must already hold an object; fields read before a failure stay updated.
     */
    private long getChannelModulation_LayerB(int chip, Type.ChannelModulation[] channelModulation) {
        long error = 0x00;
        int modulation[] = new int[1];

        if ((error = readRegisterBits(chip, Type.Processor.Processor_OFDM, 0xF907, 0x00, 0x03, modulation)) > 0x00)
            return error;

        channelModulation[0].constellation = modulation[0];

        if ((error = readRegisterBits(chip, Type.Processor.Processor_OFDM, 0xF908, 0x00, 0x03, modulation)) > 0x00)
            return error;

        channelModulation[0].highCodeRate = modulation[0];
        channelModulation[0].lowCodeRate = modulation[0];

        if ((error = readRegisterBits(chip, Type.Processor.Processor_OFDM, 0xF901, 0x00, 0x02, modulation)) > 0x00)
            return error;

        channelModulation[0].interval = modulation[0];

        if ((error = readRegisterBits(chip, Type.Processor.Processor_OFDM, 0xF900, 0x00, 0x02, modulation)) > 0x00)
            return error;

        channelModulation[0].transmissionMode = modulation[0];

        if ((error = readRegisterBits(chip, Type.Processor.Processor_OFDM, 0xCFFF, 0x00, 0x02, modulation)) > 0x00)
            return error;

        channelModulation[0].bandwidth = modulation[0];

        channelModulation[0].frequency = frequency[chip];

        return error;
    }

    /**
     * Layer C counterpart of getChannelModulation_LayerB, taking constellation and code rate from
     * 3-bit fields of 0xF90B and 0xF90C.
     */
    private long getChannelModulation_LayerC(int chip, Type.ChannelModulation[] channelModulation) {
        long error = 0x00;
        int modulation[] = new int[1];

        if ((error = readRegisterBits(chip, Type.Processor.Processor_OFDM, 0xF90B, 0x00, 0x03, modulation)) > 0x00)
            return error;

        channelModulation[0].constellation = modulation[0];

        if ((error = readRegisterBits(chip, Type.Processor.Processor_OFDM, 0xF90C, 0x00, 0x03, modulation)) > 0x00)
            return error;

        channelModulation[0].highCodeRate = modulation[0];
        channelModulation[0].lowCodeRate = modulation[0];

        if ((error = readRegisterBits(chip, Type.Processor.Processor_OFDM, 0xF901, 0x00, 0x02, modulation)) > 0x00)
            return error;

        channelModulation[0].interval = modulation[0];

        if ((error = readRegisterBits(chip, Type.Processor.Processor_OFDM, 0xF900, 0x00, 0x02, modulation)) > 0x00)
            return error;

        channelModulation[0].transmissionMode = modulation[0];

        if ((error = readRegisterBits(chip, Type.Processor.Processor_OFDM, 0xCFFF, 0x00, 0x02, modulation)) > 0x00)
            return error;

        channelModulation[0].bandwidth = modulation[0];

        channelModulation[0].frequency = frequency[chip];

        return error;
    }

    /**
     * Get signal quality
     */
    public long getSignalQuality(int chip, int[] quality) {
        // Returns the raw byte of OFDM 0x49 in quality[0], without scaling.
        long error;

        if ((error = readRegisters(chip, Type.Processor.Processor_OFDM, 0x49, 0x01, quality)) > 0x00)
            return error;

        return error;
    }

    /**
     * Get signal strength
     */
    public long getSignalStrength(int chip, int[] strength) {

        // Returns the raw byte of OFDM 0x013E in strength[0], without scaling.
        long error;

        if ((error = readRegisters(chip, Type.Processor.Processor_OFDM, 0x013E, 0x01, strength)) > 0x00)
            return error;

        return error;
    }

    /**
     * Get signal strength in dbm
     */
    public long getSignalStrengthDbm(int chip, int[] strengthDbm) {
        // Subtracts 100 from the byte in OFDM 0x013F: a reading of 40 gives -60.
        long error;
        int[] temp = new int[1];

        if ((error = readRegisters(chip, Type.Processor.Processor_OFDM, 0x013F, 0x01, temp)) > 0x00) {
            return error;
        }
        strengthDbm[0] = temp[0] - 100;


        return error;
    }

    /**
     * Writes the table one byte at a time, starting at the address formed from LINK 0x4A95 (high
     * byte) and 0x4A96 (low byte); 0x12 and 0x34 put entry i at 0x1234 + i. A base of 0 skips the
     * writes and returns 0. table has to hold at least tableLengths values.
     */
    public long loadIrTable(int tableLengths, int[] table) {
        long error = 0x00;
        int i, registerBase;
        int[] baseHigh = new int[1];
        int[] baseLow = new int[1];

        if ((error = readRegisters(0, Type.Processor.Processor_LINK, 0x4A95, 0x01, baseHigh)) > 0x00)
            return error;

        if ((error = readRegisters(0, Type.Processor.Processor_LINK, 0x4A96, 0x01, baseLow)) > 0x00)
            return error;

        registerBase = (baseHigh[0] << 8) + baseLow[0];

        if (registerBase > 0x00) {
            for (i = 0x00; i < tableLengths; i++) {
                int[] tmp = new int[1];
                tmp[0] = table[i];
                if ((error = writeRegisters(0, Type.Processor.Processor_LINK, registerBase + i, 0x01, tmp)) > 0x00)
                    return error;
            }
        }

        return error;
    }

    /**
     * Initialize Device
     */
    public long initializeDevice(int chip_Number, int sawBandwidth, Type.StreamType streamType, Type.Architecture architecture) {
        // Runs the setup steps in a fixed order. It identifies the chip and clock, sets the second
        // chip's bus address, and downloads firmware if none runs. It then programs the crystal,
        // ADC and FCW words, loads scripts, opens the SAMBA tuner on chip types that need it, and
        // applies stream type, architecture and default registers. chipNumber is stored first
        // because every later loop and helper uses it. Any failing step returns at once and leaves
        // initialized false.
        long error = 0x00;
        int chip;
        int buffer[] = new int[4];
        int version;
        long longbuf[] = new long[1];
        int clocknum;

        chipNumber = chip_Number;
        int chip_Type;
        int chip_version;

        // LINK 0x1222 holds the chip version, and 0x1223 to 0x1224 hold the chip type low byte
        // first, so 0x35 and 0x91 read as 0x9135.
        if ((error = readRegisters(0, Type.Processor.Processor_LINK, 0x1222, 1, buffer)) > 0x00)
            return error;

        chip_version = buffer[0];
        int chipInfo[] = new int[2];
        if ((error = readRegisters(0, Type.Processor.Processor_LINK, 0x1223, 2, chipInfo)) > 0x00)
            return error;

        chip_Type = (chipInfo[1] << 8) | chipInfo[0];
        // Only these two chip types get clock-table values. For other types both entries stay 0,
        // and crystalFrequency and adcFrequency become 0.
        if (chip_Type == 0x9135 || chip_Type == 0x9175) {
            Standard_clockTable[0].crystalFrequency = 12000;
            Standard_clockTable[0].adcFrequency = 20250000;

            Standard_clockTable[1].crystalFrequency = 20480;
            Standard_clockTable[1].adcFrequency = 20480000;
        }

        // A nonzero firmware version means firmware is already running, so the download further
        // down is skipped.
        if ((error = getFirmwareVersion(Type.Processor.Processor_LINK, buffer)) > 0x00)
            return error;

        version = buffer[0];

        if (version != 0x00)
            booted = true;
        else
            booted = false;

        // Chip 0x9135 version 2 takes no firmware or scripts from Firmware. On a new instance
        // those fields are still null, so both the download and loadScript are skipped.
        if (chip_Type != 0x9135 || chip_version != 2) {
            firmwareCodes = Firmware.Firmware_codes;
            firmwareSegments = Firmware.Firmware_segments;
            firmwarePartitions = Firmware.Firmware_partitions;
            scriptSets = Firmware.Firmware_scriptSets;
            scripts = Firmware.Firmware_scripts;
        }

        // Bits 0 to 3 of LINK 0xD800 index the two-entry clock table, so only 0 or 1 can be used.
        // On the two supported types, 1 selects 20480 and 20,480,000.
        if ((error = readRegisterBits(0, Type.Processor.Processor_LINK, 0xD800, 0x00, 0x04, buffer)) > 0x00)
            return error;

        clocknum = buffer[0];
        crystalFrequency = Standard_clockTable[clocknum].crystalFrequency;
        adcFrequency = Standard_clockTable[clocknum].adcFrequency;
        dataReady = false;

        // With two chips, the second chip's I2C address 0x3a goes to 0x4BFB and 1 to 0xCFFF; with
        // one chip both get 0.
        if (chipNumber > 1) {
            int[] chip2addr = new int[1];
            chip2addr[0] = Chip2_I2c_address;
            if ((error = writeRegisters(0, Type.Processor.Processor_LINK, 0x4BFB, 0x01, chip2addr)) > 0x00)
                return error;

            buffer[0] = 0x01;
            if ((error = writeRegisters(0, Type.Processor.Processor_LINK, 0xCFFF, 0x01, buffer)) > 0x00)
                return error;

        } else {
            buffer[0] = 0x00;
            if ((error = writeRegisters(0, Type.Processor.Processor_LINK, 0x4BFB, 0x01, buffer)) > 0x00)
                return error;

            buffer[0] = 0x00;
            if ((error = writeRegisters(0, Type.Processor.Processor_LINK, 0xCFFF, 0x01, buffer)) > 0x00)
                return error;

        }

        // Downloads only when an image is assigned and no firmware reported a version. Success
        // marks the device booted, so the clock programming below runs.
        if ((firmwareCodes != null) && (booted != true)) {
            error = loadFirmware(firmwareCodes, firmwareSegments, firmwarePartitions);

            if (error > 0x00) {
                return error;
            }

            booted = true;
        }

        // 0x1A replaces the download-time I2C speed setting in LINK 0xF103.
        buffer[0] = 0x1A;

        if ((error = writeRegisters(0, Type.Processor.Processor_LINK, 0xF103, 0x01, buffer)) > 0x00)
            return error;

        for (chip = 0x00; chip < chipNumber; chip++) {

            buffer[0] = 0xA8;

            if ((error = writeRegisters(chip, Type.Processor.Processor_OFDM, 0xEC4C, 0x01, buffer)) > 0x00)
                return error;

            User.delay(0x0A);
        }

        // Only a single-chip setup sets bit 0 of these four LINK registers; controlPowerSaving
        // toggles 0xD8C7 and 0xD8BB in the same case.
        if (chipNumber == 1) {
            if ((error = writeRegisterBits(0, Type.Processor.Processor_LINK, 0xD8C8, 0x00, 0x01, 0x01)) > 0x00)
                return error;

            if ((error = writeRegisterBits(0, Type.Processor.Processor_LINK, 0xD8C9, 0x00, 0x01, 0x01)) > 0x00)
                return error;

            if ((error = writeRegisterBits(0, Type.Processor.Processor_LINK, 0xD8BC, 0x00, 0x01, 0x01)) > 0x00)
                return error;

            if ((error = writeRegisterBits(0, Type.Processor.Processor_LINK, 0xD8BD, 0x00, 0x01, 0x01)) > 0x00)
                return error;

        }
        int[] temp = new int[1];
        // 0xE00C and 0xD864 are cleared on each chip; controlPowerSaving later writes 0 or 1 to
        // the same 0xE00C.
        for (chip = 0x00; chip < chipNumber; chip++) {
            temp[0] = 0x00;

            if ((error = writeRegisters(chip, Type.Processor.Processor_LINK, 0xE00C, 0x01, temp)) > 0x00)
                return error;

            temp[0] = 0x00;

            if ((error = writeRegisters(chip, Type.Processor.Processor_LINK, 0xD864, 0x01, temp)) > 0x00)
                return error;
        }

        for (chip = 0x00; chip < chipNumber; chip++) {

            // Each chip receives the tuner id in LINK 0xF641; setStreamType, setArchitecture and
            // checkChipType branch on the same id.
            buffer[0] = tuner.tunerId;

            if ((error = writeRegisters(chip, Type.Processor.Processor_LINK, 0xF641, 0x01, buffer)) > 0x00)
                return error;

        }

        // booted is false here only when the version was 0 and no image was available, and then
        // the clock words are left unprogrammed.
        if (booted) {
            for (chip = 0x00; chip < chipNumber; chip++) {
                if ((error = writeRegisterBits(chip, Type.Processor.Processor_OFDM, 0xF5CA, 0x00, 0x01, 0x01)) > 0x00)
                    return error;
                if ((error = writeRegisterBits(chip, Type.Processor.Processor_OFDM, 0xF715, 0x00, 0x01, 0x01)) > 0x00)
                    return error;
            }

            // crystalFrequency is scaled by 1000 first: 12000 becomes 12,000,000 and then
            // 0x600000, sent as 0x00, 0x00, 0x60, 0x00 to OFDM 0x25 on every chip.
            error = computeCrystal((crystalFrequency * 1000), longbuf);
            if (error > 0x00) {
                return error;
            }
            long crystal = longbuf[0];

            buffer[0] = (int) (crystal & 0x000000FF);
            buffer[1] = (int) ((crystal & 0x0000FF00) >> 0x08);
            buffer[2] = (int) ((crystal & 0x00FF0000) >> 0x10);
            buffer[3] = (int) ((crystal & 0xFF000000) >> 0x18);

            for (chip = 0x00; chip < chipNumber; chip++) {
                if ((error = writeRegisters(chip, Type.Processor.Processor_OFDM, 0x25, 0x04, buffer)) > 0x00)
                    return error;
            }

            // adcFrequency is already in full units: 20,250,000 becomes 0xA20000, sent as 0x00,
            // 0x00, 0xA2 to 0xF1CD on every chip.
            error = computeAdc(adcFrequency, longbuf);
            if (error > 0x00) {
                return error;
            }
            long adc = longbuf[0];


            buffer[0] = (int) (adc & 0x000000FF);
            buffer[1] = (int) ((adc & 0x0000FF00) >> 0x08);
            buffer[2] = (int) ((adc & 0x00FF0000) >> 0x10);

            for (chip = 0x00; chip < chipNumber; chip++) {
                if ((error = writeRegisters(chip, Type.Processor.Processor_OFDM, 0xF1CD, 0x03, buffer)) > 0x00)
                    return error;


            }

            // The FCW from the tuner's IF and inversion flag goes to register 0x29 on every chip
            // and into this.fcw, where programFcw reads it. setMultiplier further down replaces
            // both.
            error = computeFcw(adcFrequency, tuner.ifFrequency, tuner.inversion, longbuf);

            if (error > 0x00) {
                return error;
            }
            fcw = longbuf[0];

            buffer[0] = (int) (fcw & 0x000000FF);
            buffer[1] = (int) ((fcw & 0x0000FF00) >> 0x08);
            buffer[2] = (int) ((fcw & 0x007F0000) >> 0x10);

            for (chip = 0x00; chip < chipNumber; chip++) {
                if ((error = writeRegisters(chip, Type.Processor.Processor_OFDM, 0x29, 0x03, buffer)) > 0x00)
                    return error;
            }
        }
        // Scripts are loaded after the clock programming and before the tuner is opened; when
        // scripts is null, this step is skipped.
        if (scripts != null) {
            error = loadScript(streamType, scriptSets, scripts, tuner.tunerScriptSets, tuner.tunerScript);
            if (error > 0x00) {
                return error;
            }
        }

		/* Initialize SAMBA */
        if (((chip_Type == 0x9135) && (chip_version == 2)) || ((chip_Type == 0x9175))) {

            // For 0x9135 version 2 and for 0x9175 only, each of three passes runs over all chips
            // before the next starts: 1 to OFDM 0x00, then LINK 0xD827 and 0xD829 cleared, then
            // SAMBA_open.
            for (chip = 0x00; chip < chipNumber; chip++) {
                buffer[0] = 0x01;

                if ((error = writeRegisters(chip, Type.Processor.Processor_OFDM, 0x00, 0x01, buffer)) > 0x00)
                    return error;
            }

            for (chip = 0x00; chip < chipNumber; chip++) {
                buffer[0] = 0x00;

                if ((error = writeRegisters(chip, Type.Processor.Processor_LINK, 0xD827, 0x01, buffer)) > 0x00)
                    return error;

                buffer[0] = 0x00;

                if ((error = writeRegisters(chip, Type.Processor.Processor_LINK, 0xD829, 0x01, buffer)) > 0x00)
                    return error;
            }

            for (chip = 0x00; chip < chipNumber; chip++) {
                if ((error = tuner.SAMBA_open(chip)) > 0x00)
                    return error;
            }
        }

        // Stream type and architecture are applied while initialized is still false, so
        // setArchitecture skips its DCA masking and its 0x00 writes.
        if ((error = setStreamType(streamType)) > 0x00)
            return error;

        if ((error = setArchitecture(architecture)) > 0x00)
            return error;

        // Default setting
        for (chip = 0x00; chip < chipNumber; chip++) {
            buffer[0] = 0x01;
            if ((error = writeRegisters(chip, Type.Processor.Processor_LINK, 0xD8FD, 0x01, buffer)) > 0x00)
                return error;

            buffer[0] = 0x01;

            if ((error = writeRegisters(chip, Type.Processor.Processor_LINK, 0xD833, 0x01, buffer)) > 0x00)
                return error;

            buffer[0] = 0x00;

            if ((error = writeRegisters(chip, Type.Processor.Processor_LINK, 0xD830, 0x01, buffer)) > 0x00)
                return error;

            buffer[0] = 0x00;

            if ((error = writeRegisters(chip, Type.Processor.Processor_OFDM, 0xEC57, 0x01, buffer)) > 0x00)
                return error;

            buffer[0] = 0x00;

            if ((error = writeRegisters(chip, Type.Processor.Processor_OFDM, 0xEC58, 0x01, buffer)) > 0x00)
                return error;

            // setMultiplier writes 0 to OFDM 0x45 on every chip and recomputes and rewrites the
            // FCW, so this.fcw ends up as the 1X value; it runs once for each pass of this loop.
            if ((error = setMultiplier(Type.Multiplier.Multiplier_1X)) > 0x00)
                return error;

            buffer[0] = 0x01;
            if ((error = writeRegisters(0, Type.Processor.Processor_LINK, 0xD8B8, 0x01, buffer)) > 0x00)
                return error;

            buffer[0] = 0x01;
            if ((error = writeRegisters(0, Type.Processor.Processor_LINK, 0xD8B9, 0x01, buffer)) > 0x00)
                return error;

            buffer[0] = 0x00;

            if ((error = writeRegisters(chip, Type.Processor.Processor_LINK, 0xD831, 0x01, buffer)) > 0x00)
                return error;

            buffer[0] = 0x00;

            if ((error = writeRegisters(chip, Type.Processor.Processor_LINK, 0xD832, 0x01, buffer)) > 0x00)
                return error;
        }

        // Set only after every step above succeeded; from here on, setArchitecture also masks
        // output and writes register 0x00.
        initialized = true;

        return error;
    }

    /**
     * Closes the tuner on each chip in order without stopping on a failure; the value returned is
     * the last chip's close result.
     */
    public long exitDevice() {
        long error = 0x00;
        int chip;

        for (chip = 0; chip < chipNumber; chip++) {
            error = tuner.SAMBA_close(chip);
        }
        return error;
    }

    /**
     * Check whether TPS is locked
     */
    public long isTpsLocked(int chip, boolean[] locked) {
        // locked[0] is cleared first, so a failed read returns the error with locked still false.
        // Bit 0 of OFDM 0xF5A9 set means locked.
        long error = 0x00;
        int[] temp = new int[1];


        locked[0] = false;
        if ((error = readRegisterBits(chip, Type.Processor.Processor_OFDM, 0xF5A9, 0x0, 0x1, temp)) > 0x00)
            return error;

        if (temp[0] > 0x00)
            locked[0] = true;


        return error;
    }

    /**
     * Check whether MPEG 2 is locked
     */
    public long isMpeg2Locked(int chip, boolean[] locked) {
        // ORs bit 0 of 0xF9F1, 0xF9F2 and 0xF9F3, so any one set gives locked. A failed read
        // returns early with locked still false.
        long error = 0x00;
        int[] temp = new int[1];
        int[] lock = new int[1];

        locked[0] = false;

        if ((error = readRegisterBits(chip, Type.Processor.Processor_OFDM, 0xF9F1, 0x00, 0x01, temp)) > 0x00)
            return error;

        lock[0] |= temp[0];

        if ((error = readRegisterBits(chip, Type.Processor.Processor_OFDM, 0xF9F2, 0x00, 0x01, temp)) > 0x00)
            return error;

        lock[0] |= temp[0];

        if ((error = readRegisterBits(chip, Type.Processor.Processor_OFDM, 0xF9F3, 0x00, 0x01, temp)) > 0x00)
            return error;
        lock[0] |= temp[0];

        if (lock[0] == 1)
            locked[0] = true;

        return error;
    }

    /**
     * Check whether chip is locked
     */
    public long isLocked(int chip, boolean[] locked) {
        // Waits through three stages: a ready flag in OFDM 0x47, then TPS lock, then MPEG-2 lock,
        // each polled with a 25-unit (0x19) delay between tries. In DCA architecture every chip is
        // checked, otherwise only the given chip. The statistics of the checked chips are reset
        // first. On MPEG-2 lock, quality and strength are set to 80; when lock never comes, they
        // become 0 and 20.
        long error = 0x00;
        int counter = 0x00, counterTps = 0x00;
        int mpeg2Counter = 0x00;
        int chips[] = new int[2];
        int i, i_begin, i_end;
        int chipNotReady = 0x01, tpsLocked = 0x00;
        boolean retry = true;
        int[] buffer = new int[1];

        retryLoop:
        while (retry) {
            // retry is cleared at the top of the first pass and nothing sets it again. Every
            // continue below, labelled or not, therefore leaves the loop, and the method returns
            // error with locked still false.
            locked[0] = false;

            if (!locked[0] && retry) {
                retry = false;
                mpeg2Counter = 0x00;
                counterTps = 0x00;
                counter = 0x00;
                chipNotReady = 0x01;
                tpsLocked = 0x00;

                // Clears 0x47, which the next stage polls, and writes 0 to register 0x00, the same
                // write that ends setFrequency.
                buffer[0] = 0x00;
                if ((error = writeRegisters(chip, Type.Processor.Processor_OFDM, 0x47, 0x01, buffer)) > 0x00)
                    continue;

                buffer[0] = 0x00;
                if ((error = writeRegisters(chip, Type.Processor.Processor_OFDM, 0x00, 0x01, buffer)) > 0x00)
                    continue;
            }

            if (architecture == Type.Architecture.Architecture_DCA) {
                i_begin = 0x00;
                i_end = chipNumber;
            } else
            {
                i_begin = chip;
                i_end = i_begin + 1;
            }

            // chips has two slots, so the range here, and chip itself, must stay below 2.
            for (i = i_begin; i < i_end; i++) {
                statistic[i].signalPresented = false;
                statistic[i].signalLocked = false;
                statistic[i].signalQuality = 0x00;
                statistic[i].signalStrength = 0x00;
            }

            // Both slots start at 2. With one chip checked the other slot stays 2, so a reading of
            // 2 from that chip ends the wait at once.
            chips[0] = 0x02;
            chips[1] = 0x02;

            // Up to 40 (0x28) reads: a checked chip reading 1 means ready, both slots at 2 ends
            // the wait, and any other value waits and reads again. Running out of reads leaves
            // chipNotReady at 1, which also ends the method.
            while (counter < 0x28) {
                for (i = i_begin; i < i_end; i++) {
                    error = readRegisters(i, Type.Processor.Processor_OFDM, 0x47, 0x01, buffer);
                    chips[i] = buffer[0];

                    if (error > 0x00)
                        continue retryLoop;
                }

                if ((chips[0] == 0x01) || (chips[1] == 0x01)) {
                    chipNotReady = 0x00;
                    break;
                }

                if ((chips[0] == 0x02) && (chips[1] == 0x02)) {
                    chipNotReady = 0x01;
                    continue retryLoop;
                }

                User.delay(0x19);

                counter++;
            }

            if (chipNotReady == 0x01)
                continue;

            // Up to 50 (0x32) tries for TPS lock; one locked chip in the range is enough to go on.
            while (counterTps < 0x32) {
                for (i = i_begin; i < i_end; i++) {
                    boolean[] checklock = new boolean[1];
                    error = isTpsLocked(i, checklock);
                    statistic[i].signalPresented = checklock[0];

                    if (error > 0x00)
                        continue retryLoop;

                    if (statistic[i].signalPresented) {
                        tpsLocked = 0x01;
                        break;
                    }
                }

                if (tpsLocked == 0x01)
                    break;

                User.delay(0x19);

                counterTps++;
            }

            if (tpsLocked == 0x00)
                continue;

            // Up to 40 tries for MPEG-2 lock. In DCA only chip 0 is checked, but success updates
            // the figures of every chip in the range. A read error breaks out before the 0 and 20
            // fallback and returns that error.
            while (true) {
                if (mpeg2Counter < 0x28) {
                    if (architecture == Type.Architecture.Architecture_DCA) {
                        boolean[] checklock = new boolean[1];

                        error = isMpeg2Locked(0, checklock);
                        statistic[0].signalLocked = checklock[0];
                        if (error > 0x00)
                            break;

                        if (!statistic[0].signalLocked) {
                            User.delay(0x19);
                            mpeg2Counter++;
                            continue;
                        }

                        for (i = i_begin; i < i_end; i++) {
                            statistic[i].signalQuality = 80;
                            statistic[i].signalStrength = 80;
                        }

                        locked[0] = true;
                        retry = false;
                    } else {
                        boolean[] checklock = new boolean[1];

                        error = isMpeg2Locked(chip, checklock);
                        statistic[chip].signalLocked = checklock[0];
                        if (error > 0x00)
                            break;

                        if (!statistic[chip].signalLocked) {
                            User.delay(0x19);
                            mpeg2Counter++;
                            continue;
                        }

                        statistic[chip].signalQuality = 80;
                        statistic[chip].signalStrength = 80;

                        locked[0] = true;
                        retry = false;
                    }
                    // Reached only on lock, so the fallback below is skipped.
                    break;
                }

                // Reached after 40 unlocked tries: quality 0 and strength 20 for every checked
                // chip, locked stays false, and error is the 0 from the last successful read.
                for (i = i_begin; i < i_end; i++) {
                    statistic[i].signalQuality = 0;
                    statistic[i].signalStrength = 20;
                }
                break;
            }
        }
        return error;
    }

    /**
     * Reset device
     */
    public long reset() {
        // For each chip: set bit 4 of 0xF957, write 0 to 0x41, poll bit 1 up to 150 times, then
        // clear bits 1 and 4. A failed write stops the remaining chips and returns its error. A
        // failed read returns at once, and so does a chip whose bit 1 stays clear (0x01).
        long error = 0x00;
        int chip, counter;
        int value[] = new int[1];

        for (chip = 0x00; chip < chipNumber; chip++) {
            if ((error = writeRegisterBits(chip, Type.Processor.Processor_OFDM, 0xF957, 0x04, 0x01, 0x01)) > 0x00)
                break;

            value[0] = 0x00;

            if ((error = writeRegisters(chip, Type.Processor.Processor_OFDM, 0x41, 0x01, value)) > 0x00)
                break;

            counter = 0x00;

            /* Wait for the reset bit to be set */
            while (counter < 0x96) {
                if ((error = readRegisterBits(chip, Type.Processor.Processor_OFDM, 0xF957, 0x01, 0x01, value)) > 0x00)
                    return error;

                if (value[0] <= 0x00) {
                    User.delay(0x0A);
                    counter++;
                    continue;
                }

                break;
            }

            // counter equals 150 only when all 150 reads found the bit clear, each followed by a
            // 10-unit delay.
            if (counter == 0x96)
                return Error.Error_RESET_TIMEOUT;

            if ((error = writeRegisterBits(chip, Type.Processor.Processor_OFDM, 0xF957, 0x01, 0x01, 0x00)) > 0x00)
                return error;

            if ((error = writeRegisterBits(chip, Type.Processor.Processor_OFDM, 0xF957, 0x04, 0x01, 0x00)) > 0x00)
                return error;
        }

        return error;
    }

    /**
     * Layer A version of the modulation read: constellation and code rate from 3-bit fields of
     * 0xF903 and 0xF904, guard interval from 0xF901, transmission mode from 0xF900 and bandwidth
     * code from 0xCFFF (two bits each), plus the frequency setFrequency last stored.
     * channelModulation[0] must already hold an object.
     */
    public long getChannelModulation(int chip, Type.ChannelModulation[] channelModulation) {
        long error;
        int modulation[] = new int[1];

        if ((error = readRegisterBits(chip, Type.Processor.Processor_OFDM, 0xF903, 0x00, 0x03, modulation)) > 0x00)
            return error;

        channelModulation[0].constellation = modulation[0];

        if ((error = readRegisterBits(chip, Type.Processor.Processor_OFDM, 0xF904, 0x00, 0x03, modulation)) > 0x00)
            return error;

        channelModulation[0].highCodeRate = modulation[0];
        channelModulation[0].lowCodeRate = modulation[0];

        if ((error = readRegisterBits(chip, Type.Processor.Processor_OFDM, 0xF901, 0x00, 0x02, modulation)) > 0x00)
            return error;

        channelModulation[0].interval = modulation[0];

        if ((error = readRegisterBits(chip, Type.Processor.Processor_OFDM, 0xF900, 0x00, 0x02, modulation)) > 0x00)
            return error;

        channelModulation[0].transmissionMode = modulation[0];

        if ((error = readRegisterBits(chip, Type.Processor.Processor_OFDM, 0xCFFF, 0x00, 0x02, modulation)) > 0x00)
            return error;

        channelModulation[0].bandwidth = modulation[0];

        channelModulation[0].frequency = frequency[chip];

        return error;
    }

    /**
     * Acquire channel
     */
    public long acquireChannel(int chip, int bandwidth, int frequency) {
        // Tunes in three passes over the chips in range (all chips in DCA, otherwise only chip):
        // bandwidth, then DCA output masking, then frequency. this.bandwidth is recorded in the
        // first pass because setFrequency hands it to the tuner in the third. The first failure
        // returns at once, so earlier chips may already be reprogrammed.
        long error;
        int i, i_begin, i_end;

        if (architecture == Type.Architecture.Architecture_DCA) {
            i_begin = 0x00;
            i_end = chipNumber;
        } else
        {
            i_begin = chip;
            i_end = i_begin + 1;
        }

        /* Select bandwidth */
        for (i = i_begin; i < i_end; i++) {
            if ((error = selectBandwidth(i, bandwidth, adcFrequency)) > 0x00)
                return error;

            this.bandwidth[i] = bandwidth;
        }

		/* Mask DCA output */
        if ((error = maskDcaOutput()) > 0x00)
            return error;

		/* Set frequency */
        for (i = i_begin; i < i_end; i++) {
            if ((error = setFrequency(i, frequency)) > 0x00)
                return error;
        }

        return error;
    }

    /**
     * Set the type of stream
     */
    public long setStreamType(Type.StreamType streamType) {
        // Configures the transport stream output. It reads the chip type, applies the
        // datagram-only settings, and sets bit 0 of LINK 0xF41A on every chip. It then takes one
        // of two register recipes: the second when the tuner id is 0x35, 0x39 or 0x3a or the chip
        // is 0x9135 or 0x9175, otherwise the first. Both recipes end with User.mpegConfig, whose
        // result becomes the return value, and cache streamType for controlPowerSaving.
        long error = 0x00;
        int i;
        int chip_Type;
        int chipInfo[] = new int[2];

        if ((error = readRegisters(0, Type.Processor.Processor_LINK, 0x1223, 2, chipInfo)) > 0x00)
            return error;

        chip_Type = (chipInfo[1] << 8) | chipInfo[0];

        // Datagram mode sets bit 2 of LINK 0xF41F and clears bit 0 of OFDM 0xF990 on every chip;
        // setArchitecture sets 0xF990 again on the extra chips in PIP.
        if (streamType == Type.StreamType.StreamType_DVBT_DATAGRAM) {
            for (i = 0; i < chipNumber; i++) {
                if ((error = writeRegisterBits(i, Type.Processor.Processor_LINK, 0xF41F, 0x02, 0x01, 0x01)) > 0x00)
                    return error;

                if ((error = writeRegisterBits(i, Type.Processor.Processor_OFDM, 0xF990, 0x00, 0x01, 0x00)) > 0x00)
                    return error;
            }
        }

        // Bit 0 of 0xF41A is set on every chip; setBurstSize and getBurstSize use bits 1 and 2 of
        // the same register.
        for (i = 0; i < chipNumber; i++) {
            if ((error = writeRegisterBits(i, Type.Processor.Processor_LINK, 0xF41A, 0x00, 0x01, 0x01)) > 0x00)
                return error;
        }

		/* Set stream type to the board */
        int isci = 0;
        if ((tuner.tunerId == 0x35 ||
                tuner.tunerId == 0x39 ||
                tuner.tunerId == 0x3a ||
                chip_Type == 0x9135) || chip_Type == 0x9175) {
            isci = 1;
        }

        // First recipe. Datagram touches chip 0 only, while parallel and serial loop over every
        // chip. Parallel sets bit 0 of 0xF986 and serial sets bit 0 of 0xF985, both of which
        // setArchitecture, called next by initializeDevice, writes to 0 on chip 0.
        if (isci == 0) {
            switch (streamType) {
                // Datagram clears bit 0 of 0xF985 and 0xF986 on chip 0. With one chip, it then
                // clears and sets bit 0 of LINK 0xCFFF and sets 0xD91B after clearing 0xD91C.
                case StreamType_DVBT_DATAGRAM:

                    if ((error = writeRegisterBits(0, Type.Processor.Processor_OFDM, 0xF985, 0x00, 0x01, 0x00)) > 0x00) {
                        return error;
                    }

                    if ((error = writeRegisterBits(0, Type.Processor.Processor_OFDM, 0xF986, 0x00, 0x01, 0x00)) > 0x00) {
                        return error;
                    }

                    if (chipNumber > 1) {
                        // hostInterface[0] stays 0 in this class, so with several chips the else
                        // branch is the one that runs.
                        if (hostInterface[0] > 0) {
                            if ((error = writeRegisterBits(0, Type.Processor.Processor_LINK, 0xD91C, 0x00, 0x01, 0x00)) > 0x00) {
                                return error;
                            }

                            if ((error = writeRegisterBits(0, Type.Processor.Processor_LINK, 0xD91B, 0x00, 0x01, 0x01)) > 0x00) {
                                return error;
                            }

                        } else {
                            if ((error = writeRegisterBits(0, Type.Processor.Processor_LINK, 0xCFFF, 0x00, 0x01, 0x00)) > 0x00) {
                                return error;
                            }

                            if ((error = writeRegisterBits(0, Type.Processor.Processor_LINK, 0xCFFF, 0x00, 0x01, 0x01)) > 0x00) {
                                return error;
                            }

                        }
                    } else {
                        if ((error = writeRegisterBits(0, Type.Processor.Processor_LINK, 0xCFFF, 0x00, 0x01, 0x00)) > 0x00) {
                            return error;
                        }

                        if ((error = writeRegisterBits(0, Type.Processor.Processor_LINK, 0xCFFF, 0x00, 0x01, 0x01)) > 0x00) {
                            return error;
                        }

                        if ((error = writeRegisterBits(0, Type.Processor.Processor_LINK, 0xD91C, 0x00, 0x01, 0x00)) > 0x00) {
                            return error;
                        }

                        if ((error = writeRegisterBits(0, Type.Processor.Processor_LINK, 0xD91B, 0x00, 0x01, 0x01)) > 0x00) {
                            return error;
                        }

                    }

                    break;

                // Parallel: on each chip 0xF985 is cleared and 0xF986 set. Chip 0 (with
                // hostInterface 0) clears 0xD91C and sets 0xD91B, and later chips clear and then
                // set bit 0 of LINK 0xCFFF.
                case StreamType_DVBT_PARALLEL:

                    for (i = 0; i < chipNumber; i++) {
                        if ((error = writeRegisterBits(i, Type.Processor.Processor_OFDM, 0xF985, 0x00, 0x01, 0x00)) > 0x00) {
                            return error;
                        }

                        if ((error = writeRegisterBits(i, Type.Processor.Processor_OFDM, 0xF986, 0x00, 0x01, 0x01)) > 0x00) {
                            return error;
                        }

                        if (i == 0) {
                            if (hostInterface[0] > 0) {
                                if ((error = writeRegisterBits(i, Type.Processor.Processor_LINK, 0xCFFF, 0x00, 0x01, 0x00)) > 0x00) {
                                    return error;
                                }

                                if ((error = writeRegisterBits(i, Type.Processor.Processor_LINK, 0xCFFF, 0x00, 0x01, 0x01)) > 0x00) {
                                    return error;
                                }

                            } else {
                                if ((error = writeRegisterBits(i, Type.Processor.Processor_LINK, 0xD91C, 0x00, 0x01, 0x00)) > 0x00) {
                                    return error;
                                }

                                if ((error = writeRegisterBits(i, Type.Processor.Processor_LINK, 0xD91B, 0x00, 0x01, 0x01)) > 0x00) {
                                    return error;
                                }

                            }
                        } else {
                            if ((error = writeRegisterBits(i, Type.Processor.Processor_LINK, 0xCFFF, 0x00, 0x01, 0x00)) > 0x00) {
                                return error;
                            }

                            if ((error = writeRegisterBits(i, Type.Processor.Processor_LINK, 0xCFFF, 0x00, 0x01, 0x01)) > 0x00) {
                                return error;
                            }
                        }
                    }

                    break;

                // Serial: on each chip 0xF985 is set. Chip 0 (with hostInterface 0) sets 0xD91C,
                // and later chips set bit 0 of LINK 0xCFFF.
                case StreamType_DVBT_SERIAL:

                    for (i = 0; i < chipNumber; i++) {
                        if ((error = writeRegisterBits(i, Type.Processor.Processor_OFDM, 0xF985, 0x00, 0x01, 0x01)) > 0x00) {
                            return error;
                        }

                        if (i == 0) {
                            if (hostInterface[0] > 0) {
                                if ((error = writeRegisterBits(i, Type.Processor.Processor_LINK, 0xCFFF, 0x00, 0x01, 0x01)) > 0x00) {
                                    return error;
                                }
                            } else {
                                if ((error = writeRegisterBits(i, Type.Processor.Processor_LINK, 0xD91C, 0x00, 0x01, 0x01)) > 0x00) {
                                    return error;
                                }
                            }
                        } else {
                            if ((error = writeRegisterBits(i, Type.Processor.Processor_LINK, 0xCFFF, 0x00, 0x01, 0x01)) > 0x00) {
                                return error;
                            }
                        }
                    }

                    break;

                default:
                    break;
            }

            // mpegConfig's result replaces error, and streamType is cached whatever it returns; a
            // type matching none of the cases writes nothing above but still gets here.
            error = User.mpegConfig();

            this.streamType = streamType;
        } else {
            // Second recipe: the same OFDM bits as the first, but every chip's LINK side uses
            // 0xD91C and 0xD91B. Datagram clears both on chip 0, parallel clears 0xD91C and sets
            // 0xD91B on each chip, and serial sets 0xD91C on each chip.
            switch (streamType) {
                case StreamType_DVBT_DATAGRAM:

                    if ((error = writeRegisterBits(0, Type.Processor.Processor_OFDM, 0xF985, 0x00, 0x01, 0x00)) > 0x00) {
                        return error;
                    }

                    if ((error = writeRegisterBits(0, Type.Processor.Processor_OFDM, 0xF986, 0x00, 0x01, 0x00)) > 0x00) {
                        return error;
                    }

                    if ((error = writeRegisterBits(0, Type.Processor.Processor_LINK, 0xD91C, 0x00, 0x01, 0x00)) > 0x00) {
                        return error;
                    }

                    if ((error = writeRegisterBits(0, Type.Processor.Processor_LINK, 0xD91B, 0x00, 0x01, 0x00)) > 0x00) {
                        return error;
                    }
                    break;

                case StreamType_DVBT_PARALLEL:

                    for (i = 0; i < chipNumber; i++) {
                        if ((error = writeRegisterBits(i, Type.Processor.Processor_OFDM, 0xF985, 0x00, 0x01, 0x00)) > 0x00) {
                            return error;
                        }

                        if ((error = writeRegisterBits(i, Type.Processor.Processor_OFDM, 0xF986, 0x00, 0x01, 0x01)) > 0x00) {
                            return error;
                        }

                        if ((error = writeRegisterBits(i, Type.Processor.Processor_LINK, 0xD91C, 0x00, 0x01, 0x00)) > 0x00) {
                            return error;
                        }

                        if ((error = writeRegisterBits(i, Type.Processor.Processor_LINK, 0xD91B, 0x00, 0x01, 0x01)) > 0x00) {
                            return error;
                        }
                    }

                    break;

                case StreamType_DVBT_SERIAL:

                    for (i = 0; i < chipNumber; i++) {
                        if ((error = writeRegisterBits(i, Type.Processor.Processor_OFDM, 0xF985, 0x00, 0x01, 0x01)) > 0x00) {
                            return error;
                        }

                        if ((error = writeRegisterBits(i, Type.Processor.Processor_LINK, 0xD91C, 0x00, 0x01, 0x01)) > 0x00) {
                            return error;
                        }
                    }

                    break;

                default:
                    break;
            }

            error = User.mpegConfig();

            this.streamType = streamType;
        }

        return error;
    }

    /**
     * Set architecture of chip
     */
    public long setArchitecture(Type.Architecture architecture) {
        // Works out per-chip link roles in small arrays and writes them. It then sets the frame
        // length and packet size on chip 0 and, for PIP with several chips, a second set of these
        // plus the outputs of the extra chips. The arrays have two slots, so chipNumber must not
        // exceed 2. Roles are written from the last chip down to chip 0, and bit 0 of 0xF99D and
        // 0xF9A4 stays at 1 from the start of the packet setup until near its end.
        long error = 0x00;
        int buffer[] = new int[2];
        int standAlone[] = new int[2];
        int upperChip[] = new int[2];
        int upperHost[] = new int[2];
        int lowerChip[] = new int[2];
        int lowerHost[] = new int[2];
        int dcaEnable[] = new int[2];
        int phaseLatch[] = new int[2];
        int fpgaLatch[] = new int[2];
        int chip;
        boolean pipValid;

        int chip_Type;
        int chipInfo[] = new int[2];

        if ((error = readRegisters(0, Type.Processor.Processor_LINK, 0x1223, 2, chipInfo)) > 0x00)
            return error;

        chip_Type = (chipInfo[1] << 8) | chipInfo[0];

        // DCA with one chip is treated as stand-alone. With two, chip 0 is the lower chip and the
        // upper host, and the last chip is the upper chip and the lower host. The latch values
        // depend on tuner id and chip type: 0 for tuner ids 0x35, 0x39 and 0x3a, 0x44 for chips
        // 0x9135 and 0x9175, and 0x77 otherwise.
        if (architecture == Type.Architecture.Architecture_DCA) {
            for (chip = 0x00; chip < chipNumber; chip++) {
                standAlone[chip] = 0;
                upperChip[chip] = 0;
                upperHost[chip] = 0;
                lowerChip[chip] = 0;
                lowerHost[chip] = 0;
                dcaEnable[chip] = 1;
                phaseLatch[chip] = 0;
                fpgaLatch[chip] = 0;
            }


            if (chipNumber == 1) {
                standAlone[0] = 1;
                dcaEnable[0] = 0;
            } else {
                if (tuner.tunerId == 0x35 ||
                        tuner.tunerId == 0x39 ||
                        tuner.tunerId == 0x3a) {
                    upperChip[chipNumber - 1] = 1;
                    upperHost[0] = 1;
                    lowerChip[0] = 1;
                    lowerHost[chipNumber - 1] = 1;
                    phaseLatch[0] = 0;
                    phaseLatch[chipNumber - 1] = 0;
                    fpgaLatch[0] = 0;
                    fpgaLatch[chipNumber - 1] = 0;
                } else {
                    if ((chip_Type == 0x9135) || chip_Type == 0x9175) {
                        upperChip[chipNumber - 1] = 1;
                        upperHost[0] = 1;
                        lowerChip[0] = 1;
                        lowerHost[chipNumber - 1] = 1;
                        phaseLatch[0] = 1;
                        phaseLatch[chipNumber - 1] = 1;
                        fpgaLatch[0] = 0x44;
                        fpgaLatch[chipNumber - 1] = 0x44;
                    } else {
                        upperChip[chipNumber - 1] = 1;
                        upperHost[0] = 1;
                        lowerChip[0] = 1;
                        lowerHost[chipNumber - 1] = 1;
                        phaseLatch[0] = 1;
                        phaseLatch[chipNumber - 1] = 1;
                        fpgaLatch[0] = 0x77;
                        fpgaLatch[chipNumber - 1] = 0x77;
                    }
                }
            }
        } else {
            // Any other architecture makes every chip stand-alone with all role, enable and latch
            // values at 0.
            for (chip = 0x00; chip < chipNumber; chip++) {
                standAlone[chip] = 1;
                upperChip[chip] = 0;
                upperHost[chip] = 0;
                lowerChip[chip] = 0;
                lowerHost[chip] = 0;
                dcaEnable[chip] = 0;
                phaseLatch[chip] = 0;
                fpgaLatch[chip] = 0;
            }
        }

        // Once initialized, DCA output is masked before the roles change; during initializeDevice
        // this step is skipped.
        if (initialized) {
            if ((error = maskDcaOutput()) > 0x00)
                return error;
        }

        if (tuner.tunerId != 0x35 &&
                tuner.tunerId != 0x39 &&
                tuner.tunerId != 0x3a &&
                chip_Type != 0x9135 && chip_Type != 0x9175) {
            // The two branches write the same role values in the same descending chip order; the
            // first also writes 0 to the LINK bit after each host write.
            for (chip = chipNumber; chip > 0x00; chip--) {

                if ((error = writeRegisterBits(chip - 1, Type.Processor.Processor_OFDM, 0xCFFF, 0x00, 0x01, upperChip[chip - 1])) > 0x00)
                    return error;

                if (chip == 1) {
                    if (hostInterface[0] > 0) {
                        if ((error = writeRegisterBits(chip - 1, Type.Processor.Processor_LINK, 0xCFFF, 0x00, 0x01, upperHost[chip - 1])) > 0x00)
                            return error;

                        if ((error = writeRegisterBits(chip - 1, Type.Processor.Processor_LINK, 0xCFFF, 0x00, 0x01, 0x00)) > 0x00)
                            return error;

                    } else {

                        if ((error = writeRegisterBits(chip - 1, Type.Processor.Processor_LINK, 0xCFFF, 0x00, 0x01, upperHost[chip - 1])) > 0x00)
                            return error;

                        if ((error = writeRegisterBits(chip - 1, Type.Processor.Processor_LINK, 0xCFFF, 0x00, 0x01, 0x00)) > 0x00)
                            return error;

                    }
                } else {
                    if ((error = writeRegisterBits(chip - 1, Type.Processor.Processor_LINK, 0xCFFF, 0x00, 0x01, upperHost[chip - 1])) > 0x00)
                        return error;

                    if ((error = writeRegisterBits(chip - 1, Type.Processor.Processor_LINK, 0xCFFF, 0x00, 0x01, 0x00)) > 0x00)
                        return error;

                }

                if ((error = writeRegisterBits(chip - 1, Type.Processor.Processor_OFDM, 0xCFFF, 0x00, 0x01, lowerChip[chip - 1])) > 0x00)
                    return error;

                if (chip == 1) {
                    if (hostInterface[0] > 0) {
                        if ((error = writeRegisterBits(chip - 1, Type.Processor.Processor_LINK, 0xCFFF, 0x00, 0x01, lowerHost[chip - 1])) > 0x00)
                            return error;

                        if ((error = writeRegisterBits(chip - 1, Type.Processor.Processor_LINK, 0xCFFF, 0x00, 0x01, 0x00)) > 0x00)
                            return error;

                    } else {

                        if ((error = writeRegisterBits(chip - 1, Type.Processor.Processor_LINK, 0xCFFF, 0x00, 0x01, lowerHost[chip - 1])) > 0x00)
                            return error;

                        if ((error = writeRegisterBits(chip - 1, Type.Processor.Processor_LINK, 0xCFFF, 0x00, 0x01, 0x00)) > 0x00)
                            return error;

                    }
                } else {
                    if ((error = writeRegisterBits(chip - 1, Type.Processor.Processor_LINK, 0xCFFF, 0x00, 0x01, lowerHost[chip - 1])) > 0x00)
                        return error;

                    if ((error = writeRegisterBits(chip - 1, Type.Processor.Processor_LINK, 0xCFFF, 0x00, 0x01, 0x00)) > 0x00)
                        return error;

                }

                if ((error = writeRegisterBits(chip - 1, Type.Processor.Processor_OFDM, 0xCFFF, 0x00, 0x01, phaseLatch[chip - 1])) > 0x00)
                    return error;

                // Width 8 writes fpgaLatch as a whole byte, so 0x44 or 0x77 goes out as is.
                if ((error = writeRegisterBits(chip - 1, Type.Processor.Processor_OFDM, 0xCFFF, 0x00, 0x08, fpgaLatch[chip - 1])) > 0x00)
                    return error;

            }
        } else {
            for (chip = chipNumber; chip > 0x00; chip--) {
                if ((error = writeRegisterBits(chip - 1, Type.Processor.Processor_OFDM, 0xCFFF, 0x00, 0x01, upperChip[chip - 1])) > 0x00)
                    return error;

                if ((error = writeRegisterBits(chip - 1, Type.Processor.Processor_LINK, 0xCFFF, 0x00, 0x01, upperHost[chip - 1])) > 0x00)
                    return error;

                if ((error = writeRegisterBits(chip - 1, Type.Processor.Processor_OFDM, 0xCFFF, 0x00, 0x01, lowerChip[chip - 1])) > 0x00)
                    return error;

                if ((error = writeRegisterBits(chip - 1, Type.Processor.Processor_LINK, 0xCFFF, 0x00, 0x01, lowerHost[chip - 1])) > 0x00)
                    return error;

                if ((error = writeRegisterBits(chip - 1, Type.Processor.Processor_OFDM, 0xCFFF, 0x00, 0x01, phaseLatch[chip - 1])) > 0x00)
                    return error;

                if ((error = writeRegisterBits(chip - 1, Type.Processor.Processor_OFDM, 0xCFFF, 0x00, 0x08, fpgaLatch[chip - 1])) > 0x00)
                    return error;

            }
        }

        // standAlone and dcaEnable are written on every chip in ascending order, after the
        // descending role pass.
        for (chip = 0x00; chip < chipNumber; chip++) {
            if ((error = writeRegisterBits(chip, Type.Processor.Processor_OFDM, 0xCFFF, 0x00, 0x01, standAlone[chip])) > 0x00)
                return error;

            if ((error = writeRegisterBits(chip, Type.Processor.Processor_OFDM, 0xCFFF, 0x00, 0x01, dcaEnable[chip])) > 0x00)
                return error;

        }

        // After initialization, each chip gets 0 in register 0x00, as setFrequency does.
        if (initialized) {
            for (chip = 0x00; chip < chipNumber; chip++) {
                buffer[0] = 0x00;

                if ((error = writeRegisters(chip, Type.Processor.Processor_OFDM, 0x00, 0x01, buffer)) > 0x00)
                    return error;

            }
        }

        int packet_size;
        int FEC_OFF, FEC_ON;
        // frame_len is 188 * 20 = 3760 = 0x0EB0, and the 14 written after it is 3760 >> 8, its
        // high byte. Both go as two bytes to 0xDD88, and to 0xDD8A as well for PIP.
        int frame_len = 188 * 20;
        packet_size = 128;

        FEC_OFF = 0;
        FEC_ON = 1;
        pipValid = false;

        // PIP settings apply only with more than one chip.
        if (chipNumber > 1)
            if (architecture == Type.Architecture.Architecture_PIP)
                pipValid = true;

        // Bit 0 of 0xF99D and of 0xF9A4 is set here and cleared again near the end, so every
        // change in between happens with both set.
        if ((error = writeRegisterBits(0, Type.Processor.Processor_OFDM, 0xF99D, 0x00, 0x01, 0x01)) > 0x00)
            return error;

        if ((error = writeRegisterBits(0, Type.Processor.Processor_OFDM, 0xF9A4, 0x00, 0x01, 0x01)) > 0x00)
            return error;

        if ((error = writeRegisterBits(0, Type.Processor.Processor_LINK, 0xDD11, 0x05, 0x01, 0x00)) > 0x00)
            return error;

        if ((error = writeRegisterBits(0, Type.Processor.Processor_LINK, 0xDD11, 0x06, 0x01, 0x00)) > 0x00)
            return error;

        if ((error = writeRegisterBits(0, Type.Processor.Processor_LINK, 0xDD13, 0x05, 0x01, 0x00)) > 0x00)
            return error;

        if ((error = writeRegisterBits(0, Type.Processor.Processor_LINK, 0xDD13, 0x06, 0x01, 0x00)) > 0x00)
            return error;

        if ((error = writeRegisterBits(0, Type.Processor.Processor_LINK, 0xDD11, 0x05, 0x01, 0x01)) > 0x00)
            return error;

        buffer[0] = frame_len;
        buffer[1] = 14;
        if ((error = writeRegisters(0, Type.Processor.Processor_LINK, 0xDD88, 2, buffer)) > 0x00)
            return error;


        buffer[0] = packet_size;
        if ((error = writeRegisters(0, Type.Processor.Processor_LINK, 0xDD0C, 1, buffer)) > 0x00)
            return error;

        if (pipValid) {
            if ((error = writeRegisterBits(0, Type.Processor.Processor_LINK, 0xDD11, 0x06, 0x01, 0x01)) > 0x00)
                return error;

            buffer[0] = frame_len;
            buffer[1] = 14;
            if ((error = writeRegisters(0, Type.Processor.Processor_LINK, 0xDD8A, 2, buffer)) > 0x00)
                return error;

            buffer[0] = packet_size;
            if ((error = writeRegisters(0, Type.Processor.Processor_LINK, 0xDD0D, 1, buffer)) > 0x00)
                return error;

        }

        if ((error = writeRegisterBits(0, Type.Processor.Processor_OFDM, 0xF985, 0x00, 0x01, FEC_OFF)) > 0x00)
            return error;

        if ((error = writeRegisterBits(0, Type.Processor.Processor_OFDM, 0xF986, 0x00, 0x01, FEC_OFF)) > 0x00)
            return error;

        // In PIP, chip 0 sets 0xF9A3 and 0xF9CD, and each chip after the first sets 0xF985 and
        // LINK 0xD91C. Without PIP the same bits are cleared.
        if (pipValid) {
            if ((error = writeRegisterBits(0, Type.Processor.Processor_OFDM, 0xF9A3, 0x00, 0x01, FEC_ON)) > 0x00)
                return error;


            for (chip = 1; chip < chipNumber; chip++) {
                if ((error = writeRegisterBits(chip, Type.Processor.Processor_OFDM, 0xF985, 0x00, 0x01, FEC_ON)) > 0x00)
                    return error;

                if ((error = writeRegisterBits(chip, Type.Processor.Processor_LINK, 0xD91C, 0x00, 0x01, FEC_ON)) > 0x00)
                    return error;

            }

            if ((error = writeRegisterBits(0, Type.Processor.Processor_OFDM, 0xF9CD, 0x00, 0x01, FEC_ON)) > 0x00)
                return error;

        } else {

            if ((error = writeRegisterBits(0, Type.Processor.Processor_OFDM, 0xF9A3, 0x00, 0x01, FEC_OFF)) > 0x00)
                return error;

            for (chip = 1; chip < chipNumber; chip++) {
                if ((error = writeRegisterBits(chip, Type.Processor.Processor_OFDM, 0xF985, 0x00, 0x01, FEC_OFF)) > 0x00)
                    return error;

                if ((error = writeRegisterBits(chip, Type.Processor.Processor_LINK, 0xD91C, 0x00, 0x01, FEC_OFF)) > 0x00)
                    return error;

            }

            if ((error = writeRegisterBits(0, Type.Processor.Processor_OFDM, 0xF9CD, 0x00, 0x01, FEC_OFF)) > 0x00)
                return error;

        }

        if ((error = writeRegisterBits(0, Type.Processor.Processor_OFDM, 0xF99D, 0x00, 0x01, 0x00)) > 0x00)
            return error;

        if ((error = writeRegisterBits(0, Type.Processor.Processor_OFDM, 0xF9A4, 0x00, 0x01, 0x00)) > 0x00)
            return error;

        // Extra PIP step after the bracket closes: chip 0 clears 0xF9A5 and sets 0xF9B5, and each
        // later chip sets 0xF990 and clears 0xF9B5.
        if (pipValid) {
            if ((error = writeRegisterBits(0, Type.Processor.Processor_OFDM, 0xF9A5, 0x00, 0x01, 0x00)) > 0x00)
                return error;

            if ((error = writeRegisterBits(0, Type.Processor.Processor_OFDM, 0xF9B5, 0x00, 0x01, FEC_ON)) > 0x00)
                return error;


            for (chip = 1; chip < chipNumber; chip++) {
                if ((error = writeRegisterBits(chip, Type.Processor.Processor_OFDM, 0xF990, 0x00, 0x01, FEC_ON)) > 0x00)
                    return error;

                if ((error = writeRegisterBits(chip, Type.Processor.Processor_OFDM, 0xF9B5, 0x00, 0x01, FEC_OFF)) > 0x00)
                    return error;

            }
        }

        // Cached only after every write succeeded; isLocked, acquireChannel, maskDcaOutput and the
        // statistic getters read it.
        this.architecture = architecture;
        return error;
    }

    /**
     * Set Viterbi range
     */
    public long setViterbiRange(int chip, int superFrameCount, int packetUnit) {
        // Writes the super-frame count to 0x39, then packetUnit to 0x3A and packetUnit >> 8 to
        // 0x3B. Layers B and C share 0x39, so whichever setter runs last decides the count for all
        // three.
        long error = 0x00;
        int[] temp = new int[1];
        int[] temp0 = new int[1];
        int[] temp1 = new int[1];

        temp[0] = superFrameCount;
        if ((error = writeRegisters(chip, Type.Processor.Processor_OFDM, 0x39, 0x01, temp)) > 0x00)
            return error;

        temp0[0] = packetUnit;
        temp1[0] = packetUnit >> 8;

        if ((error = writeRegisters(chip, Type.Processor.Processor_OFDM, 0x3A, 0x01, temp0)) > 0x00)
            return error;

        if ((error = writeRegisters(chip, Type.Processor.Processor_OFDM, 0x3B, 0x01, temp1)) > 0x00)
            return error;

        return error;
    }

    /**
     * Get Viterbi range
     */
    public long getViterbiRange(int chip, int[] frameCount, int[] packetUnit) {
        // Reads the frame count from 0x39 and the packet unit from 0x37 (low) and 0x38 (high),
        // combined as (high << 8) + low.
        long error = 0x00;
        int[] temp0 = new int[1];
        int[] temp1 = new int[1];

        if ((error = readRegisters(chip, Type.Processor.Processor_OFDM, 0x39, 0x01, frameCount)) > 0x00)
            return error;

        if ((error = readRegisters(chip, Type.Processor.Processor_OFDM, 0x37, 0x01, temp0)) > 0x00)
            return error;

        if ((error = readRegisters(chip, Type.Processor.Processor_OFDM, 0x38, 0x01, temp1)) > 0x00)
            return error;

        packetUnit[0] = (temp1[0] << 8) + temp0[0];

        return error;
    }

    /**
     * Reads two bytes at OFDM 0x3C: a nonzero first byte means signal present and a nonzero second
     * means locked. It then reads the raw quality (0x49) and strength (0x013E). Fields go into
     * this.statistic[chip] as they are read, so an error partway leaves some updated. statistic[0]
     * receives that internal object, not a copy.
     */
    public long getStatistic(int chip, Type.Statistic[] statistic) {
        long error = 0x00;
        int[] quality = new int[1];
        int[] strength = new int[1];
        int[] buffer = new int[2];

        if ((error = readRegisters(chip, Type.Processor.Processor_OFDM, 0x3C, 0x02, buffer)) > 0x00)
            return error;

        if (buffer[0] > 0x00) {
            this.statistic[chip].signalPresented = true;
        } else {
            this.statistic[chip].signalPresented = false;
        }

        if (buffer[1] > 0x00) {
            this.statistic[chip].signalLocked = true;
        } else {
            this.statistic[chip].signalLocked = false;
        }

        if ((error = getSignalQuality(chip, quality)) > 0x00)
            return error;

        this.statistic[chip].signalQuality = quality[0];

        if ((error = getSignalStrength(chip, strength)) > 0x00)
            return error;

        this.statistic[chip].signalStrength = strength[0];

        statistic[0] = this.statistic[chip];

        return error;
    }

    /**
     * get interrupts
     */
    public long getInterrupts(int[] interrupts) {
        // Only the transport-stream bit is checked: bit 2 of LINK 0xF403 sets dataReady and bit
        // 0x04 of interrupts[0], which is zeroed first.
        long error = 0x00;
        int[] value = new int[1];
        interrupts[0] = 0x00;


        /* TS interrupt */
        if ((error = readRegisters(0, Type.Processor.Processor_LINK, 0xF403, 0x01, value)) > 0x00)
            return error;

        if ((value[0] & 0x04) > 0x00)
        {
            dataReady = true;
            interrupts[0] |= 0x04;
        }

        return error;
    }

    public long clearInterrupt(int interrupt) {
        // Writes the caller's value unchanged to LINK 0xF404.
        long error = 0x00;
        int[] buffer = {interrupt};

        /* TS interrupt */
        if ((error = writeRegisters(0, Type.Processor.Processor_LINK, 0xF404, 0x01, buffer)) > 0x00)
            return error;

        return error;
    }

    /**
     * get data length
     */
    public long getDataLength(int[] dataLength, boolean[] valid) {
        // Maps the cached burst size to 1024, 2048 or 4096; valid[0] is always true. Switching on
        // burstSize throws NullPointerException until setBurstSize has succeeded once.
        long error = 0x00;

        switch (burstSize) {
            case BurstSize_1024:
                dataLength[0] = 1024;
                break;

            case BurstSize_2048:
                dataLength[0] = 2048;
                break;

            case BurstSize_4096:
                dataLength[0] = 4096;
                break;

            default:
                break;
        }

        valid[0] = true;

        return error;
    }

    /**
     * get Data
     */
    public long getData(int bufferLength, int[] buffer) {
        // A length of 0 returns Error_INVALID_DATA_LENGTH without a transfer. Otherwise
        // bufferLength values are received from bus address 0x00F00000, and dataReady is cleared
        // only on success.
        long error = 0x00;

        if (bufferLength == 0)
            error = Error.Error_INVALID_DATA_LENGTH;
        else {
            if ((error = cmd.receiveData(0x00F00000, bufferLength, buffer)) <= 0x00) {
                dataReady = false;
            }
        }

        return error;
    }

    /**
     * get datagram
     */
    public long getDatagram(int[] bufferLength, int[] buffer) {
        // Fetches one burst when data is ready, which means bit 7 of LINK 0xF448 is set now or
        // getInterrupts set dataReady earlier. The burst length comes from burstSize, and
        // bufferLength[0] has to be at least that: a 1024-value buffer with a 2048 burst returns
        // Error_BUFFER_INSUFFICIENT. On success bufferLength[0] becomes the burst length and
        // dataReady is cleared.
        long error = 0x00;
        int length = 0x00;
        int[] value = new int[1];

        if ((error = readRegisterBits(0, Type.Processor.Processor_LINK, 0xF448, 0x07, 0x01, value)) > 0x00)
            return error;

        if (value[0] > 0)
            dataReady = true;

        if (dataReady == false) {
            bufferLength[0] = 0x00;
            error = Error.Error_NOT_READY;
            return error;
        }

        switch (burstSize) {
            case BurstSize_1024:
                length = 1024;
                break;

            case BurstSize_2048:
                length = 2048;
                break;

            case BurstSize_4096:
                length = 4096;
                break;

            default:
                break;
        }

        if (bufferLength[0] < length) {
            error = Error.Error_BUFFER_INSUFFICIENT;
            return error;
        }

        if (bufferLength[0] == 0)
            error = Error.Error_INVALID_DATA_LENGTH;
        else {
            if ((error = cmd.receiveData(0x00F00000, length, buffer)) <= 0x00) {
                bufferLength[0] = length;

                dataReady = false;
            }
        }

        return error;
    }

    /**
     * Command_IR_GET returns four bytes, assembled high byte first: 0x12, 0x34, 0x56, 0x78 give
     * 0x12345678.
     */
    public long getIrCode(int[] code) {
        long error = 0x00;
        int readBuffer[] = new int[0x04];

        if ((error = sendCommand(Cmd.Command_IR_GET, 0x00, 0x00, 0x00, null, 0x04, readBuffer)) > 0x00)
            return error;

        code[0] = (readBuffer[0x00] << 0x18);
        int temp1 = (readBuffer[0x01] << 0x10);
        code[0] += temp1;
        temp1 = (readBuffer[0x02] << 0x08);
        code[0] += temp1;
        temp1 = (readBuffer[0x03]);
        code[0] += temp1;

        return error;
    }

    /**
     * Reboot device
     */
    public long reboot() {
        // Reboots only when the version query succeeds and returns neither 0 nor 0xFFFFFFFF (-1 as
        // an int); otherwise nothing is sent and the query's result is returned. A one-unit delay
        // follows the reboot command.
        long error = 0x00;
        int version[] = new int[1];

        if ((error = getFirmwareVersion(Type.Processor.Processor_LINK, version)) <= 0x00) {
            if ((version[0] != 0xFFFFFFFF) && (version[0] != 0)) {
                error = cmd.reboot(0);

                User.delay(1);
            }
        }

        return error;
    }

    /**
     * Control power saving
     */
    public long controlPowerSaving(int chip, int control) {
        // control 1 runs the first sequence and any other value the second. They leave opposite
        // values in 0xE00C, 0xF84F, bit 3 of 0xFB24, bit 5 of 0xFBB9 and, for a single chip,
        // 0xD8C7 and 0xD8BB. The first sequence applies the cached streamType and architecture
        // again, so initializeDevice must have run. The second writes 1 to OFDM 0x4C and 0 to
        // 0x00, then polls 0x4C.
        long error = 0x00;
        int temp[] = new int[1];
        int chip_version[] = new int[1];

        if ((error = readRegisters(0, Type.Processor.Processor_LINK, 0x1222, 1, chip_version)) > 0x00)
            return error;

        int chipInfo[] = new int[2];
        if ((error = readRegisters(0, Type.Processor.Processor_LINK, 0x1223, 2, chipInfo)) > 0x00)
            return error;

        int chip_Type = (chipInfo[1] << 8) | chipInfo[0];

        // The chip version and chip type are read before either sequence; only the chip type is
        // used further on.
        if (control == 1) {
            if ((error = writeRegisterBits(chip, Type.Processor.Processor_OFDM, 0xFB24, 0x03, 0x01, 0x00)) > 0x00)
                return error;

            temp[0] = 0;
            if ((error = writeRegisters(chip, Type.Processor.Processor_OFDM, 0xFBA8, 0x01, temp)) > 0x00)
                return error;

            if ((error = writeRegisterBits(chip, Type.Processor.Processor_OFDM, 0xFBB9, 0x05, 0x01, 0x00)) > 0x00)
                return error;

            temp[0] = 0x00;
            if ((error = writeRegisters(chip, Type.Processor.Processor_LINK, 0xE00C, 0x01, temp)) > 0x00)
                return error;

            temp[0] = 0x00;
            if ((error = writeRegisters(chip, Type.Processor.Processor_OFDM, 0xF84F, 0x01, temp)) > 0x00)
                return error;

            temp[0] = 0x00;
            if ((error = writeRegisters(chip, Type.Processor.Processor_OFDM, 0xF84F, 0x01, temp)) > 0x00)
                return error;

            if (chipNumber == 1) {
                if ((error = writeRegisterBits(0, Type.Processor.Processor_LINK, 0xD8C7, 0x00, 0x01, 0x01)) > 0x00)
                    return error;

                if ((error = writeRegisterBits(0, Type.Processor.Processor_LINK, 0xD8BB, 0x00, 0x01, 0x00)) > 0x00)
                    return error;

            }

            // Only for a single chip or for chip 1 of two. This runs setArchitecture again, which
            // with initialized true also masks DCA output and writes 0 to register 0x00.
            if (chipNumber == 1 || (chipNumber == 2 && chip == 1)) {
                if ((error = setStreamType(streamType)) > 0x00)
                    return error;

                if ((error = setArchitecture(architecture)) > 0x00)
                    return error;

            }

            // For later chips of a multi-chip setup, tuner ids 0x35 and 0x39 clear both 0xD91C and
            // 0xD91B. Otherwise chips 0x9135 and 0x9175 set 0xD91C only in PIP and clear 0xD91B,
            // and any other combination writes nothing here.
            if (chipNumber > 1 && chip > 0) {
                if (tuner.tunerId != 0x35 && tuner.tunerId != 0x39) {
                    if (chip_Type == 0x9135 || chip_Type == 0x9175) {
                        if (architecture == Type.Architecture.Architecture_PIP)
                        {
                            if ((error = writeRegisterBits(chip, Type.Processor.Processor_LINK, 0xD91C, 0x00, 0x01, 0x01)) > 0x00)
                                return error;

                        } else {
                            if ((error = writeRegisterBits(chip, Type.Processor.Processor_LINK, 0xD91C, 0x00, 0x01, 0x00)) > 0x00)
                                return error;

                        }

                        error = writeRegisterBits(chip, Type.Processor.Processor_LINK, 0xD91B, 0x00, 0x01, 0x00);
                    }
                } else {
                    if ((error = writeRegisterBits(chip, Type.Processor.Processor_LINK, 0xD91C, 0x00, 0x01, 0x00)) > 0x00)
                        return error;

                    error = writeRegisterBits(chip, Type.Processor.Processor_LINK, 0xD91B, 0x00, 0x01, 0x00);
                }
            }
        } else {
            // Second sequence: bit 5 of 0xFBB9 is cleared and later set again, 0xE00C is set to 1,
            // and 0xF84F gets 0 and then 1 before the 0x4C handshake.
            if ((error = writeRegisterBits(chip, Type.Processor.Processor_OFDM, 0xFBB9, 0x05, 0x01, 0x00)) > 0x00)
                return error;

            temp[0] = 0x01;
            if ((error = writeRegisters(chip, Type.Processor.Processor_LINK, 0xE00C, 0x01, temp)) > 0x00)
                return error;

            temp[0] = 0x00;
            if ((error = writeRegisters(chip, Type.Processor.Processor_OFDM, 0xF84F, 0x01, temp)) > 0x00)
                return error;

            temp[0] = 0x01;
            if ((error = writeRegisters(chip, Type.Processor.Processor_OFDM, 0xF84F, 0x01, temp)) > 0x00)
                return error;

            if ((error = writeRegisterBits(chip, Type.Processor.Processor_OFDM, 0xFBB9, 0x05, 0x01, 0x01)) > 0x00)
                return error;

            if (chipNumber == 1) {
                if ((error = writeRegisterBits(0, Type.Processor.Processor_LINK, 0xD8C7, 0x00, 0x01, 0x00)) > 0x00)
                    return error;

                if ((error = writeRegisterBits(0, Type.Processor.Processor_LINK, 0xD8BB, 0x00, 0x01, 0x01)) > 0x00)
                    return error;

            }

            temp[0] = 0x01;
            if ((error = writeRegisters(chip, Type.Processor.Processor_LINK, 0xD91B, 0x01, temp)) > 0x00)
                return error;

            temp[0] = 0x00;
            if ((error = writeRegisters(chip, Type.Processor.Processor_LINK, 0xD91C, 0x01, temp)) > 0x00)
                return error;

            temp[0] = 0x01;
            if ((error = writeRegisters(chip, Type.Processor.Processor_OFDM, 0x4C, 0x01, temp)) > 0x00)
                return error;

            temp[0] = 0x00;
            if ((error = writeRegisters(chip, Type.Processor.Processor_OFDM, 0x00, 0x01, temp)) > 0x00)
                return error;

            /* Wait until the chip clears the flag */
            for (int counter = 0; counter < 150; counter++) {
                // At most 150 reads, 10 ms apart; if 0x4C still reads 1 after that, the sequence
                // goes on without an error.
                if ((error = readRegisters(chip, Type.Processor.Processor_OFDM, 0x4C, 0x01, temp)) > 0x00)
                    return error;

                if (temp[0] != 1)
                    break;
                SystemClock.sleep(10);
            }

            if ((error = writeRegisterBits(chip, Type.Processor.Processor_OFDM, 0xFB24, 0x03, 0x01, 0x01)) > 0x00)
                return error;

            // On later chips with tuner 0x35 or 0x39, or chip 0x9135 or 0x9175, 0xD91C is cleared
            // and 0xD91B set, the opposite of the first sequence's tail.
            if ((chipNumber > 1 && chip > 0) && (tuner.tunerId == 0x35 || tuner.tunerId == 0x39 ||
                    chip_Type == 0x9135 || chip_Type == 0x9175)) {
                if ((error = writeRegisterBits(chip, Type.Processor.Processor_LINK, 0xD91C, 0x00, 0x01, 0x00)) > 0x00)
                    return error;

                if ((error = writeRegisterBits(chip, Type.Processor.Processor_LINK, 0xD91B, 0x00, 0x01, 0x01)) > 0x00)
                    return error;
            }
        }

        return error;
    }

    /**
     * Control tuner leakage
     */
    public long controlTunerLeakage(int chip, int control) {
        // A positive control writes 1 to OFDM 0xEC40 only. Otherwise it clears 0xFBA8 and 0xEC40,
        // then writes a 15-byte block at 0xEC02 that is zero except for 0x0C in the second byte.
        // Zero blocks of 4, 9 and 10 bytes follow at 0xEC12, 0xEC17 and 0xEC22, then 0 goes to
        // 0xEC20 and 1 to 0xEC3F.
        long error = 0x00;
        int[] temp = new int[1];

        if (control > 0) {
            temp[0] = 0x01;
            error = writeRegisters(chip, Type.Processor.Processor_OFDM, 0xEC40, 0x01, temp);
        } else {

            temp[0] = 0x00;
            if ((error = writeRegisters(chip, Type.Processor.Processor_OFDM, 0xFBA8, 0x01, temp)) > 0x00)
                return error;

            temp[0] = 0x00;
            if ((error = writeRegisters(chip, Type.Processor.Processor_OFDM, 0xEC40, 0x01, temp)) > 0x00)
                return error;

            int[] value = new int[15];
            value[1] = 0x0C;
            if ((error = writeRegisters(chip, Type.Processor.Processor_OFDM, 0xEC02, 0x0F, value)) > 0x00)
                return error;

            // Putting value[1] back to 0 makes the array all zeros, and each later block is taken
            // from its start.
            value[1] = 0x00;
            if ((error = writeRegisters(chip, Type.Processor.Processor_OFDM, 0xEC12, 0x04, value)) > 0x00)
                return error;

            if ((error = writeRegisters(chip, Type.Processor.Processor_OFDM, 0xEC17, 0x09, value)) > 0x00)
                return error;

            if ((error = writeRegisters(chip, Type.Processor.Processor_OFDM, 0xEC22, 0x0A, value)) > 0x00)
                return error;

            temp[0] = 0x00;
            if ((error = writeRegisters(chip, Type.Processor.Processor_OFDM, 0xEC20, 0x01, temp)) > 0x00)
                return error;

            temp[0] = 0x01;
            if ((error = writeRegisters(chip, Type.Processor.Processor_OFDM, 0xEC3F, 0x01, temp)) > 0x00)
                return error;

        }

        return error;
    }

    /**
     * Control tuner power saving
     */
    public long controlTunerPowerSaving(int chip, int control) {
        // Runs the same sequence as controlTunerLeakage, except that the 0xEC02 block starts with
        // 0x3F, 0x1F, 0x3F, 0x3E; clearing those four entries again makes the later blocks all
        // zeros.
        long error = 0x00;
        int temp[] = new int[1];

        if (control > 0x00) {
            temp[0] = 0x01;
            error = writeRegisters(chip, Type.Processor.Processor_OFDM, 0xEC40, 0x01, temp);
        } else {
            temp[0] = 0x00;
            if ((error = writeRegisters(chip, Type.Processor.Processor_OFDM, 0xFBA8, 0x01, temp)) > 0x00)
                return error;

            temp[0] = 0x00;
            if ((error = writeRegisters(chip, Type.Processor.Processor_OFDM, 0xEC40, 0x01, temp)) > 0x00)
                return error;

            int[] value = new int[15];
            value[0] = 0x3F;
            value[1] = 0x1F;
            value[2] = 0x3F;
            value[3] = 0x3E;
            if ((error = writeRegisters(chip, Type.Processor.Processor_OFDM, 0xEC02, 0x0F, value)) > 0x00)
                return error;

            value[0] = 0x00;
            value[1] = 0x00;
            value[2] = 0x00;
            value[3] = 0x00;
            if ((error = writeRegisters(chip, Type.Processor.Processor_OFDM, 0xEC12, 0x04, value)) > 0x00)
                return error;

            if ((error = writeRegisters(chip, Type.Processor.Processor_OFDM, 0xEC17, 0x09, value)) > 0x00)
                return error;

            if ((error = writeRegisters(chip, Type.Processor.Processor_OFDM, 0xEC22, 0x0A, value)) > 0x00)
                return error;

            temp[0] = 0x00;
            if ((error = writeRegisters(chip, Type.Processor.Processor_OFDM, 0xEC20, 0x01, temp)) > 0x00)
                return error;

            temp[0] = 0x01;
            if ((error = writeRegisters(chip, Type.Processor.Processor_OFDM, 0xEC3F, 0x01, temp)) > 0x00)
                return error;

        }

        return error;
    }

    /**
     * Control PID filter
     */
    public static long controlPidFilter(int chip, int control) {
        // Writes control into bit 0 of OFDM 0xF993. control has to be 0 or 1, because
        // writeRegisterBits does not mask it; addPidToFilter sets the same bit to 1.
        return writeRegisterBits(chip, Type.Processor.Processor_OFDM, 0xF993, 0x00, 0x01, control);
    }

    /**
     * Reset PID filter
     */
    public static long resetPidFilter(int chip) {
        return writeRegisterBits(chip, Type.Processor.Processor_OFDM, 0xF992, 0x00, 0x01, 0x01);
    }

    /**
     * Add PID to filter
     */
    public static long addPidToFilter(int chip, int index, Type.Pid pid) {
        // Sets bit 0 of 0xF993, writes the PID as two bytes at 0xF996 (pid.value, then pid.value
        // >> 8, so 0x0123 sends 0x01 second), sets bit 0 of 0xF994, and writes the slot index to
        // 0xF995 last. Each step ends the sequence on failure.
        long error = 0x00;
        int[] writeBuffer = new int[2];

        if ((error = writeRegisterBits(chip, Type.Processor.Processor_OFDM, 0xF993, 0x00, 0x01, 0x01)) > 0x00)
            return error;

        writeBuffer[0] = pid.value;
        writeBuffer[1] = pid.value >> 8;

        if ((error = writeRegisters(chip, Type.Processor.Processor_OFDM, 0xF996, 0x02, writeBuffer)) > 0x00)
            return error;

        if ((error = writeRegisterBits(chip, Type.Processor.Processor_OFDM, 0xF994, 0x00, 0x01, 0x01)) > 0x00)
            return error;

        int[] temp = {index};
        if ((error = writeRegisters(chip, Type.Processor.Processor_OFDM, 0xF995, 0x01, temp)) > 0x00)
            return error;

        return error;
    }

    /**
     * Get SNR
     */
    public long getSNR(int chip, int[] snr) {
        // Returns the raw byte of OFDM 0x01C9, without scaling.
        return readRegisters(chip, Type.Processor.Processor_OFDM, 0x01C9, 0x01, snr);
    }

    /**
     * Set Multiplier
     */
    public long setMultiplier(Type.Multiplier multiplier) {
        // Multiplier_1X writes 0 to OFDM 0x45 on every chip, and any other value writes 1.
        // computeFcw then reads 0x45 back from chip 0 and halves the word when it is 1. The new
        // FCW goes to 0x29 on each chip and into this.fcw. In the last loop each write's result
        // replaces the previous one, so the last chip's result is the one returned.
        long error = 0x00;
        int[] buffer = new int[3];
        long[] fcw = new long[1];

        int newAdcMultiplier, temp1[] = new int[1];
        int chip;

        if (multiplier == Type.Multiplier.Multiplier_1X)
            newAdcMultiplier = 0;
        else
            newAdcMultiplier = 1;

        for (chip = 0; chip < chipNumber; chip++) {
            temp1[0] = newAdcMultiplier;
            if ((error = writeRegisters(chip, Type.Processor.Processor_OFDM, 0x45, 0x01, temp1)) > 0x00)
                return error;
        }


        /* Update for FCW */
        if ((error = computeFcw(adcFrequency, tuner.ifFrequency, tuner.inversion, fcw)) > 0x00)
            return error;

        this.fcw = fcw[0];
        buffer[0] = (int) (this.fcw & 0x000000FF);
        buffer[1] = (int) ((this.fcw & 0x0000FF00) >> 0x08);
        buffer[2] = (int) ((this.fcw & 0x007F0000) >> 0x10);

        for (chip = 0x00; chip < chipNumber; chip++) {
            error = writeRegisters(chip, Type.Processor.Processor_OFDM, 0x29, 0x03, buffer);
        }

        return error;
    }

    /**
     * Set Burst Size
     */
    public long setBurstSize(Type.BurstSize burstSize) {
        // 4096 returns Error_NOT_SUPPORT before any write. Other sizes are encoded in bits 2 and 1
        // of LINK 0xF41A on every chip: 1 and 1 for 1024, 1 and 0 for 2048. burstSize is cached
        // only after every chip has been written.
        long error = 0x00;

        if (burstSize == Type.BurstSize.BurstSize_4096) {
            error = Error.Error_NOT_SUPPORT;
            return error;
        }
        switch (burstSize) {
            case BurstSize_1024:
                for (int chip = 0x00; chip < chipNumber; chip++) {
                    if ((error = writeRegisterBits(chip, Type.Processor.Processor_LINK, 0xF41A, 0x02, 0x01,
                            0x01)) > 0x00)
                        return error;

                    if ((error = writeRegisterBits(chip, Type.Processor.Processor_LINK, 0xF41A, 0x01, 0x01, 0x01)) > 0x00)
                        return error;
                }

                this.burstSize = Type.BurstSize.BurstSize_1024;
                break;

            case BurstSize_2048:
                for (int chip = 0x00; chip < chipNumber; chip++) {
                    if ((error = writeRegisterBits(chip, Type.Processor.Processor_LINK, 0xF41A, 0x02, 0x01, 0x01)) > 0x00)
                        return error;

                    if ((error = writeRegisterBits(chip, Type.Processor.Processor_LINK, 0xF41A, 0x01, 0x01, 0x00)) > 0x00)
                        return error;
                }

                this.burstSize = Type.BurstSize.BurstSize_2048;
                break;

            case BurstSize_4096:
                for (int chip = 0x00; chip < chipNumber; chip++) {
                    if ((error = writeRegisterBits(chip, Type.Processor.Processor_LINK, 0xF41A, 0x02, 0x01, 0x00)) > 0x00)
                        return error;

                    if ((error = writeRegisterBits(chip, Type.Processor.Processor_LINK, 0xF41A, 0x01, 0x01, 0x01)) > 0x00)
                        return error;
                }

                this.burstSize = Type.BurstSize.BurstSize_4096;
                break;

            default:
                break;
        }

        return error;
    }

    /**
     * Decodes bits 2 and 1 of chip 0's 0xF41A: 1 and 1 is 1024, 0 and 1 is 4096, and both
     * combinations with bit 1 clear are 2048. It reads the register and leaves the cached
     * burstSize alone.
     */
    public long getBurstSize(Type.BurstSize[] burstSize) {
        long error = 0x00;
        int path[] = new int[1];
        int size[] = new int[1];

        if ((error = readRegisterBits(0, Type.Processor.Processor_LINK, 0xF41A, 0x02, 0x01, path)) > 0x00)
            return error;

        if ((error = readRegisterBits(0, Type.Processor.Processor_LINK, 0xF41A, 0x01, 0x01, size)) > 0x00)
            return error;

        if (path[0] == 1) {
            if (size[0] == 1)
                burstSize[0] = Type.BurstSize.BurstSize_1024;
            else
                burstSize[0] = Type.BurstSize.BurstSize_2048;
        } else {
            if (size[0] == 1)
                burstSize[0] = Type.BurstSize.BurstSize_4096;
            else
                burstSize[0] = Type.BurstSize.BurstSize_2048;
        }

        return error;
    }

    /**
     * Check chip type
     */
    public long checkChipType(int chip, int[] chip_Type, int[] chip_version) {
        // Reads the version from 0x1222 and the two-byte id from 0x1223, low byte first. An id
        // other than 0x9035, 0x9135 or 0x9175 is read again as three bytes from 0x1220. One of the
        // two accepted three-byte ids is reported as 0x9035 and needs a tuner id from 1 to 0x44;
        // any other gives Error_INVALID_CHIP_TYPE. 0x9135 needs a tuner id from 0x51 to 0x6F or
        // 0x38, 0x9175 one from 0x70 to 0x7F, and a 0x9035 read directly gets no tuner check.
        long error;
        int chipInfo[] = new int[3];
        int tunerId = 0x00;

        /* Read chip version */
        if ((error = readRegisters(chip, Type.Processor.Processor_LINK, 0x1222, 1, chip_version)) > 0x00)
            return error;

        /* Read chip id */
        if ((error = readRegisters(chip, Type.Processor.Processor_LINK, 0x1223, 2, chipInfo)) > 0x00)
            return error;

        chip_Type[0] = (chipInfo[1] << 8) | chipInfo[0];

        tunerId = tuner.tunerId;

        if (chip_Type[0] != 0x9035 && chip_Type[0] != 0x9135 && chip_Type[0] != 0x9175) {
            if ((error = readRegisters(chip, Type.Processor.Processor_LINK, 0x1220, 3, chipInfo)) > 0x00) {
                return error;
            }

            // Three bytes, low first: the value at 0x1220 is the low byte and the one at 0x1222
            // the high byte.
            chip_Type[0] = chipInfo[2] << 0x10 | chipInfo[1] << 0x08 | chipInfo[0];

            if ((chip_Type[0] != 0xF83602) && (chip_Type[0] != 0x030180)) {
                error = Error.Error_INVALID_CHIP_TYPE;
            } else {
                chip_Type[0] = 0x9035;
                if (tunerId > 0x44 || tunerId == 0) {
                    error = Error.Error_TUNER_TYPE_NOT_COMPATIBLE;
                }
            }
        } else if (chip_Type[0] == 0x9135) {
            if ((tunerId <= 0x50 || tunerId >= 0x70) && tunerId != 0x38) {
                error = Error.Error_TUNER_TYPE_NOT_COMPATIBLE;
            }
        } else if (chip_Type[0] == 0x9175) {
            if (tunerId < 0x70 || tunerId > 0x7f) {
                error = Error.Error_TUNER_TYPE_NOT_COMPATIBLE;
            }
        }

        return error;
    }

    public long getUARTData(int chip, int[] bufferLength, int[] buffer) {
        long error = 0x00;

        int[] len = new int[1];
        int buffer2[];
        int index;

        len[0] = 32;

        index = 0;

        // Requests of up to 32 bytes go straight to _getUARTData. Longer requests loop over
        // reads of up to 32 bytes, never past bufferLength[0], until the total equals
        // bufferLength[0] or a read returns nothing. bufferLength[0] then becomes the count
        // actually read.
        if (bufferLength[0] > 32) {
            while (true) {
                // len[0] starts at 32, so this check stops the loop only after a read has returned
                // no data.
                if (len[0] == 0)
                    break;

                len[0] = bufferLength[0] - index > 32 ? 32 : bufferLength[0] - index;
                // buffer2 copies the rest of buffer from index onward, and only the len[0] values
                // actually read are copied back at index; entries past them keep their old
                // contents.
                buffer2 = new int[buffer.length - index];

                System.arraycopy(buffer, index, buffer2, 0, buffer.length - index);

                if ((error = _getUARTData(chip, len, buffer2)) > 0x00)
                    return error;

                System.arraycopy(buffer2, 0, buffer, index, len[0]);

                index += len[0];

                if (bufferLength[0] == index)
                    break;
            }

            bufferLength[0] = index;
        } else
            error = _getUARTData(chip, bufferLength, buffer);

        return error;
    }

    private long _getUARTData(int chip, int[] bufferLength, int[] buffer) {
        // Reads the number of waiting bytes from OFDM 0x01CB and takes the smaller of that and the
        // request. It reports that count through bufferLength[0], then fetches with
        // Command_UART_READ in chunks of at most 32 (0x20). Example: 40 waiting and 70 requested
        // reads 32 and then 8. buffer has to have room for the count read.
        long error = 0x00;

        int[] writeBuffer = new int[1];
        int temp[] = new int[1];
        int readLength;
        int buffer2[] = new int[32];

        int writeLength;
        int bufferIndex;
        int i;

        if ((error = readRegisters(chip, Type.Processor.Processor_OFDM, 0x01CB, 0x01, temp)) > 0x00)
            return error;

        // A count of 0 waiting leaves writeLength at 0, so no command is sent and bufferLength[0]
        // becomes 0.
        if (temp[0] >= bufferLength[0])
            readLength = bufferLength[0];
        else
            readLength = temp[0];

        bufferLength[0] = readLength;

        bufferIndex = 0x00;

        writeLength = readLength;

        while (writeLength != 0x00) {
            if (writeLength > 0x20) {
                writeBuffer[0] = 0x20;

                if ((error = sendCommand(Cmd.Command_UART_READ, chip, 0x08, 0x01, writeBuffer, 0x20, buffer2)) > 0x00)
                    return error;

                for (i = 0x00; i < 0x20; i++) {
                    buffer[i + bufferIndex] = buffer2[i];
                }

                bufferIndex += 0x20;

                writeLength -= 0x20;
            } else {
                writeBuffer[0] = writeLength;

                if ((error = sendCommand(Cmd.Command_UART_READ, chip, 0x08, 0x01, writeBuffer, writeLength, buffer2)) > 0x00)
                    return error;

                for (i = 0x00; i < writeLength; i++)
                    buffer[i + bufferIndex] = buffer2[i];

                i = bufferIndex + writeLength;

                writeLength = 0;
            }
        }

        return error;
    }

    /**
     * A length of 0 returns 0, and more than 255 returns Error_INVALID_DATA_LENGTH, both without a
     * transfer. Data goes out in Command_UART_WRITE frames of a count value plus up to 48 (0x30)
     * bytes, and OFDM 0x01EC is set to 1 before the last frame. Example: 100 bytes send 48, then
     * 48, then the 0x01EC write, then 4; exactly 48 go as one final frame.
     */
    public long sentUARTData(int chip, int bufferLength, int[] buffer) {
        long error = 0x00;
        int k;

        int writebuffer[] = new int[49];

        int[] temp = new int[1];
        int writeLength;
        int bufferIndex;

        if (bufferLength == 0x00)
            error = 0x00;
        else if (bufferLength <= 0xFF) {
            bufferIndex = 0x00;

            writeLength = bufferLength;

            while (writeLength != 0) {
                // Each pass copies at most 48 entries, and no more than are left to send.
                for (k = 0; k < 0x30 && k < writeLength; k++)
                    writebuffer[k + 1] = buffer[bufferIndex + k];

                if (writeLength > 0x30) {
                    writebuffer[0] = 0x30;
                    if ((error = sendCommand(Cmd.Command_UART_WRITE, chip, 0x08, 0x31, writebuffer, 0x00, null)) > 0x00)
                        return error;

                    bufferIndex += 0x30;

                    writeLength -= 0x30;
                } else {
                    temp[0] = 0x01;

                    if ((error = writeRegisters(chip, Type.Processor.Processor_OFDM, 0x01EC, 0x01, temp)) > 0x00)
                        return error;

                    writebuffer[0] = writeLength;
                    if ((error = sendCommand(Cmd.Command_UART_WRITE, chip, 0x08, writeLength + 0x01, writebuffer, 0x00, null)) > 0x00)
                        return error;

                    bufferIndex += writeLength;

                    writeLength = 0;
                }
            }
        } else
            error = Error.Error_INVALID_DATA_LENGTH;

        return error;
    }

    /**
     * 19200 selects 1; every other rate, including the 9600 that resetSmartCard passes, selects 0.
     */
    public long setUARTBaudrate(int chip, int baudrate) {
        int temp[] = new int[1];

        if (baudrate == 19200) {
            temp[0] = 0x01;
        } else {
            temp[0] = 0x00;
        }

        return sendCommand(Cmd.Command_UART_SET_BAUDRATE, chip, 0x08, 0x01, temp, 0x00, null);
    }

    /**
     * Ready only when OFDM 0x01E8 reads exactly 1.
     */
    public long isUARTReady(int chip, boolean[] ready) {
        long error;
        int temp[] = new int[1];

        if ((error = readRegisters(chip, Type.Processor.Processor_OFDM, 0x01E8, 0x01, temp)) > 0x00)
            return error;

        if (temp[0] == 1)
            ready[0] = true;
        else
            ready[0] = false;

        return error;
    }

    /**
     * Reset Smart Card
     */
    public long resetSmartCard(int chip) {
        // Holds LINK 0xD8B7 at 0 while OFDM 0x01EB is set to 2 and the baud rate is selected,
        // waits 5 ms, then sets 0xD8B7 to 1. getATR calls this before collecting the
        // answer-to-reset bytes.
        long error;
        int[] temp = {0};

        if ((error = writeRegisters(chip, Type.Processor.Processor_LINK, 0xD8B7, 0x01, temp)) > 0x00)
            return error;

        temp[0] = 0x02;
        if ((error = writeRegisters(chip, Type.Processor.Processor_OFDM, 0x01EB, 0x01, temp)) > 0x00)
            return error;

		/* Set baudrate to 9600 */
        if ((error = setUARTBaudrate(chip, 9600)) > 0x00)
            return error;

		/* Reset delay */
        android.os.SystemClock.sleep(5);

        temp[0] = 0x01;

        if ((error = writeRegisters(chip, Type.Processor.Processor_LINK, 0xD8B7, 0x01, temp)) > 0x00)
            return error;


        return error;
    }

    /**
     * Smart Card insert detection
     */
    public long cardDetect(int chip, boolean[] card) {
        // OFDM 0xFBA5 reading 1 means no card; any other value, including 0, reports a card.
        long error;
        int[] temp = new int[1];

        if ((error = readRegisters(chip, Type.Processor.Processor_OFDM, 0xFBA5, 0x01, temp)) > 0x00)
            return error;

        if (temp[0] == 1)
            card[0] = false;
        else
            card[0] = true;

        return error;
    }

    /**
     * Get ATR
     */
    public long getATR(int chip, int[] ATRbuf) {
        // Resets the card, waits 200 ms, then makes up to 200 attempts 10 ms apart to collect 13
        // bytes, each time asking only for the bytes still missing. Card presence is checked on
        // every attempt, so a missing card gives Error_NO_SMART_CARD. Fewer than 13 bytes after
        // all attempts gives Error_GET_ATR_TIMEOUT and leaves ATRbuf unchanged; the sleeps alone
        // add up to 2.2 seconds.
        long error = 0x00;
        int[] ATRData = new int[13];

        int[] temp = new int[13];
        int[] len = new int[1];
        boolean[] card = new boolean[1];

        int ATRlen = 0x00;

        /* Reset SMC, send reset signal to SMC */
        if ((error = resetSmartCard(chip)) > 0x00)
            return error;

        android.os.SystemClock.sleep(200);

        for (int loop = 0; loop < 200; loop++) {
			/* 1. Detect if smart card is inserted */
            if ((error = cardDetect(chip, card)) > 0x00)
                return error;

            if (card[0] == false) {
                error = Error.Error_NO_SMART_CARD;
                return error;
            }

			/* 2. Get ATR data */
            len[0] = 13 - ATRlen;

            // Requests never exceed 13, so getUARTData reads directly without its chunking loop,
            // and len[0] comes back as the count actually read.
            if ((error = getUARTData(chip, len, temp)) > 0x00)
                return error;

            for (int i = 0x00; i < len[0]; i++) {
                ATRData[ATRlen] = temp[i];
                ATRlen++;
            }

			/* 3. Has received 13 octets */
            if (ATRlen == 13) {
                error = 0x00;
                break;
            }

            android.os.SystemClock.sleep(10);

        }

        if (ATRlen != 13)
            error = Error.Error_GET_ATR_TIMEOUT;
        else {
            for (int i = 0x00; i < 13; i++)
                ATRbuf[i] = ATRData[i];
        }

        return error;
    }

    /**
     * Writes isoneseg unchanged to OFDM 0x01E7.
     */
    public long setOneSeg(int chip, int isoneseg) {
        long error;
        int[] temp = {isoneseg};
        if ((error = writeRegisters(chip, Type.Processor.Processor_OFDM, 0x01E7, 0x01, temp)) > 0x00) {
            return error;
        }

        return error;
    }

    /**
     * Only tuner ids 0x70 and 0x71 are taken, and the tuner's answer is returned: it refuses
     * 0x71 (its LNA config) with 72. Others return 0x09 and leave the tuner configuration
     * unchanged.
     */
    public long setBusTuner(Afatech_SAMBA.TunerID tunerId) {
        long error = 0x00;

        switch (tunerId.value) {
            case Afatech_SAMBA.TunerID.Tuner_Afatech_SAMBA:
                error = tuner.SAMBA_setConfig(Afatech_SAMBA.SAMBA_LNA.SAMBA_NORMAL);
                break;


            case Afatech_SAMBA.TunerID.Tuner_Afatech_SAMBA_Config_1:
                error = tuner.SAMBA_setConfig(Afatech_SAMBA.SAMBA_LNA.SAMBA_LNA_Config_1);
                break;

            default:
                error = Error.Error_INVALID_TUNER_TYPE;
                return error;
        }

        return error;
    }

    /**
     * In PIP architecture the post-Viterbi counts come from chip, otherwise from chip 0. They are
     * stored in channelStatistic[chip] only on success, and channelStatistic[0] is then made to
     * refer to that same object. The array needs more than chip entries, each already holding an
     * object.
     */
    public long getChannelStatistic(int chip, Type.ChannelStatistic[] channelStatistic) {
        long error;
        long postErrCnt[] = new long[1];
        long postBitCnt[] = new long[1];
        long rsdAbortCnt[] = new long[1];

        if (architecture == Type.Architecture.Architecture_PIP) {
            error = getPostVitBer(chip, postErrCnt, postBitCnt, rsdAbortCnt);
            if (error == 0) {
                channelStatistic[chip].postVitErrorCount = postErrCnt[0];
                channelStatistic[chip].postVitBitCount = postBitCnt[0];
                channelStatistic[chip].abortCount = rsdAbortCnt[0];
            }
        } else {
            error = getPostVitBer(0, postErrCnt, postBitCnt, rsdAbortCnt);
            if (error == 0) {
                channelStatistic[chip].postVitErrorCount = postErrCnt[0];
                channelStatistic[chip].postVitBitCount = postBitCnt[0];
                channelStatistic[chip].abortCount = rsdAbortCnt[0];
            }
        }

        channelStatistic[0] = channelStatistic[chip];

        return error;
    }

    /**
     * Reads layer B, then layer C, from chip in PIP and from chip 0 otherwise. Each layer's entry
     * is updated only when its own read succeeds, and the value returned is the layer C result.
     */
    public long getChannelStatistic_LayerBC(int chip, Type.ChannelStatistic[] channelStatistic_B, Type.ChannelStatistic[] channelStatistic_C) {
        long error;
        long postErrCnt[] = new long[1];
        long postBitCnt[] = new long[1];
        long rsdAbortCnt[] = new long[1];

        if (architecture == Type.Architecture.Architecture_PIP) {
            error = getPostVitBer_LayerB(chip, postErrCnt, postBitCnt, rsdAbortCnt);
            if (error == 0) {
                channelStatistic_B[0].postVitErrorCount = postErrCnt[0];
                channelStatistic_B[0].postVitBitCount = postBitCnt[0];
                channelStatistic_B[0].abortCount = rsdAbortCnt[0];
            }
        } else {
            error = getPostVitBer_LayerB(0, postErrCnt, postBitCnt, rsdAbortCnt);
            if (error == 0) {
                channelStatistic_B[0].postVitErrorCount = postErrCnt[0];
                channelStatistic_B[0].postVitBitCount = postBitCnt[0];
                channelStatistic_B[0].abortCount = rsdAbortCnt[0];
            }
        }

        if (architecture == Type.Architecture.Architecture_PIP) {
            error = getPostVitBer_LayerC(chip, postErrCnt, postBitCnt, rsdAbortCnt);
            if (error == 0) {
                channelStatistic_C[0].postVitErrorCount = postErrCnt[0];
                channelStatistic_C[0].postVitBitCount = postBitCnt[0];
                channelStatistic_C[0].abortCount = rsdAbortCnt[0];
            }
        } else {
            error = getPostVitBer_LayerC(0, postErrCnt, postBitCnt, rsdAbortCnt);
            if (error == 0) {
                channelStatistic_C[0].postVitErrorCount = postErrCnt[0];
                channelStatistic_C[0].postVitBitCount = postBitCnt[0];
                channelStatistic_C[0].abortCount = rsdAbortCnt[0];
            }


        }

        return error;
    }


    /**
     * Layer C is written only when layer B succeeded; both write the same superFrameCount to 0x39.
     */
    public long setStatisticRange_LayerBC(int chip, int superFrameCount, int packetUnit_B, int packetUnit_C) {
        long error;

        error = setViterbiRange_LayerB(chip, superFrameCount, packetUnit_B);
        if (error == 0) {
            error = setViterbiRange_LayerC(chip, superFrameCount, packetUnit_C);
        }

        return error;
    }

    /**
     * Layer C is read only when layer B succeeded, and its read of 0x39 fills superFrameCount[0]
     * again from the same register.
     */
    public long getStatisticRange_LayerBC(int chip, int[] superFrameCount, int[] packetUnit_B, int[] packetUnit_C) {
        long error;

        error = getViterbiRange_LayerB(chip, superFrameCount, packetUnit_B);
        if (error == 0) {
            error = getViterbiRange_LayerC(chip, superFrameCount, packetUnit_C);
        }

        return error;
    }


    /**
     * Layer C is read only when layer B succeeded.
     */
    public long getChannelModulation_LayerBC(int chip, Type.ChannelModulation[] channelModulation_B,
                                              Type.ChannelModulation[] channelModulation_C) {
        long error;
        error = getChannelModulation_LayerB(chip, channelModulation_B);
        if (error == 0) {
            error = getChannelModulation_LayerC(chip, channelModulation_C);
        }

        return error;
    }


    /**
     * Reads four bytes at OFDM 0x010F (error count in bytes 0 to 2, low first, constellation in
     * byte 3) and six bytes at 0x002C (super-frame count in byte 3, transmission mode in byte 5).
     * The error count is scaled by 4 for mode 0 and by 2 for mode 2. A super-frame count of 0
     * reports 1 error in 2 bits. snr is always set to 0.0.
     */
    public long getPreVitBer_LayerB(int chip, long[] preErrorCount, long[] preBitCount, double[] snr) {
        long error = 0x00;
        int[] buffer = new int[6];
        int[] buffer_A = new int[6];
        int superFrame;
        long errorCount, bitCount;
        int[] segnum = new int[1];

        Type.TransmissionModes transmissionMode = new Type.TransmissionModes(0);
        Type.Constellation constellation = new Type.Constellation(0);

        int bits;
        int x;

        preErrorCount[0] = 0x00;
        preBitCount[0] = 0x00;

        if ((error = readRegisters(chip, Type.Processor.Processor_OFDM, 0x010F, 0x04, buffer)) > 0x00)
            return error;

        if ((error = readRegisters(chip, Type.Processor.Processor_OFDM, 0x002C, 0x06, buffer_A)) > 0x00)
            return error;
        transmissionMode.value = buffer_A[5];

        errorCount = (buffer[2] << 16) + (buffer[1] << 8) + buffer[0];

        if (transmissionMode.value == 0) {
            errorCount *= 4;
        } else if (transmissionMode.value == 2) {
            errorCount *= 2;
        }

        preErrorCount[0] = errorCount;

        superFrame = buffer_A[3];

        if (superFrame == 0x00) {
            preErrorCount[0] = 1;
            preBitCount[0] = 2;
            snr[0] = 0.0;

            return error;
        }

        // Per-mode factor: 96 for mode 0, 192 for mode 2, 384 for mode 1. Any other mode returns
        // Error_INVALID_FFT_MODE after preErrorCount has already been set.
        if (transmissionMode.value == 0) {
            x = 96;
        } else if (transmissionMode.value == 2) {
            x = 192;
        } else if (transmissionMode.value == 1) {
            x = 384;
        } else {
            return Error.Error_INVALID_FFT_MODE;
        }

        if ((error = readRegisterBits(chip, Type.Processor.Processor_OFDM, 0xF90A, 0x00, 0x04, segnum)) > 0x00)
            return error;

		/* Compute bit count */
        constellation.value = buffer[3];

        // Bits per symbol: 2 for constellations 0 and 1, 4 for 2, 6 for 3; any other value returns
        // Error_INVALID_CONSTELLATION_MODE.
        switch (constellation.value) {
            case 0:
            case 1:
                bits = 0x02;
                break;

            case 2:
                bits = 0x04;
                break;

            case 3:
                bits = 0x06;
                break;

            default:
                return Error.Error_INVALID_CONSTELLATION_MODE;
        }

        // Example: 1 super frame, mode 1 (384), 13 segments from the low 4 bits of 0xF90A and
        // constellation 3 (6 bits) give 1 * 204 * 384 * 13 * 6 = 6,110,208. The product is
        // computed as an int before widening, and the largest inputs, 255 * 204 * 384 * 15 * 6 =
        // 1,797,811,200, still fit.
        bitCount = superFrame * 204 * x * segnum[0] * bits;

        preBitCount[0] = bitCount;

        snr[0] = 0.0;

        return error;
    }


    /**
     * Layer C counterpart of getPreVitBer_LayerB: the error count and constellation come from
     * 0x0113 and the segment count from 0xF90E, with the same scaling and fallbacks.
     */
    public long getPreVitBer_LayerC(int chip, long[] preErrorCount, long[] preBitCount, double[] snr) {
        long error = 0x00;
        int[] buffer = new int[6];
        int[] buffer_A = new int[6];
        int superFrame;
        long errorCount, bitCount;

        int[] segnum = new int[1];

        Type.TransmissionModes transmissionMode = new Type.TransmissionModes(0);
        Type.Constellation constellation = new Type.Constellation(0);

        int bits;
        int x;

        preErrorCount[0] = 0x00;
        preBitCount[0] = 0x00;

        if ((error = readRegisters(chip, Type.Processor.Processor_OFDM, 0x0113, 0x04, buffer)) > 0x00)
            return error;

        if ((error = readRegisters(chip, Type.Processor.Processor_OFDM, 0x002C, 0x06, buffer_A)) > 0x00)
            return error;
        transmissionMode.value = buffer_A[5];

        errorCount = (buffer[2] << 16) + (buffer[1] << 8) + buffer[0];

        if (transmissionMode.value == 0) {
            errorCount *= 4;
        } else if (transmissionMode.value == 2) {
            errorCount *= 2;
        }

        preErrorCount[0] = errorCount;

        superFrame = buffer_A[3];

        if (superFrame == 0x00) {
            preErrorCount[0] = 1;
            preBitCount[0] = 2;
            snr[0] = 0.0;

            return error;
        }

        if (transmissionMode.value == 0) {
            x = 96;
        } else if (transmissionMode.value == 2) {
            x = 192;
        } else if (transmissionMode.value == 1) {
            x = 384;
        } else {
            return Error.Error_INVALID_FFT_MODE;
        }

        if ((error = readRegisterBits(chip, Type.Processor.Processor_OFDM, 0xF90E, 0x00, 0x04, segnum)) > 0x00)
            return error;

		/* Compute bit count */
        constellation.value = buffer[3];
        switch (constellation.value) {
            case 0:
            case 1:
                bits = 0x02;
                break;

            case 2:
                bits = 0x04;
                break;

            case 3:
                bits = 0x06;
                break;

            default:
                return Error.Error_INVALID_CONSTELLATION_MODE;
        }

        bitCount = superFrame * 204 * x * segnum[0] * bits;

        preBitCount[0] = bitCount;

        snr[0] = 0.0;

        return error;
    }

    /**
     * Get Soft Ber
     */
    public long getSoftBer_LayerB(int chip, long[] preErrorCount, long[] preBitCount, double[] snr) {
        // Same computation as getPreVitBer_LayerB, except that the error count and constellation
        // at 0x010F are always read from chip 0, while frame, mode and segment values come from
        // chip.
        long error = 0x00;
        int[] buffer = new int[6];
        int[] buffer_A = new int[6];
        int superFrame;
        long errorCount, bitCount;

        int[] segnum = new int[1];

        Type.TransmissionModes transmissionMode = new Type.TransmissionModes(0);
        Type.Constellation constellation = new Type.Constellation(0);

        int bits;
        int x;

        preErrorCount[0] = 0x00;
        preBitCount[0] = 0x00;

        if ((error = readRegisters(0, Type.Processor.Processor_OFDM, 0x010F, 0x04, buffer)) > 0x00)
            return error;

        if ((error = readRegisters(chip, Type.Processor.Processor_OFDM, 0x002C, 0x06, buffer_A)) > 0x00)
            return error;

        transmissionMode.value = buffer_A[5];

        errorCount = (buffer[2] << 16) + (buffer[1] << 8) + buffer[0];

        if (transmissionMode.value == 0) {
            errorCount *= 4;
        } else if (transmissionMode.value == 2) {
            errorCount *= 2;
        }

        preErrorCount[0] = errorCount;

        superFrame = buffer_A[3];

        if (superFrame == 0x00) {
            preErrorCount[0] = 1;
            preBitCount[0] = 2;
            snr[0] = 0.0;

            return error;
        }

        if (transmissionMode.value == 0) {
            x = 96;
        } else if (transmissionMode.value == 2) {
            x = 192;
        } else if (transmissionMode.value == 1) {
            x = 384;
        } else {
            return Error.Error_INVALID_FFT_MODE;
        }

        if ((error = readRegisterBits(chip, Type.Processor.Processor_OFDM, 0xF90A, 0x00, 0x04, segnum)) > 0x00)
            return error;

		/* Compute bit count */
        constellation.value = buffer[3];

        switch (constellation.value) {
            case 0:
            case 1:
                bits = 0x02;
                break;

            case 2:
                bits = 0x04;
                break;

            case 3:
                bits = 0x06;
                break;

            default:
                return Error.Error_INVALID_CONSTELLATION_MODE;
        }

        bitCount = superFrame * 204 * x * segnum[0] * bits;

        preBitCount[0] = bitCount;

        snr[0] = 0.0;

        return error;
    }

    /**
     * Get Soft Ber
     */
    public long getSoftBer_LayerC(int chip, long[] preErrorCount, long[] preBitCount, double[] snr) {
        // Layer C version: 0x0113 is read from chip 0, while the mode, frame data and the 0xF90E
        // segment count come from chip.
        long error = 0x00;
        int[] buffer = new int[6];
        int[] buffer_A = new int[6];
        int superFrame;
        long errorCount, bitCount;

        int[] segnum = new int[1];

        Type.TransmissionModes transmissionMode = new Type.TransmissionModes(0);
        Type.Constellation constellation = new Type.Constellation(0);

        int bits;
        int x;

        preErrorCount[0] = 0x00;
        preBitCount[0] = 0x00;

        if ((error = readRegisters(0, Type.Processor.Processor_OFDM, 0x0113, 0x04, buffer)) > 0x00)
            return error;

        if ((error = readRegisters(chip, Type.Processor.Processor_OFDM, 0x002C, 0x06, buffer_A)) > 0x00)
            return error;
        transmissionMode.value = buffer_A[5];

        errorCount = (buffer[2] << 16) + (buffer[1] << 8) + buffer[0];

        if (transmissionMode.value == 0) {
            errorCount *= 4;
        } else if (transmissionMode.value == 2) {
            errorCount *= 2;
        }

        preErrorCount[0] = errorCount;

        superFrame = buffer_A[3];

        if (superFrame == 0x00) {
            preErrorCount[0] = 1;
            preBitCount[0] = 2;
            snr[0] = 0.0;

            return error;
        }

        if (transmissionMode.value == 0) {
            x = 96;
        } else if (transmissionMode.value == 2) {
            x = 192;
        } else if (transmissionMode.value == 1) {
            x = 384;
        } else {
            return Error.Error_INVALID_FFT_MODE;
        }

        if ((error = readRegisterBits(chip, Type.Processor.Processor_OFDM, 0xF90E, 0x00, 0x04, segnum)) > 0x00)
            return error;

		/* Compute bit count */
        constellation.value = buffer[3];


        switch (constellation.value) {
            case 0:
            case 1:
                bits = 0x02;
                break;

            case 2:
                bits = 0x04;
                break;

            case 3:
                bits = 0x06;
                break;

            default:
                return Error.Error_INVALID_CONSTELLATION_MODE;
        }

        bitCount = superFrame * 204 * x * segnum[0] * bits;

        preBitCount[0] = bitCount;

        snr[0] = 0.0;

        return error;
    }

    /**
     * Polls bit 0 of OFDM 0xFD34 up to 10 times, 10 ms apart, and returns Error_CE_NOT_READY if it
     * never reads 1. Otherwise it reports the low three bits of 0xFD57 for layer B and of 0xFD58
     * for layer C.
     */
    public long getCeInfo_LayerBC(int chip, int[] ucpM2q_B, int[] ucpM2q_C) {
        long error = 0x00;
        int i;
        int[] temp0 = new int[1];

        for (i = 0; i < 10; i++) {
            if ((error = readRegisterBits(chip, Type.Processor.Processor_OFDM, 0xFD34, 0x00, 0x01, temp0)) > 0x00)
                return error;

            if ((temp0[0] & 0x01) == 1)
                break;

            android.os.SystemClock.sleep(10);
        }

        // i reaches 10 only when the loop ran out without taking the break.
        if (i == 10) {
            error = Error.Error_CE_NOT_READY;
            return error;
        }

        if ((error = readRegisters(chip, Type.Processor.Processor_OFDM, 0xFD57, 0x01, temp0)) > 0x00)
            return error;

        ucpM2q_B[0] = REG_GET(temp0[0], 0x00, 0x03);

        if ((error = readRegisters(chip, Type.Processor.Processor_OFDM, 0xFD58, 0x01, temp0)) > 0x00)
            return error;

        ucpM2q_C[0] = REG_GET(temp0[0], 0x00, 0x03);

        return error;
    }
}
