/*
 * Drives the tuner through register reads and writes at the chip address held in
 * Afatech_SAMBA.Afatech_SAMBA_chip. samba_init reads a clock mode, a band code and a boundary
 * value from the tuner. It stores the crystal frequency and divider in static fields and rebuilds
 * the band thresholds in c_fN_min. samba_setfreq turns a bandwidth and RF frequency into an LPF
 * code, an LNA capacitor code, a UHF bit and LO codes derived from those thresholds and clock
 * fields, writes them, and finishes through samba_sethalffreq. samba_init must have read the clock
 * register first, because the LO arithmetic divides by the stored crystal frequency.
 */
package com.jallalin.tuner;

import android.os.SystemClock;

import com.jallalin.Error;
import com.jallalin.Receiver;
import com.jallalin.Type;

public class Samba {
    /**
     * Each poll reads once, then starts its counter at 1, so it retries at most 49 times, 2 ms
     * apart, about 98 ms of sleep before giving up.
     */
    private static final int SAMBA_TUNER_INIT_POLL_COUNTS = 50;
    private static final int SAMBA_TUNER_INIT_POLL_INTERVAL = 2;


    /**
     * Crystal frequency in kHz and its divider, set by samba_init from the clock mode and used by
     * samba_get_freq_code. Both stay 0 until samba_init reads the clock register.
     */
    private static int g_fxtal_kHz,g_fdiv;

    /**
     * Raw clock-mode byte from 0xEC86; samba_get_cal_freq_iqik chooses its M correction formula
     * from it.
     */
    private static int g_clock_mode ;


    /**
     * Calibration values below this are added as positive offsets. Values from 32 up count as
     * negative offsets of 64 minus the value.
     */
    private static final int SAMBA_IQIK_M_CAL_MID = 32;
    private static final int SAMBA_IQIK_M_CAL_MAX = 64;

