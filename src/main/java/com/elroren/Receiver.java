/*
 * Drives a USB receiver made of one or two demodulator chips and a tuner, with every hardware
 * access going through the static cmd object as register reads and writes or as bus commands. The
 * constructor must run first, because it sets the static cmd and tuner that all other methods use,
 * the static ones included. initializeDevice then fixes the chip count, clocks and firmware, boots
 * the chips and calls setStreamType and setArchitecture. acquireChannel and channelLocked tune and
 * wait for lock, and the statistic methods read signal values into the per-chip arrays. Methods
 * return a long code where any value above zero means failure, and most stop at the first one,
 * keeping earlier writes.
 */
package com.elroren;

import android.hardware.usb.UsbManager;
import android.util.Log;

import com.elroren.bus.Cmd;
import com.jallalin.Error;
import com.jallalin.Type;
import com.jallalin.User;
import com.elroren.data.Firmware;
import com.elroren.data.Firmware_V2;
import com.elroren.tuner.Afatech_OMEGA;

/**
 * Holds the state of one receiver: chip count, per-chip frequency, bandwidth and statistics, the
 * chosen firmware tables, the clock values and the current FCW. cmd and tuner are static, so
 * constructing a second Receiver replaces the bus and tuner objects that every existing instance
 * and every static helper uses.
 */
public class Receiver {
    public final static String TAG = "Omega";
    /**
     * Bus object shared by all instances and by the static register helpers. It is null until the
     * first constructor runs, so calling writeRegisters or any other helper before then throws
     * NullPointerException.
     */
    public static Cmd cmd;
    /**
     * Tuner shared by all instances. Its tunerId selects register paths in setStreamType,
     * setArchitecture, controlPowerSaving and the LNA offset, and its IF frequency, inversion flag
     * and tuner scripts feed initializeDevice.
     */
    private static Afatech_OMEGA tuner;
    /**
     * Number of chips, set by initializeDevice. The per-chip arrays here have two slots, so a loop
     * over chips indexes past them when this exceeds 2. While it is 0, every per-chip loop does
     * nothing.
     */
    private int chipNumber = 0;
    /**
     * Last tuned frequency per chip in kHz. setFrequency writes it only after the tuner and the
     * final 0x00 write succeed, and getChannelModulation and the strength offset read it from here
     * rather than from hardware.
     */
    private int[] frequency = {642000, 642000};
    /**
     * Written per chip by acquireChannel before setFrequency runs, because setFrequency passes
     * this value to the tuner.
     */
    private int[] bandwidth = new int[2];           /* in KHz, e.g. 6000 */
    /**
     * Set at the very end of a fully successful initializeDevice and never cleared. While it is
     * false, setArchitecture skips masking DCA output and the final 0x00 write, so the call inside
     * the first initializeDevice runs without them.
     */
    private boolean initialized = false;
    /**
     * True once chip 0 reports a nonzero firmware version or loadFirmware succeeds; only then does
     * initializeDevice program the crystal, ADC and FCW words.
     */
    private boolean booted = false;
    /**
     * Set by getInterrupts or by the ready bit that getDatagram reads. It is cleared by
     * initializeDevice and by each successful getData or getDatagram transfer, and getDatagram
     * refuses to read while it is false.
     */
    private boolean dataReady = false;
    /**
     * One-element holder tested as hostInterface[0] > 0 to choose between the 0xCFFF path and the
     * 0xD91x path for chip 0 in setStreamType and setArchitecture.
     */
    private int[] hostInterface = new int[1];
    /**
     * Firmware tables that initializeDevice picks from the chip type and version. firmwareCodes is
     * one flat array that loadFirmware walks segment by segment, and firmwarePartitions[0] gives
     * the number of segments loaded.
     */
    private Type.Segment[] firmwareSegments;
    private int[] firmwarePartitions;
    private int[] firmwareCodes;
    /**
     * Board register script and its set sizes; scriptSets[0] is the number of script entries that
     * loadScript writes to each chip.
     */
    private Type.ValueSet[] scripts;
    private int[] scriptSets;
    /**
     * Per-chip signal state, filled by channelLocked and getStatistic. getStatistic hands out a
     * reference to the element itself, so later updates show through the caller's array.
     */
    private Type.Statistic[] statistic = {new Type.Statistic(true, true, 0, 0),
            new Type.Statistic(true, true, 0, 0)};
    private Type.Architecture architecture;               /* store ARCHITECTURE_DCA or ARCHITECTURE_PIP */
    /**
     * Crystal frequency in kHz from the clock table; initializeDevice multiplies it by 1000 before
     * computeCrystal.
     */
    private long crystalFrequency;
    /**
     * ADC sampling frequency in Hz from the clock table. selectBandwidth has coefficient sets for
     * eight exact values of it, and acquireChannel passes it through unchanged.
     */
    private long adcFrequency;
    /**
     * 23-bit frequency control word last sent to register 0x29. initializeDevice computes it,
     * setMultiplier rescales it, and programFcw uses it as a base that it offsets without
     * changing.
     */
    private long fcw;
    /**
     * getDataLength and getDatagram turn this into the transfer length, which is 2048 with this
     * default.
     */
    private Type.BurstSize burstSize = Type.BurstSize.BurstSize_2048;    /* 1024, 2048 or 4096 bytes per burst */
    /**
     * Written to 0x4BFB by initializeDevice when more than one chip is used; a single chip gets 0
     * there instead.
     */
    private static final int Chip2_I2c_address = 0x3A;
    /**
     * Static, so one value is shared by every chip and every Receiver; getSignalQualityIndication
     * reads and overwrites it on each successful call.
     */
    private static int Pre_SQI = 0;     /* previous quality indication, used for smoothing */

    /**
     * Stores the new bus and tuner objects in the static fields. initializeDevice must still be
     * called before any tuning.
     */
    public Receiver(UsbManager usbmanager) {
        cmd = new Cmd(usbmanager);
        tuner = new Afatech_OMEGA();
        Log.v(TAG, "\n\n\nOmega is build");
    }

    /* bit masks for 1 to 8 bits */
    private static final int[] Standard_bitMask =
            {0x01, 0x03, 0x07, 0x0F, 0x1F, 0x3F, 0x7F, 0xFF};

    /* get the region of the bit mask */
    private static int REG_MASK(int pos, int len) {
        // Mask of len bits starting at bit pos. len must be 1 to 8, because it indexes the
        // eight-entry table. Example: pos 2 and len 3 give 0x07 << 2 = 0x1C.
        return (Standard_bitMask[len - 1] << pos);
    }

    /* clear the region of the bit */
    private static int REG_CLEAR(int temp, int pos, int len) {
        // Keeps every bit of temp outside the field. Example: temp 0xFF, pos 2 and len 3 give
        // ~0x1C & 0xFF = 0xE3.
        return (~REG_MASK(pos, len) & temp);
    }

    /* create the value of bits in a byte */
    private static int REG_CREATE(int val, int temp, int pos, int len) {
        // Places val into the field of temp. val is shifted but not masked, so it must fit in len
        // bits or it spills into neighbouring bits. Example: val 5, temp 0xFF, pos 2 and len 3
        // give 0x14 | 0xE3 = 0xF7.
        return ((val << pos) | REG_CLEAR(temp, pos, len));
    }

    /* retrieve bit data from register variable */
    private static int REG_GET(int value, int pos, int len) {
        // Extracts the field as an unsigned value. Example: value 0xF7, pos 2 and len 3 give (0x1C
        // & 0xF7) >> 2 = 5.
        return ((REG_MASK(pos, len) & value) >> pos);
    }

    /**
     * Number of rows in Standard_bandTable; setFrequency searches exactly this many.
     */
    private static final int Standard_MAX_BAND = 3;

    /**
     * Reference levels indexed [constellation][code rate], three rows of five.
     * getSignalStrengthIndication subtracts the selected entry from the received level, so a
     * constellation field above 2 or a code rate above 4 indexes outside the table.
     */
    private static final int[][] Standard_PrefValues = {
/* QPSK */       {-93, -91, -90, -89, -88},
/* 16QAM */      {-87, -85, -84, -83, -82},
/* 64QAM */      {-82, -80, -78, -77, -76},
    };

    /**
     * Required C/N values indexed [constellation][code rate]. getSignalQualityIndication subtracts
     * the chosen entry from the SNR level for non-hierarchical signals, and the same 3-by-5 index
     * limits apply.
     */
    private static final double[][] Standard_CNRequiredValues = {
/* QPSK */       {5.1, 6.9, 7.9, 8.9, 9.7},
/* 16QAM */      {10.8, 13.1, 14.6, 15.6, 16.0},
/* 64QAM */      {16.5, 18.7, 20.2, 21.6, 22.5},
    };

    /**
     * Required C/N for hierarchical modes, indexed [constellation − 1 (16QAM, 64QAM)][code
     * rate][a column derived from hierarchy]; getSignalQualityIndication range-checks every index
     * before use.
     */
    private static final double[][][] Standard_HierarchicalCNRequiredValues = {
            {
             /* 1/2 */      {6.8, 5.8, 15.0, 19.5},
             /* 2/3 */      {9.1, 7.9, 17.2, 21.4},
             /* 3/4 */      {10.4, 9.1, 18.4, 22.5},
            },
            {
             /* 1/2 */      {10.9, 8.5, 16.7, 18.5},
             /* 2/3 */      {14.1, 11.0, 19.1, 21.2},
             /* 3/4 */      {15.7, 12.8, 20.9, 23.6},
            },
    };

    /**
     * Clock pairs chosen by the four-bit field at 0xD800 in initializeDevice, with
     * crystalFrequency in kHz and adcFrequency in Hz. initializeDevice writes the same pairs again
     * for chip type 0x9135 or 0x9175. The table is static, so one write affects every Receiver.
     */
    private static Type.ClockTable[] Standard_clockTable = {
            new Type.ClockTable(12000, 20250000),
            new Type.ClockTable(20480, 20480000),
    };

    /**
     * Tuning bands in kHz. setFrequency takes the first row whose inclusive range holds the
     * frequency, so 300000 falls in row 0 and anything outside all rows gets band 0xFF.
     */
    private static Type.BandTable[] Standard_bandTable = {
            /* 30Mhz to 300Mhz */     new Type.BandTable(30000, 300000),  /* (int)kHz */
            /* 300Mhz to 1000Mhz */   new Type.BandTable(300000, 1000000),
            /* 1670Mhz to 1680Mhz */  new Type.BandTable(1670000, 1680000),
    };

    /**
     * Fixed-point division that returns a/b scaled by 2^x. The whole quotient c goes to the top as
     * c << x, and the loop does binary long division on the remainder, testing before each shift.
     * For the x values used here this leaves x − 1 fractional bits with the lowest bit 0. Example:
     * a 20250000, b 1000000 and x 19 give c 20, remainder 250000 and fraction 131072, so the
     * result is 20·524288 + 131072 = 10616832 (0xA20000).
     */
    private static long divider(long a, long b, long x) {
        long i;
        long answer = 0;
        long c = 0;

        /* integer part of the quotient */
        if (a > b) {
            // Reached only when a is strictly greater than b. When a equals b, the first loop pass
            // subtracts instead, which yields 1 << x as well.
            c = a / b;
            a = a - c * b;
        }

        /* division work till x bit */
        for (i = 0; i < x; i++) {
            // Because the test comes before the shift, the first pass fires only when the
            // remainder still equals b. Each later pass decides one fractional bit of the doubled
            // remainder.
            if (a >= b) {
                answer += 1;
                a -= b;
            }

            a = a << 1;
            answer = answer << 1;
        }

        answer = answer + (c << x);

        return answer;
    }

    /**
     * Converts the crystal frequency in Hz to MHz with 19 fractional bits. For example, 12000 kHz
     * becomes 12000000 Hz and then 12 << 19 = 6291456 (0x600000). The returned code is always 0.
     */
    private long computeCrystal(long crystalFrequency, long[] crystal) {
        long error = 0;

        crystal[0] = divider(crystalFrequency, 1000000, 19);

        return error;
    }

    /**
     * Same conversion for the ADC frequency, which is already in Hz. Example: 20480000 gives 20 <<
     * 19 plus an even-rounded-down 0.48·2^19, so 10485760 + 251658 = 10737418.
     */
    private long computeAdc(long adcFrequency, long[] adc) {
        long error = 0;

        adc[0] = divider(adcFrequency, 1000000, 19);

        return error;
    }

    /**
     * Computes the frequency control word from the tuner IF. Inversion flips the IF sign, the
     * magnitude is folded into the range up to half the ADC frequency, and its ratio to
     * adcFrequency is taken with 23 fractional bits. The sign region then decides whether the word
     * is negated, and the result is kept as a 23-bit two's-complement value. It also halves the
     * word when chip 0's register 0x45 reads 1. Example: IF 5120000, ADC 20480000 and no inversion
     * give ratio 0.25 and 2097152; the positive region negates it, and masking leaves 6291456.
     */
    private long computeFcw(long adcFrequency, long ifFrequency, boolean inversion, long[] fcw) {
        long controlWord;
        int[] adcMultiplier = new int[1];
        long error = 0;
        long adcFreq = adcFrequency;
        long ifFreq = ifFrequency;
        long adcFreqHalf = adcFreq / 2;
        long invBfs;
        long adcFreqSample;

        /* check inversion */
        if (inversion)
            ifFreq = ifFreq * -1;

        /* check BFS sign */
        adcFreqSample = ifFreq;
        // invBfs records the original sign. The magnitude then has whole ADC periods subtracted
        // while it is above half the ADC frequency. A non-negative folded value flips the flag,
        // while a negative one keeps it and is made positive, so divider always gets a
        // non-negative numerator.
        if (adcFreqSample >= 0)
            invBfs = 1;
        else {
            invBfs = -1;
            adcFreqSample = adcFreqSample * -1;
        }

        /* validate BFS frequency */
        while (adcFreqSample > adcFreqHalf)
            adcFreqSample = adcFreqSample - adcFreq;

        /* check BFS negative and positive region */
        if (adcFreqSample >= 0)
            invBfs = invBfs * -1;
        else {
            invBfs = invBfs * 1;
            adcFreqSample = adcFreqSample * -1;
        }

        /* compute fcw */
        controlWord = divider(adcFreqSample, adcFreq, 23);

        if (invBfs == -1)       /* BFS negative region */
            controlWord = controlWord * -1;

        // Only chip 0's multiplier is consulted. On a read failure fcw[0] keeps its old content
        // and the error is returned.
        error = readRegisters(0, Type.Processor.Processor_OFDM, 0x45, 1, adcMultiplier);
        if (!(error > 0)) {
            if (adcMultiplier[0] == 1)
                controlWord = controlWord / 2;
            // Masking a negative word yields its 23-bit two's-complement form; for example
            // −2097152 becomes 8388608 − 2097152 = 6291456.
            fcw[0] = controlWord & 0x7FFFFF;
        }

        return error;
    }

    /**
     * Writes this.fcw plus an offset for shift to 0xF1A3, 0xF1A4 and 0xF1A5 of one chip, low byte
     * first, and each byte only if the previous write succeeded. The stored field is not changed,
     * so successive calls all start from the same base.
     */
    public long programFcw(int chip, long shift, long adcFrequency) {
        int[] fcwLow = new int[1];
        int[] fcwMiddle = new int[1];
        int[] fcwHigh = new int[1];
        // The offset is (8192·shift + adcFrequency/2048) / adcFrequency, rounded down and then
        // scaled by 1024. Example: shift 2500000 with ADC 20480000 gives (20480000000 + 10000) /
        // 20480000 = 1000, so 1024000 is added. The arithmetic is done in long.
        long fcwShift = ((8 * 1024 * shift + adcFrequency / 2048) / adcFrequency) * 1024;
        long fcw = this.fcw + fcwShift;
        long error;

        /* use new fcw value to move BFS to desired position */
        fcwLow[0] = (int) (fcw & 0xFF);
        fcwMiddle[0] = (int) ((fcw & 0xFF00) >> 8);
        // Only 7 bits of the top byte are kept, so a sum past 23 bits wraps.
        fcwHigh[0] = (int) ((fcw & 0x7F0000) >> 16);
        error = writeRegisters(chip, Type.Processor.Processor_OFDM, 0xF1A3, 1, fcwLow);
        if (!(error > 0)) {
            error = writeRegisters(chip, Type.Processor.Processor_OFDM, 0xF1A4, 1, fcwMiddle);
            if (!(error > 0))
                error = writeRegisters(chip, Type.Processor.Processor_OFDM, 0xF1A5, 1, fcwHigh);
        }

        return error;
    }

    /**
     * Clears bit 0 of 0xF73D on every chip and then calls User.delay(5), but only for more than
     * one chip in DCA mode; otherwise it returns 0 without touching the bus. acquireChannel calls
     * it before tuning, and setArchitecture calls it once the device is initialized.
     */
    private long maskDcaOutput() {
        int i;
        long error = 0;
        boolean dcaValid = false;

        if ((chipNumber > 1) && (architecture == Type.Architecture.Architecture_DCA))
            dcaValid = true;
        else
            dcaValid = false;

        if (dcaValid) {
            for (i = 0; i < chipNumber; i++) {
                error = writeRegisterBits(i, Type.Processor.Processor_OFDM, 0xF73D, 0, 1, 0);
                if (error > 0)
                    return error;
            }

            User.delay(5);
        }

        return error;
    }

    /**
     * Reads seven bytes from 0x32: an abort count of 2 bytes, an error count of 3 bytes and a
     * packet count of 2 bytes, each low byte first. It then turns the packet count into bits.
     * postErrorCount and postBitCount are zeroed first, so they read 0 after a failed read, while
     * abortCount is left alone then.
     */
    private long getPostVitBer(int chip, long[] postErrorCount, long[] postBitCount, long[] abortCount) {
        int[] buffer = new int[7];
        long error;

        postErrorCount[0] = 0;
        postBitCount[0] = 0;

        error = readRegisters(chip, Type.Processor.Processor_OFDM, 0x32, 7, buffer);
        if (!(error > 0)) {
            long abort;
            long errorCount;
            long bitCount;
            abort = (buffer[1] << 8) + buffer[0];
            errorCount = (buffer[4] << 16) + (buffer[3] << 8) + buffer[2];
            bitCount = (buffer[6] << 8) + buffer[5];
            /* nothing counted yet */
            if (bitCount == 0) {
                // With no packets counted it reports 1 error in 2 bits and 1000 aborts.
                // getSignalQualityIndication then sees a BER of 0.5 and scores 0, instead of
                // dividing by zero.
                postErrorCount[0] = 1;
                postBitCount[0] = 2;
                abortCount[0] = 1000;
            } else {
                abortCount[0] = abort;
                if (bitCount == 0) {
                    postErrorCount[0] = 1;
                    postBitCount[0] = 2;
                } else {
                    postErrorCount[0] = errorCount;
                    // Each counted unit is 204 bytes of 8 bits, so 100 units give 163200 bits.
                    postBitCount[0] = bitCount * 204 * 8;
                }
            }
        }

        return error;
    }

    /**
     * Writes bufferLength bytes starting at registerAddress through cmd. Processor 0 uses a
     * one-byte address for addresses up to 0xFF and two bytes above that, while any other
     * processor always uses two. Example: processor 0 with 0x45 sends a 1-byte address, and with
     * 0xF103 a 2-byte one.
     */
    public static long writeRegisters(int chip, int processor, int registerAddress, int bufferLength, int[] buffer) {
        int registerAddressLength;

        if (processor == 0) {
            if (registerAddress > 0xFF)
                registerAddressLength = 2;
            else
                registerAddressLength = 1;
        } else {
            registerAddressLength = 2;
        }

        return cmd.writeRegisters(chip, processor, registerAddress, registerAddressLength, bufferLength, buffer);
    }

