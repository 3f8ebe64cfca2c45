/*
 * Collects the value vocabulary of the package. Most nested classes only hold int constants
 * numbering the choices for one setting, and four are Java enums. The rest are plain holders whose
 * constructors copy each argument into a public, mutable field without checks, so any int is
 * accepted where a constant is expected. Constellation and TransmissionModes combine both kinds:
 * static constants for the choices, plus an instance field value carrying one of them.
 */
package com.jallalin;

public class Type {
    public static class Hierarchy {
        public static final int Hierarchy_NONE = 0;
        public static final int Hierarchy_ALPHA_1 = 1;
        public static final int Hierarchy_ALPHA_2 = 2;
        public static final int Hierarchy_ALPHA_4 = 3;
    }

    public static class Constellation {
        public static final int Constellation_DQPSK = 0;
        public static final int Constellation_QPSK = 1;
        public static final int Constellation_16QAM = 2;
        public static final int Constellation_64QAM = 3;

        /**
         * The constructor stores any int, for example Constellation_16QAM (2), without checking
         * that it is one of the four constants; TransmissionModes behaves the same way.
         */
        public Constellation(int value) {
            this.value = value;
        }

        public int value;
    }

    public static class CodeRate {
        public static final int CodeRate_1_OVER_2 = 0;
        public static final int CodeRate_2_OVER_3 = 1;
        public static final int CodeRate_3_OVER_4 = 2;
        public static final int CodeRate_5_OVER_6 = 3;
        public static final int CodeRate_7_OVER_8 = 4;
        public static final int CodeRate_NONE = 5;
    }

    public static class Interval {
        public static final int Interval_1_OVER_32 = 0;
        public static final int Interval_1_OVER_16 = 1;
        public static final int Interval_1_OVER_8 = 2;
        public static final int Interval_1_OVER_4 = 3;
    }

    public static class Bandwidth {
        public static final int Bandwidth_6M = 0;
        public static final int Bandwidth_7M = 1;
        public static final int Bandwidth_8M = 2;
        /**
         * Bandwidth_5M is 3, after 8M at 2, so the numbers do not rise with the width and must not
         * be used to compare or sort bandwidths.
         */
        public static final int Bandwidth_5M = 3;
    }

    public static class Segment {
        public int segmentType;
        public int segmentLength;
        public Segment(int type, int length) {
            segmentType = type;
            segmentLength = length;
        }
    }

    public static class Statistic {
        public boolean signalPresented;
        public boolean signalLocked;
        public int signalQuality;
        public int signalStrength;

        public Statistic(boolean presented, boolean locked, int quality, int strength) {
            signalPresented = presented;
            signalLocked = locked;
            signalQuality = quality;
            signalStrength = strength;
        }
    }


    public static class TransmissionModes {
        public static final int TransmissionMode_2K = 0;
        public static final int TransmissionMode_8K = 1;
        /**
         * TransmissionMode_4K is 2, after 8K at 1, so value order does not follow the 2K, 4K, 8K
         * order.
         */
        public static final int TransmissionMode_4K = 2;

        public TransmissionModes(int value) {
            this.value = value;
        }
        public int value;
    }

    public static class SectionType {
        public static final int SectionType_MPE = 0;
        public static final int SectionType_SIPSI = 1;
        public static final int SectionType_TABLE = 2;
    }

    public static class FrameRow {
        public static final int FrameRow_256 = 0;
        public static final int FrameRow_512 = 1;
        public static final int FrameRow_768 = 2;
        public static final int FrameRow_1024 = 3;
    }

    public static class Pid {
        public Pid(int t, int d, int f, int s, int p, int v, boolean c, int index)
        {
            table = t;
            duration =d;
            frameRow = f;
            sectionType = s;
            priority = p;
            version = v;
            cache = c;
            // The last argument, named index, is stored in value; the other arguments fill the
            // fields in the order they are declared.
            value = index;
        }
        public int table;
        public int duration;
        public int frameRow;
        public int sectionType;
        public int priority;
        public int version;
        public boolean cache;
        public int value;
    }

    /**
     * Architecture, StreamType, BurstSize and Multiplier are Java enums, so they can't be mixed
     * with plain ints; their ordinal() follows declaration order, and reordering the constants
     * changes it.
     */
    public enum Architecture {
        Architecture_NONE,
        Architecture_DCA,
        Architecture_PIP
    }

    public enum  StreamType {
        StreamType_NONE,
        StreamType_DVBT_DATAGRAM,
        StreamType_DVBT_PARALLEL,
        StreamType_DVBT_SERIAL
    }

    public static class Priority {
        public static final int Priority_HIGH = 0;
        public static final int Priority_LOW = 1;
    }

    public static class ProtectionLevel {
        public static final int ProtectionLevel_NONE = 0;
        public static final int ProtectionLevel_PL1 = 1;
        public static final int ProtectionLevel_PL2 = 2;
        public static final int ProtectionLevel_PL3 = 3;
        public static final int ProtectionLevel_PL4 = 4;
        public static final int ProtectionLevel_PL5 = 5;