    /**
     * Returns 0 on success, the status of the first failing register access, or
     * Error_TUNER_INIT_FAIL when a poll times out. The nested ifs make a failed early read skip
     * the rest and return that status.
     */
    public static long samba_init()
    {
        long return_value = 0L;

        int m_bdry ;
        int lo_pll_cap ;
        int[] isCATV = new int[1];


        int[] buf = new int[4];
        int[] buf1 = new int[2];
        int chip_id = 0;
        int chip_version = 0;


        int nc,nv;


        int rc;
        /* Get clock setting */
        return_value = samba_rmr(0xEC86, 0x01, buf1);

        if ( return_value == 0L ) {

            buf[0] = buf1[0];

            return_value = samba_rmr(0xED03, 0x01, buf1);

            if ( return_value == 0L ) {

                buf[1] = buf1[0];

                /* Get boundary value */
                return_value = samba_rmr(0xED23, 0x02, buf1);

                if ( return_value == 0L ) {

                    buf[2] = buf1[0];
                    buf[3]= buf1[1];

                    g_clock_mode = buf[0];

                    // lo_pll_cap is 0x10 only in mode 0. Any mode byte other than 0 and 1 takes
                    // the 640 kHz settings, so no mode is rejected.
                    switch ( g_clock_mode )
                    {
                        case 0x00: /* 2 MHz */
                            g_fxtal_kHz = 2000;

                            g_fdiv = 3;

                            lo_pll_cap    =   0x10;

                            break;

                        case 0x01: /* 20.48 MHz */

                            lo_pll_cap    =   0x06;

                            g_fxtal_kHz = 20480; g_fdiv = 18;

                            break;

                        default: /* 640 kHz */

                            lo_pll_cap    = 0x06;
                            g_fxtal_kHz = 640;

                            g_fdiv = 1;

                            break;

                    }

                    // The band code read from 0xED03 sets the divider for the top computed
                    // threshold, c_fN_min[7].
                    nc =  buf[1];


                    nv = samba_get_nv(nc);

                    /* Boundary value */

                    m_bdry = ( ( buf[3] << 8 ) + buf[2] );




                    /* Polling boundary value */
                    /* Time-out is counted for error protect */
                    rc  =   1;

                    // The boundary is little-endian, low byte from 0xED23. A value of 0 means it
                    // is not ready, so it is re-read until nonzero or out of retries.
                    while ( m_bdry == 0 && rc < SAMBA_TUNER_INIT_POLL_COUNTS )
                    {
                        SystemClock.sleep(SAMBA_TUNER_INIT_POLL_INTERVAL);

                        buf1[0] = buf[2];
                        buf1[1] = buf[3];
                        return_value = samba_rmr(0xED23, 0x02, buf1);
                        if ( return_value  !=  0L )
                        {
                            return  return_value ;
                        }
                        m_bdry = ( ( buf1[1] << 8 ) + buf1[0] );




                        rc++;
                    }

                    if  ( m_bdry  ==  0 )
                    {

                        return  Error.Error_TUNER_INIT_FAIL ;
                    }


                    // Each threshold is fxtal*m_bdry/(fdiv*divider). For n 1 to 6 the divider
                    // equals samba_get_nv(n), so band n starts where its M equals m_bdry. Example,
                    // mode 0 (2000 kHz, fdiv 3) with m_bdry 1000: c_fN_min[1] = 2000000/96 = 20833
                    // and c_fN_min[6] = 2000000/18 = 111111. Indexes 0 and 8 keep their initial
                    // values. With m_bdry at most 65535 and 20480 kHz, the product stays within
                    // int range.
                    c_fN_min[7] = (  ( g_fxtal_kHz * m_bdry )/(g_fdiv * nv) );
                    c_fN_min[6] = (  ( g_fxtal_kHz * m_bdry )/(g_fdiv * 6   ) );
                    c_fN_min[5] = (  ( g_fxtal_kHz * m_bdry )/(g_fdiv * 8   ) );
                    c_fN_min[4] = (  ( g_fxtal_kHz * m_bdry )/(g_fdiv * 12  ) );
                    c_fN_min[3] = (  ( g_fxtal_kHz * m_bdry )/(g_fdiv * 16  ) );
                    c_fN_min[2] = (  ( g_fxtal_kHz * m_bdry )/(g_fdiv * 24  ) );
                    c_fN_min[1] = (  ( g_fxtal_kHz * m_bdry )/(g_fdiv * 32  ) );


                    {
                        // Chip version and id are read through the LINK processor at chip index 0,
                        // not at the stored tuner chip address.
                        int[] reg_val = new int[1];
                        /* Chip version */
                        return_value = Receiver.readRegisters( 0, Type.Processor.Processor_LINK, 0x1222, 0x01, reg_val );
                        if ( return_value != 0L )
                        {
                            return return_value;
                        }
                        /* Chip id */
                        return_value = Receiver.readRegisters( 0, Type.Processor.Processor_LINK, 0x1223, 0x02, buf1 );
                        if ( return_value != 0L )
                        {
                            return return_value;
                        }
                        // The two bytes read from 0x1223 form the id, low byte first.
                        chip_id = (buf1[1] << 8) | buf1[0];
                        chip_version = reg_val[0];

                        // Only chip id 0x9175 with version 1 skips the status poll and waits a
                        // fixed 50 ms. Every other chip polls 0xEC82 until it reads nonzero.
                        if ( (chip_id != 0x9175) || (chip_version != 0x01) )
                        {

                            /* Wait for the tuner init status flag */
                            return_value  =  samba_rmr( 0xEC82, 1, buf );

                            if ( return_value !=    0L )
                            {
                                return  return_value;
                            }

                            rc      =   1;

                            while ( buf[0] == 0 && rc < SAMBA_TUNER_INIT_POLL_COUNTS )
                            {
                                SystemClock.sleep(SAMBA_TUNER_INIT_POLL_INTERVAL);

                                return_value  =  samba_rmr( 0xEC82, 1, buf );
                                if ( return_value  !=  0L )
                                {
                                    return  return_value ;
                                }
                                rc++; /* Time-out is counted for error protect */
                            }


                            if ( buf[0] == 0 )
                            {
                                return  Error.Error_TUNER_INIT_FAIL;
                            }
                        }
                        else {
                            SystemClock.sleep(50);
                        }
                    }

                    // The clock-mode-dependent PLL capacitor value goes to 0xED81, which
                    // samba_setfreq later reads back.
                    buf[0] = lo_pll_cap;


                    /* The result of this write is not checked */
                    samba_wmr( 0xED81, 0x01, buf );


                    /* Extra register bits for CATV mode */
                    return_value =  Receiver.readRegisters( Afatech_SAMBA.Afatech_SAMBA_chip, Type.Processor.Processor_OFDM, 0x01DC, 0x01, isCATV );
                    // A failed read of 0x01DC ends init with that status. The two CATV bit writes
                    // happen only when it reads 1, and the second only after the first succeeds.
                    if ( return_value == 0L && isCATV[0] == 0x01 ) {
                        return_value = Receiver.writeRegisterBits( Afatech_SAMBA.Afatech_SAMBA_chip, Type.Processor.Processor_LINK, 0xD8D0, 0x00, 0x01, 0x01 );
                        if (return_value == 0L) {
                            return_value = Receiver.writeRegisterBits(Afatech_SAMBA.Afatech_SAMBA_chip, Type.Processor.Processor_LINK, 0xD8D1, 0x00, 0x01, 0x01);
                        }
                    }

                }
            }
        }

        return  return_value  ;

    }

/**
 * Needs samba_init to have set the clock fields and thresholds. Writes go in order: LNA cap, LPF
 * bandwidth, band register, IQIK LO code, LO code, CATV bit, then half-frequency registers. The
 * first nonzero status is returned and leaves the earlier writes in place.
 */
public  static long samba_setfreq(int bw_kHz,int rf_freq_kHz)
    {
        long return_value  =  0L ;
        int[] val =new int[7];
        int[] buf =new int[2];
        int[] isCATV = new int[1];


        int[] buf1 =new int[1];
        int  m_freq;



        int   lna_cap_sel;
        int   lpf_bw;
        int   cal_freq_iqik;


        /* Prepare settings */
        /* Initial setting */
        return_value  =  samba_rmr( 0xEC4C, 0x01, buf1 );
        if ( return_value != 0L )  return  return_value ;

        buf[0] = buf1[0];

        // The byte read here from 0xED81 is passed below as the IQIK calibration value.
        return_value  =  samba_rmr( 0xED81, 0x01, buf1 );
        if ( return_value != 0L )  return return_value ;

        buf[1] = buf1[0];

        lna_cap_sel     =  samba_get_lna_cap_sel( rf_freq_kHz );
        lpf_bw          =  samba_get_lpf_bw( bw_kHz );

        /* UHF band bit */
        if ( rf_freq_kHz < c_fUHF_min )
        {

            // 0xE7 clears bits 3 and 4 and keeps the other bits read from 0xEC4C; from c_fUHF_min
            // up, bit 3 is set again. A read of 0xFF gives 0xE7 below 312000 kHz and 0xEF above.
            val[2] =  ( buf[0] & 0xE7 );
        }
        else
        {

            val[2] =  ( ( buf[0] & 0xE7 ) | 0x08 );
        }

        /* LO freq */
        cal_freq_iqik   =  samba_get_cal_freq_iqik( rf_freq_kHz, buf[1] );


        // 16-bit codes are split into low and high bytes written to consecutive registers, low
        // byte first.
        val[3] =           ( cal_freq_iqik & 0xFF );
        val[4] = ( ( cal_freq_iqik >> 8 ) & 0xFF );

        m_freq          =  samba_get_lo_freq( rf_freq_kHz );


        val[5] =           ( m_freq & 0xFF );
        val[6] = ( ( m_freq >> 8 ) & 0xFF );


        /* LNA Cap */

        buf[0] =  lna_cap_sel;


        // Address 352 is decimal, that is 0x0160.
        return_value =   Receiver.writeRegisters( Afatech_SAMBA.Afatech_SAMBA_chip, Type.Processor.Processor_OFDM, 352, 0x01, buf );
        if ( return_value != 0L )
        {
            return return_value;
        }


        /* Bandwidth  */
        buf[0] =   lpf_bw;
        return_value =  samba_wmr( 0xEC56, 0x01, buf );
        if ( return_value != 0L ) {
            return return_value ;
        }

        buf[0] =  val[2];
        return_value =  samba_wmr( 0xEC4C, 0x01, buf );

        if ( return_value != 0L ) {

            return return_value ;
        }

        /* IQIK calibrated LO code */
        buf[0] =  val[3];
        return_value =  samba_wmr( 0xEC4D, 0x01, buf );
        if ( return_value != 0L ) {
            return return_value ;
        }

        buf[0] =  val[4];
        return_value =  samba_wmr( 0xEC4E, 0x01, buf );
        if ( return_value != 0L ) {
            return return_value ;
        }


        /* LO code */

        buf[0] =   val[5];

        return_value =  Receiver.writeRegisters( Afatech_SAMBA.Afatech_SAMBA_chip, Type.Processor.Processor_OFDM, 0x015E, 0x01, buf );
        if ( return_value != 0L ) {
            return return_value ;
        }

        buf[0] =   val[6];

        return_value =  Receiver.writeRegisters( Afatech_SAMBA.Afatech_SAMBA_chip, Type.Processor.Processor_OFDM, 0x015F, 0x01, buf );
        if ( return_value != 0L ) {
            return return_value ;
        }


        return_value =   Receiver.readRegisters( Afatech_SAMBA.Afatech_SAMBA_chip, Type.Processor.Processor_OFDM, 0x01DC, 0x01, isCATV );
        // If the 0x01DC read fails, its status is returned and the half-frequency registers are
        // left alone. Otherwise they are written whether or not CATV mode is on.
        if ( return_value == 0L )
        {
            if ( isCATV[0] == 0x01 )
            {
                // In CATV mode the one-bit field at LINK 0xD8CF gets 0 below 176143 kHz and 1 from
                // there up.
                if ( rf_freq_kHz < 176143 )
                {
                    return_value = Receiver.writeRegisterBits( Afatech_SAMBA.Afatech_SAMBA_chip, Type.Processor.Processor_LINK, 0xD8CF,0x00, 0x01, 0x00 );
                }
                else
                {
                    return_value = Receiver.writeRegisterBits( Afatech_SAMBA.Afatech_SAMBA_chip, Type.Processor.Processor_LINK, 0xD8CF,0x00, 0x01, 0x01 );
                }

                if ( return_value != 0L )
                {
                    return  return_value ;
                }
            }
            return_value  =   samba_sethalffreq( rf_freq_kHz );
        }

        return return_value ;
    }

/**
 * Writes an LNA capacitor code and an LO code computed for half the RF frequency. Integer halving
 * drops an odd kHz, so 474001 becomes 237000. Returns the first failing write status.
 */
public static long samba_sethalffreq(int rf_freq_kHz)
    {
        long return_value  =  0L;

        int[] val = new int[3];
        int[] buf  =   new int[1];

        int  m_freq;
        int  lna_cap_sel;

        

        lna_cap_sel   =   samba_get_lna_cap_sel( rf_freq_kHz / 2 );
        val[0]     = lna_cap_sel;

        m_freq        =   samba_get_lo_freq( rf_freq_kHz / 2 );
        val[1]     = ( m_freq & 0xFF );
        val[2]     = ( ( m_freq >> 8 ) & 0xFF );


        buf[0] =  val[0];

        return_value =  Receiver.writeRegisters( Afatech_SAMBA.Afatech_SAMBA_chip, Type.Processor.Processor_OFDM, 0x01e3, 0x01, buf );
        if ( return_value != 0L )
        {
            return return_value;
        }


        buf[0] =  val[1];
        return_value =  Receiver.writeRegisters( Afatech_SAMBA.Afatech_SAMBA_chip, Type.Processor.Processor_OFDM, 0x01E1, 0x01, buf );
        if ( return_value != 0L )
        {
            return return_value;
        }


        buf[0] =  val[2];
        return_value =  Receiver.writeRegisters( Afatech_SAMBA.Afatech_SAMBA_chip, Type.Processor.Processor_OFDM, 0x01E2, 0x01, buf );

        return return_value;
    }