    /**
     * Writes value into a bit field of one register. A length of 8 writes the byte directly and
     * ignores position. Shorter fields are read, merged with REG_CREATE and written back, so value
     * must fit in length bits, and a failed read aborts before any write.
     */
    public static long writeRegisterBits(int chip, int processor, int registerAddress, int position, int length, int value) {
        long error;
        int[] buffer = {value};
        int registerAddressLength;

        if (processor == 0) {
            if (registerAddress > 0xFF)
                registerAddressLength = 2;
            else
                registerAddressLength = 1;
        } else
            registerAddressLength = 2;

        if (length == 8) {
            error = cmd.writeRegisters(chip, processor, registerAddress, registerAddressLength, 1, buffer);
        } else {
            /* read-modify-write of the bit field */
            error = cmd.readRegisters(chip, processor, registerAddress, registerAddressLength, 1, buffer);
            if ((error > 0))
                return error;
            buffer[0] = REG_CREATE(value, buffer[0], position, length);
            error = cmd.writeRegisters(chip, processor, registerAddress, registerAddressLength, 1, buffer);
        }

        return error;
    }

    /**
     * Sends a generic write as one command. Byte 0 is the data length, byte 1 the interface index
     * and byte 2 the slave address, followed by the data. The 256-entry buffer limits bufferLength
     * to 253.
     */
    public long writeGenericRegisters(int chip, int interfaceIndex, int slaveAddress, int bufferLength, int[] buffer) {
        int[] writeBuffer = new int[256];

        writeBuffer[0] = bufferLength;
        writeBuffer[1] = interfaceIndex;
        writeBuffer[2] = slaveAddress;

        for (int i = 0; i < bufferLength; i++) {
            writeBuffer[i + 3] = buffer[i];
        }

        return cmd.sendCommand(Cmd.Command_GENERIC_WRITE, chip, 0, bufferLength + 3, writeBuffer, 0, null);
    }

    /**
     * EEPROM writes always target EEPROM address 0x01 with a one-byte register address; only the
     * register offset and the data vary.
     */
    public long writeEepromValues(int chip, int registerAddress, int bufferLength, int[] buffer) {
        int eepromAddress = 0x01;
        int registerAddressLength = 1;

        return cmd.writeEepromValues(chip, eepromAddress, registerAddress, registerAddressLength, bufferLength, buffer);
    }

    /**
     * Reads bufferLength bytes from registerAddress into buffer, using the same address-width rule
     * as writeRegisters.
     */
    public static long readRegisters(int chip, int processor, int registerAddress, int bufferLength, int[] buffer) {
        int registerAddressLength;

        if (processor == 0) {
            if (registerAddress > 0xFF)
                registerAddressLength = 2;
            else
                registerAddressLength = 1;
        } else
            registerAddressLength = 2;

        return cmd.readRegisters(chip, processor, registerAddress, registerAddressLength, bufferLength, buffer);
    }

    /**
     * Reads one register into value[0] and, for lengths below 8, replaces it with the field at
     * position. After a failed read, whatever cmd left in value[0] is returned untouched. Example:
     * register content 0xF7 with position 2 and length 3 yields 5.
     */
    public static long readRegisterBits(int chip, int processor, int registerAddress, int position, int length, int[] value) {
        long error;
        int registerAddressLength;

        if (processor == 0) {
            if (registerAddress > 0xFF)
                registerAddressLength = 2;
            else
                registerAddressLength = 1;
        } else
            registerAddressLength = 2;

        error = cmd.readRegisters(chip, processor, registerAddress, registerAddressLength, 1, value);
        if ((error > 0))
            return error;

        if (length != 8)
            value[0] = REG_GET(value[0], position, length);

        return error;
    }

    /**
     * Sends the three-byte header of length, interface and slave address as a generic read
     * command, and asks for bufferLength reply bytes in buffer.
     */
    public long readGenericRegisters(int chip, int interfaceIndex, int slaveAddress, int bufferLength, int[] buffer) {
        int[] writeBuffer = {bufferLength, interfaceIndex, slaveAddress};

        return cmd.sendCommand(Cmd.Command_GENERIC_READ, chip, 0, 3, writeBuffer, bufferLength, buffer);
    }

    /**
     * Counterpart of writeEepromValues, with the same fixed EEPROM address 0x01 and one-byte
     * register address.
     */
    public long readEepromValues(int chip, int registerAddress, int bufferLength, int[] buffer) {
        int eepromAddress = 0x01;
        int registerAddressLength = 1;

        return cmd.readEepromValues(chip, eepromAddress, registerAddress, registerAddressLength, bufferLength, buffer);
    }

    /**
     * Translates a tuner ID into the tuner's LNA mode. The plain and V2 variants share
     * OMEGA_NORMAL, and each numbered config maps to the LNA config with the same number. Any
     * other ID returns code 9 without calling the tuner.
     */
    public long setBusTuner(Afatech_OMEGA.TUNER_ID tunerId) {
        long error = 0;

        switch (tunerId) {
            case Tuner_Afatech_OMEGA:
                error = tuner.OMEGA_supportLNA(Afatech_OMEGA.OMEGA_LNA.OMEGA_NORMAL);
                break;
            case Tuner_Afatech_OMEGA_LNA_Config_1:
                error = tuner.OMEGA_supportLNA(Afatech_OMEGA.OMEGA_LNA.OMEGA_LNA_Config_1);
                break;
            case Tuner_Afatech_OMEGA_LNA_Config_2:
                error = tuner.OMEGA_supportLNA(Afatech_OMEGA.OMEGA_LNA.OMEGA_LNA_Config_2);
                break;
            case Tuner_Afatech_OMEGA_V2:
                error = tuner.OMEGA_supportLNA(Afatech_OMEGA.OMEGA_LNA.OMEGA_NORMAL);
                break;
            case Tuner_Afatech_OMEGA_V2_LNA_Config_1:
                error = tuner.OMEGA_supportLNA(Afatech_OMEGA.OMEGA_LNA.OMEGA_LNA_Config_1);
                break;
            case Tuner_Afatech_OMEGA_V2_LNA_Config_2:
                error = tuner.OMEGA_supportLNA(Afatech_OMEGA.OMEGA_LNA.OMEGA_LNA_Config_2);
                break;
            case Tuner_Afatech_OMEGA_V2_LNA_Config_3:
                error = tuner.OMEGA_supportLNA(Afatech_OMEGA.OMEGA_LNA.OMEGA_LNA_Config_3);
                break;
            default:
                error = 9;
                break;
        }

        return error;
    }

    /**
     * Configures every chip for the given stream type. Datagram mode first sets 0xF41F bit 2 and
     * clears 0xF990 bit 0 on each chip, and every mode sets 0xF41A bit 0. One of two register
     * plans then runs, chosen by tuner ID and chip type, and User.mpegConfig finishes. The first
     * failed write returns at once, leaving the chips partly configured.
     */
    public long setStreamType(Type.StreamType streamType)
    {
        int[] chipIdBytes = new int[2];
        int chip_Type;
        long error;
        int i;

        // The chip type is read from chip 0 as two bytes, low byte first, so bytes 0x35 and 0x91
        // give 0x9135.
        error = readRegisters(0, Type.Processor.Processor_LINK, 0x1223, 2, chipIdBytes);
        if (!(error > 0)) {
            chip_Type = (chipIdBytes[1] << 8) | chipIdBytes[0];
            if (streamType == Type.StreamType.StreamType_DVBT_DATAGRAM) {
                for (i = 0; i < chipNumber; i++) {
                    error = writeRegisterBits(i, Type.Processor.Processor_LINK, 0xF41F, 2, 1, 0x01);
                    if ((error > 0))
                        return error;

                    error = writeRegisterBits(i, Type.Processor.Processor_OFDM, 0xF990, 0, 1, 0x00);
                    if ((error > 0))
                        return error;
                }
            }

            for (i = 0; i < chipNumber; i++) {
                error = writeRegisterBits(i, Type.Processor.Processor_LINK, 0xF41A, 0, 1, 0x01);
                if ((error > 0))
                    return error;
            }

            // First plan, for tuners other than 0x35, 0x39 and 0x3A on chip types other than
            // 0x9135 and 0x9175. Chip 0 uses 0xCFFF or 0xD91B/0xD91C depending on hostInterface,
            // and further chips use 0xCFFF. setArchitecture tests the same five values.
            if ((tuner.tunerId != 0x35)
                    && (tuner.tunerId != 0x39)
                    && (tuner.tunerId != 0x3A)
                    && (chip_Type != 0x9135)
                    && (chip_Type != 0x9175)) {
                // A stream type without a case skips these register writes and goes straight to
                // User.mpegConfig.
                switch (streamType) {
                    // Datagram mode touches only chip 0 here, clearing both 0xF985 and 0xF986.
                    case StreamType_DVBT_DATAGRAM:

                        error = writeRegisterBits(0, Type.Processor.Processor_OFDM, 0xF985, 0, 1, 0x00);
                        if ((error > 0))
                            return error;
                        error = writeRegisterBits(0, Type.Processor.Processor_OFDM, 0xF986, 0, 1, 0x00);
                        if ((error > 0))
                            return error;

                        if (chipNumber > 1) {
                            if (hostInterface[0] > 0) {
                                error = writeRegisterBits(0, Type.Processor.Processor_LINK, 0xD91C, 0, 1, 0x00);
                                if ((error > 0))
                                    return error;
                                error = writeRegisterBits(0, Type.Processor.Processor_LINK, 0xD91B, 0, 1, 0x01);
                                if ((error > 0))
                                    return error;
                            } else {
                                // 0xCFFF bit 0 is cleared and then set, so it ends at 1; both
                                // writes are kept, in this order.
                                error = writeRegisterBits(0, Type.Processor.Processor_LINK, 0xCFFF, 0, 1, 0x00);
                                if ((error > 0))
                                    return error;
                                error = writeRegisterBits(0, Type.Processor.Processor_LINK, 0xCFFF, 0, 1, 0x01);
                                if ((error > 0))
                                    return error;
                            }
                        } else {
                            // With a single chip both link paths are used: 0xCFFF is cleared and
                            // then set, and after that 0xD91C is cleared and 0xD91B set.
                            error = writeRegisterBits(0, Type.Processor.Processor_LINK, 0xCFFF, 0, 1, 0x00);
                            if ((error > 0))
                                return error;
                            error = writeRegisterBits(0, Type.Processor.Processor_LINK, 0xCFFF, 0, 1, 0x01);
                            if ((error > 0))
                                return error;

                            error = writeRegisterBits(0, Type.Processor.Processor_LINK, 0xD91C, 0, 1, 0x00);
                            if ((error > 0))
                                return error;
                            error = writeRegisterBits(0, Type.Processor.Processor_LINK, 0xD91B, 0, 1, 0x01);
                            if ((error > 0))
                                return error;
                        }
                        break;
                    // Parallel mode clears 0xF985 and sets 0xF986 on every chip. Only chip 0 picks
                    // its link path from hostInterface; the other chips always clear and set
                    // 0xCFFF.
                    case StreamType_DVBT_PARALLEL:
                        for (i = 0; i < chipNumber; i++) {
                            error = writeRegisterBits(i, Type.Processor.Processor_OFDM, 0xF985, 0, 1, 0x00);
                            if ((error > 0))
                                return error;
                            error = writeRegisterBits(i, Type.Processor.Processor_OFDM, 0xF986, 0, 1, 0x01);
                            if ((error > 0))
                                return error;

                            if (i == 0) {
                                if (hostInterface[0] > 0) {
                                    error = writeRegisterBits(i, Type.Processor.Processor_LINK, 0xCFFF, 0, 1, 0x00);
                                    if ((error > 0))
                                        return error;
                                    error = writeRegisterBits(i, Type.Processor.Processor_LINK, 0xCFFF, 0, 1, 0x01);
                                    if ((error > 0))
                                        return error;
                                } else {
                                    error = writeRegisterBits(i, Type.Processor.Processor_LINK, 0xD91C, 0, 1, 0x00);
                                    if ((error > 0))
                                        return error;
                                    error = writeRegisterBits(i, Type.Processor.Processor_LINK, 0xD91B, 0, 1, 0x01);
                                    if ((error > 0))
                                        return error;
                                }
                            } else {
                                error = writeRegisterBits(i, Type.Processor.Processor_LINK, 0xCFFF, 0, 1, 0x00);
                                if ((error > 0))
                                    return error;
                                error = writeRegisterBits(i, Type.Processor.Processor_LINK, 0xCFFF, 0, 1, 0x01);
                                if ((error > 0))
                                    return error;
                            }
                        }
                        break;
                    // Serial mode sets 0xF985 on each chip and sets one link bit. For chip 0 that
                    // is 0xCFFF or 0xD91C, depending on hostInterface, and for the rest it is
                    // 0xCFFF.
                    case StreamType_DVBT_SERIAL:
                        for (i = 0; i < chipNumber; i++) {
                            error = writeRegisterBits(i, Type.Processor.Processor_OFDM, 0xF985, 0, 1, 0x01);
                            if ((error > 0))
                                return error;

                            if (i == 0) {
                                if (hostInterface[0] > 0) {
                                    error = writeRegisterBits(i, Type.Processor.Processor_LINK, 0xCFFF, 0, 1, 0x01);
                                    if ((error > 0))
                                        return error;
                                } else {
                                    error = writeRegisterBits(i, Type.Processor.Processor_LINK, 0xD91C, 0, 1, 0x01);
                                    if ((error > 0))
                                        return error;
                                }
                            } else {
                                error = writeRegisterBits(i, Type.Processor.Processor_LINK, 0xCFFF, 0, 1, 0x01);
                                if ((error > 0))
                                    return error;
                            }
                        }
                        break;
                }

                error = User.mpegConfig();
                return error;
            } else {
                // Second plan, for tuners 0x35, 0x39 and 0x3A or chip types 0x9135 and 0x9175.
                // Only the 0xD91B/0xD91C path is used here, and hostInterface is ignored.
                switch (streamType) {
                    // Datagram mode here clears both 0xD91C and 0xD91B on chip 0, whereas the
                    // first plan ends with 0xD91B set.
                    case StreamType_DVBT_DATAGRAM:
                        error = writeRegisterBits(0, Type.Processor.Processor_OFDM, 0xF985, 0, 1, 0x00);
                        if ((error > 0))
                            return error;
                        error = writeRegisterBits(0, Type.Processor.Processor_OFDM, 0xF986, 0, 1, 0x00);
                        if ((error > 0))
                            return error;

                        error = writeRegisterBits(0, Type.Processor.Processor_LINK, 0xD91C, 0, 1, 0x00);
                        if ((error > 0))
                            return error;
                        error = writeRegisterBits(0, Type.Processor.Processor_LINK, 0xD91B, 0, 1, 0x00);
                        if ((error > 0))
                            return error;
                        break;
                    // Parallel mode clears 0xD91C and sets 0xD91B on every chip, after the same
                    // 0xF985/0xF986 settings as the first plan.
                    case StreamType_DVBT_PARALLEL:
                        for (i = 0; i < chipNumber; i++) {
                            error = writeRegisterBits(i, Type.Processor.Processor_OFDM, 0xF985, 0, 1, 0x00);
                            if ((error > 0))
                                return error;
                            error = writeRegisterBits(i, Type.Processor.Processor_OFDM, 0xF986, 0, 1, 0x01);
                            if ((error > 0))
                                return error;

                            error = writeRegisterBits(i, Type.Processor.Processor_LINK, 0xD91C, 0, 1, 0x00);
                            if ((error > 0))
                                return error;
                            error = writeRegisterBits(i, Type.Processor.Processor_LINK, 0xD91B, 0, 1, 0x01);
                            if ((error > 0))
                                return error;
                        }
                        break;
                    // Serial mode sets 0xF985 and 0xD91C on every chip.
                    case StreamType_DVBT_SERIAL:
                        for (i = 0; i < chipNumber; i++) {
                            error = writeRegisterBits(i, Type.Processor.Processor_OFDM, 0xF985, 0, 1, 0x01);
                            if ((error > 0))
                                return error;

                            error = writeRegisterBits(i, Type.Processor.Processor_LINK, 0xD91C, 0, 1, 0x01);
                            if ((error > 0))
                                return error;
                        }
                        break;
                }

                error = User.mpegConfig();
                return error;
            }
        }

        return error;
    }

