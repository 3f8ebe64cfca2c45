package com.elroren.tuner;

import android.os.SystemClock;

import com.elroren.Receiver;
import com.jallalin.Type;

/**
 * The DVB-T stick's tuner: set-up (omega_init) and tuning (omega_setfreq, bandwidth and frequency
 * in kHz). It runs the same register program as its ISDB-T twin com.jallalin.tuner.Samba, on the
 * chip stored in Afatech_OMEGA.Afatech_OMEGA_chip and over com.elroren.Receiver. Every call
 * returns 0 or the first failing bus result; 0x5000000 means the tuner never reported ready.
 * All state is static: omega_init must run before omega_setfreq.
 */
public class Omega {
    private static final int POLL_COUNTS = 50;
    private static final int POLL_INTERVAL = 2;     /* ms */
    private static final int UHF_MIN = 312000;      /* kHz; from here up the UHF bit of 0xEC4C is set */

    /* LO dividers for the band codes 0..8 */
    private static final int[] NV = {48, 32, 24, 16, 12, 8, 6, 4, 2};
    /* LNA capacitor bands: code k covers up to BAND_MIN[k + 1] kHz, code 7 everything above */
    private static final int[] BAND_MIN = {392000, 440000, 484000, 533000, 587000, 645000, 710000, 782000};
    /* upper frequency of each LO band; omega_init recomputes 1..7 from the tuner's boundary value */
    private static int[] fN_min = {53000, 74000, 111000, 148000, 222000, 296000, 445000, 573000, 950000};

    private static int fxtal_kHz = 640, fdiv = 1, clock_mode;

    private static long rmr(int address, int length, int[] buffer) {
        return Receiver.readRegisters(Afatech_OMEGA.Afatech_OMEGA_chip, Type.Processor.Processor_OFDM, address, length, buffer);
    }

    private static long wmr(int address, int value) {
        int[] buffer = {value};
        return Receiver.writeRegisters(Afatech_OMEGA.Afatech_OMEGA_chip, Type.Processor.Processor_OFDM, address, 1, buffer);
    }

    public static long omega_init() {
        int[] buffer = new int[2];
        int[] version = new int[1];
        long error;
        int lo_pll_cap, nc, boundary, rc;

        /* clock mode, band code, boundary value */
        if ((error = rmr(0xEC86, 1, buffer)) != 0)
            return error;
        clock_mode = buffer[0];
        if ((error = rmr(0xED03, 1, buffer)) != 0)
            return error;
        nc = buffer[0];
        if ((error = rmr(0xED23, 2, buffer)) != 0)
            return error;
        boundary = (buffer[1] << 8) + buffer[0];

        switch (clock_mode) {
            case 0x00:      /* 2 MHz */
                fxtal_kHz = 2000; fdiv = 3; lo_pll_cap = 0x10;
                break;
            case 0x01:      /* 20.48 MHz */
                fxtal_kHz = 20480; fdiv = 18; lo_pll_cap = 0x06;
                break;
            default:        /* 640 kHz */
                fxtal_kHz = 640; fdiv = 1; lo_pll_cap = 0x06;
                break;
        }

        /* the boundary value reads 0 until the tuner has measured it */
        for (rc = 1; boundary == 0 && rc < POLL_COUNTS; rc++) {
            SystemClock.sleep(POLL_INTERVAL);
            if ((error = rmr(0xED23, 2, buffer)) != 0)
                return error;
            boundary = (buffer[1] << 8) + buffer[0];
        }
        if (boundary == 0)
            return 0x5000000L;

        fN_min[7] = fxtal_kHz * boundary / (fdiv * nv(nc));
        for (int i = 1; i < 7; i++)
            fN_min[i] = fxtal_kHz * boundary / (fdiv * NV[i]);

        /* chip version and id: only 0x9175 version 1 has no init flag and gets a fixed wait */
        if ((error = Receiver.readRegisters(0, Type.Processor.Processor_LINK, 0x1222, 1, version)) != 0)
            return error;
        if ((error = Receiver.readRegisters(0, Type.Processor.Processor_LINK, 0x1223, 2, buffer)) != 0)
            return error;
        if ((((buffer[1] << 8) | buffer[0]) != 0x9175) || (version[0] != 0x01)) {
            int[] ready = new int[1];
            for (rc = 0; ready[0] == 0 && rc < POLL_COUNTS; rc++) {
                if (rc > 0)
                    SystemClock.sleep(POLL_INTERVAL);
                if ((error = rmr(0xEC82, 1, ready)) != 0)
                    return error;
            }
            if (ready[0] == 0)
                return 0x5000000L;
        } else {
            SystemClock.sleep(50);
        }

        /* IQIK calibration value, read back by omega_setfreq; the result is not checked */
        wmr(0xED81, lo_pll_cap);

        /* extra register bits for CATV mode */
        if ((error = rmr(0x01DC, 1, buffer)) == 0 && buffer[0] == 0x01) {
            error = Receiver.writeRegisterBits(Afatech_OMEGA.Afatech_OMEGA_chip, Type.Processor.Processor_LINK, 0xD8D0, 0, 1, 1);
            if (error == 0)
                error = Receiver.writeRegisterBits(Afatech_OMEGA.Afatech_OMEGA_chip, Type.Processor.Processor_LINK, 0xD8D1, 0, 1, 1);
        }
        return error;
    }

