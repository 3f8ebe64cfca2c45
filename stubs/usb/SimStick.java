package usb;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for an ITE USB tuner stick, which cannot be attached here: a simulated stick (DVB-T
 * chip 0x9135 or ISDB-T chip 0x9175) answering the bus protocol of com.elroren.bus.Cmd and
 * com.jallalin.bus.Cmd, and streaming a transport stream. It is plain Java; the tests' shadows of
 * UsbDeviceConnection and UsbRequest find it by the USB device name and hand it the transfers.
 *
 * Frames out: [length-1][cmd hi][cmd lo][seq][payload][checksum hi][checksum lo], cmd = opcode +
 * (bank + chip) << 12; replies: [length-1][seq][status][data][checksum]. Register reads (0x00)
 * and writes (0x01) go to a register file that starts with the chip's power-on values; the
 * firmware download (0x21 frames, no reply) and boot (0x23) move the stick from its boot loader to
 * running firmware, which reports a version (0x22); a 0x23 to running firmware reboots the stick
 * silently. A channel is acquired by a tune into a band (0x4B) followed by the start write to
 * 0x0000: the stick then reports script done, TPS and MPEG lock and its signal. While locked it
 * fills every queued TS request with 188-byte packets of the PIDs in its filter table (of its own
 * multiplex while the filter is off). Its EEPROM (0x04 read on bank 0) holds its USB ids, low
 * byte first, from address 0, and refuses a read past its 256 bytes with status REFUSED. Its UART
 * (ISDB-T, bank 8) keeps the bytes the line brings for the host, their count in 0x01CB, until read
 * (0x04), and records the bytes the host sends (0x05).
 */
public class SimStick {
	public static final int VERSION = 0x0C010203;     /* firmware version reported once booted */
	public static final int REFUSED = 0xF1;           /* status of a refused request */
	private static final int[] MULTIPLEX = {0x0000, 0x0010, 0x0100, 0x0101, 0x1FC8};
	private static final Map<String, SimStick> attached = new HashMap<String, SimStick>();

	/* bank 8 registers of the simulated signal: SNR, superframes, BER counts, level, modulation
	 * (64QAM, rate 3/4, 8K), presence and lock, ISDB-T quality and strength */
	private static final int[][] SIGNAL = {{0x2C, 0xA0}, {0x2D, 0x68}, {0x2E, 0x06}, {0xF78B, 1},
			{0x37, 0x10}, {0x38, 0x27}, {0xF7, 46}, {0xF903, 2}, {0xF905, 1}, {0xF906, 2}, {0xF907, 2},
			{0xF900, 1}, {0x3C, 1}, {0x3D, 1}, {0x49, 78}, {0x013E, 64}};

	public final String deviceName;
	public final int vendorId, productId, chipId, chipVersion;
	public int badFrames, firmwareBytes;
	public final List<Integer> firmware = new ArrayList<Integer>(), uartSent = new ArrayList<Integer>();
	private final int[] eeprom = new int[256];
	private final Deque<Integer> uartIn = new ArrayDeque<Integer>();
	private final Map<Integer, Integer> registers = new HashMap<Integer, Integer>();
	private final Deque<byte[]> replies = new ArrayDeque<byte[]>();
	private final Deque<Object[]> requests = new ArrayDeque<Object[]>();
	private final int[] pidTable = new int[32];
	private final Map<Integer, Integer> continuity = new HashMap<Integer, Integer>();
	private final Map<Integer, Integer> broadcast = new HashMap<Integer, Integer>();    /* signal registers beyond SIGNAL */
	private boolean running, tuned, locked;

	public SimStick(String deviceName, int vendorId, int productId, int chipId, int chipVersion) {
		this.deviceName = deviceName;
		this.vendorId = vendorId;
		this.productId = productId;
		this.chipId = chipId;
		this.chipVersion = chipVersion;
		int[] ids = {vendorId & 0xFF, vendorId >> 8, productId & 0xFF, productId >> 8};
		System.arraycopy(ids, 0, eeprom, 0, ids.length);
		powerOn();
	}

	public static synchronized void attach(SimStick stick) {
		attached.put(stick.deviceName, stick);
	}

	public static synchronized SimStick named(String deviceName) {
		return attached.get(deviceName);
	}