    /**
     * Sets up how the chips' outputs are combined. It fills per-chip flag arrays with two slots,
     * so at most two chips, and masks DCA output if the device is already initialized. It then
     * writes the flags from the last chip down to chip 0, sets the standalone and DCA-enable bits,
     * and writes 0 to 0x00 on each chip if initialized. Finally it programs chip 0's stream output
     * for one stream, or for two in PIP with more than one chip. this.architecture changes only
     * when every step succeeds.
     */
    public long setArchitecture(Type.Architecture architecture) {
        int[] buffer = new int[2];
        int i, k;
        long error;
        int[] standAlone = new int[2];
        int[] upperChip = new int[2];
        int[] upperHost = new int[2];
        int[] lowerChip = new int[2];
        int[] lowerHost = new int[2];
        int[] dcaEnable = new int[2];
        int[] phaseLatch = new int[2];
        int[] fpgaLatch = new int[2];

        int frameSize = 3760;
        int packetSize = 0x80;
        boolean pipValid = false;

        int[] chipIdBytes = new int[2];
        int chip_Type;
        error = readRegisters(0, Type.Processor.Processor_LINK, 0x1223, 2, chipIdBytes);
        if (!(error > 0)) {
            chip_Type = (chipIdBytes[1] << 8) | chipIdBytes[0];
            // In DCA every chip starts with DCA enabled and no roles, and the branches below
            // assign the roles.
            if (architecture == Type.Architecture.Architecture_DCA) {
                for (k = 0; k < chipNumber; k++) {
                    standAlone[k] = 0;
                    upperChip[k] = 0;
                    upperHost[k] = 0;
                    lowerChip[k] = 0;
                    lowerHost[k] = 0;
                    dcaEnable[k] = 1;
                    phaseLatch[k] = 0;
                    fpgaLatch[k] = 0;
                }

                // DCA with a single chip falls back to standalone with DCA off, the same flags as
                // the non-DCA case.
                if (chipNumber == 1) {
                    standAlone[0] = 1;
                    dcaEnable[0] = 0;
                } else if ((tuner.tunerId == 0x35)
                        || (tuner.tunerId == 0x39)
                        || (tuner.tunerId == 0x3A)) {
                    // Two-chip roles: the last chip is upper chip and lower host, and chip 0 is
                    // upper host and lower chip. For chipNumber 2 that sets upperChip[1],
                    // upperHost[0], lowerChip[0] and lowerHost[1]. With these tuner IDs the phase
                    // latch stays 0 and the latch byte is 0x00.
                    upperChip[chipNumber - 1] = 1;
                    upperHost[0] = 1;
                    lowerChip[0] = 1;
                    lowerHost[chipNumber - 1] = 1;
                    phaseLatch[0] = 0;
                    phaseLatch[chipNumber - 1] = 0;
                    fpgaLatch[0] = 0x00;
                    fpgaLatch[chipNumber - 1] = 0x00;
                } else if ((chip_Type == 0x9135) || (chip_Type == 0x9175)) {
                    // Same roles for chip types 0x9135 and 0x9175, but with phase latch 1 and
                    // latch byte 0x44.
                    upperChip[chipNumber - 1] = 1;
                    upperHost[0] = 1;
                    lowerChip[0] = 1;
                    lowerHost[chipNumber - 1] = 1;
                    phaseLatch[0] = 1;
                    phaseLatch[chipNumber - 1] = 1;
                    fpgaLatch[0] = 0x44;
                    fpgaLatch[chipNumber - 1] = 0x44;
                } else {
                    // Same roles for every other combination, with phase latch 1 and latch byte
                    // 0x77.
                    upperChip[chipNumber - 1] = 1;
                    upperHost[0] = 1;
                    lowerChip[0] = 1;
                    lowerHost[chipNumber - 1] = 1;
                    phaseLatch[0] = 1;
                    phaseLatch[chipNumber - 1] = 1;
                    fpgaLatch[0] = 0x77;
                    fpgaLatch[chipNumber - 1] = 0x77;
                }
            } else {
                // Any architecture other than DCA, PIP included, makes every chip standalone with
                // all roles and latches cleared.
                for (i = 0; i < chipNumber; i++) {
                    standAlone[i] = 1;
                    upperChip[i] = 0;
                    upperHost[i] = 0;
                    lowerChip[i] = 0;
                    lowerHost[i] = 0;
                    dcaEnable[i] = 0;
                    phaseLatch[i] = 0;
                    fpgaLatch[i] = 0;
                }
            }

            // When a running device is reconfigured, the combined output is masked before the
            // roles change. During the first initializeDevice this flag is still false.
            if (initialized) {
                error = maskDcaOutput();
                if ((error > 0))
                    return error;
            }

            if ((tuner.tunerId != 0x35)
                    && (tuner.tunerId != 0x39)
                    && (tuner.tunerId != 0x3A)
                    && (chip_Type != 0x9135)
                    && (chip_Type != 0x9175)) {
                /* configure the devices from the last one down to the first */
                for (k = chipNumber; k > 0; k--) {
                    // Runs from the last chip down to chip 0, writing upper chip, upper host,
                    // lower chip, lower host, phase latch and latch byte for each chip.
                    error = writeRegisterBits(k - 1, Type.Processor.Processor_OFDM, 0xF731, 0, 1, upperChip[k - 1]);
                    if ((error > 0))
                        return error;
                    // Only chip 0 consults hostInterface. When it is set, the host role goes to
                    // 0xCFFF and 0xD91E is cleared; otherwise the role goes to 0xD91E and 0xCFFF
                    // is cleared. Other chips always use 0xD91E.
                    if (k == 1) {
                        if (hostInterface[0] > 0) {
                            error = writeRegisterBits(k - 1, Type.Processor.Processor_LINK, 0xCFFF, 0, 1, upperHost[k - 1]);
                            if ((error > 0))
                                return error;
                            error = writeRegisterBits(k - 1, Type.Processor.Processor_LINK, 0xD91E, 0, 1, 0x00);
                            if ((error > 0))
                                return error;
                        } else {
                            error = writeRegisterBits(k - 1, Type.Processor.Processor_LINK, 0xD91E, 0, 1, upperHost[k - 1]);
                            if ((error > 0))
                                return error;
                            error = writeRegisterBits(k - 1, Type.Processor.Processor_LINK, 0xCFFF, 0, 1, 0x00);
                            if ((error > 0))
                                return error;
                        }
                    } else {
                        error = writeRegisterBits(k - 1, Type.Processor.Processor_LINK, 0xD91E, 0, 1, upperHost[k - 1]);
                        if ((error > 0))
                            return error;
                        error = writeRegisterBits(k - 1, Type.Processor.Processor_LINK, 0xCFFF, 0, 1, 0x00);
                        if ((error > 0))
                            return error;
                    }

                    error = writeRegisterBits(k - 1, Type.Processor.Processor_OFDM, 0xF732, 0, 1, lowerChip[k - 1]);
                    if ((error > 0))
                        return error;
                    // Same choice for the lower-host role, this time between 0xCFFF and 0xD91F.
                    if (k == 1) {
                        if (hostInterface[0] > 0) {
                            error = writeRegisterBits(k - 1, Type.Processor.Processor_LINK, 0xCFFF, 0, 1, lowerHost[k - 1]);
                            if ((error > 0))
                                return error;
                            error = writeRegisterBits(k - 1, Type.Processor.Processor_LINK, 0xD91F, 0, 1, 0x00);
                            if ((error > 0))
                                return error;
                        } else {
                            error = writeRegisterBits(k - 1, Type.Processor.Processor_LINK, 0xD91F, 0, 1, lowerHost[k - 1]);
                            if ((error > 0))
                                return error;
                            error = writeRegisterBits(k - 1, Type.Processor.Processor_LINK, 0xCFFF, 0, 1, 0x00);
                            if ((error > 0))
                                return error;
                        }
                    } else {
                        error = writeRegisterBits(k - 1, Type.Processor.Processor_LINK, 0xD91F, 0, 1, lowerHost[k - 1]);
                        if ((error > 0))
                            return error;
                        error = writeRegisterBits(k - 1, Type.Processor.Processor_LINK, 0xCFFF, 0, 1, 0x00);
                        if ((error > 0))
                            return error;
                    }

                    error = writeRegisterBits(k - 1, Type.Processor.Processor_OFDM, 0xF730, 0, 1, phaseLatch[k - 1]);
                    if ((error > 0))
                        return error;
                    // Length 8 writes the whole latch byte directly, with no read-back.
                    error = writeRegisterBits(k - 1, Type.Processor.Processor_OFDM, 0xF778, 0, 8, fpgaLatch[k - 1]);
                    if ((error > 0))
                        return error;
                }
            } else {
                // Second plan, for the special tuner IDs or chip types: the host roles always go
                // to 0xD91E and 0xD91F, and 0xCFFF is not touched.
                for (i = chipNumber; i > 0; i--) {
                    error = writeRegisterBits(i - 1, Type.Processor.Processor_OFDM, 0xF731, 0, 1, upperChip[i - 1]);
                    if ((error > 0))
                        return error;
                    error = writeRegisterBits(i - 1, Type.Processor.Processor_LINK, 0xD91E, 0, 1, upperHost[i - 1]);
                    if ((error > 0))
                        return error;
                    error = writeRegisterBits(i - 1, Type.Processor.Processor_OFDM, 0xF732, 0, 1, lowerChip[i - 1]);
                    if ((error > 0))
                        return error;
                    error = writeRegisterBits(i - 1, Type.Processor.Processor_LINK, 0xD91F, 0, 1, lowerHost[i - 1]);
                    if ((error > 0))
                        return error;
                    error = writeRegisterBits(i - 1, Type.Processor.Processor_OFDM, 0xF730, 0, 1, phaseLatch[i - 1]);
                    if ((error > 0))
                        return error;
                    error = writeRegisterBits(i - 1, Type.Processor.Processor_OFDM, 0xF778, 0, 8, fpgaLatch[i - 1]);
                    if ((error > 0))
                        return error;
                }
            }

            // The standalone and DCA-enable bits are written for each chip only after all roles
            // are in place.
            for (k = 0; k < chipNumber; k++) {
                error = writeRegisterBits(k, Type.Processor.Processor_OFDM, 0xF73C, 0, 1, standAlone[k]);
                if ((error > 0))
                    return error;
                error = writeRegisterBits(k, Type.Processor.Processor_OFDM, 0xF776, 0, 1, dcaEnable[k]);
                if ((error > 0))
                    return error;
            }

            // On a reconfiguration, each chip gets 0 written to OFDM register 0x00, the same write
            // that ends setFrequency and starts channelLocked.
            if (initialized) {
                for (k = 0; k < chipNumber; k++) {
                    buffer[0] = 0x00;
                    error = writeRegisters(k, Type.Processor.Processor_OFDM, 0x00, 1, buffer);
                    if ((error > 0))
                        return error;
                }
            }

            // PIP output applies only with more than one chip; a single chip in PIP gets the
            // one-stream setup.
            if ((chipNumber > 1) && (architecture == Type.Architecture.Architecture_PIP))
                pipValid = true;
            else
                pipValid = false;

            // 0xF99D and 0xF9A4 on chip 0 are set here and cleared near the end, so the stream
            // setup in between happens while both bits are 1.
            error = writeRegisterBits(0, Type.Processor.Processor_OFDM, 0xF99D, 0, 1, 0x01);
            if ((error > 0))
                return error;
            error = writeRegisterBits(0, Type.Processor.Processor_OFDM, 0xF9A4, 0, 1, 0x01);
            if ((error > 0))
                return error;
            // Bits 5 and 6 of 0xDD11 and of 0xDD13 are cleared, and then only bit 5 of 0xDD11 is
            // set again. Bit 6 of 0xDD11 is set later, and only for PIP.
            error = writeRegisterBits(0, Type.Processor.Processor_LINK, 0xDD11, 5, 1, 0x00);
            if ((error > 0))
                return error;
            error = writeRegisterBits(0, Type.Processor.Processor_LINK, 0xDD11, 6, 1, 0x00);
            if ((error > 0))
                return error;
            error = writeRegisterBits(0, Type.Processor.Processor_LINK, 0xDD13, 5, 1, 0x00);
            if ((error > 0))
                return error;
            error = writeRegisterBits(0, Type.Processor.Processor_LINK, 0xDD13, 6, 1, 0x00);
            if ((error > 0))
                return error;
            error = writeRegisterBits(0, Type.Processor.Processor_LINK, 0xDD11, 5, 1, 0x01);
            if ((error > 0))
                return error;

            /* burst frame and packet size */
            buffer[0] = frameSize;
            // Frame size 3760 is 0x0EB0, so the 0x0E placed in the second byte is its high byte.
            // buffer[0] carries the whole value, and two bytes go to 0xDD88.
            buffer[1] = 0x0E;
            error = writeRegisters(0, Type.Processor.Processor_LINK, 0xDD88, 2, buffer);
            if ((error > 0))
                return error;
            buffer[0] = packetSize;
            error = writeRegisters(0, Type.Processor.Processor_LINK, 0xDD0C, 1, buffer);
            if ((error > 0))
                return error;

            // The second stream repeats the frame size at 0xDD8A and the packet size at 0xDD0D.
            if (pipValid) {
                error = writeRegisterBits(0, Type.Processor.Processor_LINK, 0xDD11, 6, 1, 0x01);
                if ((error > 0))
                    return error;

                /* burst frame and packet size for the PIP stream */
                buffer[0] = frameSize;
                buffer[1] = 0x0E;
                error = writeRegisters(0, Type.Processor.Processor_LINK, 0xDD8A, 2, buffer);
                if ((error > 0))
                    return error;
                buffer[0] = packetSize;
                error = writeRegisters(0, Type.Processor.Processor_LINK, 0xDD0D, 1, buffer);
                if ((error > 0))
                    return error;
            }

            error = writeRegisterBits(0, Type.Processor.Processor_OFDM, 0xF985, 0, 1, 0x00);
            if ((error > 0))
                return error;
            error = writeRegisterBits(0, Type.Processor.Processor_OFDM, 0xF986, 0, 1, 0x00);
            if ((error > 0))
                return error;
            // PIP sets 0xF9A3 and 0xF9CD on chip 0 and sets 0xF985 and 0xD91C on chips 1 and up,
            // while other setups clear all of these. The loops start at 1, so chip 0's own 0xF985
            // stays as it was cleared just above.
            if (pipValid) {
                error = writeRegisterBits(0, Type.Processor.Processor_OFDM, 0xF9A3, 0, 1, 0x01);
                if ((error > 0))
                    return error;
                for (k = 1; k < chipNumber; k++) {
                    error = writeRegisterBits(k, Type.Processor.Processor_OFDM, 0xF985, 0, 1, 1);
                    if ((error > 0))
                        return error;
                    error = writeRegisterBits(k, Type.Processor.Processor_LINK, 0xD91C, 0, 1, 1);
                    if ((error > 0))
                        return error;
                }
                error = writeRegisterBits(0, Type.Processor.Processor_OFDM, 0xF9CD, 0, 1, 0x01);
                if ((error > 0))
                    return error;
            } else {
                error = writeRegisterBits(0, Type.Processor.Processor_OFDM, 0xF9A3, 0, 1, 0x00);
                if ((error > 0))
                    return error;
                for (k = 1; k < chipNumber; k++) {
                    error = writeRegisterBits(k, Type.Processor.Processor_OFDM, 0xF985, 0, 1, 0);
                    if ((error > 0))
                        return error;
                    error = writeRegisterBits(k, Type.Processor.Processor_LINK, 0xD91C, 0, 1, 0);
                    if ((error > 0))
                        return error;
                }
                error = writeRegisterBits(0, Type.Processor.Processor_OFDM, 0xF9CD, 0, 1, 0x00);
                if ((error > 0))
                    return error;
            }

            error = writeRegisterBits(0, Type.Processor.Processor_OFDM, 0xF99D, 0, 1, 0x00);
            if ((error > 0))
                return error;
            error = writeRegisterBits(0, Type.Processor.Processor_OFDM, 0xF9A4, 0, 1, 0x00);
            if ((error > 0))
                return error;

            // For PIP, 0xF9A5 is cleared and 0xF9B5 set on chip 0, while chips 1 and up get 0xF990
            // set and 0xF9B5 cleared.
            if (pipValid) {
                error = writeRegisterBits(0, Type.Processor.Processor_OFDM, 0xF9A5, 0, 1, 0x00);
                if ((error > 0))
                    return error;
                error = writeRegisterBits(0, Type.Processor.Processor_OFDM, 0xF9B5, 0, 1, 0x01);
                if ((error > 0))
                    return error;
                for (k = 1; k < chipNumber; k++) {
                    error = writeRegisterBits(k, Type.Processor.Processor_OFDM, 0xF990, 0, 1, 0x01);
                    if ((error > 0))
                        return error;
                    error = writeRegisterBits(k, Type.Processor.Processor_OFDM, 0xF9B5, 0, 1, 0x00);
                    if ((error > 0))
                        return error;
                }
            }

            // Stored only after every write succeeded. On an early return the old value stays,
            // even though some registers already hold the new setup.
            this.architecture = architecture;
        }

        return error;
    }

    /**
     * Writes the multiplier code (0 for 1X, 1 for anything else) to register 0x45 of every chip.
     * If chip 0's register held the other code, it then rescales this.fcw to match, halving it
     * for 2X and doubling it for 1X, and re-sends it to 0x29 on every chip.
     */
    public  long setMultiplier(Type.Multiplier multiplier) {
        long controlWord;
        int chip = 0x00;
        long error = 0;
        int[] buffer = new int[3];
        int[] adcMultiplier = new int[1];

        int newAdcMultiplier;

        // Only Multiplier_1X maps to code 0; every other value maps to 1.
        if (multiplier == Type.Multiplier.Multiplier_1X)
            newAdcMultiplier = 0;
        else
            newAdcMultiplier = 1;

        // The previous code is read from chip 0 before any chip is written, so the FCW correction
        // below compares the old code with the new one.
        error = readRegisters(0, Type.Processor.Processor_OFDM, 0x0045, 0x01, adcMultiplier);
        if ((error > 0))
            return error;

        for (chip = 0; chip < chipNumber; chip++) {
            buffer[0] = newAdcMultiplier;
            error = writeRegisters(chip, Type.Processor.Processor_OFDM, 0x0045, 0x01, buffer);
            if ((error > 0))
                return error;
        }

        /* check FCW is negative or positive */
        if (fcw >= 0x400000)
            controlWord = fcw - (8 * 1024 * 1024);
        else
            controlWord = fcw;

        /* It depends of ADC Multiplier, if its changed, we have to correct the FCW */
        if ((newAdcMultiplier == 1) && (adcMultiplier[0] != 1))
            controlWord = controlWord / 2;
        else if ((newAdcMultiplier == 0) && (adcMultiplier[0] == 1))
            controlWord = controlWord * 2;

        // The 23-bit word is treated as signed, so values from 0x400000 up are negative. Example:
        // fcw 0x600000 becomes −2097152, moving from 1X to 2X halves it to −1048576, and masking
        // stores 7340032 (0x700000).
        fcw = (controlWord & 0x7FFFFF);
        buffer[0] = (int) (fcw & 0xFF);
        buffer[1] = (int) ((fcw & 0xFF00) >> 8);
        buffer[2] = (int) ((fcw & 0x7F0000) >> 16);

        // Every chip gets the word at 0x29, low byte first, even when the multiplier did not
        // change. Each write's code overwrites the previous one, so the value returned is the last
        // chip's.
        for (chip = 0; chip < chipNumber; chip++) {
            error = writeRegisters(chip, Type.Processor.Processor_OFDM, 0x0029, 3, buffer);
        }

        return error;
    }

    /**
     * Reads chip 0's 0x1222, whose value is not used (only a failed read stops the query). It then
     * sends Command_QUERYINFO with argument 1 to the given processor and assembles the four reply
     * bytes, most significant first. Example: bytes 1, 2, 3, 4 give 0x01020304, and a first byte
     * of 0x80 or more makes the int negative.
     */
    public long getFirmwareVersion(int processor, int[] version) {
        int[] writeBuffer = new int[1];
        int[] readBuffer = new int[4];
        int[] value = new int[1];
        long error;

        error = readRegisters(0, Type.Processor.Processor_LINK, 0x1222, 1, value);
        if (!(error > 0)) {
            writeBuffer[0] = 1;

            error = cmd.sendCommand(Cmd.Command_QUERYINFO, 0, processor, 1, writeBuffer, 4, readBuffer);
            if (!(error > 0))
                version[0] = (readBuffer[0] << 24) + (readBuffer[1] << 16) + (readBuffer[2] << 8) + readBuffer[3];
        }

        return error;
    }