        /**
         * The A and B levels are numbered apart from PL1 to PL5: each B value is its A value plus
         * one (26 and 27, 42 and 43), and the A values step by 16.
         */
        public static final int ProtectionLevel_PL1A = 26;
        public static final int ProtectionLevel_PL2A = 42;
        public static final int ProtectionLevel_PL3A = 58;
        public static final int ProtectionLevel_PL4A = 74;
        public static final int ProtectionLevel_PL1B = 27;
        public static final int ProtectionLevel_PL2B = 43;
        public static final int ProtectionLevel_PL3B = 59;
        public static final int ProtectionLevel_PL4B = 75;
    }

    public static class ValueSet {
        public ValueSet(int addr, int val) {
            address = addr;
            value = val;
        }
        public int address;
        public int value;
    }

    public static class SubchannelType {
        public static final int SubchannelType_AUDIO = 0;
        public static final int SubchannelType_VIDEO = 1;
        public static final int SubchannelType_PACKET = 3;
        public static final int SubchannelType_ENHANCEPACKET = 4;
    }

    public static class ClockTable {
        public int crystalFrequency;
        public int adcFrequency;
        /**
         * Public, because com.elroren.Receiver builds its clock table from this class too.
         */
        public ClockTable(int crystalfreq, int adcfreq)
        {
            crystalFrequency = crystalfreq;
            adcFrequency = adcfreq;
        }
    }

    /**
     * Each constant is a distinct single bit, so several can be ORed into one mask and tested with
     * &; for example, Interrupt_SIPSI | Interrupt_DVBT is 0x05. Interrupt_FIC, Interrupt_MSC and
     * Interrupt_MCISI lie above 0x80, so a mask that holds them does not fit in a byte.
     */
    public static class Interrupt {
        public static final int Interrupt_NONE = 0x00;
        public static final int Interrupt_SIPSI = 0x01;
        public static final int Interrupt_DVBH = 0x02;
        public static final int Interrupt_DVBT = 0x04;
        public static final int Interrupt_PLATFORM = 0x08;
        public static final int Interrupt_VERSION = 0x10;
        public static final int Interrupt_FREQUENCY = 0x20;
        public static final int Interrupt_SOFTWARE1 = 0x40;
        public static final int Interrupt_SOFTWARE2 = 0x80;
        public static final int Interrupt_FIC = 0x100;
        public static final int Interrupt_MSC = 0x200;
        public static final int Interrupt_MCISI = 0x400;
    }

    /**
     * Unlike its siblings, Processor is an inner class rather than a static one. Its compile-time
     * constants can still be read as Type.Processor.Processor_OFDM without a Type instance, but
     * constructing a Processor would need an enclosing Type.
     */
    public class Processor {
        public static final int Processor_LINK = 0x00;
        public static final int Processor_OFDM = 0x08;
    }

    public static class IpVersion {
        public static final int IpVersion_IPV4 = 0x00;
        public static final int IpVersion_IPV6 = 0x01;
    }

    public enum BurstSize {
        BurstSize_1024,
        BurstSize_2048,
        BurstSize_4096
    }

    public enum Multiplier {
        Multiplier_1X,
        Multiplier_2X
    }

    public static class ChannelStatistic {
        public long abortCount, postVitBitCount, postVitErrorCount;
        public ChannelStatistic(long abort, long postVitBit, long postVitError)
        {
            abortCount = abort;
            postVitBitCount = postVitBit;
            postVitErrorCount = postVitError;
        }
    }

    public static class ChannelModulation {
        /**
         * All nine parameters are int and are copied in this order, so swapping two arguments
         * still compiles and goes unnoticed.
         */
        public ChannelModulation(int freq, int trans, int contel, int inter,
                                 int prior, int highCode, int lowCode, int hier, int bandwid) {
            frequency = freq;
            transmissionMode = trans;
            constellation = contel;
            interval = inter;
            priority = prior;
            highCodeRate = highCode;
            lowCodeRate = lowCode;
            hierarchy = hier;
            bandwidth = bandwid;
        }
        public int frequency, transmissionMode, constellation, interval,
                priority, highCodeRate, lowCodeRate, hierarchy, bandwidth;
    }

    /**
     * With no constructor, every field starts at its default (0 or null), and because the fields
     * are package-private, only code in com.jallalin can set them.
     */
    public static class SubchannelModulation {
        int subchannelId;
        SubchannelType subchannelType;
        ProtectionLevel protectionLevel;
        int bitRate;
        int subchannelSize;
        int tiiPrimary;
        int tiiCombination;
        int transmissionMode;
        int conditionalAccess;
    }

    public static class BandTable
    {
        public int minimum, maximum;
        /**
         * Nothing checks that min is at most max.
         */
        public BandTable(int min, int max) {
            minimum = min;
            maximum = max;
        }
    }
}