	private void powerOn() {
		registers.clear();
		replies.clear();
		Arrays.fill(pidTable, -1);
		running = tuned = locked = false;
		firmwareBytes = 0;
		firmware.clear();
		uartIn.clear();
		int[][] values = {{0x1222, chipVersion}, {0x1223, chipId & 0xFF}, {0x1224, chipId >> 8},
				/* tuner: clock mode 20.48 MHz, band code, boundary value, init done */
				{0x8EC86, 1}, {0x8ED03, 7}, {0x8ED23, 0x21}, {0x8ED24, 0x08}, {0x8EC82, 1}};
		for (int[] v : values)
			registers.put(v[0], v[1]);
	}

	/** Register value; bank 0 is the link processor, 8 the OFDM processor (chip 0). */
	public synchronized int register(int bank, int address) {
		Integer value = registers.get((bank << 16) | address);
		return value == null ? 0 : value;
	}

	/**
	 * The channel is broadcast so that, from the next acquire on, the stick reports value in bank 8
	 * register address (in place of its SIGNAL value, or beside them, e.g. the hierarchy at 0xF902).
	 */
	public synchronized void broadcast(int address, int value) {
		broadcast.put(address, value);
	}

	public synchronized boolean isRunning() {
		return running;
	}

	public synchronized boolean isLocked() {
		return locked;
	}

	/** The PIDs the filter passes, by slot, or null while the filter is off. */
	public synchronized List<Integer> filteredPids() {
		if ((register(8, 0xF993) & 1) == 0)
			return null;
		List<Integer> pids = new ArrayList<Integer>();
		for (int pid : pidTable)
			if (pid >= 0)
				pids.add(pid);
		return pids;
	}

	/** A bulk transfer; returns the bytes moved, or -1 when an IN transfer finds no reply. */
	public synchronized int bulkTransfer(boolean in, byte[] buffer, int length) {
		if (in) {
			byte[] reply = replies.poll();
			if (reply == null)
				return -1;
			int n = Math.min(length, reply.length);
			System.arraycopy(reply, 0, buffer, 0, n);
			return n;
		}
		int[] frame = new int[length];
		for (int i = 0; i < length; i++)
			frame[i] = buffer[i] & 0xFF;
		if (length < 6 || frame[0] != length - 1 || checksum(frame, length - 2) != ((frame[length - 2] << 8) | frame[length - 1])) {
			badFrames++;
			return length;
		}
		command(frame, length);
		return length;
	}

	private static int checksum(int[] frame, int end) {
		int sum = 0;
		for (int i = 1; i < end; i += 2)
			sum += (frame[i] << 8) + (i + 1 < end ? frame[i + 1] : 0);
		return ~sum & 0xFFFF;
	}

	private void reply(int seq, int[] data) {
		reply(seq, 0, data);
	}

	private void reply(int seq, int status, int[] data) {
		int[] frame = new int[data.length + 5];
		frame[0] = frame.length - 1;
		frame[1] = seq;
		frame[2] = status;
		System.arraycopy(data, 0, frame, 3, data.length);
		int ck = checksum(frame, frame.length - 2);
		frame[frame.length - 2] = ck >> 8;
		frame[frame.length - 1] = ck & 0xFF;
		byte[] bytes = new byte[frame.length];
		for (int i = 0; i < frame.length; i++)
			bytes[i] = (byte) frame[i];
		replies.add(bytes);
	}

	private void command(int[] frame, int length) {
		int cmd = (frame[1] << 8) | frame[2], seq = frame[3];
		int bank = cmd >> 12;
		int address = length < 12 ? 0 : (frame[6] << 24) | (frame[7] << 16) | (frame[8] << 8) | frame[9];
		switch (cmd & 0xFFF) {
			case 0x00:      /* register read */
				int[] data = new int[frame[4]];
				for (int i = 0; i < data.length; i++)
					data[i] = register(bank, address + i);
				reply(seq, data);
				break;
			case 0x01:      /* register write */
				for (int i = 0; i < frame[4]; i++)
					write(bank, address + i, frame[10 + i]);
				reply(seq, new int[0]);
				break;
			case 0x21:      /* firmware chunk, no reply */
				firmwareBytes += length - 6;
				for (int i = 4; i < length - 2; i++)
					firmware.add(frame[i]);
				break;
			case 0x04:      /* bank 8: UART read; bank 0: EEPROM read at a 16-bit address */
				int[] read = new int[frame[4]];
				if (bank == 8) {
					for (int i = 0; i < read.length && !uartIn.isEmpty(); i++)
						read[i] = uartIn.poll();
					registers.put(0x801CB, Math.min(uartIn.size(), 0xFF));
					reply(seq, read);
				} else {
					int at = (frame[7] << 8) | frame[8];
					for (int i = 0; i < read.length && at + i < eeprom.length; i++)
						read[i] = eeprom[at + i];
					reply(seq, at + read.length > eeprom.length ? REFUSED : 0, read);
				}
				break;
			case 0x05:      /* bank 8: UART write; EEPROM writes are accepted */
				for (int i = 0; bank == 8 && i < frame[4]; i++)
					uartSent.add(frame[5 + i]);
				reply(seq, new int[0]);
				break;
			case 0x22:      /* version query */
				int version = running ? VERSION : 0;
				reply(seq, new int[]{version >>> 24, (version >> 16) & 0xFF, (version >> 8) & 0xFF, version & 0xFF});
				break;
			case 0x23:      /* boot loader: start the downloaded firmware; firmware: reboot, no reply */
				if (running) {
					powerOn();
				} else {
					running = firmwareBytes > 0;
					reply(seq, new int[0]);
				}
				break;
			default:        /* download begin/end, scatter write and the rest: accepted */
				reply(seq, new int[0]);
				break;
		}
	}