    /**
     * Downloads firmware to chip 0 and boots it. Segments 0 to firmwarePartitions[0] − 1 are
     * handled in order by type while an offset walks firmwareCodes, and the first failing command
     * returns. After Command_BOOT and User.delay(10), a zero version from the link processor is
     * reported as Error_BOOT_FAIL.
     */
    public long loadFirmware(int[] firmwareCodes, Type.Segment[] firmwareSegments, int[] firmwarePartitions) {
        long error;
        int segment;
        int beginPartition, endPartition;
        int[] version = new int[1];
        int[] i2cspeed = new int[1];

        int firmwareLengthcount = 0;

        /* I2C Speed for demodulator slave device */
        i2cspeed[0] = User.User_I2C_SPEED;

        // Sets the I2C speed in 0xF103 before any download; initializeDevice later overwrites this
        // register with 0x1A once loading is done.
        error = writeRegisters(0, Type.Processor.Processor_LINK, 0xF103, 0x01, i2cspeed);
        if (!(error > 0)) {
            beginPartition = 0;
            endPartition = firmwarePartitions[0];

            for (segment = beginPartition; segment < endPartition; segment++) {
                int firmwareLength = firmwareSegments[segment].segmentLength;

                // Type 0 is sent as a bulk download framed by Command_FW_DOWNLOAD_BEGIN and
                // Command_FW_DOWNLOAD_END.
                if (firmwareSegments[segment].segmentType == 0) {
                    error = cmd.sendCommand(Cmd.Command_FW_DOWNLOAD_BEGIN, 0, 0, 0, null, 0, null);
                    if ((error > 0))
                        return error;
                    int[] segmentCodes = new int[firmwareLength];
                    System.arraycopy(firmwareCodes, firmwareLengthcount, segmentCodes, 0, firmwareLength);
                    error = cmd.loadFirmware(firmwareLength, segmentCodes);
                    if ((error > 0))
                        return error;
                    error = cmd.sendCommand(Cmd.Command_FW_DOWNLOAD_END, 0, 0, 0, null, 0, null);
                    if ((error > 0))
                        return error;
                } else if (firmwareSegments[segment].segmentType == 1) {
                    // Type 1 sends the segment's bytes as one scatter-write command.
                    int[] segmentCodes = new int[firmwareLength];
                    System.arraycopy(firmwareCodes, firmwareLengthcount, segmentCodes, 0, firmwareLength);

                    error = cmd.sendCommand(Cmd.Command_SCATTER_WRITE, 0, 0, firmwareLength, segmentCodes, 0, null);
                    if ((error > 0))
                        return error;
                } else {        /* command+data part */
                    // Any other type carries its own command: the first two bytes form the command
                    // code, high byte first, and the rest is its data. Example: bytes 0x00 and
                    // 0x23 give command 0x0023. Such a segment must be at least 2 bytes long, or
                    // the data array size is negative.
                    int command = (firmwareCodes[firmwareLengthcount] << 8) + firmwareCodes[firmwareLengthcount + 1];
                    int[] commandData = new int[firmwareLength - 2];
                    System.arraycopy(firmwareCodes, firmwareLengthcount + 2, commandData, 0, firmwareLength - 2);

                    error = cmd.sendCommand(command, 0, 0, firmwareLength - 2, commandData, 0, null);
                    if ((error > 0))
                        return error;
                }

                // The offset advances by the full segment length for every type, the two command
                // bytes included, so segments must lie back to back in firmwareCodes.
                firmwareLengthcount += firmwareLength;
            }

            error = cmd.sendCommand(Cmd.Command_BOOT, 0, 0, 0, null, 0, null);
            if ((error > 0))
                return error;

            /* Wait Firmware Code Ready */
            User.delay(10);
            error = getFirmwareVersion(Type.Processor.Processor_LINK, version);
            if ((error > 0))
                return error;

            /* firmware version is not set, the firmware did not start */
            if (version[0] == 0x00)
                error = Error.Error_BOOT_FAIL;
        }

        return error;
    }

    /**
     * Writes the board script and then the tuner script to the OFDM registers of each chip,
     * merging runs of consecutive addresses into writes of up to 20 bytes. When register 0x4D on
     * chip 0 is nonzero, 0x4E is set to 1 before the scripts and back to 0 after them. With two
     * chips, only chip 0 is written in that case.
     */
    public long loadScript(Type.StreamType streamType, int[] scriptSets, Type.ValueSet[] scripts, int[] tunerScriptSets,
                           Type.ValueSet[] tunerScripts) {
        int chip;
        int j;
        int chipNumber;

        int bufferLens = 1;
        int tunerAddr, tunerAddrTemp;
        int[] value1 = new int[1];
        int[] value2 = new int[1];

        int[] buffer = new int[20];
        int beginScript, endScript;     /* number of script to be write */
        long error;
        int[] supportRelay = new int[1];

        error = readRegisters(0, Type.Processor.Processor_OFDM, 0x004D, 0x01, supportRelay);
        if (!(error > 0)) {
            // A local chipNumber shadows the field for the rest of the method, so the field keeps
            // its value.
            if ((supportRelay[0] > 0) && (this.chipNumber == 2))
                chipNumber = 1;
            else
                chipNumber = this.chipNumber;

            // With relay support, 0x4E on chip 0 is set to 1 before any script entry is written,
            // and a failure there returns before the scripts.
            if (supportRelay[0] > 0) {
                int[] tmp = new int[1];
                tmp[0] = 1;
                error = writeRegisters(0, Type.Processor.Processor_OFDM, 0x004E, 0x01, tmp);
                if ((error > 0))
                    return error;
            }

            /* board config part */
            if ((scriptSets[0] != 0) && (scripts != null)) {
                // The board script is entries 0 to scriptSets[0] − 1, written in full to each chip
                // in turn.
                beginScript = 0;
                endScript = scriptSets[0];

                /* combine the consecutive addresses */
                for (chip = 0; chip < chipNumber; chip++) {
                    for (j = beginScript; j < endScript; j++) {
                        // Starts a run at entry j and extends it while the next entry's address is
                        // one higher, moving j past each merged entry. Example: addresses 0x10,
                        // 0x11, 0x12, 0x20 give a 3-byte write at 0x10 and a 1-byte write at 0x20.
                        // A run stops at 20 bytes, the size of buffer.
                        tunerAddrTemp = tunerAddr = scripts[j].address;
                        buffer[0] = scripts[j].value;

                        /* find the consecutive addresses */
                        while ((j < (endScript - 1)) && (bufferLens < 20)) {    /* the last one will be written */
                            if (++tunerAddrTemp == scripts[j + 1].address) {
                                buffer[bufferLens] = scripts[j + 1].value;
                                bufferLens++;
                                j++;
                            } else    					    /* stop finding */
                                break;
                        }

                        error = writeRegisters(chip, Type.Processor.Processor_OFDM, tunerAddr, bufferLens, buffer);
                        if ((error > 0))
                            return error;

                        // The run length must go back to 1 before the next entry, because
                        // bufferLens is declared outside the loops.
                        bufferLens = 1;
                    }
                }
            }

            // Chip 0's 0x1222 and 0x384F values decide which tuner script set is used.
            error = readRegisters(0, Type.Processor.Processor_LINK, 0x1222, 1, value1);
            if (!(error > 0)) {
                error = readRegisters(0, Type.Processor.Processor_LINK, 0x384F, 1, value2);
                if (!(error > 0)) {
                    /* tuner part */
                    if ((tunerScriptSets[0] != 0) && (tunerScripts != null)) {
                        // The second tuner set, entries n to 2n − 1 where n is tunerScriptSets[0],
                        // is used only when it exists and has the same size as the first. The two
                        // registers must also not read 0xF8 and 0xEA together. Otherwise entries 0
                        // to n − 1 are used. Example: sizes {50, 50} with other register values
                        // select entries 50 to 99.
                        if ((tunerScriptSets.length > 1) && (tunerScriptSets[1] == tunerScriptSets[0]) &&
                                ((value1[0] != 0xF8) || (value2[0] != 0xEA))) {
                            beginScript = tunerScriptSets[0];
                            endScript = tunerScriptSets[0] + tunerScriptSets[1];
                        } else {
                            beginScript = 0;
                            endScript = tunerScriptSets[0];
                        }

                        /* combine the consecutive addresses */
                        for (chip = 0; chip < chipNumber; chip++) {
                            for (j = beginScript; j < endScript; j++) {
                                // Same run merging as for the board script, writing each run to
                                // the OFDM registers of the current chip.
                                tunerAddrTemp = tunerAddr = tunerScripts[j].address;
                                buffer[0] = tunerScripts[j].value;

                                /* find the consecutive addresses */
                                while ((j < (endScript - 1)) && (bufferLens < 20)) { /* the last one will be written */
                                    if (++tunerAddrTemp == tunerScripts[j + 1].address) {
                                        buffer[bufferLens] = tunerScripts[j + 1].value;
                                        bufferLens++;
                                        j++;
                                    } else {    /* stop finding */
                                        break;
                                    }
                                }

                                /* tuner config part */
                                error = writeRegisters(chip, Type.Processor.Processor_OFDM, tunerAddr, bufferLens, buffer);
                                if ((error > 0))
                                    return error;

                                bufferLens = 1;
                            }
                        }
                    }

                    if (supportRelay[0] > 0) {
                        int[] tmp = new int[1];
                        // tmp is freshly allocated, so its single element is 0 and clears 0x4E;
                        // the code returned is this write's.
                        error = writeRegisters(0, Type.Processor.Processor_OFDM, 0x004E, 1, tmp);
                    }
                }
            }
        }

        return error;
    }

    /**
     * Brings the device from power-up to a configured state. The order matters: chip count, chip
     * type and version, firmware boot, clock words, scripts, stream type and architecture, and
     * finally the per-chip link settings with the 2X multiplier. initialized is set only when
     * every step succeeded, and any failure returns at once with the chips partly set up.
     */
    public long initializeDevice(int chip_Number, int sawBandwidth, Type.StreamType streamType, Type.Architecture architecture) {
        long error;
        int clocknum;
        long crystal, adc;
        int[] buffer = new int[4];
        int i, chip_version;
        int chip_Type;
        int clockSelection;
        int[] chip2addr = new int[1];

        long[] longbuf = new long[1];

        // Stored before anything else, because every later loop and both setStreamType and
        // setArchitecture depend on it.
        this.chipNumber = chip_Number;

        error = readRegisters(0, Type.Processor.Processor_LINK, 0x1222, 1, buffer);
        if (!(error > 0)) {
            chip_version = buffer[0];

            /* get the chip type to determine further operation*/
            int[] chipIdBytes = new int[2];
            error = readRegisters(0, Type.Processor.Processor_LINK, 0x1223, 2, chipIdBytes);
            if (!(error > 0)) {
                chip_Type = (chipIdBytes[1] << 8) | chipIdBytes[0];
                if ((chip_Type == 0x9135) || (chip_Type == 0x9175)) {
                    Standard_clockTable[0].crystalFrequency = 12000;    /* 12Mhz with 20.25Mhz ADC */
                    Standard_clockTable[0].adcFrequency = 20250000;
                    Standard_clockTable[1].crystalFrequency = 20480;    /* 20.48Mhz with 20.48Mhz ADC */
                    Standard_clockTable[1].adcFrequency = 20480000;
                }

                /* check bootcode first */
                error = getFirmwareVersion(Type.Processor.Processor_LINK, buffer);
                if ((error > 0))
                    return error;

                // A nonzero firmware version from chip 0 marks the device as booted, so the
                // download below is skipped.
                if (buffer[0] != 0x00) {
                    booted = true;
                } else {
                    booted = false;
                }

                /* determine boot firmware to do further operations */
                if ((chip_Type == 0x9135) && (chip_version == 2)) {
                    // Chip type 0x9135 with version 2 uses the Firmware_V2 tables; every other
                    // chip uses the Firmware tables.
                    firmwareCodes = Firmware_V2.FirmwareV2_codes;
                    firmwareSegments = Firmware_V2.FirmwareV2_segments;
                    firmwarePartitions = Firmware_V2.FirmwareV2_partitions;
                    scriptSets = Firmware_V2.FirmwareV2_scriptSets;
                    scripts = Firmware_V2.FirmwareV2_scripts;
                } else {
                    firmwareCodes = Firmware.Firmware_codes;
                    firmwareSegments = Firmware.Firmware_segments;
                    firmwarePartitions = Firmware.Firmware_partitions;
                    scriptSets = Firmware.Firmware_scriptSets;
                    scripts = Firmware.Firmware_scripts;
                }

                // The low four bits of 0xD800 choose the clock pair. The field can read 0 to 15
                // but the table has only two rows, so only 0 and 1 are valid indexes.
                error = readRegisterBits(0, Type.Processor.Processor_LINK, 0xD800, 0, 4, buffer);
                if ((error > 0))
                    return error;

                clocknum = buffer[0];
                crystalFrequency = Standard_clockTable[clocknum].crystalFrequency;
                adcFrequency = Standard_clockTable[clocknum].adcFrequency;

                // Clears any ready flag left over from an earlier session.
                dataReady = false;

                // With more than one chip, chip 0 gets the second chip's I2C address in 0x4BFB and
                // 0xCFFF is set to 1. A single chip gets 0 in both.
                if (this.chipNumber > 1) {
                    chip2addr[0] = Chip2_I2c_address;
                    error = writeRegisters(0, Type.Processor.Processor_LINK, 0x4BFB, 0x01, chip2addr);
                    if (error > 0)
                        return error;

                    buffer[0] = 0x0001;
                    error = writeRegisters(0, Type.Processor.Processor_LINK, 0xCFFF, 1, buffer);
                    if ((error > 0))
                        return error;
                } else {
                    buffer[0] = 0x0000;
                    error = writeRegisters(0, Type.Processor.Processor_LINK, 0x4BFB, 1, buffer);
                    if (error > 0)
                        return error;

                    buffer[0] = 0x0000;
                    error = writeRegisters(0, Type.Processor.Processor_LINK, 0xCFFF, 1, buffer);
                    if ((error > 0))
                        return error;
                }

                /* load the firmware if it is not running yet */
                if (this.firmwareCodes != null) {
                    // The download runs only when firmware was not found running, and success
                    // marks the device booted.
                    if (!booted) {
                        error = loadFirmware(this.firmwareCodes, this.firmwareSegments, this.firmwarePartitions);
                        if (error > 0)
                            return error;

                        booted = true;
                    }
                }

                // loadFirmware gave 0xF103 the I2C speed; it now receives 0x1A, whether or not a
                // download happened.
                clockSelection = 0x1A;

                buffer[0] = clockSelection;
                error = writeRegisters(0, Type.Processor.Processor_LINK, 0xF103, 1, buffer);
                if ((error > 0))
                    return error;

                /* Initialize chips */
                for (i = 0; i < chipNumber; i++) {
                    // Each chip gets 0x68 in 0xEC4C, followed by User.delay(10) before the next
                    // chip.
                    buffer[0] = 0x68;
                    error = writeRegisters(i, Type.Processor.Processor_OFDM, 0xEC4C, 1, buffer);
                    if ((error > 0))
                        return error;

                    User.delay(10);
                }

                // For 0x9135 version 1 the tuner is opened here, before the tuner ID and clock
                // words are written. For version 2 and for 0x9175 it is opened later, after the
                // scripts.
                if ((chip_Type == 0x9135) && (chip_version == 1)) {
                    for (i = 0; i < chipNumber; i++) {
                        buffer[0] = 0x00;
                        error = writeRegisters(i, Type.Processor.Processor_LINK, 0xD827, 1, buffer);
                        if ((error > 0))
                            return error;

                        buffer[0] = 0x00;
                        error = writeRegisters(i, Type.Processor.Processor_LINK, 0xD829, 1, buffer);
                        if ((error > 0))
                            return error;
                    }

                    for (i = 0; i < chipNumber; i++) {
                        error = tuner.OMEGA_open(i);
                        if ((error > 0))
                            return error;
                    }
                }

                /* set tuner id */
                for (i = 0; i < chipNumber; i++) {
                    // tuner.tunerId goes into link register 0xF641 on each chip.
                    buffer[0] = tuner.tunerId;
                    error = writeRegisters(i, Type.Processor.Processor_LINK, 0xF641, 1, buffer);
                    if ((error > 0))
                        return error;
                }

                // Clock words are programmed only on a booted device, after bit 0 of both 0xF5CA
                // and 0xF715 is set on each chip.
                if (booted) {
                    for (i = 0; i < chipNumber; i++) {
                        error = writeRegisterBits(i, Type.Processor.Processor_OFDM, 0xF5CA, 0, 1, 1);
                        if ((error > 0))
                            return error;

                        error = writeRegisterBits(i, Type.Processor.Processor_OFDM, 0xF715, 0, 1, 1);
                        if ((error > 0))
                            return error;
                    }

                    // The crystal word goes to 0x25 as four bytes, low byte first. Example: 12000
                    // kHz becomes 12000000 Hz and then 6291456, which is bytes 00 00 60 00.
                    error = computeCrystal(crystalFrequency * 1000, longbuf);
                    if ((error > 0))
                        return error;

                    crystal = longbuf[0];
                    buffer[0] = (int) (crystal & 0xFF);
                    buffer[1] = (int) ((crystal & 0xFF00) >> 8);
                    buffer[2] = (int) ((crystal & 0xFF0000) >> 16);
                    buffer[3] = (int) ((crystal & 0xFF000000) >> 24);

                    for (i = 0; i < chipNumber; i++) {
                        error = writeRegisters(i, Type.Processor.Processor_OFDM, 0x0025, 4, buffer);
                        if ((error > 0))
                            return error;
                    }

                    // The ADC word is three bytes at 0xF1CD. Example: 20480000 Hz gives 10737418
                    // (0xA3D70A), which is bytes 0A D7 A3.
                    error = computeAdc(adcFrequency, longbuf);
                    if ((error > 0))
                        return error;

                    adc = longbuf[0];
                    buffer[0] = (int) (adc & 0xFF);
                    buffer[1] = (int) ((adc & 0xFF00) >> 8);
                    buffer[2] = (int) ((adc & 0xFF0000) >> 16);

                    for (i = 0; i < chipNumber; i++) {
                        error = writeRegisters(i, Type.Processor.Processor_OFDM, 0xF1CD, 3, buffer);
                        if ((error > 0))
                            return error;
                    }

                    // The FCW is kept in the field because setMultiplier rescales it and
                    // programFcw offsets it later. Three bytes go to 0x29, with the top byte
                    // masked to 7 bits.
                    error = computeFcw(adcFrequency, tuner.ifFrequency, tuner.inversion, longbuf);
                    if ((error > 0))
                        return error;

                    fcw = longbuf[0];
                    buffer[0] = (int) (fcw & 0xFF);
                    buffer[1] = (int) ((fcw & 0xFF00) >> 8);
                    buffer[2] = (int) ((fcw & 0x7F0000) >> 16);

                    for (i = 0; i < chipNumber; i++) {
                        error = writeRegisters(i, Type.Processor.Processor_OFDM, 0x0029, 3, buffer);
                        if ((error > 0))
                            return error;
                    }
                }

                // Scripts run after the clocks and the FCW, with the tuner's own script sets
                // passed through.
                if (this.scripts != null) {
                    error = loadScript(streamType, scriptSets, scripts, tuner.tunerScriptSets, tuner.tunerScript);
                    if ((error > 0))
                        return error;
                }

                // For 0x9135 version 2 and for all 0x9175 chips: 1 is written to OFDM 0x0000,
                // 0xD827 and 0xD829 are cleared, and then the tuner is opened on each chip.
                if (((chip_Type == 0x9135) && (chip_version == 2)) ||
                        (chip_Type == 0x9175)) {
                    for (i = 0; i < chipNumber; i++) {
                        buffer[0] = 0x01;
                        error = writeRegisters(i, Type.Processor.Processor_OFDM, 0x0000, 1, buffer);
                        if ((error > 0))
                            return error;
                    }

                    for (i = 0; i < chipNumber; i++) {
                        buffer[0] = 0x00;
                        error = writeRegisters(i, Type.Processor.Processor_LINK, 0xD827, 1, buffer);
                        if ((error > 0))
                            return error;

                        buffer[0] = 0x00;
                        error = writeRegisters(i, Type.Processor.Processor_LINK, 0xD829, 1, buffer);
                        if ((error > 0))
                            return error;
                    }

                    for (i = 0; i < chipNumber; i++) {
                        error = tuner.OMEGA_open(i);
                        if ((error > 0))
                            return error;
                    }
                }

                // Stream type comes before architecture. On the first initializeDevice,
                // initialized is still false, so setArchitecture neither masks output nor repeats
                // the 0x00 write.
                error = setStreamType(streamType);
                if ((error > 0))
                    return error;

                error = setArchitecture(architecture);
                if ((error > 0))
                    return error;

                // Per-chip link and OFDM settings follow. setMultiplier is called inside this
                // loop, so it runs once per chip and covers all chips each time. The first call
                // halves the FCW if 0x45 did not already read 1, and later calls find 0x45 at 1
                // and leave the FCW unchanged.
                for (i = 0; i < chipNumber; i++) {
                    buffer[0] = 0x01;
                    error = writeRegisters(i, Type.Processor.Processor_LINK, 0xD8FD, 1, buffer);
                    if ((error > 0))
                        return error;
                    buffer[0] = 0x01;
                    error = writeRegisters(i, Type.Processor.Processor_LINK, 0xD833, 1, buffer);
                    if ((error > 0))
                        return error;
                    buffer[0] = 0x00;
                    error = writeRegisters(i, Type.Processor.Processor_LINK, 0xD830, 1, buffer);
                    if ((error > 0))
                        return error;
                    buffer[0] = 0x00;
                    error = writeRegisters(i, Type.Processor.Processor_OFDM, 0xEC57, 1, buffer);
                    if ((error > 0))
                        return error;
                    buffer[0] = 0x00;
                    error = writeRegisters(i, Type.Processor.Processor_OFDM, 0xEC58, 1, buffer);
                    if ((error > 0))
                        return error;

                    error = setMultiplier(Type.Multiplier.Multiplier_2X);
                    if ((error > 0))
                        return error;

                    buffer[0] = 0x00;
                    error = writeRegisters(i, Type.Processor.Processor_LINK, 0xD831, 1, buffer);
                    if ((error > 0))
                        return error;
                    buffer[0] = 0x00;
                    error = writeRegisters(i, Type.Processor.Processor_LINK, 0xD832, 1, buffer);
                    if ((error > 0))
                        return error;
                }

                // Reached only when every step returned a code of 0 or below.
                initialized = true;
            }
        }

        return error;
    }