    public static long omega_setfreq(int bw_kHz, int rf_freq_kHz) {
        int[] buffer = new int[1];
        long error;
        int control, iqik_m_cal, cal_freq_iqik, lo_freq;

        if ((error = rmr(0xEC4C, 1, buffer)) != 0)
            return error;
        control = (buffer[0] & 0xE7) | (rf_freq_kHz < UHF_MIN ? 0 : 0x08);
        if ((error = rmr(0xED81, 1, buffer)) != 0)
            return error;
        iqik_m_cal = buffer[0];

        cal_freq_iqik = freq_code(rf_freq_kHz, iqik_m_cal, true);
        lo_freq = freq_code(rf_freq_kHz, 0, false);

        /* LNA cap, low-pass bandwidth, band bits, IQIK calibrated LO code, LO code */
        int[][] writes = {
                {0x0160, lna_cap_sel(rf_freq_kHz)},
                {0xEC56, lpf_bw(bw_kHz)},
                {0xEC4C, control},
                {0xEC4D, cal_freq_iqik & 0xFF},
                {0xEC4E, (cal_freq_iqik >> 8) & 0xFF},
                {0x015E, lo_freq & 0xFF},
                {0x015F, (lo_freq >> 8) & 0xFF},
        };
        for (int[] write : writes)
            if ((error = wmr(write[0], write[1])) != 0)
                return error;

        if ((error = rmr(0x01DC, 1, buffer)) != 0)
            return error;
        if (buffer[0] == 0x01) {
            error = Receiver.writeRegisterBits(Afatech_OMEGA.Afatech_OMEGA_chip, Type.Processor.Processor_LINK, 0xD8CF, 0, 1,
                    rf_freq_kHz < 176143 ? 0 : 1);
            if (error != 0)
                return error;
        }

        /* LNA cap and LO code for half the frequency */
        lo_freq = freq_code(rf_freq_kHz / 2, 0, false);
        if ((error = wmr(0x01E3, lna_cap_sel(rf_freq_kHz / 2))) != 0)
            return error;
        if ((error = wmr(0x01E1, lo_freq & 0xFF)) != 0)
            return error;
        return wmr(0x01E2, (lo_freq >> 8) & 0xFF);
    }

    private static int nv(int nc) {
        return (nc >= 0 && nc < NV.length) ? NV[nc] : 2;
    }

    /**
     * (band code << 13) + M, with M = nv * f * fdiv / fxtal rounded; with calibrate, M is
     * fine-tuned by the IQIK calibration value (an offset around 32).
     */
    private static int freq_code(int rf_freq_kHz, int iqik_m_cal, boolean calibrate) {
        int nc = 8;
        for (int i = 1; i < fN_min.length; i++)
            if (rf_freq_kHz <= fN_min[i]) {
                nc = i - 1;
                break;
            }
        int nv = nv(nc);
        int tg = nv * rf_freq_kHz * fdiv;
        int m = tg / fxtal_kHz;
        if (tg - m * fxtal_kHz >= (fxtal_kHz >> 1))
            m++;

        if (calibrate) {
            if (clock_mode == 0 && iqik_m_cal < 32)
                m += (nv * iqik_m_cal * 9) >> 5;
            else if (clock_mode == 0)
                m -= (nv * (64 - iqik_m_cal) * 9) >> 5;
            else if (clock_mode == 1 && iqik_m_cal < 32)
                m += (nv * iqik_m_cal) >> 1;
            else
                m -= (nv * (64 - iqik_m_cal)) >> 1;
        }
        return ((nc & 0x07) << 13) + m;
    }

    private static int lna_cap_sel(int rf_freq_kHz) {
        for (int code = 0; code < 7; code++)
            if (rf_freq_kHz <= BAND_MIN[code + 1])
                return code;
        return 7;
    }

    /* 5000..8500 kHz in 500 kHz steps give 0..7; anything else the 8000 kHz setting */
    private static int lpf_bw(int bw_kHz) {
        return (bw_kHz >= 5000 && bw_kHz <= 8500 && bw_kHz % 500 == 0) ? (bw_kHz - 5000) / 500 : 6;
    }
}