	private void write(int bank, int address, int value) {
		registers.put((bank << 16) | address, value);
		if (bank != 8)
			return;
		switch (address) {
			case 0x004B:    /* band of the tuned frequency; 0xFF is outside every band */
				tuned = value != 0xFF;
				locked = false;
				break;
			case 0x0000:    /* start: acquire the tuned channel */
				locked = tuned;
				registers.put(0x80047, tuned ? 1 : 2);
				for (int[] v : SIGNAL)
					registers.put(0x80000 | v[0], tuned ? v[1] : 0);
				for (Map.Entry<Integer, Integer> v : broadcast.entrySet())
					registers.put(0x80000 | v.getKey(), tuned ? v.getValue() : 0);
				for (int flag : new int[]{0xF5A9, 0xF999, 0xF9F1})
					registers.put(0x80000 | flag, tuned ? 1 : 0);
				notifyAll();
				break;
			case 0x0041:    /* reset request: report it done */
				registers.put(0x8F957, register(8, 0xF957) | 0x02);
				break;
			case 0xF992:    /* bit 0: clear the PID filter */
				if ((value & 1) != 0)
					Arrays.fill(pidTable, -1);
				break;
			case 0xF995:    /* commit the PID in 0xF996/0xF997 to this slot */
				if (value < pidTable.length)
					pidTable[value] = (register(8, 0xF996) | (register(8, 0xF997) << 8)) & 0x1FFF;
				break;
		}
	}

	/** Bytes the UART line brings, for the host to read. */
	public synchronized void uartReceive(int... bytes) {
		for (int b : bytes)
			uartIn.add(b);
		registers.put(0x801CB, Math.min(uartIn.size(), 0xFF));
	}

	/** Queues a TS request whose buffer the stick fills with length/188 packets. */
	public synchronized void queue(Object request, ByteBuffer buffer, int length) {
		requests.add(new Object[]{request, buffer, length});
		notifyAll();
	}

	public synchronized void cancel(Object request) {
		for (Object[] queued : requests)
			if (queued[0] == request) {
				requests.remove(queued);
				return;
			}
	}

	/**
	 * Completes the oldest queued request and returns it, waiting up to timeoutMs for a lock, a
	 * request and PIDs to send; null if there is nothing to deliver by then.
	 */
	public synchronized Object requestWait(long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		List<Integer> pids = null;
		while (!locked || requests.isEmpty() || (pids = sentPids()).isEmpty()) {
			long left = end - System.currentTimeMillis();
			if (left <= 0)
				return null;
			wait(left);
		}
		Object[] request = requests.poll();
		ByteBuffer buffer = (ByteBuffer) request[1];
		buffer.clear();
		for (int i = 0; i < (Integer) request[2] / 188; i++) {
			int pid = pids.get(i % pids.size());
			int cc = continuity.containsKey(pid) ? continuity.get(pid) : 0;
			continuity.put(pid, (cc + 1) & 0x0F);
			buffer.put((byte) 0x47).put((byte) (pid >> 8)).put((byte) pid).put((byte) (0x10 | cc));
			for (int j = 4; j < 188; j++)
				buffer.put((byte) (pid + j));
		}
		return request[0];
	}

	private List<Integer> sentPids() {
		List<Integer> pids = filteredPids();
		if (pids == null) {
			pids = new ArrayList<Integer>();
			for (int pid : MULTIPLEX)
				pids.add(pid);
		}
		return pids;
	}
}