    /**
     * Programs one chip for a channel bandwidth in kHz. It writes the 2-bit bandwidth code to
     * 0xF904 and picks eight timing coefficients and two ratios from a table keyed by the exact
     * ADC frequency. It halves the coefficients if chip 0's 0x45 reads 1, then writes all 36 bytes
     * starting at OFDM 0x0001.
     */
    private long selectBandwidth(int chip, int bandwidth, long adcFrequency) {
        int[] buffer = new int[36];
        int coeff1_2048Nu;
        int coeff1_4096Nu;
        int coeff1_8191Nu;
        int coeff1_8192Nu;
        int coeff1_8193Nu;
        int coeff2_4k;
        int coeff2_2k;
        int coeff2_8k;
        int fftindex_bfsfcw_ratio;
        int bfsfcw_fftindex_ratio;
        long error;
        int bw;

        // 5000, 6000, 7000 and 8000 map to codes 3, 0, 1 and 2; any other bandwidth returns
        // Error_INVALID_BW before any write.
        if (bandwidth == 5000)
            bw = 0x03;
        else if (bandwidth == 6000)
            bw = 0x00;
        else if (bandwidth == 7000)
            bw = 0x01;
        else if (bandwidth == 8000)
            bw = 0x02;
        else                            /* unsupported bandwidth */
            return Error.Error_INVALID_BW;

        // The code is written before the ADC frequency is checked, so an unlisted ADC frequency
        // still leaves the new code in 0xF904.
        error = writeRegisterBits(chip, Type.Processor.Processor_OFDM, 0xF904, 0, 2, bw);
        if ((error > 0))
            return error;

        // Coefficients are matched to adcFrequency by exact equality, so the value must be one of
        // the listed frequencies in Hz.
        if (adcFrequency == 20156250)
        {
            if (bandwidth == 5000) {
                coeff1_2048Nu = 38050652;
                coeff1_4096Nu = 19025326;
                coeff1_8191Nu = 9513824;
                coeff1_8192Nu = 9512663;
                coeff1_8193Nu = 9511502;
                coeff2_2k = 19025326;
                coeff2_4k = 9512663;
                coeff2_8k = 4756331;
                bfsfcw_fftindex_ratio = 903;
                fftindex_bfsfcw_ratio = 290;
            } else if (bandwidth == 6000) {
                coeff1_2048Nu = 45660782;
                coeff1_4096Nu = 22830391;
                coeff1_8191Nu = 11416589;
                coeff1_8192Nu = 11415195;
                coeff1_8193Nu = 11413802;
                coeff2_2k = 22830391;
                coeff2_4k = 11415195;
                coeff2_8k = 5707598;
                bfsfcw_fftindex_ratio = 753;
                fftindex_bfsfcw_ratio = 348;
            } else if (bandwidth == 7000) {
                coeff1_2048Nu = 53270912;
                coeff1_4096Nu = 26635456;
                coeff1_8191Nu = 13319354;
                coeff1_8192Nu = 13317728;
                coeff1_8193Nu = 13316103;
                coeff2_2k = 26635456;
                coeff2_4k = 13317728;
                coeff2_8k = 6658864;
                bfsfcw_fftindex_ratio = 645;
                fftindex_bfsfcw_ratio = 406;
            } else if (bandwidth == 8000) {
                coeff1_2048Nu = 60881043;
                coeff1_4096Nu = 30440521;
                coeff1_8191Nu = 15222119;
                coeff1_8192Nu = 15220261;
                coeff1_8193Nu = 15218403;
                coeff2_2k = 30440521;
                coeff2_4k = 15220261;
                coeff2_8k = 7610130;
                bfsfcw_fftindex_ratio = 564;
                fftindex_bfsfcw_ratio = 464;
            } else
                return Error.Error_INVALID_BW;
        } else if (adcFrequency == 20187500) {
            if (bandwidth == 5000) {
                coeff1_2048Nu = 37991750;
                coeff1_4096Nu = 18995875;
                coeff1_8191Nu = 9499097;
                coeff1_8192Nu = 9497937;
                coeff1_8193Nu = 9496778;
                coeff2_2k = 18995875;
                coeff2_4k = 9497937;
                coeff2_8k = 4748969;
                bfsfcw_fftindex_ratio = 904;
                fftindex_bfsfcw_ratio = 290;
            } else if (bandwidth == 6000) {
                coeff1_2048Nu = 45590100;
                coeff1_4096Nu = 22795050;
                coeff1_8191Nu = 11398916;
                coeff1_8192Nu = 11397525;
                coeff1_8193Nu = 11396134;
                coeff2_2k = 22795050;
                coeff2_4k = 11397525;
                coeff2_8k = 5698762;
                bfsfcw_fftindex_ratio = 754;
                fftindex_bfsfcw_ratio = 348;
            } else if (bandwidth == 7000) {
                coeff1_2048Nu = 53188449;
                coeff1_4096Nu = 26594225;
                coeff1_8191Nu = 13298736;
                coeff1_8192Nu = 13297112;
                coeff1_8193Nu = 13295489;
                coeff2_2k = 26594225;
                coeff2_4k = 13297112;
                coeff2_8k = 6648556;
                bfsfcw_fftindex_ratio = 646;
                fftindex_bfsfcw_ratio = 406;
            } else if (bandwidth == 8000) {
                coeff1_2048Nu = 60786799;
                coeff1_4096Nu = 30393400;
                coeff1_8191Nu = 15198555;
                coeff1_8192Nu = 15196700;
                coeff1_8193Nu = 15194845;
                coeff2_2k = 30393400;
                coeff2_4k = 15196700;
                coeff2_8k = 7598350;
                bfsfcw_fftindex_ratio = 565;
                fftindex_bfsfcw_ratio = 464;
            } else
                return Error.Error_INVALID_BW;
        } else if (adcFrequency == 20250000) {
            if (bandwidth == 5000) {
                coeff1_2048Nu = 37874491;
                coeff1_4096Nu = 18937246;
                coeff1_8191Nu = 9469779;
                coeff1_8192Nu = 9468623;
                coeff1_8193Nu = 9467467;
                coeff2_2k = 18937246;
                coeff2_4k = 9468623;
                coeff2_8k = 4734311;
                bfsfcw_fftindex_ratio = 907;
                fftindex_bfsfcw_ratio = 289;
            } else if (bandwidth == 6000) {
                coeff1_2048Nu = 45449389;
                coeff1_4096Nu = 22724695;
                coeff1_8191Nu = 11363735;
                coeff1_8192Nu = 11362347;
                coeff1_8193Nu = 11360961;
                coeff2_2k = 22724695;
                coeff2_4k = 11362347;
                coeff2_8k = 5681174;
                bfsfcw_fftindex_ratio = 756;
                fftindex_bfsfcw_ratio = 347;
            } else if (bandwidth == 7000) {
                coeff1_2048Nu = 53024288;
                coeff1_4096Nu = 26512144;
                coeff1_8191Nu = 13257690;
                coeff1_8192Nu = 13256072;
                coeff1_8193Nu = 13254454;
                coeff2_2k = 26512144;
                coeff2_4k = 13256072;
                coeff2_8k = 6628036;
                bfsfcw_fftindex_ratio = 648;
                fftindex_bfsfcw_ratio = 405;
            } else if (bandwidth == 8000) {
                coeff1_2048Nu = 60599186;
                coeff1_4096Nu = 30299593;
                coeff1_8191Nu = 15151646;
                coeff1_8192Nu = 15149796;
                coeff1_8193Nu = 15147947;
                coeff2_2k = 30299593;
                coeff2_4k = 15149796;
                coeff2_8k = 7574898;
                bfsfcw_fftindex_ratio = 567;
                fftindex_bfsfcw_ratio = 462;
            } else
                return Error.Error_INVALID_BW;
        } else if (adcFrequency == 20583333) {
            if (bandwidth == 5000) {
                coeff1_2048Nu = 37261140;
                coeff1_4096Nu = 18630570;
                coeff1_8191Nu = 9316422;
                coeff1_8192Nu = 9315285;
                coeff1_8193Nu = 9314148;
                coeff2_2k = 18630570;
                coeff2_4k = 9315285;
                coeff2_8k = 4657642;
                bfsfcw_fftindex_ratio = 922;
                fftindex_bfsfcw_ratio = 284;
            } else if (bandwidth == 6000) {
                coeff1_2048Nu = 44713368;
                coeff1_4096Nu = 22356684;
                coeff1_8191Nu = 11179707;
                coeff1_8192Nu = 11178342;
                coeff1_8193Nu = 11176978;
                coeff2_2k = 22356684;
                coeff2_4k = 11178342;
                coeff2_8k = 5589171;
                bfsfcw_fftindex_ratio = 768;
                fftindex_bfsfcw_ratio = 341;
            } else if (bandwidth == 7000) {
                coeff1_2048Nu = 52165596;
                coeff1_4096Nu = 26082798;
                coeff1_8191Nu = 13042991;
                coeff1_8192Nu = 13041399;
                coeff1_8193Nu = 13039807;
                coeff2_2k = 26082798;
                coeff2_4k = 13041399;
                coeff2_8k = 6520699;
                bfsfcw_fftindex_ratio = 659;
                fftindex_bfsfcw_ratio = 398;
            } else if (bandwidth == 8000) {
                coeff1_2048Nu = 59617823;
                coeff1_4096Nu = 29808912;
                coeff1_8191Nu = 14906275;
                coeff1_8192Nu = 14904456;
                coeff1_8193Nu = 14902637;
                coeff2_2k = 29808912;
                coeff2_4k = 14904456;
                coeff2_8k = 7452228;
                bfsfcw_fftindex_ratio = 576;
                fftindex_bfsfcw_ratio = 455;
            } else
                return Error.Error_INVALID_BW;
        } else if (adcFrequency == 20416667) {
            if (bandwidth == 5000) {
                coeff1_2048Nu = 37565311;
                coeff1_4096Nu = 18782656;
                coeff1_8191Nu = 9392474;
                coeff1_8192Nu = 9391328;
                coeff1_8193Nu = 9390181;
                coeff2_2k = 18782656;
                coeff2_4k = 9391328;
                coeff2_8k = 4695664;
                bfsfcw_fftindex_ratio = 915;
                fftindex_bfsfcw_ratio = 287;
            } else if (bandwidth == 6000) {
                coeff1_2048Nu = 45078373;
                coeff1_4096Nu = 22539187;
                coeff1_8191Nu = 11270969;
                coeff1_8192Nu = 11269593;
                coeff1_8193Nu = 11268218;
                coeff2_2k = 22539187;
                coeff2_4k = 11269593;
                coeff2_8k = 5634797;
                bfsfcw_fftindex_ratio = 762;
                fftindex_bfsfcw_ratio = 344;
            } else if (bandwidth == 7000) {
                coeff1_2048Nu = 52591435;
                coeff1_4096Nu = 26295718;
                coeff1_8191Nu = 13149464;
                coeff1_8192Nu = 13147859;
                coeff1_8193Nu = 13146254;
                coeff2_2k = 26295718;
                coeff2_4k = 13147859;
                coeff2_8k = 6573929;
                bfsfcw_fftindex_ratio = 653;
                fftindex_bfsfcw_ratio = 401;
            } else if (bandwidth == 8000) {
                coeff1_2048Nu = 60104498;
                coeff1_4096Nu = 30052249;
                coeff1_8191Nu = 15027959;
                coeff1_8192Nu = 15026124;
                coeff1_8193Nu = 15024290;
                coeff2_2k = 30052249;
                coeff2_4k = 15026124;
                coeff2_8k = 7513062;
                bfsfcw_fftindex_ratio = 572;
                fftindex_bfsfcw_ratio = 459;
            } else
                return Error.Error_INVALID_BW;
        } else if (adcFrequency == 20480000) {
            if (bandwidth == 5000) {
                coeff1_2048Nu = 37449143;
                coeff1_4096Nu = 18724571;
                coeff1_8191Nu = 9363429;
                coeff1_8192Nu = 9362286;
                coeff1_8193Nu = 9361143;
                coeff2_2k = 18724571;
                coeff2_4k = 9362286;
                coeff2_8k = 4681143;
                bfsfcw_fftindex_ratio = 918;
                fftindex_bfsfcw_ratio = 286;
            } else if (bandwidth == 6000) {
                coeff1_2048Nu = 44938971;
                coeff1_4096Nu = 22469486;
                coeff1_8191Nu = 11236114;
                coeff1_8192Nu = 11234743;
                coeff1_8193Nu = 11233372;
                coeff2_2k = 22469486;
                coeff2_4k = 11234743;
                coeff2_8k = 5617371;
                bfsfcw_fftindex_ratio = 765;
                fftindex_bfsfcw_ratio = 343;
            } else if (bandwidth == 7000) {
                coeff1_2048Nu = 52428800;
                coeff1_4096Nu = 26214400;
                coeff1_8191Nu = 13108800;
                coeff1_8192Nu = 13107200;
                coeff1_8193Nu = 13105600;
                coeff2_2k = 26214400;
                coeff2_4k = 13107200;
                coeff2_8k = 6553600;
                bfsfcw_fftindex_ratio = 655;
                fftindex_bfsfcw_ratio = 400;
            } else if (bandwidth == 8000) {
                coeff1_2048Nu = 59918629;
                coeff1_4096Nu = 29959314;
                coeff1_8191Nu = 14981486;
                coeff1_8192Nu = 14979657;
                coeff1_8193Nu = 14977829;
                coeff2_2k = 29959314;
                coeff2_4k = 14979657;
                coeff2_8k = 7489829;
                bfsfcw_fftindex_ratio = 573;
                fftindex_bfsfcw_ratio = 457;
            } else
                return Error.Error_INVALID_BW;
        } else if (adcFrequency == 20500000) {
            if (bandwidth == 5000) {
                coeff1_2048Nu = 37412607;
                coeff1_4096Nu = 18706304;
                coeff1_8191Nu = 9354294;
                coeff1_8192Nu = 9353152;
                coeff1_8193Nu = 9352010;
                coeff2_2k = 18706304;
                coeff2_4k = 9353152;
                coeff2_8k = 4676576;
                bfsfcw_fftindex_ratio = 918;
                fftindex_bfsfcw_ratio = 285;
            } else if (bandwidth == 6000) {
                coeff1_2048Nu = 44895129;
                coeff1_4096Nu = 22447564;
                coeff1_8191Nu = 11225152;
                coeff1_8192Nu = 11223782;
                coeff1_8193Nu = 11222412;
                coeff2_2k = 22447564;
                coeff2_4k = 11223782;
                coeff2_8k = 5611891;
                bfsfcw_fftindex_ratio = 765;
                fftindex_bfsfcw_ratio = 343;
            } else if (bandwidth == 7000) {
                coeff1_2048Nu = 52377650;
                coeff1_4096Nu = 26188825;
                coeff1_8191Nu = 13096011;
                coeff1_8192Nu = 13094412;
                coeff1_8193Nu = 13092814;
                coeff2_2k = 26188825;
                coeff2_4k = 13094412;
                coeff2_8k = 6547206;
                bfsfcw_fftindex_ratio = 656;
                fftindex_bfsfcw_ratio = 400;
            } else if (bandwidth == 8000) {
                coeff1_2048Nu = 59860171;
                coeff1_4096Nu = 29930086;
                coeff1_8191Nu = 14966870;
                coeff1_8192Nu = 14965043;
                coeff1_8193Nu = 14963216;
                coeff2_2k = 29930086;
                coeff2_4k = 14965043;
                coeff2_8k = 7482521;
                bfsfcw_fftindex_ratio = 574;
                fftindex_bfsfcw_ratio = 457;
            } else
                return Error.Error_INVALID_BW;
        } else if (adcFrequency == 20625000) {
            if (bandwidth == 5000) {
                coeff1_2048Nu = 37185864;
                coeff1_4096Nu = 18592932;
                coeff1_8191Nu = 9297601;
                coeff1_8192Nu = 9296466;
                coeff1_8193Nu = 9295331;
                coeff2_2k = 18592932;
                coeff2_4k = 9296466;
                coeff2_8k = 4648233;
                bfsfcw_fftindex_ratio = 924;
                fftindex_bfsfcw_ratio = 284;
            } else if (bandwidth == 6000) {
                coeff1_2048Nu = 44623037;
                coeff1_4096Nu = 22311518;
                coeff1_8191Nu = 11157121;
                coeff1_8192Nu = 11155759;
                coeff1_8193Nu = 11154398;
                coeff2_2k = 22311518;
                coeff2_4k = 11155759;
                coeff2_8k = 5577880;
                bfsfcw_fftindex_ratio = 770;
                fftindex_bfsfcw_ratio = 340;
            } else if (bandwidth == 7000) {
                coeff1_2048Nu = 52060210;
                coeff1_4096Nu = 26030105;
                coeff1_8191Nu = 13016641;
                coeff1_8192Nu = 13015052;
                coeff1_8193Nu = 13013464;
                coeff2_2k = 26030105;
                coeff2_4k = 13015052;
                coeff2_8k = 6507526;
                bfsfcw_fftindex_ratio = 660;
                fftindex_bfsfcw_ratio = 397;
            } else if (bandwidth == 8000) {
                coeff1_2048Nu = 59497382;
                coeff1_4096Nu = 29748691;
                coeff1_8191Nu = 14876162;
                coeff1_8192Nu = 14874346;
                coeff1_8193Nu = 14872530;
                coeff2_2k = 29748691;
                coeff2_4k = 14874346;
                coeff2_8k = 7437173;
                bfsfcw_fftindex_ratio = 578;
                fftindex_bfsfcw_ratio = 454;
            } else
                return Error.Error_INVALID_BW;
        } else {
            // An ADC frequency that is not in the list returns 0x37.
            return 0x37;
        }

        int[] tmp = new int[1];

        // Chip 0's multiplier register decides the halving for whichever chip is being programmed.
        // The two ratios are never halved.
        error = readRegisters(0, Type.Processor.Processor_OFDM, 0x45, 1, tmp);
        if (!(error > 0)) {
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

            // Each coefficient takes four bytes, most significant first, with the top byte masked
            // to the field width. Example: 7000 kHz at 20480000 Hz gives coeff1_2048Nu 52428800
            // (0x3200000), which is bytes 03 20 00 00; halved it is 26214400, bytes 01 90 00 00.
            buffer[3] = coeff1_2048Nu & 0xFF;
            buffer[2] = (coeff1_2048Nu & 0xFF00) >> 8;
            buffer[1] = (coeff1_2048Nu & 0xFF0000) >> 16;
            buffer[0] = (coeff1_2048Nu & 0x3000000) >> 24;

            // coeff2 values keep only one bit in their top byte, while coeff1 values keep two.
            buffer[7] = coeff2_2k & 0xFF;
            buffer[6] = (coeff2_2k & 0xFF00) >> 8;
            buffer[5] = (coeff2_2k & 0xFF0000) >> 16;
            buffer[4] = (coeff2_2k & 0x1000000) >> 24;

            buffer[11] = coeff1_8191Nu & 0xFF;
            buffer[10] = (coeff1_8191Nu & 0xFF00) >> 8;
            // Bits 14 and 15 in this mask are shifted out by >> 16, so the byte holds bits 16 to
            // 23, the same as with 0xFF0000.
            buffer[9] = (coeff1_8191Nu & 0xFFC000) >> 16;
            buffer[8] = (coeff1_8191Nu & 0x3000000) >> 24;

            buffer[15] = coeff1_8192Nu & 0xFF;
            buffer[14] = (coeff1_8192Nu & 0xFF00) >> 8;
            buffer[13] = (coeff1_8192Nu & 0xFFC000) >> 16;
            buffer[12] = (coeff1_8192Nu & 0x3000000) >> 24;

            buffer[19] = coeff1_8193Nu & 0xFF;
            buffer[18] = (coeff1_8193Nu & 0xFF00) >> 8;
            buffer[17] = (coeff1_8193Nu & 0xFFC000) >> 16;
            buffer[16] = (coeff1_8193Nu & 0x3000000) >> 24;

            buffer[23] = coeff2_8k & 0xFF;
            buffer[22] = (coeff2_8k & 0xFF00) >> 8;
            buffer[21] = (coeff2_8k & 0xFF0000) >> 16;
            buffer[20] = (coeff2_8k & 0x1000000) >> 24;

            buffer[27] = coeff1_4096Nu & 0xFF;
            buffer[26] = (coeff1_4096Nu & 0xFF00) >> 8;
            buffer[25] = (coeff1_4096Nu & 0xFF0000) >> 16;
            buffer[24] = (coeff1_4096Nu & 0x3000000) >> 24;

            buffer[31] = coeff2_4k & 0xFF;
            buffer[30] = (coeff2_4k & 0xFF00) >> 8;
            buffer[29] = (coeff2_4k & 0xFF0000) >> 16;
            buffer[28] = (coeff2_4k & 0x1000000) >> 24;

            // The ratios take two bytes each, but low byte first, the reverse of the coefficients.
            // Example: 655 (0x028F) gives buffer[32] 0x8F and buffer[33] 0x02.
            buffer[33] = (bfsfcw_fftindex_ratio & 0xFF00) >> 8;
            buffer[32] = bfsfcw_fftindex_ratio & 0xFF;

            buffer[35] = (fftindex_bfsfcw_ratio & 0xFF00) >> 8;
            buffer[34] = fftindex_bfsfcw_ratio & 0xFF;

            // One 36-byte write, starting at OFDM 0x0001, sends the whole buffer in index order.
            error = writeRegisters(chip, Type.Processor.Processor_OFDM, 0x0001, 36, buffer);
        }

        return error;
    }