    /**
     * Tuner memory reads go through the OFDM processor at the shared chip address; samba_wmr does
     * the same for writes.
     */
    public static long samba_rmr( int mem_addr, int len,int[] buf)
    {
        return Receiver.readRegisters( Afatech_SAMBA.Afatech_SAMBA_chip, Type.Processor.Processor_OFDM, mem_addr, len,buf );
    }

    public static long samba_wmr( int mem_addr, int len, int[] buf)
    {
        return Receiver.writeRegisters( Afatech_SAMBA.Afatech_SAMBA_chip, Type.Processor.Processor_OFDM, mem_addr, len,buf );
    }

    /* LO code fine-tuned by the IQIK calibration value */
    public  static   int  samba_get_cal_freq_iqik( int rf_freq_kHz,int iqik_m_cal)

    {
        int []  temp_return_value = new int[1];

        int[]  nc = new int[1];
        int[]  nv = new int[1];
        int[]  mv = new int[1];


        /* LO Frequency Range Selection */
        samba_get_freq_code( rf_freq_kHz, nc, nv, mv );

        /* Fine-Tune M Value Calculation */
        if ( g_clock_mode == 0 && iqik_m_cal < SAMBA_IQIK_M_CAL_MID )
        {
            // Mode 0 scales the offset by nv*9/32. With nv 16, calibration 2 adds (16*2*9)>>5 = 9,
            // and calibration 62 subtracts the same 9.
            mv[0] =  mv[0] + ( ( nv[0] * iqik_m_cal * 9 ) >> 5 );
        }
        else if ( g_clock_mode == 0 && iqik_m_cal >= SAMBA_IQIK_M_CAL_MID )
        {
            mv[0] =  mv[0] - ( ( nv[0] * ( 64 - iqik_m_cal ) * 9 ) >> 5 );
        }
        else if ( g_clock_mode == 1 && iqik_m_cal < SAMBA_IQIK_M_CAL_MID )
        {
            // Mode 1 scales the offset by nv/2. With nv 16, calibration 2 adds 16.
            mv[0] =  mv[0] + ( ( nv[0] * iqik_m_cal ) >> 1 );
        }
        else
        {
            mv[0] =  mv[0] - ( ( nv[0] * ( 64 - iqik_m_cal ) ) >> 1 );
        }

        /* Construct the return value */
        temp_return_value[0] = ( mv[0] + ( (  ( nc[0] & 0x07 ) << 13 ) ) );

        // The band code sits in bits 13 to 15 above the corrected M; nc 8 masks to 0.
        return temp_return_value[0] ;
    }

