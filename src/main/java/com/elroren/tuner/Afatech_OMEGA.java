/*
 * Chooses the register script and tuner id for an Omega tuner and forwards open and tune requests
 * to Omega. OMEGA_open and OMEGA_set first store the caller's id in the static Afatech_OMEGA_chip,
 * which every instance shares. They then return whatever Omega.omega_init or Omega.omega_setfreq
 * returns, passing bw and freq through unchanged. OMEGA_supportLNA reads a version byte and a
 * two-byte chip id through Receiver.readRegisters. From those values and the requested OMEGA_LNA,
 * it sets tunerScript, tunerScriptSets and tunerId.
 */
package com.elroren.tuner;

import com.elroren.Receiver;
import com.jallalin.Type;

public class Afatech_OMEGA {
    /**
     * Matches V2_OMEGA_ADDRESS in the script classes; OMEGA_supportLNA never changes it.
     */
    public int tunerAddress = 0x98;
    public int registerAddressLength = 2;
    public int ifFrequency = 0;
    /**
     * Null until OMEGA_supportLNA picks a table. After that it refers to the static array itself,
     * so every instance given that table shares the same array.
     */
    public Type.ValueSet[] tunerScript;
    public boolean inversion = false;
    /**
     * The default 0x38 equals the id that OMEGA_NORMAL sets on any chip that is not a version-2
     * 0x9135.
     */
    public int tunerId = 0x38;
    public int[] tunerScriptSets;
    /**
     * Because this field is static, the last id passed to OMEGA_open or OMEGA_set on any instance
     * is the one held.
     */
    public static int Afatech_OMEGA_chip = 0;

    public long OMEGA_open(int id) {
        Afatech_OMEGA_chip = id;
        return Omega.omega_init();
    }

    /**
     * Ignores id and always returns 0.
     */
    public long OMEGA_close(int id) {
        return 0;
    }

    public long OMEGA_set(int id, int bw, int freq) {
        Afatech_OMEGA_chip = id;
        return Omega.omega_setfreq(bw, freq);
    }

    /**
     * A read result of zero or less counts as success. If the first read returns a value above
     * zero, that value is returned and no field changes. Otherwise ret is set to 0 only when a
     * case matches. An unmatched request, such as OMEGA_LNA_Config_3 on a non-V2 chip, leaves the
     * fields as they were and returns the second read's result.
     */
    public long OMEGA_supportLNA(OMEGA_LNA supporttype) {
        long ret = 0;
        int[] value = new int[1];
        int[] chipId = new int[2];

        ret = Receiver.readRegisters(0, Type.Processor.Processor_LINK, 0x1222, 1, value);
        if (ret <= 0) {
            // chipId[0] holds the low byte. For example, {0x35, 0x91} gives (0x91 << 8) | 0x35 =
            // 0x9135.
            ret = Receiver.readRegisters(0, Type.Processor.Processor_LINK, 0x1223, 2, chipId);
            if (ret <= 0) {
                // chip 0x9135 at version 2 takes the V2 scripts
                if (((chipId[1] << 8) | chipId[0]) == 0x9135 && value[0] == 0x2) {
                    switch (supporttype) {
                        case OMEGA_NORMAL:
                            tunerScript = Firmware_Afa_Omega_Script_V2.V2_OMEGA_scripts;
                            tunerScriptSets = Firmware_Afa_Omega_Script_V2.V2_OMEGA_scriptSets;
                            tunerId = 0x60;
                            ret = 0;
                            break;
                        case OMEGA_LNA_Config_1:
                            tunerScript = Firmware_Afa_Omega_LNA_Config_1_Script_V2.V2_OMEGA_LNA_Config_1_scripts;
                            tunerScriptSets = Firmware_Afa_Omega_LNA_Config_1_Script_V2.V2_OMEGA_LNA_Config_1_scriptSets;
                            tunerId = 0x61;
                            ret = 0;
                            break;
                        case OMEGA_LNA_Config_2:
                            tunerScript = Firmware_Afa_Omega_LNA_Config_2_Script_V2.V2_OMEGA_LNA_Config_2_scripts;
                            tunerScriptSets = Firmware_Afa_Omega_LNA_Config_2_Script_V2.V2_OMEGA_LNA_Config_2_scriptSets;
                            tunerId = 0x62;
                            ret = 0;
                            break;
                        case OMEGA_LNA_Config_3:
                            tunerScript = Firmware_Afa_Omega_LNA_Config_3_Script_V2.V2_OMEGA_LNA_Config_3_scripts;
                            tunerScriptSets = Firmware_Afa_Omega_LNA_Config_3_Script_V2.V2_OMEGA_LNA_Config_3_scriptSets;
                            tunerId = 0x63;
                            ret = 0;
                            break;
                        default:
                            break;
                    }
                } else {
                    // This branch has only three variants, so OMEGA_LNA_Config_3 falls through to
                    // default here.
                    switch (supporttype) {
                        case OMEGA_NORMAL:
                            tunerScript = Firmware_Afa_Omega_Script.OMEGA_scripts;
                            tunerScriptSets = Firmware_Afa_Omega_Script.OMEGA_scriptSets;
                            tunerId = 0x38;
                            ret = 0;
                            break;
                        case OMEGA_LNA_Config_1:
                            tunerScript = Firmware_Afa_Omega_LNA_Config_1_Script.OMEGA_LNA_Config_1_scripts;
                            tunerScriptSets = Firmware_Afa_Omega_LNA_Config_1_Script.OMEGA_LNA_Config_1_scriptSets;
                            tunerId = 0x51;
                            ret = 0;
                            break;
                        case OMEGA_LNA_Config_2:
                            tunerScript = Firmware_Afa_Omega_LNA_Config_2_Script.OMEGA_LNA_Config_2_scripts;
                            tunerScriptSets = Firmware_Afa_Omega_LNA_Config_2_Script.OMEGA_LNA_Config_2_scriptSets;
                            tunerId = 0x52;
                            ret = 0;
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Seven constants, one for each table choice in OMEGA_supportLNA (four for V2, three for other
     * chips). That method stores the numeric ids 0x38 to 0x63, not these constants.
     */
    public enum TUNER_ID {
        Tuner_Afatech_OMEGA,
        Tuner_Afatech_OMEGA_LNA_Config_1,
        Tuner_Afatech_OMEGA_LNA_Config_2,
        Tuner_Afatech_OMEGA_V2,
        Tuner_Afatech_OMEGA_V2_LNA_Config_1,
        Tuner_Afatech_OMEGA_V2_LNA_Config_2,
        Tuner_Afatech_OMEGA_V2_LNA_Config_3,
    }

    public enum OMEGA_LNA {
        OMEGA_NORMAL,
        OMEGA_LNA_Config_1,
        OMEGA_LNA_Config_2,
        OMEGA_LNA_Config_3
    }
}