    /**
     * Tunes one chip to a frequency in kHz. It clears 0x40 and 0x47 and the MPEG2 lock bit in
     * 0xF999, then writes the band index to 0x4B and sets the tuner. Finally it writes 0 to 0x00
     * and records the frequency.
     */
    private long setFrequency(int chip, int frequency) {
        int i;
        int[] buffer = new int[1];
        long error;
        int band;

        // buffer is new, so its single element is 0 for this first write.
        error = writeRegisters(chip, Type.Processor.Processor_OFDM, 0x40, 1, buffer);
        if ((error > 0))
            return error;

        buffer[0] = 0;
        error = writeRegisters(chip, Type.Processor.Processor_OFDM, 0x47, 1, buffer);
        if ((error > 0))
            return error;

        error = writeRegisterBits(chip, Type.Processor.Processor_OFDM, 0xF999, 0, 1, 0x00);
        if ((error > 0))
            return error;

        band = 0xFF;

        // The first matching band wins. Example: 642000 is in row 1 and 1675000 in row 2, while
        // 1500000 matches no row, so 0xFF is written.
        for (i = 0; i < Standard_MAX_BAND; i++) {
            if ((frequency >= Standard_bandTable[i].minimum) && (frequency <= Standard_bandTable[i].maximum)) {
                band = i;
                break;
            }
        }

        buffer[0] = band;
        error = writeRegisters(chip, Type.Processor.Processor_OFDM, 0x4B, 1, buffer);
        if ((error > 0))
            return error;

        // With more than one chip, chip 0 is tuned 100 kHz above and chip 1 100 kHz below the
        // requested frequency; a single chip gets the exact value. The stored bandwidth for this
        // chip is passed along, so acquireChannel must set it first.
        if ((chipNumber > 1) && (chip == 0))
            error = tuner.OMEGA_set(chip, this.bandwidth[chip], frequency + 100);
        else if ((chipNumber > 1) && (chip == 1))
            error = tuner.OMEGA_set(chip, this.bandwidth[chip], frequency - 100);
        else
            error = tuner.OMEGA_set(chip, this.bandwidth[chip], frequency);

        if ((error > 0))
            return error;

        buffer[0] = 0x00;
        error = writeRegisters(chip, Type.Processor.Processor_OFDM, 0x00, 1, buffer);
        if ((error > 0))
            return error;

        // The nominal frequency, without the ±100 offset, is the one recorded.
        this.frequency[chip] = frequency;

        return error;
    }

    /**
     * Tunes a channel. In DCA mode every chip is tuned and the chip argument is ignored; in any
     * other mode, including before setArchitecture has run, only the given chip is tuned. All
     * bandwidths are set before DCA output is masked and the frequencies are set.
     */
    public long acquireChannel(int chip, int bandwidth, int frequency) {
        int i;
        int begin, end;
        long error = 0;

        if (architecture == Type.Architecture.Architecture_DCA) {
            begin = 0;
            end = chipNumber;
        } else {
            begin = chip;
            end = begin + 1;
        }

        for (i = begin; i < end; i++) {
            /* set bandwidth first */
            error = selectBandwidth(i, bandwidth, adcFrequency);
            if ((error > 0))
                return error;

            // Stored only after selectBandwidth succeeds, for setFrequency to use.
            this.bandwidth[i] = bandwidth;
        }

        /* mask DCA first*/
        error = maskDcaOutput();
        if ((error > 0))
            return error;

        /* set frequency */
        for (i = begin; i < end; i++) {
            error = setFrequency(i, frequency);
            if ((error > 0))
                return error;
        }

        return error;
    }

    /**
     * Reports bit 0 of 0xF5A9. locked[0] is cleared first, so it reads false after a failed read.
     */
    public long isTpsLocked(int chip, boolean[] locked)
    {
        int[] temp = new int[1];
        long error;

        locked[0] = false;

        error = readRegisterBits(chip, Type.Processor.Processor_OFDM, 0xF5A9, 0, 1, temp);
        if (!(error > 0))
        {
            if (temp[0] > 0)
                locked[0] = true;
            else
                locked[0] = false;
        }

        return error;
    }

    /**
     * Reports bit 0 of 0xF999, the bit that setFrequency clears when tuning starts. locked[0]
     * reads false after a failed read.
     */
    public long isMpeg2Locked(int chip, boolean[] locked)
    {
        int[] temp = new int[1];
        long error;

        locked[0] = false;

        error = readRegisterBits(chip, Type.Processor.Processor_OFDM, 0xF999, 0, 1, temp);
        if (!(error > 0))
        {
            if (temp[0] > 0)
                locked[0] = true;
            else
                locked[0] = false;
        }

        return error;
    }

    /**
     * Waits for a channel to lock after tuning. It writes 0 to 0x47 and 0x00 and polls 0x47 up to
     * 40 times, then polls TPS lock up to 50 times and MPEG2 lock up to 40 times, each poll 25
     * units apart. retry is cleared at the start of the pass and never set true again, so every
     * continue or failure leaves the outer loop and the method returns.
     */
    public long channelLocked(int chip, boolean[] locked)
    {
        long error = 0;
        int i;
        int begin, end;
        int emptyLoop = 0, tpsLoop = 0, mpeg2Loop = 0;
        int[] channels = new int[2];
        int emptyChannel = 1, tpsLocked = 0;
        int[] buffer = new int[1];
        boolean retry = true;

        retryLoop:
        while (retry)
        {
            // Cleared at the top, so any exit before MPEG2 lock reports false.
            locked[0] = false;

            if (!locked[0] && retry)
            {
                /* reset variable */
                retry = false;
                emptyLoop = 0;
                tpsLoop = 0;
                mpeg2Loop = 0;
                emptyChannel = 1;
                tpsLocked = 0;

                buffer[0] = 0x00;

                /* send the command to script loader */
                error = writeRegisters(chip, Type.Processor.Processor_OFDM, 0x0047, 1, buffer);
                if ((error > 0))
                    continue;

                buffer[0] = 0x00;
                error = writeRegisters(chip, Type.Processor.Processor_OFDM, 0x000, 1, buffer);
                if ((error > 0))
                    continue;
            }

            if (architecture == Type.Architecture.Architecture_DCA)
            {
                begin = 0;
                end = chipNumber;
            }
            else
            {
                begin = chip;
                end = begin + 1;
            }

            /* store value */
            for (i = begin; i < end; i++)
            {
                // Statistics for the chips being checked are reset before polling. A failed
                // attempt therefore leaves quality and strength at 0, unless the MPEG2 wait times
                // out, which sets strength 20.
                statistic[i].signalPresented = false;
                statistic[i].signalLocked = false;
                statistic[i].signalQuality = 0;
                statistic[i].signalStrength = 0;
            }

            /* check script is loaded or not */
            channels[0] = 0x02;
            // Both slots start at 2 and only the checked chips are read. For a single chip the
            // other slot keeps 2, so the empty test depends only on that chip.
            channels[1] = 0x02;

            while (emptyLoop < 40)
            {
                for (i = begin; i < end; i++)
                {
                    error = readRegisters(i, Type.Processor.Processor_OFDM, 0x47, 1, buffer);
                    channels[i] = buffer[0];
                    if ((error > 0))
                        continue retryLoop;
                }

                // A 1 from either chip means a channel is present. Both reading 2 means the
                // channel is empty and ends the attempt, and any other value waits and polls
                // again. After 40 polls without a decision emptyChannel is still 1, so the attempt
                // also ends as empty.
                if ((channels[0] == 1) || (channels[1] == 1))
                {
                    emptyChannel = 0;
                    break;
                }

                if ((channels[0] == 2) && (channels[1] == 2))
                {
                    emptyChannel = 1;
                    continue retryLoop;
                }

                User.delay(25);
                emptyLoop++;
            }

            /* tune fail, no matter for DCA or PIP */
            if (emptyChannel == 1)
                continue;

            /* wait for TPS lock */
            while (tpsLoop < 50)
            {
                // A TPS lock on any one checked chip is enough, and each chip's signalPresented is
                // set from its lock bit as it is read.
                for (i = begin; i < end; i++)
                {
                    boolean[] checklock = new boolean[1];
                    error = isTpsLocked(i, checklock);
                    statistic[i].signalPresented = checklock[0];
                    if ((error > 0))
                        continue retryLoop;

                    if (statistic[i].signalPresented)
                    {
                        tpsLocked = 1;
                        break;
                    }
                }

                if (tpsLocked == 1)
                    break;

                User.delay(25);
                tpsLoop++;
            }

            // Without a TPS lock after 50 polls the attempt ends unlocked.
            if (tpsLocked == 0)
                continue;     /* tune fail */

            /* check mpeg2 is OK */
            while (mpeg2Loop < 40)
            {
                // In DCA only chip 0's MPEG2 lock is read. On lock, every checked chip gets
                // quality and strength fixed at 80 until getStatistic measures them.
                if (architecture == Type.Architecture.Architecture_DCA)
                {
                    boolean[] checklock = new boolean[1];
                    error = isMpeg2Locked(0, checklock);
                    statistic[0].signalLocked = checklock[0];
                    // A read failure breaks out of this loop with mpeg2Loop below 40, so the error
                    // is returned and the statistics stay as reset.
                    if ((error > 0))
                        break;

                    if (!statistic[0].signalLocked)
                    {
                        User.delay(25);
                        mpeg2Loop++;
                        continue;
                    }

                    for (i = begin; i < end; i++)
                    {
                        statistic[i].signalQuality = 80;
                        statistic[i].signalStrength = 80;
                    }

                    locked[0] = true;
                    retry = false;
                }
                else
                {
                    // Other modes check only the requested chip and set only its entry.
                    boolean[] checklock = new boolean[1];
                    error = isMpeg2Locked(chip, checklock);
                    statistic[chip].signalLocked = checklock[0];
                    if ((error > 0))
                        break;

                    if (!statistic[chip].signalLocked)
                    {
                        User.delay(25);
                        mpeg2Loop++;
                        continue;
                    }

                    statistic[chip].signalQuality = 80;
                    statistic[chip].signalStrength = 80;

                    locked[0] = true;
                    retry = false;
                }

                /* jump out of while */
                break;
            }

            // Forty polls without MPEG2 lock set quality 0 and strength 20 for the checked chips.
            if (mpeg2Loop == 40)
            {
                /* lock fail, update */
                for (i = begin; i < end; i++)
                {
                    statistic[i].signalQuality = 0;
                    statistic[i].signalStrength = 20;
                }
            }
        }

        return error;
    }

    /**
     * Reads post-Viterbi counts, from the requested chip in PIP and from chip 0 otherwise, and
     * stores them in channelStatistic[chip] when the read returns exactly 0. That element is then
     * also placed in slot 0, so the array needs chip + 1 entries.
     */
    public long getChannelStatistic(int chip, Type.ChannelStatistic[] channelStatistic)
    {
        long[] postErrCnt = new long[1];
        long[] postBitCnt = new long[1];
        long[] rsdAbortCnt = new long[1];
        long error;

        if (this.architecture == Type.Architecture.Architecture_PIP)
        {
            error = getPostVitBer(chip, postErrCnt, postBitCnt, rsdAbortCnt);
            if (error == 0)
            {
                channelStatistic[chip].postVitErrorCount = postErrCnt[0];
                channelStatistic[chip].postVitBitCount = postBitCnt[0];
                channelStatistic[chip].abortCount = rsdAbortCnt[0];
            }
        }
        else
        {
            error = getPostVitBer(0, postErrCnt, postBitCnt, rsdAbortCnt);
            if (error == 0)
            {
                channelStatistic[chip].postVitErrorCount = postErrCnt[0];
                channelStatistic[chip].postVitBitCount = postBitCnt[0];
                channelStatistic[chip].abortCount = rsdAbortCnt[0];
            }
        }

        channelStatistic[0] = channelStatistic[chip];

        return error;
    }

    /**
     * Decodes one chip's modulation fields from 0xF900 to 0xF907 into channelModulation[0],
     * stopping at the first failed read with the earlier fields already filled. Priority is
     * inverted: a set bit in 0xF905 gives 0, which the quality and strength code treat as HP. The
     * frequency comes from the stored field.
     */
    public long getChannelModulation(int chip, Type.ChannelModulation[] channelModulation)
    {
        int[] temp = new int[1];
        long error;

        error = readRegisterBits(chip, Type.Processor.Processor_OFDM, 0xF903, 0, 2, temp);
        if (error > 0)
            return error;

        channelModulation[0].constellation = temp[0];

        error = readRegisterBits(chip, Type.Processor.Processor_OFDM, 0xF902, 0, 3, temp);
        if (error > 0)
            return error;

        channelModulation[0].hierarchy = temp[0];

        error = readRegisterBits(chip, Type.Processor.Processor_OFDM, 0xF905, 0, 1, temp);
        if (error > 0)
            return error;

        if (temp[0] > 0)
            channelModulation[0].priority = 0;
        else
            channelModulation[0].priority = 1;

        error = readRegisterBits(chip, Type.Processor.Processor_OFDM, 0xF906, 0, 3, temp);
        if (error > 0)
            return error;

        channelModulation[0].highCodeRate = temp[0];

        error = readRegisterBits(chip, Type.Processor.Processor_OFDM, 0xF907, 0, 3, temp);
        if (error > 0)
            return error;

        channelModulation[0].lowCodeRate = temp[0];

        error = readRegisterBits(chip, Type.Processor.Processor_OFDM, 0xF901, 0, 2, temp);
        if (error > 0)
            return error;

        channelModulation[0].interval = temp[0];

        error = readRegisterBits(chip, Type.Processor.Processor_OFDM, 0xF900, 0, 2, temp);
        if (error > 0)
            return error;

        channelModulation[0].transmissionMode = temp[0];

        error = readRegisterBits(chip, Type.Processor.Processor_OFDM, 0xF904, 0, 2, temp);
        if (error > 0)
            return error;

        channelModulation[0].bandwidth = temp[0];

        channelModulation[0].frequency = this.frequency[chip];

        return error;
    }