    /* Band code NC, divider NV and rounded M value; returns the combined LO code */
    public static int samba_get_freq_code( int rf_freq_kHz, int[] nc, int[] nv, int[] mv )
    {
        int  tmp_tg;
        int  tmp_m;

        /* LO Frequency Range Selection */
        nc[0] = samba_get_nc( rf_freq_kHz );

        nv[0] = samba_get_nv( nc[0] );

        // M = nv*rf*fdiv/fxtal, rounded half up. Example, mode 1 (20480 kHz, fdiv 18), 474000 kHz,
        // nc 6, nv 6: 51192000/20480 = 2499 remainder 12480, at least 10240, so M = 2500 and the
        // code is (6<<13)+2500 = 51652. While g_fxtal_kHz is 0 this division throws
        // ArithmeticException.
        tmp_tg = nv[0] * rf_freq_kHz * g_fdiv;
        tmp_m  = tmp_tg / g_fxtal_kHz;

        /* Round the residual part */
        if ( ( tmp_tg - tmp_m * g_fxtal_kHz ) >= ( g_fxtal_kHz >> 1 ) )
        {
            tmp_m++;
        }

        mv[0] = tmp_m;

        return ( ( ( nc[0] & 0x07 ) << 13 ) + mv[0] );
    }

    /* Band code NC for the given frequency */
    public static int samba_get_nc( int rf_freq_kHz )
    {
        // Band n covers frequencies above c_fN_min[n] up to and including c_fN_min[n+1]. At or
        // below c_fN_min[1] gives 0 and above c_fN_min[8] gives 8. With the initial table, 100000
        // kHz gives 1.
        int nc;
        if ( rf_freq_kHz <= c_fN_min[ 1 ] )
        {
            nc = 0;
        }
        else if ( ( rf_freq_kHz > c_fN_min[ 1 ] ) && ( rf_freq_kHz <= c_fN_min[ 2 ] ) )
        {
            nc = 1;
        }
        else if ( ( rf_freq_kHz > c_fN_min[ 2 ] ) && ( rf_freq_kHz <= c_fN_min[ 3 ] ) )
        {
            nc = 2;
        }
        else if ( ( rf_freq_kHz > c_fN_min[ 3 ] ) && ( rf_freq_kHz <= c_fN_min[ 4 ] ) )
        {
            nc = 3;
        }
        else if ( ( rf_freq_kHz > c_fN_min[ 4 ] ) && ( rf_freq_kHz <= c_fN_min[ 5 ] ) )
        {
            nc = 4;
        }
        else if ( ( rf_freq_kHz > c_fN_min[ 5 ] ) && ( rf_freq_kHz <= c_fN_min[ 6 ] ) )
        {
            nc = 5;
        }
        else if ( ( rf_freq_kHz > c_fN_min[ 6 ] ) && ( rf_freq_kHz <= c_fN_min[ 7 ] ) )
        {
            nc = 6;
        }
        else if ( ( rf_freq_kHz > c_fN_min[ 7 ] ) && ( rf_freq_kHz <= c_fN_min[ 8 ] ) )
        {
            nc = 7;
        }
        else
        {
            nc = 8;
        }

        return nc;


    }


