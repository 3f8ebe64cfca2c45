/*
 * Wraps the tuner routines in Samba. Opening the tuner and setting a frequency first store the
 * given chip address in the static Afatech_SAMBA_chip, which every Samba register access reads.
 * They then call samba_init or samba_setfreq and pass on that status. SAMBA_setConfig picks the
 * tuner script tables and tuner ID for an LNA configuration.
 */
package com.jallalin.tuner;

import com.jallalin.Type;

public class Afatech_SAMBA
{

    public long SAMBA_open( int slave_addr)
    {
        Afatech_SAMBA_chip = slave_addr;
        return Samba.samba_init();
    }

    /**
     * Returns 0 without any register access.
     */
    public long SAMBA_close(int chip_addr)
    {
        return 0;
    }

    public long SAMBA_set(int chip_addr, int bw, int frequency)
    {
        Afatech_SAMBA_chip = chip_addr;
        return Samba.samba_setfreq(bw, frequency);
    }

    public  enum SAMBA_LNA
    {
        SAMBA_NORMAL,
        SAMBA_LNA_Config_1
    };

    public   static class TunerID
    {
        public static final int Tuner_Afatech_SAMBA = 0x70;
        public static final int Tuner_Afatech_SAMBA_Config_1 = 0x71;
        public int value;

        public TunerID(int tunerid)
        {
            value = tunerid;
        }
    }

    public int tunerId = TunerID.Tuner_Afatech_SAMBA;
    public boolean inversion = false;
    public int ifFrequency = 0;
    /**
     * Static, so every instance shares one chip address, and the latest open or set call decides
     * which chip Samba talks to.
     */
    public static int Afatech_SAMBA_chip = 0;
    public Type.ValueSet[] tunerScript;
    public int[]tunerScriptSets;
    public long SAMBA_setConfig(SAMBA_LNA configtype)
    {
        long error = 8L;

        switch (configtype)
        {
            case SAMBA_NORMAL:
                tunerScript = Firmware_Afa_Samba_Script.SAMBA_scripts;

                tunerScriptSets =   Firmware_Afa_Samba_Script.SAMBA_scriptSets;
                tunerId = TunerID.Tuner_Afatech_SAMBA;
                error = 0L;
                break;
            // Returns status 72 and leaves tunerScript, tunerScriptSets and tunerId unchanged.
            case SAMBA_LNA_Config_1:
                /* Not supported */
                error = 72L;
                break;
            default:
                break;
        }
        return error;
    }
}