    /**
     * Turns the averaged SNR register value into a level. The value is scaled by transmission mode
     * (mode 0 by 4, mode 2 by 2, others by 1) and compared with thresholds for the constellation,
     * giving 0–23 for QPSK, 0–26 for 16QAM and 0–32 for 64QAM. Any other constellation leaves
     * SNR_Level unchanged. Example: a QPSK value of 800000 is at least 793325 but below 855335, so
     * the level is 2.
     */
    public long getSNR(int chip, int[] SNR_Level)
    {
        long error = 0;
        long snr_value;
        Type.ChannelModulation[] channelModulation = new Type.ChannelModulation[1];
        channelModulation[0] = new Type.ChannelModulation(0, 0, 0, 0, 0, 0, 0, 0, 0);
        long[] tmp = new long[1];

        error = getChannelModulation(chip, channelModulation);
        if ((error > 0))
            return error;

        /* compute SNR */
        error = getSNRValue(chip, tmp);
        if ((error > 0))
            return error;

        /* compute C/N according to Transmission Mode */
        if (channelModulation[0].transmissionMode == 0)
            tmp[0] *= 4;
        else if (channelModulation[0].transmissionMode == 2)
            tmp[0] *= 2;
        else
            tmp[0] *= 1;

        snr_value = tmp[0];

        /* determine C/N level according to Constellation */
        if (channelModulation[0].constellation == 0)    /* QPSK */
        {
            // Thresholds rise from level to level, and a value equal to a threshold falls into the
            // next level up.
            if (snr_value < 739185)
                SNR_Level[0] = 0;
            else if (snr_value < 793325)
                SNR_Level[0] = 1;
            else if (snr_value < 855335)
                SNR_Level[0] = 2;
            else if (snr_value < 937241)
                SNR_Level[0] = 3;
            else if (snr_value < 941480)
                SNR_Level[0] = 4;
            else if (snr_value < 1077399)
                SNR_Level[0] = 5;
            else if (snr_value < 1141109)
                SNR_Level[0] = 6;
            else if (snr_value < 1200857)
                SNR_Level[0] = 7;
            else if (snr_value < 1253284)
                SNR_Level[0] = 8;
            else if (snr_value < 1299937)
                SNR_Level[0] = 9;
            else if (snr_value < 1347155)
                SNR_Level[0] = 10;
            else if (snr_value < 1389963)
                SNR_Level[0] = 11;
            else if (snr_value < 1432873)
                SNR_Level[0] = 12;
            else if (snr_value < 1474834)
                SNR_Level[0] = 13;
            else if (snr_value < 1510241)
                SNR_Level[0] = 14;
            else if (snr_value < 1549618)
                SNR_Level[0] = 15;
            else if (snr_value < 1576852)
                SNR_Level[0] = 16;
            else if (snr_value < 1601234)
                SNR_Level[0] = 17;
            else if (snr_value < 1618545)
                SNR_Level[0] = 18;
            else if (snr_value < 1630488)
                SNR_Level[0] = 19;
            else if (snr_value < 1638219)
                SNR_Level[0] = 20;
            else if (snr_value < 1641201)
                SNR_Level[0] = 21;
            else if (snr_value < 1643601)
                SNR_Level[0] = 22;
            else
                SNR_Level[0] = 23;
        }
        else if (channelModulation[0].constellation == 1)    /* 16QAM */
        {
            if (snr_value < 323797)
                SNR_Level[0] = 0;
            else if (snr_value < 342138)
                SNR_Level[0] = 1;
            else if (snr_value < 357284)
                SNR_Level[0] = 2;
            else if (snr_value < 371102)
                SNR_Level[0] = 3;
            else if (snr_value < 380032)
                SNR_Level[0] = 4;
            else if (snr_value < 387938)
                SNR_Level[0] = 5;
            else if (snr_value < 392911)
                SNR_Level[0] = 6;
            else if (snr_value < 396160)
                SNR_Level[0] = 7;
            else if (snr_value < 402689)
                SNR_Level[0] = 8;
            else if (snr_value < 411749)
                SNR_Level[0] = 9;
            else if (snr_value < 431620)
                SNR_Level[0] = 10;
            else if (snr_value < 455510)
                SNR_Level[0] = 11;
            else if (snr_value < 487530)
                SNR_Level[0] = 12;
            else if (snr_value < 525523)
                SNR_Level[0] = 13;
            else if (snr_value < 564506)
                SNR_Level[0] = 14;
            else if (snr_value < 605757)
                SNR_Level[0] = 15;
            else if (snr_value < 648029)
                SNR_Level[0] = 16;
            else if (snr_value < 687164)
                SNR_Level[0] = 17;
            else if (snr_value < 719608)
                SNR_Level[0] = 18;
            else if (snr_value < 749981)
                SNR_Level[0] = 19;
            else if (snr_value < 776810)
                SNR_Level[0] = 20;
            else if (snr_value < 789621)
                SNR_Level[0] = 21;
            else if (snr_value < 802685)
                SNR_Level[0] = 22;
            else if (snr_value < 810594)
                SNR_Level[0] = 23;
            else if (snr_value < 814129)
                SNR_Level[0] = 24;
            else if (snr_value < 817445)
                SNR_Level[0] = 25;
            else
                SNR_Level[0] = 26;
        }
        else if (channelModulation[0].constellation == 2)    /* 64QAM */
        {
            if (snr_value < 153296)
                SNR_Level[0] = 0;
            else if (snr_value < 162405)
                SNR_Level[0] = 1;
            else if (snr_value < 170099)
                SNR_Level[0] = 2;
            else if (snr_value < 178174)
                SNR_Level[0] = 3;
            else if (snr_value < 184094)
                SNR_Level[0] = 4;
            else if (snr_value < 188980)
                SNR_Level[0] = 5;
            else if (snr_value < 193545)
                SNR_Level[0] = 6;
            else if (snr_value < 196678)
                SNR_Level[0] = 7;
            else if (snr_value < 198724)
                SNR_Level[0] = 8;
            else if (snr_value < 199170)
                SNR_Level[0] = 9;
            else if (snr_value < 199902)
                SNR_Level[0] = 10;
            else if (snr_value < 200753)
                SNR_Level[0] = 11;
            else if (snr_value < 201804)
                SNR_Level[0] = 12;
            else if (snr_value < 202205)
                SNR_Level[0] = 13;
            else if (snr_value < 203040)
                SNR_Level[0] = 14;
            else if (snr_value < 205520)
                SNR_Level[0] = 15;
            else if (snr_value < 211452)
                SNR_Level[0] = 16;
            else if (snr_value < 222369)
                SNR_Level[0] = 17;
            else if (snr_value < 232396)
                SNR_Level[0] = 18;
            else if (snr_value < 247763)
                SNR_Level[0] = 19;
            else if (snr_value < 264396)
                SNR_Level[0] = 20;
            else if (snr_value < 277485)
                SNR_Level[0] = 21;
            else if (snr_value < 295009)
                SNR_Level[0] = 22;
            else if (snr_value < 310933)
                SNR_Level[0] = 23;
            else if (snr_value < 326269)
                SNR_Level[0] = 24;
            else if (snr_value < 336901)
                SNR_Level[0] = 25;
            else if (snr_value < 349965)
                SNR_Level[0] = 26;
            else if (snr_value < 368619)
                SNR_Level[0] = 27;
            else if (snr_value < 376632)
                SNR_Level[0] = 28;
            else if (snr_value < 391055)
                SNR_Level[0] = 29;
            else if (snr_value < 398019)
                SNR_Level[0] = 30;
            else if (snr_value < 403134)
                SNR_Level[0] = 31;
            else
                SNR_Level[0] = 32;
        }

        return error;
    }

    /**
     * Reads the 24-bit SNR sum from 0x2C, low byte first, and divides it by the superframe count
     * at 0xF78B unless that count is 0. Example: bytes 0x40, 0x42, 0x0F give 1000000, and with 4
     * superframes the result is 250000.
     */
    private long getSNRValue(int chip, long[] snr_value) {
        long error;
        int[] superFrame_num = new int[1];
        int[] snr_reg = new int[3];

        error = readRegisters(chip, Type.Processor.Processor_OFDM, 0x002C, 3, snr_reg);
        if ((error > 0))
            return error;

        snr_value[0] = (snr_reg[2] << 16) + (snr_reg[1] << 8) + snr_reg[0];

        /* compute average SNR */
        error = readRegisters(chip, Type.Processor.Processor_OFDM, 0xF78B, 1, superFrame_num);
        if ((error > 0))
            return error;

        if (superFrame_num[0] > 0)
            snr_value[0] /= superFrame_num[0];

        return error;
    }

    /**
     * Returns the raw byte from OFDM 0x49 without scaling.
     */
    public long getSignalQuality(int chip, int[] quality)
    {
        return readRegisters(chip, Type.Processor.Processor_OFDM, 0x0049, 1, quality);
    }

    /**
     * Computes a 0–100 quality score. The SNR level minus the required C/N for the current
     * modulation gives CNrel, and the post-Viterbi BER gives BER_SQI. The two are combined and
     * then averaged with the previous score kept in the static Pre_SQI.
     */
    private long getSignalQualityIndication(int chip, int[] quality)
    {
        int CNrec, SQI = 0;
        long error;
        double CNrel;
        double BER;
        int[] tmp = new int[1];
        int BER_SQI = 0;
        Type.ChannelModulation[] channelModulation = new Type.ChannelModulation[1];
        channelModulation[0] = new Type.ChannelModulation(0, 0, 0, 0, 0, 0, 0, 0, 0);
        long[] postErrorCount = new long[1];
        long[] postBitCount = new long[1];
        long[] abortCount = new long[1];

        error = getChannelModulation(chip, channelModulation);
        if (!(error > 0))
        {
            error = getSNR(chip, tmp);
            if ((error > 0))
                return error;
            // Levels above 15 lose 2 before use, so 16 becomes 14, and levels 14 and 16 both give
            // CNrec 14.
            if (tmp[0] > 15)
                tmp[0] -= 2;
            CNrec = tmp[0];

            // Non-hierarchical signals index the plain table by constellation and by the HP or LP
            // code rate. A constellation above 2 or a code rate above 4 would index outside it.
            if (channelModulation[0].hierarchy == 0x00)    /* Non-Hierarchical */
            {
                if (channelModulation[0].priority == 0x00)   /* HP */
                    CNrel = CNrec - Standard_CNRequiredValues[channelModulation[0].constellation][channelModulation[0].highCodeRate];
                else
                    CNrel = CNrec - Standard_CNRequiredValues[channelModulation[0].constellation][channelModulation[0].lowCodeRate];
            }
            else
            {
                /* check the value */
                if ((channelModulation[0].constellation - 1 <= (Standard_HierarchicalCNRequiredValues.length - 1)) &&
                    (channelModulation[0].highCodeRate <= (Standard_HierarchicalCNRequiredValues[1].length - 1)) &&
                    (channelModulation[0].lowCodeRate <= (Standard_HierarchicalCNRequiredValues[1].length - 1)) &&
                    (channelModulation[0].hierarchy - 2 <= (Standard_HierarchicalCNRequiredValues[1][1].length - 1)) &&
                    ((channelModulation[0].constellation != 1) || (channelModulation[0].hierarchy - 2 >= 0)) &&
                    (channelModulation[0].hierarchy <= (Standard_HierarchicalCNRequiredValues[1][1].length - 1)) &&
                    (channelModulation[0].hierarchy - 1 <= (Standard_HierarchicalCNRequiredValues[1][1].length - 1)) &&
                    (channelModulation[0].hierarchy + 1 <= (Standard_HierarchicalCNRequiredValues[1][1].length - 1)))
                {
                    // 16QAM uses column hierarchy − 2 for HP and hierarchy for LP, while 64QAM
                    // uses hierarchy − 1 for HP and hierarchy + 1 for LP. The checks above limit
                    // hierarchy to 1 or 2 and the code rates to 0–2. Example: 64QAM, HP, code rate
                    // 1 and hierarchy 1 select 14.1, so CNrec 20 gives CNrel 5.9.
                    if (channelModulation[0].constellation == 1)
                    {
                        if (channelModulation[0].priority == 0x00)   /* HP */
                            CNrel = CNrec - Standard_HierarchicalCNRequiredValues[channelModulation[0].constellation - 1][channelModulation[0].highCodeRate][channelModulation[0].hierarchy - 2];
                        else
                            CNrel = CNrec - Standard_HierarchicalCNRequiredValues[channelModulation[0].constellation - 1][channelModulation[0].lowCodeRate][channelModulation[0].hierarchy];
                    }
                    else if (channelModulation[0].constellation == 2)
                    {
                        if (channelModulation[0].priority == 0x00)   /* HP */
                            CNrel = CNrec - Standard_HierarchicalCNRequiredValues[channelModulation[0].constellation - 1][channelModulation[0].highCodeRate][channelModulation[0].hierarchy - 1];
                        else
                            CNrel = CNrec - Standard_HierarchicalCNRequiredValues[channelModulation[0].constellation - 1][channelModulation[0].lowCodeRate][channelModulation[0].hierarchy + 1];
                    }
                    else
                    {
                        // A hierarchical QPSK signal (constellation 0) whose code rates and
                        // hierarchy pass the checks ends here, returning the current code with
                        // quality[0] untouched.
                        return error;
                    }
                }
                else
                {
                    // Values that fail the checks skip the subtraction and use the SNR level
                    // itself as CNrel.
                    CNrel = CNrec;
                }
            }

            /* BER Level */
            error = getPostVitBer(chip, postErrorCount, postBitCount, abortCount);

            if (!(error > 0))
            {
                // A BER above 1e−3 scores 0, one at or below 1e−7 scores 100, and one in between
                // scores 20·log10(1/BER) − 40. Example: a BER of 1e−5 gives 100 − 40 = 60.
                BER = (double)postErrorCount[0] / postBitCount[0];
                if (BER > 1.0E-3)
                    BER_SQI = 0;
                else if ((BER <= 1.0E-3) && (BER > 1.0E-7))
                    BER_SQI = (int)(20 * Math.log10(1 / BER) - 40);
                else if (BER <= 1.0E-7)
                    BER_SQI = 100;

                // CNrel below −7 gives 0, CNrel at or above 3 gives BER_SQI, and values in between
                // scale it linearly. Example: CNrel 0 with BER_SQI 60 gives 60 × 0.7 = 42.
                if (CNrel < -7)
                    SQI = 0;
                else if (((-7 <= CNrel) && (CNrel < 3)))
                    SQI = (int)(BER_SQI * (1 + (CNrel - 3) / 10));
                else if (CNrel >= 3)
                    SQI = BER_SQI;
                else
                    SQI = 0;

                // A positive score is averaged with the previous one, except that 100 first resets
                // the history so the result stays 100. Example: a previous 42 and a new 60 give
                // 51. A score of 0 is stored as it is, so the next positive score is halved by the
                // averaging.
                if (SQI > 0)
                {
                    if ((SQI == 0) || (SQI == 100))
                        Pre_SQI = SQI;

                    /* SQI smoothing */
                    SQI = (Pre_SQI + SQI) / 2;
                }
                Pre_SQI = SQI;
                quality[0] = SQI;
            }
        }

        return error;
    }

    /**
     * Converts the received level at 0xF7 to a 0–100 strength. Subtracting 100 and an LNA gain
     * offset gives Prec, subtracting the modulation's reference level gives Prel, and Prel is then
     * mapped piecewise. Integer division rounds toward zero.
     */
    public long getSignalStrengthIndication(int  chip, int[] strength)
    {
        long error;
        int Prec, Pref, Prel;
        int LNAGain_offset;
        int[] tmp = new int[1];
        Type.ChannelModulation[] channelModulation = new Type.ChannelModulation[1];
        channelModulation[0] = new Type.ChannelModulation(0, 0, 0, 0, 0, 0, 0, 0, 0);

        error = readRegisters(chip, Type.Processor.Processor_OFDM, 0x00F7, 1, tmp);
        if (!(error > 0))
        {
            error = getChannelModulation(chip, channelModulation);
            if (!(error > 0))
            {
                /* Offset for LNA Gain */
                if (tuner.tunerId == 0x63)
                {
                    if (channelModulation[0].frequency > 700000)
                        LNAGain_offset = 4;
                    else
                        LNAGain_offset = 7;
                }
                else
                {
                    if (channelModulation[0].frequency < 300000)
                        LNAGain_offset = 7;
                    else
                        LNAGain_offset = 14;
                }

                // Prec is the raw byte less 100 and the LNA offset. Tuner 0x63 uses 4 above 700000
                // kHz and 7 otherwise, and other tuners use 7 below 300000 kHz and 14 otherwise,
                // all judged on the stored nominal frequency.
                Prec = tmp[0] - 100 - LNAGain_offset;

                // HP uses the high code rate column and LP the low one.
                if(channelModulation[0].priority == 0)       /* HP */
                    Pref = Standard_PrefValues[channelModulation[0].constellation][channelModulation[0].highCodeRate];
                else
                    Pref = Standard_PrefValues[channelModulation[0].constellation][channelModulation[0].lowCodeRate];

                Prel = Prec - Pref;

                // Prel below −15 gives 0, −15 to −1 gives 0–9, 0 to 19 gives 10–86, 20 to 34 gives
                // 90–99, and 35 or more gives 100. Example: raw 30 at 642000 kHz, a tuner other
                // than 0x63 and 64QAM rate 2 HP give Prec −84, Pref −78 and Prel −6, so the
                // strength is 2·9/3 = 6.
                if (Prel < -15)
                    strength[0] = 0;
                else if (-15 <= Prel && Prel < 0)
                    strength[0] =  2 * (Prel + 15) / 3;
                else if (Prel >= 0 && Prel < 20)
                    strength[0] = 4 * Prel + 10;
                else if (20 <= Prel && Prel < 35)
                    strength[0] = 90 + 2 * (Prel - 20) / 3;
                else if (Prel >= 35)
                    strength[0] = 100;
            }
        }

        return error;
    }

    /**
     * Returns the raw byte from OFDM 0xF6 without conversion.
     */
    public long getSignalStrength(int chip, int[] strength)
    {
        return readRegisters(chip, Type.Processor.Processor_OFDM, 0x00f6, 1, strength);
    }

    /**
     * Uses the same 0xF7 byte as the strength indication, less 100 but without the LNA offset, so
     * 30 gives −70.
     */
    public long getSignalStrengthDbm(int chip, int[] strengthDbm)
    {
        long error;
        int[] temp = new int[1];

        error = readRegisters(chip, Type.Processor.Processor_OFDM, 0x00f7, 1, temp);
        if (!(error > 0))
            strengthDbm[0] = temp[0] - 100;

        return error;
    }

    /**
     * Fetches a four-byte IR code with Command_IR_GET and assembles it most significant byte
     * first.
     */
    public long getIrCode(int[] code)
    {
        long error;
        int[] readBuffer = new int[4];

        error = cmd.sendCommand(Cmd.Command_IR_GET, 0, 0, 0, null, 0x04, readBuffer);
        if (!(error > 0))
            code[0] = (readBuffer[0] << 24) + (readBuffer[1] << 16) + (readBuffer[2] << 8) + readBuffer[3];

        return error;
    }

    /**
     * Copies an IR table into link registers starting at the base address held in 0x4A95 (high
     * byte) and 0x4A96 (low byte). It writes one byte per call and stops at the first failed
     * write, and a base of 0 writes nothing and returns 0. Example: 0x41 and 0x00 give base
     * 0x4100, so entry i goes to 0x4100 + i.
     */
    public long loadIrTable(int tableLength, int[] table)
    {
        long error;
        int registerBase;
        int[] baseHigh = new int[1];
        int[] baseLow = new int[1];

        error = readRegisters(0, Type.Processor.Processor_LINK, 0x4A95, 1, baseHigh);
        if (!(error > 0))
        {
            error = readRegisters(0, Type.Processor.Processor_LINK, 0x4A96, 1, baseLow);
            if (!(error > 0))
            {
                registerBase = (baseHigh[0] << 8) + baseLow[0];
                if (registerBase > 0)
                    for (int i = 0; i < tableLength; i++)
                    {
                        int[] tmp = new int[1];
                        tmp[0] = table[i];
                        error = writeRegisters(0, Type.Processor.Processor_LINK, registerBase + i, 1, tmp);
                        if ((error > 0))
                            break;
                    }
            }
        }

        return error;
    }

    /**
     * Closes the tuner on every chip, even when an earlier close fails; the code returned is the
     * last chip's.
     */
    public long exitDevice()
    {
        int chip;
        long error = 0;

        for (chip = 0; chip < this.chipNumber; chip++)
            error = tuner.OMEGA_close(chip);

        return error;
    }