    /* LO divider NV for the band code NC */
    public  static int samba_get_nv( int nc )
        {
            // Dividers fall from 48 at nc 0 to 2 at nc 8. Codes outside 0 to 8 also give 2.
            int nv;

    switch ( nc )
    {
        case 0x00:
            nv = 48;
            break;

        case 0x01:
            nv = 32;
            break;

        case 0x02:
            nv = 24;
            break;

        case 0x03:
            nv = 16;
            break;

        case 0x04:
            nv = 12;
            break;

        case 0x05:
            nv = 8;
            break;

        case 0x06:
            nv = 6;
            break;

        case 0x07:
            nv = 4;
            break;

        case 0x08:
            nv = 2;
            break;

        default:
            nv = 2;
            break;

    }

    return nv;

}



    /* Code for LNA and Mixer Capacitors */
    public static int samba_get_lna_cap_sel( int rf_freq_kHz )
{
    // Uses the same bucket scheme over c_fband_min[1] to [7], returning 0 to 7. For example,
    // 474000 kHz gives 1, and its half, 237000 kHz, gives 0.
    int return_value;


    if ( rf_freq_kHz <= c_fband_min[ 1 ] )
    {
        return_value = 0x00;
    }
    else if ( ( rf_freq_kHz > c_fband_min[ 1 ] ) && ( rf_freq_kHz <= c_fband_min[ 2 ] ) )
    {
        return_value = 0x01;
    }
    else if ( ( rf_freq_kHz > c_fband_min[ 2 ] ) && ( rf_freq_kHz <= c_fband_min[ 3 ] ) )
    {
        return_value = 0x02;
    }
    else if ( ( rf_freq_kHz > c_fband_min[ 3 ] ) && ( rf_freq_kHz <= c_fband_min[ 4 ] ) )
    {
        return_value = 0x03;
    }
    else if ( ( rf_freq_kHz > c_fband_min[ 4 ] ) && ( rf_freq_kHz <= c_fband_min[ 5 ] ) )
    {
        return_value = 0x04;
    }
    else if ( ( rf_freq_kHz > c_fband_min[ 5 ] ) && ( rf_freq_kHz <= c_fband_min[ 6 ] ) )
    {
        return_value = 0x05;
    }
    else if ( ( rf_freq_kHz > c_fband_min[ 6 ] ) && ( rf_freq_kHz <= c_fband_min[ 7 ] ) )
    {
        return_value = 0x06;
    }
    else
    {
        return_value = 0x07;
    }

    return return_value;

}