    /**
     * For each chip: set bit 4 of 0xF957, write 0 to 0x41, poll bit 1 of 0xF957 every 10 ms for up
     * to 150 tries (1 is returned if it never sets), then clear bit 1 and bit 4.
     */
    public long reset()
    {
        int chip;
        int i;
        long error = 0;
        int[] value = new int[1];

        for (chip = 0; chip < this.chipNumber; chip++)
        {
            error = writeRegisterBits(chip, Type.Processor.Processor_OFDM, 0xF957, 0x04, 1, 1);
            // A failed write leaves the chip loop with that code, so later chips are not reset.
            if (error > 0)
                break;

            value[0] = 0;
            error = writeRegisters(chip, Type.Processor.Processor_OFDM, 0x41, 1, value);
            if (error > 0)
                break;

            /* poll until the status bit is set */
            for (i = 0; i < 150; i++)
            {
                error = readRegisterBits(chip, Type.Processor.Processor_OFDM, 0xF957, 0x01, 1, value);
                if (error > 0)
                    return error;

                // A clear bit waits with User.delay(10) and polls again, while a set bit ends the
                // poll early.
                if (value[0] <= 0)
                {
                    User.delay(10);
                    continue;
                }
                break;
            }
            // After 150 clear reads, i is 150 and Error.Error_RESET_TIMEOUT is returned with bit 4
            // still set on this chip.
            if ((i == 150))
                return Error.Error_RESET_TIMEOUT;

            error = writeRegisterBits(chip, Type.Processor.Processor_OFDM, 0xF957, 0x01, 1, 0);
            if (error > 0)
                return error;

            error = writeRegisterBits(chip, Type.Processor.Processor_OFDM, 0xF957, 0x04, 1, 0);
            if (error > 0)
                return error;
        }

        return error;
    }

    /**
     * Writes the superframe count to 0x39 and the packet unit to 0x3A (low) and 0x3B (high).
     * packetUnitLow holds the full value and packetUnitHigh the value shifted right by 8, so 10000
     * gives a high part of 39.
     */
    public long setViterbiRange(int chip, int superFrameCount, int packetUnit)
    {
        long error;
        int[] temp = new int[1];

        temp[0] = superFrameCount;
        error = writeRegisters(chip, Type.Processor.Processor_OFDM, 0x0039, 1, temp);
        if ((error > 0))
            return error;

        int[] packetUnitLow = new int[1];
        int[] packetUnitHigh = new int[1];

        packetUnitLow[0] = packetUnit;
        packetUnitHigh[0] = packetUnit >> 8;
        error = writeRegisters(chip, Type.Processor.Processor_OFDM, 0x003A, 1, packetUnitLow);
        if ((error > 0))
            return error;

        error = writeRegisters(chip, Type.Processor.Processor_OFDM, 0x003B, 1, packetUnitHigh);
        if ((error > 0))
            return error;

        return error;
    }

    /**
     * Reads the frame count from 0x39 and the packet unit from 0x37 (low) and 0x38 (high),
     * combining them as high << 8 plus low.
     */
    public long getViterbiRange(int chip, int[] frameCount, int[] packetUnit)
    {
        long error;

        error = readRegisters(chip, Type.Processor.Processor_OFDM, 0x0039, 1, frameCount);
        if ((error > 0))
            return error;

        int[] packetUnitLow = new int[1];
        error = readRegisters(chip, Type.Processor.Processor_OFDM, 0x0037, 1, packetUnitLow);
        if ((error > 0))
            return error;

        int[] packetUnitHigh = new int[1];
        error = readRegisters(chip, Type.Processor.Processor_OFDM, 0x0038, 1, packetUnitHigh);
        if ((error > 0))
            return error;

        packetUnit[0] = (packetUnitHigh[0] << 8) + packetUnitLow[0];

        return error;
    }

    /**
     * Reads two bytes from 0x3C, the first for presence and the second for lock, then computes
     * quality and strength, updating the internal per-chip entry at each step. Only when every
     * step succeeds is that entry itself handed out in statistic[0]. After a failure the internal
     * entry may be partly updated.
     */
    public long getStatistic(int chip, Type.Statistic[] statistic)
    {
        long error;
        int[] buffer = new int[2];
        int[] quality = new int[1];
        int[] strength = new int[1];

        error = readRegisters(chip, Type.Processor.Processor_OFDM, 0x003C, 2, buffer);
        if (!(error > 0))
        {
            if (buffer[0] > 0)
                this.statistic[chip].signalPresented = true;
            else
                this.statistic[chip].signalPresented = false;

            if (buffer[1] > 0)
                this.statistic[chip].signalLocked = true;
            else
                this.statistic[chip].signalLocked = false;

            error = getSignalQualityIndication(chip, quality);
            if (!(error > 0))
            {
                this.statistic[chip].signalQuality = quality[0];

                error = getSignalStrengthIndication(chip, strength);
                if (!(error > 0))
                {
                    this.statistic[chip].signalStrength = strength[0];
                    statistic[0] = this.statistic[chip];
                }
            }
        }

        return error;
    }

    /**
     * Only bit 0x04 of 0xF403 is reported, and when it is set it also marks data ready for
     * getDatagram. interrupts[0] is cleared first, so it reads 0 after a failed read.
     */
    public long getInterrupts(int[] interrupts)
    {
        int[] value = new int[1];
        long error;

        interrupts[0] = 0x00;       /* clear first */
        error = readRegisters(0, Type.Processor.Processor_LINK, 0xF403, 1, value);
        if (!(error > 0))
        {
            if ((value[0] & 0x04) > 0)
            {
                dataReady = true;
                interrupts[0] |= 0x04;
            }
        }

        return error;
    }

    /**
     * Writes the given interrupt bits to 0xF404, in the same mask format that getInterrupts
     * reports, such as 0x04.
     */
    public long clearInterrupt(int interrupt)
    {
        int[] value = new int[1];

        value[0] = interrupt;

        return writeRegisters(0, Type.Processor.Processor_LINK, 0xF404, 1, value);
    }

    /**
     * valid[0] is always true.
     */
    public long getDataLength(int[] dataLength, boolean[] valid)
    {
        long error = 0;

        // The length follows burstSize: 1024, 2048 or 4096 bytes, and 2048 with the default
        // setting. The returned code is always 0.
        switch (burstSize)
        {
            case BurstSize_1024:
                dataLength[0] = 1024;
                break;
            case BurstSize_2048:
                dataLength[0] = 2048;
                break;
            case BurstSize_4096:
                dataLength[0] = 4096;
                break;
        }
        valid[0] = true;

        return error;
    }

    /**
     * Receives bufferLength bytes from bus address 0xF00000 whether or not data was flagged ready.
     * A length of 0 is rejected, and a successful transfer clears the ready flag.
     */
    public long getData(int bufferLength, int[] buffer)
    {
        long error;

        if (bufferLength == 0)
            error = Error.Error_INVALID_DATA_LENGTH;
        else
        {
            error = cmd.receiveData(0xF00000, bufferLength, buffer);
            if (!(error > 0))
                dataReady = false;
        }

        return error;
    }

    /**
     * Reads one burst when data is ready, with bufferLength as both input and output: on entry it
     * is the caller's capacity, on success the burst size. Readiness comes from bit 7 of 0xF448 or
     * an earlier getInterrupts. Example: capacity 4096 with the default 2048 burst reads 2048
     * bytes and sets bufferLength to 2048, while capacity 1000 returns Error_BUFFER_INSUFFICIENT
     * with bufferLength unchanged.
     */
    public long getDatagram(int[] bufferLength, int[] buffer)
    {
        long error;
        int length = 0;
        int[] value = new int[1];

        error = readRegisterBits(0, Type.Processor.Processor_LINK, 0xF448, 7, 1, value);
        if (!(error > 0))
        {
            if (value[0] > 0)
                dataReady = true;

            if (!dataReady)
            {
                // When nothing is ready, bufferLength is set to 0 and Error_NOT_READY is returned.
                bufferLength[0] = 0;
                error = Error.Error_NOT_READY;
            }
            else
            {
                switch (burstSize)
                {
                    case BurstSize_1024:
                        length = 1024;
                        break;
                    case BurstSize_2048:
                        length = 2048;
                        break;
                    case BurstSize_4096:
                        length = 4096;
                        break;
                }

                if (bufferLength[0] >= length)
                {
                    if (bufferLength[0] == 0)
                        error = Error.Error_INVALID_DATA_LENGTH;
                    else
                    {
                        error = cmd.receiveData(0xF00000, length, buffer);
                        if (!(error > 0))
                        {
                            bufferLength[0] = length;
                            dataReady = false;
                            bufferLength[0] = length;
                        }
                    }
                }
                else
                {
                    error = Error.Error_BUFFER_INSUFFICIENT;
                }
            }
        }

        return error;
    }

    /**
     * Reboots through cmd only when the link firmware reports a version that is neither 0 nor −1;
     * four reply bytes of 0xFF assemble to −1. Otherwise nothing is sent and the version query's
     * code is returned.
     */
    public long reboot()
    {
        long error;
        int[] version = new int[1];

        error = getFirmwareVersion(Type.Processor.Processor_LINK, version);

        if (!(error > 0) && ((version[0] != -1) && (version[0] != 0)))
        {
            error = cmd.reboot(0);
            User.delay(1);
        }

        return error;
    }

    /**
     * Switches one chip's power state. A positive control clears bit 3 of 0xFB24, writes 0 to
     * 0xFBA8, and on chips after chip 0 adjusts 0xD91B/0xD91C by tuner ID, chip type and
     * architecture. Zero or negative control takes the wake-up path and then sets bit 3 of 0xFB24
     * again. The chip version and type are read from chip 0 first, and the version value itself is
     * not used.
     */
    public long controlPowerSaving(int chip, int control)
    {
        int[] chip_version = new int[1];
        long error;
        int[] temp = new int[1];

        error = readRegisters(0, Type.Processor.Processor_LINK, 0x1222, 1, chip_version);
        if (!(error > 0))
        {
            int[] chipIdBytes = new int[2];
            int chip_Type;
            error = readRegisters(0, Type.Processor.Processor_LINK, 0x1223, 2, chipIdBytes);
            if (!(error > 0))
            {
                chip_Type = (chipIdBytes[1] << 8) | chipIdBytes[0];
                if (control > 0)
                {
                    error = writeRegisterBits(chip, Type.Processor.Processor_OFDM, 0xFB24, 0x03, 1, 0);
                    if ((error > 0))
                        return error;

                    temp[0] = 0;
                    error = writeRegisters(chip, Type.Processor.Processor_OFDM, 0xFBA8, 1, temp);
                    if ((error > 0))
                        return error;

                    // Only non-first chips of a multi-chip device change their link bits. Tuners
                    // 0x35 and 0x39 clear both bits. For 0x9135 and 0x9175, 0xD91C is set in PIP
                    // and cleared otherwise, and 0xD91B is cleared. Other combinations skip these
                    // writes.
                    if ((chipNumber > 1) && (chip > 0))
                    {
                        if ((tuner.tunerId == 0x35) || (tuner.tunerId == 0x39))
                        {
                            error = writeRegisterBits(chip, Type.Processor.Processor_LINK, 0xD91C, 0, 1, 0x00);
                            if ((error > 0))
                                return error;
                            error = writeRegisterBits(chip, Type.Processor.Processor_LINK, 0xD91B, 0, 1, 0x00);
                            if ((error > 0))
                                return error;
                        }
                        else if ((chip_Type == 0x9135) || (chip_Type == 0x9175))
                        {
                            if (architecture == Type.Architecture.Architecture_PIP)
                            {
                                error = writeRegisterBits(chip, Type.Processor.Processor_LINK, 0xD91C, 0, 1, 0x01);
                            }
                            else
                            {
                                error = writeRegisterBits(chip, Type.Processor.Processor_LINK, 0xD91C, 0, 1, 0x00);
                            }

                            if ((error > 0))
                                return error;
                            error = writeRegisterBits(chip, Type.Processor.Processor_LINK, 0xD91B, 0, 1, 0x00);
                            if ((error > 0))
                                return error;
                        }
                    }
                }
                else
                {
                    /* wake up from sleep */
                    temp[0] = 0x01;
                    // Writes 1 to 0x4C and 0 to 0x00, then polls 0x4C until it reads 0, up to 150
                    // times with User.delay(10) between polls. Running out of polls is not an
                    // error, and the method continues.
                    error = writeRegisters(chip, Type.Processor.Processor_OFDM, 0x004C, 1, temp);
                    if ((error > 0))
                        return error;

                    temp[0] = 0x00;
                    error = writeRegisters(chip, Type.Processor.Processor_OFDM, 0x0000, 1, temp);
                    if ((error > 0))
                        return error;

                    /* check idle */
                    int j;

                    for (j = 0; j < 150; j++)
                    {
                        error = readRegisters(chip, Type.Processor.Processor_OFDM, 0x004C, 0x01, temp);
                        if ((error > 0))
                            return error;

                        if (temp[0] == 0x00)
                        {
                            break;
                        }

                        User.delay(10);
                    }

                    error = writeRegisterBits(chip, Type.Processor.Processor_OFDM, 0xFB24, 0x03, 1, 1);
                    if ((error > 0))
                        return error;

                    // After waking, chips other than chip 0 with these tuner IDs or chip types get
                    // 0xD91C cleared and 0xD91B set.
                    if ((chipNumber > 1) && (chip > 0) && ((tuner.tunerId == 0x35) ||
                           (tuner.tunerId == 0x39) || (chip_Type == 0x9135) || (chip_Type == 0x9175)))
                    {
                        error = writeRegisterBits(chip, Type.Processor.Processor_LINK, 0xD91C, 0, 1, 0x00);
                        if ((error > 0))
                            return error;
                        error = writeRegisterBits(chip, Type.Processor.Processor_LINK, 0xD91B, 0, 1, 0x01);
                        if ((error > 0))
                            return error;
                    }
                }
            }
        }

        return error;
    }

    /**
     * A positive control only writes 1 to 0xEC40. Otherwise it clears 0xFBA8 and 0xEC40, writes
     * register blocks from a 15-element zero-filled array, and ends with 0xEC20 = 0 and 0xEC3F =
     * 1, returning at the first failure.
     */
    public long controlTunerLeakage(int chip, int control)
    {
        int[] temp = new int[1];
        long error;

        if (control > 0)
        {
            temp[0] = 1;
            error = writeRegisters(chip, Type.Processor.Processor_OFDM, 0xEC40, 1, temp);
            if ((error > 0))
                return error;
        }
        else
        {
            temp[0] = 0;
            error = writeRegisters(chip, Type.Processor.Processor_OFDM, 0xFBA8, 1, temp);
            if ((error > 0))
                return error;

            temp[0] = 0;
            error = writeRegisters(chip, Type.Processor.Processor_OFDM, 0xEC40, 1, temp);
            if ((error > 0))
                return error;

            int[] value = new int[15];

            // The block at 0xEC02 gets 15 bytes, with 12 in the second position and 0 everywhere
            // else. The later blocks of 4, 9 and 10 bytes at 0xEC12, 0xEC17 and 0xEC22 come from
            // the same array after that element is reset, so they are all zeros.
            value[1] = 12;
            error = writeRegisters(chip, Type.Processor.Processor_OFDM, 0xEC02, 15, value);
            if ((error > 0))
                return error;

            value[1] = 0;
            error = writeRegisters(chip, Type.Processor.Processor_OFDM, 0xEC12, 4, value);
            if ((error > 0))
                return error;

            error = writeRegisters(chip, Type.Processor.Processor_OFDM, 0xEC17, 9, value);
            if ((error > 0))
                return error;

            error = writeRegisters(chip, Type.Processor.Processor_OFDM, 0xEC22, 10, value);
            if ((error > 0))
                return error;

            temp[0] = 0;
            error = writeRegisters(chip, Type.Processor.Processor_OFDM, 0xEC20, 1, temp);
            if ((error > 0))
                return error;

            temp[0] = 1;
            error = writeRegisters(chip, Type.Processor.Processor_OFDM, 0xEC3F, 1, temp);
            if ((error > 0))
                return error;
        }

        return error;
    }

    /**
     * Same sequence as controlTunerLeakage, except that the 0xEC02 block starts 63, 31, 63, 62 and
     * the final write's code is returned directly.
     */
    public long controlTunerPowerSaving(int chip, int control)
    {
        long error;
        int[] temp = new int[1];

        if (control > 0)
        {
            temp[0] = 1;
            error = writeRegisters(chip, Type.Processor.Processor_OFDM, 0xEC40, 1, temp);
        }
        else
        {
            temp[0] = 0;
            error = writeRegisters(chip, Type.Processor.Processor_OFDM, 0xFBA8, 1, temp);
            if ((error > 0))
                return error;

            temp[0] = 0;
            error = writeRegisters(chip, Type.Processor.Processor_OFDM, 0xEC40, 1, temp);
            if ((error > 0))
                return error;

            int[] value = new int[15];

            value[0] = 63;
            value[1] = 31;
            value[2] = 63;
            value[3] = 62;
            error = writeRegisters(chip, Type.Processor.Processor_OFDM, 0xEC02, 15, value);
            if ((error > 0))
                return error;

            value[0] = 0;
            value[1] = 0;
            value[2] = 0;
            value[3] = 0;
            error = writeRegisters(chip, Type.Processor.Processor_OFDM, 0xEC12, 4, value);
            if ((error > 0))
                return error;

            error = writeRegisters(chip, Type.Processor.Processor_OFDM, 0xEC17, 9, value);
            if ((error > 0))
                return error;

            error = writeRegisters(chip, Type.Processor.Processor_OFDM, 0xEC22, 10, value);
            if ((error > 0))
                return error;

            temp[0] = 0;
            error = writeRegisters(chip, Type.Processor.Processor_OFDM, 0xEC20, 1, temp);
            if ((error > 0))
                return error;

            temp[0] = 1;
            error = writeRegisters(chip, Type.Processor.Processor_OFDM, 0xEC3F, 1, temp);
        }

        return error;
    }

    /**
     * Sets bit 0 of 0xF993 to control. REG_CREATE does not mask the value, so control must be 0 or
     * 1; a value of 2 would set bit 1 and clear bit 0.
     */
    public static long controlPidFilter(int chip, int control)
    {
        return writeRegisterBits(chip, Type.Processor.Processor_OFDM, 0xF993, 0, 1, control);
    }

    /**
     * Sets bit 0 of 0xF992 on one chip; like the other static helpers, it needs cmd to be set.
     */
    public static long resetPidFilter(int chip)
    {
        return writeRegisterBits(chip, Type.Processor.Processor_OFDM, 0xF992, 0, 1, 1);
    }

    /**
     * Adds a PID. It enables the filter through 0xF993, writes the PID to 0xF996 low byte first,
     * sets 0xF994 bit 0, and writes the slot index to 0xF995 last, each step only if the previous
     * one succeeded. Example: PID 0x1FFF puts 0x1F in the second byte.
     */
    public static long addPidToFilter(int chip, int index, Type.Pid pid)
    {
        int[] writeBuffer = new int[2];
        long error;

        error = writeRegisterBits(chip, Type.Processor.Processor_OFDM, 0xF993, 0, 1, 1);
        if ((error > 0))
            return error;

        writeBuffer[0] = pid.value;
        writeBuffer[1] = pid.value >> 8;
        error = writeRegisters(chip, Type.Processor.Processor_OFDM, 0xF996, 2, writeBuffer);
        if ((error > 0))
            return error;

        error = writeRegisterBits(chip, Type.Processor.Processor_OFDM, 0xF994, 0, 1, 1);
        if ((error > 0))
            return error;

        int[] temp = new int[1];

        temp[0] = index;
        error = writeRegisters(chip, Type.Processor.Processor_OFDM, 0xF995, 1, temp);

        return error;
    }
}