    /* Code of LO */
    public static int samba_get_lo_freq( int rf_freq_kHz )
    {
    // nc, nv and M are discarded, so the result equals the combined code from samba_get_freq_code.
    int[]  nc = new int[1];
    int[]  nv = new int[1];
    int[]  mv = new int[1];

    /* LO Frequency Range Selection */
    return samba_get_freq_code( rf_freq_kHz, nc, nv, mv );


    }



    /* LPF Bandwidth Setting */
    public static int  samba_get_lpf_bw( int bw_kHz )
    {
        // 5000 to 8500 kHz in 500 kHz steps map to codes 0 to 7. Any other value, such as 7600,
        // gets 6, the same code as 8000 kHz.
        int return_value;
    switch ( bw_kHz )
    {

        case 5000:
            return_value = 0;
            break;

        case 5500:
            return_value = 1;
            break;

        case 6000:
            return_value = 2;
            break;

        case 6500:
            return_value = 3;
            break;

        case 7000:
            return_value = 4;
            break;

        case 7500:
            return_value = 5;
            break;

        case 8000:
            return_value = 6;
            break;

        case 8500:
            return_value = 7;
            break;

        default:
            return_value = 6;
            break;

    }

    return return_value;

}






    /**
     * Band thresholds in kHz. samba_init overwrites indexes 1 to 7, so these values hold only
     * until then; index 8 bounds band 7 from above.
     */
    private static int[]  c_fN_min = {53000, 74000, 111000, 148000, 222000, 296000, 445000, 573000, 950000} ;  /* c_fN_min[0] is not assigned */




    /**
     * Fixed LNA capacitor band edges in kHz; samba_get_lna_cap_sel reads only indexes 1 to 7.
     */
    private static   int[]  c_fband_min =  {392000, 440000, 484000,
                                            533000, 587000, 645000, 710000, 782000, 860000,
                                            1450000, 1492000, 1660000, 1685000}  ;
    /**
     * RF frequencies at or above this value in kHz set the UHF bit in samba_setfreq.
     */
    private static   int   c_fUHF_min = 312000;
}
