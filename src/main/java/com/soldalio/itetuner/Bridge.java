/*
 * Connects an Android USB TV tuner stick to a native library. Init picks the first attached device
 * whose vendor/product pair is known as DVB-T or ISDB-T and builds the matching receiver. It then
 * sets up the device and gives ten direct buffers to the native side, binding one USB request to
 * each. Last, it starts a dump thread that waits for StartTSData. While the channel reports lock,
 * that thread queues every empty buffer as a TS read, collects completions and moves filled
 * buffers to a ready list, which ReadData hands out by index. Tune and CheckLock set the lock flag
 * the thread polls, and DeInit undoes Init, ending with the thread.
 */
package com.soldalio.itetuner;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Created eagerly by the static field below, so the native library loads when the class
 * initializes and getBridge always returns the same object.
 */
public class Bridge {
	
	private static final String TAG = "ITEBridge";
	
	public static final int TUNER_TYPE_ERROR  = -1;
	public static final int TUNER_TYPE_DVBT   = 0;
	public static final int TUNER_TYPE_ISDBT  = 1;

	/**
	 *  188*80 == 15040
	 */
	private static final int size = 0x3ac0;
	
	/**
	 * Overwritten by CheckDevice for every device it scans, so a scan with no known device leaves
	 * it at TUNER_TYPE_ERROR; DeInit also resets it there.
	 */
	private static int               		m_TunerType 	= TUNER_TYPE_ERROR;
	//singleton
	private static Bridge					m_Instance 		= new Bridge();	
	//init handle
	private static Object					m_TunerHandle = null;
	
	//inner define
	private final int BUFFER_COUNT = 10;
	
	/**
	 * Set by Init as soon as a known device with permission is found, even if later setup fails;
	 * only SetDetach clears it, DeInit leaves it unchanged.
	 */
	private boolean						m_Attached = false;
	
	/**
	 * Request i carries buffer i as client data, so a completed request leads back to its buffer,
	 * and each buffer's index is found by reference comparison with m_DataBuffer.
	 */
	private UsbRequest[] 				m_request;
	private ByteBuffer[] 				m_DataBuffer;
	/**
	 * Buffers free to be queued for reading; the dump thread and ReadData both take from and add
	 * to it, hence the synchronized wrapper.
	 */
	private List<ByteBuffer>			m_EmptyList = Collections.synchronizedList(new LinkedList<ByteBuffer>());
	/**
	 * Filled buffers in completion order, waiting to be taken by ReadData.
	 */
	private List<ByteBuffer>			m_ReadyList = Collections.synchronizedList(new LinkedList<ByteBuffer>());
	/**
	 * Buffer last returned by ReadData; it stays with the caller until the next ReadData call puts
	 * it back in the empty list.
	 */
	private ByteBuffer					m_InUseBuffer = null;
	/**
	 * Written by Tune and CheckLock; the dump thread queues no reads while it is false.
	 */
	private boolean						m_LockState;
	
	//dump thread
	private TSDumpThread				m_DumpThread = null;

	//control
	Object	m_Sync = new Object();
	
	/**
	 * Passed to controlPidFilter at the end of SetPIDFilter; Init sets it back to 1.
	 */
	private int m_enablePidFilter = 1;
	
	// one-segment mode state of the ISDB-T receiver
	private boolean m_oneSegMode = false;
		
	
	/**
	 * Ten direct buffers of 15040 bytes each, so every read holds 80 whole 188-byte TS packets;
	 * being direct they can be handed to the native library and to UsbRequest.queue.
	 */
	private Bridge() {

		System.loadLibrary("ITETuner");
		
		m_DataBuffer = new ByteBuffer[BUFFER_COUNT];
		for (int i = 0; i < m_DataBuffer.length; i ++){
			m_DataBuffer[i] = ByteBuffer.allocateDirect(size);
		}

		m_request = new UsbRequest[BUFFER_COUNT];
		for (int i = 0; i < m_request.length; i ++){
			m_request[i] = new UsbRequest();
		}
	}
	
	public static Bridge getBridge(){
		return m_Instance;
	}
	
	/**
	 * Both values are needed for receiver calls; DeInit clears both, so after it every guarded
	 * method returns its failure value.
	 */
	private static boolean checkInit(){
		if (m_TunerHandle == null || m_TunerType == TUNER_TYPE_ERROR){
			return false;
		}
		else{
			return true;
		}
	}
	
	/**
	 * Only exact vendor/product pairs match, e.g. 0x048d/0x9175 gives TUNER_TYPE_ISDBT and
	 * 0x048d/0x9135 gives TUNER_TYPE_DVBT; any other pair gives TUNER_TYPE_ERROR.
	 */
	private int CheckDeviceID(int idVender, int idProduct){
		//DVB-T devices
		if ((idVender == 0x048d) && (idProduct == 0x9135)){
			return TUNER_TYPE_DVBT;
		}
		if ((idVender == 0x1d19) && (idProduct == 0x110c)){
			return TUNER_TYPE_DVBT;
		}
		if ((idVender == 0x2013) && (idProduct == 0x025a)){
			return TUNER_TYPE_DVBT;
		}
		
		//ISDB-T devices
		if ((idVender == 0x048d) && (idProduct == 0x9175)){
			return TUNER_TYPE_ISDBT;
		}
		if ((idVender == 0x1d19) && (idProduct == 0x3102)){
			return TUNER_TYPE_ISDBT;
		}
		if ((idVender == 0x1d19) && (idProduct == 0x3106)){
			return TUNER_TYPE_ISDBT;
		}
		
		
		return TUNER_TYPE_ERROR;
	}

	public boolean IsAttached(){
		return m_Attached;
	}

	public void SetDetach() {
		m_Attached = false;
	}
	
	/**
	 * Returns 0 for the first known device that has permission, -2 if it lacks permission, -1 if
	 * none is known. The scan follows HashMap order, so with two known sticks the chosen one is
	 * not fixed.
	 */
	public int CheckDevice(UsbManager manager){
		int retCode = -1;
		
		HashMap<String, UsbDevice> devices = manager.getDeviceList();
		for (UsbDevice device : devices.values()) {
			
			if (device == null){
				continue;
			}
			
			m_TunerType = CheckDeviceID(device.getVendorId(), device.getProductId());
			
			//device found
			if (m_TunerType != TUNER_TYPE_ERROR){
				//got permission
				if (manager.hasPermission(device))
				{
					retCode = 0;
				}
				// no permission
				else
				{
					retCode = -2;
				}
				break;
			}
		}
		return retCode;
	}
	
	public int GetDeviceType(){
		return m_TunerType;
	}
	
	public boolean Init(UsbManager manager, Context context, int deviceFilter){
		
		//clear
		DeInit();
		
		// Runs after DeInit so an earlier handle is released before m_TunerType is read again from
		// the device list.
		if (CheckDevice(manager) != 0){
			return false;
		}
		
		m_Attached = true;
		
		//select demodular
		long retCode = 0;
		
		if (m_TunerType == TUNER_TYPE_DVBT){
			m_TunerHandle = new com.elroren.Receiver(manager);
		}
		
		if (m_TunerType == TUNER_TYPE_ISDBT){
			m_TunerHandle = new com.jallalin.Receiver(manager, context, deviceFilter);
		}
		
		//try up to 10 times
		for (int i = 0; i < 10; i ++){
			
			if (m_TunerType == TUNER_TYPE_DVBT)
			{
				if (((com.elroren.Receiver)m_TunerHandle).setBusTuner(com.elroren.tuner.Afatech_OMEGA.TUNER_ID.Tuner_Afatech_OMEGA) == 0){
					break;
				}
			}
			
			if (m_TunerType == TUNER_TYPE_ISDBT)
			{
				com.jallalin.tuner.Afatech_SAMBA.TunerID isdbTunerID = new com.jallalin.tuner.Afatech_SAMBA.TunerID(com.jallalin.tuner.Afatech_SAMBA.TunerID.Tuner_Afatech_SAMBA);
				if (((com.jallalin.Receiver)m_TunerHandle).setBusTuner(isdbTunerID) == 0){
					break;
				}
			}
			
			// Ten attempts with a 100 ms pause between them, at most nine pauses or about 0.9 s,
			// before giving up; no pause follows the last try.
			if (i == 9){
				return false;
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		if (m_TunerType == TUNER_TYPE_DVBT){
			   retCode = ((com.elroren.Receiver)m_TunerHandle).initializeDevice(1,
					                                                               8000,
					                                                               com.jallalin.Type.StreamType.StreamType_DVBT_DATAGRAM,
					                                                               com.jallalin.Type.Architecture.Architecture_DCA
					                                                               );	
		}
		
		if (m_TunerType == TUNER_TYPE_ISDBT){
			retCode = ((com.jallalin.Receiver)m_TunerHandle).initializeDevice(1,
																			8000,
																			com.jallalin.Type.StreamType.StreamType_DVBT_DATAGRAM,
																			com.jallalin.Type.Architecture.Architecture_DCA);
		}
		
		// A nonzero code from initializeDevice tears the half-built state down through DeInit.
		if (retCode != 0)
		{
			//init failed
			DeInit();
			return false;
		}

		if (m_TunerType == TUNER_TYPE_DVBT)
		{
			int[] control = new int[1];
			control[0] = 0x01;
			((com.elroren.Receiver)m_TunerHandle).writeRegisters(0, com.jallalin.Type.Processor.Processor_LINK, 0xd8c5, 1, control);
			control[0] = 0x01;  
			((com.elroren.Receiver)m_TunerHandle).writeRegisters(0, com.jallalin.Type.Processor.Processor_LINK, 0xd8c4, 1, control);
			control[0] = 0x00;  
			((com.elroren.Receiver)m_TunerHandle).writeRegisters(0, com.jallalin.Type.Processor.Processor_LINK, 0xd8c3, 1, control);    
			control[0] = 0x01; 
			((com.elroren.Receiver)m_TunerHandle).writeRegisters(0, com.jallalin.Type.Processor.Processor_LINK, 0xd809, 1, control);
			control[0] = 0x01;  
			((com.elroren.Receiver)m_TunerHandle).writeRegisters(0, com.jallalin.Type.Processor.Processor_LINK, 0xd80b, 1, control);
			
		}
		
		//reset buffer mode
		NInitLibrary(this, m_DataBuffer);
		// Each request is bound to the TS read endpoint of the receiver's connection; if any
		// binding fails, Init returns false here.
		for (int i = 0; i < m_request.length; i ++){
			if (m_TunerType == TUNER_TYPE_DVBT){
				if (!m_request[i].initialize(com.elroren.Receiver.cmd.connection, 
							com.elroren.Receiver.cmd.ep4TSRead)){
						return false;
				}
			}
			if (m_TunerType == TUNER_TYPE_ISDBT){
				if (!m_request[i].initialize(com.jallalin.Receiver.cmd.connection, 
											 com.jallalin.Receiver.cmd.ep4TSRead)){
						return false;
					}
			}
			
			m_request[i].setClientData(m_DataBuffer[i]);
		}

		// clear the pid
		m_enablePidFilter = 1;
		// Empties the receiver's PID table so a new session starts without PIDs left from an
		// earlier one.
		ClearPIDFilter();
		
		//create TS thread
		m_DumpThread = new TSDumpThread();
		// The thread starts stopped, since m_fStopDump begins true, and waits until StartTSData.
		m_DumpThread.start();
		
		return true;
	}

	
	/**
	 * Acts only if initialized, else returns false. Requests are cancelled and closed before the
	 * native side and the device are shut down, then the thread is told to exit and the
	 * one-segment flag and tuner type are reset.
	 */
	public boolean DeInit(){
		
		if (checkInit()){
			
			for (int i = 0; i < m_request.length; i ++){
				m_request[i].cancel();
				m_request[i].setClientData(null);
				m_request[i].close();
			}
			NDeInitLibrary();

			if (m_TunerHandle instanceof com.elroren.Receiver){
				((com.elroren.Receiver)m_TunerHandle).exitDevice();
				((com.elroren.Receiver)m_TunerHandle).reset();
				((com.elroren.Receiver)m_TunerHandle).reboot();
			}

			if (m_TunerHandle instanceof com.jallalin.Receiver){
				((com.jallalin.Receiver)m_TunerHandle).exitDevice();
				((com.jallalin.Receiver)m_TunerHandle).reset();
				((com.jallalin.Receiver)m_TunerHandle).reboot();
			}
				
			m_TunerHandle = null;
			
			if (m_DumpThread != null){
				m_DumpThread.ExitDump();
				m_DumpThread = null;
			}
			m_oneSegMode = false;
			m_TunerType = TUNER_TYPE_ERROR;
			return true;
		}
		else{		
			return false;
		}
	}
	
	
	/**
	 * Tunes through acquireChannel and, on success, reads the lock state; the stored result is
	 * what lets the dump thread start queuing reads.
	 */
	public boolean Tune(int Frequency, int Bandwith){
		
		if (!checkInit()){
			return false;
		}
		long retCode = 0;
		
		if (m_TunerType == TUNER_TYPE_DVBT){
			retCode = ((com.elroren.Receiver)m_TunerHandle).acquireChannel(0, 
                     													 Bandwith, 
                     													 Frequency);
		}
		
		if (m_TunerType == TUNER_TYPE_ISDBT){
			retCode = ((com.jallalin.Receiver)m_TunerHandle).acquireChannel (
																		0,  
																		Bandwith, 
																		Frequency);
		}
		
		if (retCode != 0){
			//failed
			m_LockState = false;
		}
		else{
			
			m_LockState = CheckLock();
		}
		
		return m_LockState;
		
	}
	
	/**
	 * The one-element array is the receiver's out parameter; if the call leaves it untouched the
	 * result is false.
	 */
	public boolean CheckLock(){
		
		if (!checkInit()){
			return false;
		}
		
		boolean[] pLockFlag = new boolean[1];
		if (m_TunerType == TUNER_TYPE_DVBT){
			((com.elroren.Receiver)m_TunerHandle).channelLocked(0, pLockFlag);
		}
		
		if (m_TunerType == TUNER_TYPE_ISDBT){
			((com.jallalin.Receiver)m_TunerHandle).isLocked(0, pLockFlag);
		}
		
		m_LockState = pLockFlag[0];
		
		return m_LockState;
	}

	/**
	 * Synchronized on the Bridge like ReadData, so a reader never sees the lists half rebuilt;
	 * afterwards all ten buffers are empty and none is in use.
	 */
	private synchronized void ResetBufferState(){
		
		m_EmptyList.clear();
		m_ReadyList.clear();
		m_InUseBuffer = null;
		
		for (int i = 0; i < m_DataBuffer.length; i ++){
			m_EmptyList.add(m_DataBuffer[i]);
		}
	}
	
	/**
	 * Requires a successful Init, which creates the dump thread; this only wakes it.
	 */
	public boolean StartTSData(){
		
		m_DumpThread.StartDump();
		return true;
	}

	/**
	 * Only sets the stop flag, so the thread finishes its current wait on its own; dropping the
	 * ready list keeps stale packets from being read, and the next start puts every buffer back
	 * through ResetBufferState.
	 */
	public boolean StopTSData(){
		m_DumpThread.StopDump();
		
		//clear last TS data in data buffer
		m_ReadyList.clear();
		ClearPIDFilter();

		return true;
	}

	/**
	 * First returns the previously handed-out buffer to the empty list, then takes the oldest
	 * ready buffer and returns its index 0 to 9, or -1 if none is ready. E.g. with ready [b3, b5],
	 * the first call returns 3 and the next moves b3 back to empty and returns 5.
	 */
	public synchronized int ReadData(){
		
		if (m_InUseBuffer != null){
			//search
			for (int i = 0; i < m_DataBuffer.length; i ++){
				
				if (m_InUseBuffer == m_DataBuffer[i]){
					//find get
					m_EmptyList.add(m_InUseBuffer);
					m_InUseBuffer = null;
				}
			}
			
			//if not find
			if (m_InUseBuffer != null){
				m_InUseBuffer = null;
				// The held buffer matched none of the ten, so it is dropped rather than pooled.
				return -1;
			}
		}
		
		if (m_ReadyList.size() != 0){
			
			m_InUseBuffer = m_ReadyList.remove(0);
			
			//discover which buffer address
			for (int i = 0; i < m_DataBuffer.length; i ++){
				if (m_InUseBuffer == m_DataBuffer[i]){
					return i;
				}
			}
			return -1;
		}
		else{
			
			return -1;
		}
	}
	
	/**
	 * Returns -1 when the tuner is not initialized or when the statistic read fails.
	 */
	public int GetSignalQuality(){
		
		if (!checkInit()){
			return -1;
		}
		
		if (m_TunerType == TUNER_TYPE_DVBT){
			
			// getStatistic fills the object through the array; only signalQuality is read from it.
			com.jallalin.Type.Statistic[] Statistic = {
					new com.jallalin.Type.Statistic(true, true, 0, 0) 
			};
			long retCode = ((com.elroren.Receiver)m_TunerHandle).getStatistic(0, Statistic);
			if (0 == retCode)
			{
				return Statistic[0].signalQuality;
			}
		}
		
		if (m_TunerType == TUNER_TYPE_ISDBT){
			
			com.jallalin.Type.Statistic[] Statistic = {
					new com.jallalin.Type.Statistic(true, true, 0, 0)
			};
			long retCode = ((com.jallalin.Receiver)m_TunerHandle).getStatistic(0, Statistic);
			if (0 == retCode)
			{
				return Statistic[0].signalQuality;
			}
		}
		return -1;
	}
	
	private static native int NInitLibrary(Bridge bridge, ByteBuffer[] byteBuffers);
	private static native int NDeInitLibrary();
	
	/**
	 * Dump thread
	 *
	 */
	class TSDumpThread extends Thread {
		
		/**
		 * Volatile because control methods set them from other threads while run reads them in its
		 * loops.
		 */
		private volatile boolean	m_fExitDumpThread = false;
		private volatile boolean	m_fStopDump = true;
		//for set/reset, the threads must be in running state
		private Object		m_fStartDumpSync = new Object();
		/**
		 * Makes the first completed buffer after each start go back to the empty list instead of
		 * the ready list.
		 */
		private boolean		m_fDropFrame = false;
		
		public void StartDump(){
			synchronized (m_fStartDumpSync){
				m_fStopDump = false;
				m_fStartDumpSync.notify();
			}
		}
		
		/**
		 * StopDump ends the inner loops first; the exit flag is then set and notified under the
		 * lock so a waiting thread wakes and leaves.
		 */
		public void ExitDump(){
			StopDump();
			synchronized (m_fStartDumpSync){
				m_fExitDumpThread = true;
				m_fStartDumpSync.notify();
			}
		}
		
		public void StopDump(){
			m_fStopDump = true;
		}
		
		@Override
		public void run()
		{
			try
			{
				UsbRequest request;
				ByteBuffer targetBuffer;
				// Reads queued but not yet collected; it carries over across stop and start so old
				// completions can be drained.
				int inRequest = 0; 
				while (!m_fExitDumpThread)
				{
					//wait for start
					synchronized (m_fStartDumpSync){
						// Blocks only while stopped. StartDump and ExitDump set their flag and
						// notify under the same lock, so the wake-up cannot be missed between the
						// check and the wait.
						if (m_fStopDump && !m_fExitDumpThread)
							m_fStartDumpSync.wait();
					}
					if (m_fExitDumpThread)
						break;
					
					//may have request in request queue, clear them
					while (inRequest != 0){
						
						// Collects completions left from the previous run before the buffers are
						// reset; requestWait blocks until some request on the connection
						// completes.
						synchronized(m_Sync){
							
							request = null;
							targetBuffer = null;
							if (m_TunerType == TUNER_TYPE_DVBT)
							{
								request = com.elroren.Receiver.cmd.connection.requestWait();
							}
							
							if (m_TunerType == TUNER_TYPE_ISDBT)
							{
								request = com.jallalin.Receiver.cmd.connection.requestWait();
							}
							
							if (request == null){
								continue;
							}
							
							targetBuffer = (ByteBuffer)request.getClientData();
							
							int index = -1;
							for (int i = 0; i < m_DataBuffer.length; i ++){
								if (targetBuffer == m_DataBuffer[i]){
									index = i;
									break;
								}
							}

							if (index != -1){
								inRequest --;
							}
						}
					}
					
					m_fDropFrame = true;
					//remove all buffer at first
					ResetBufferState();
					
					//running state, wait for buffer
					while (!m_fStopDump)
					{
						//check lock state firstly
						if (!m_LockState){
							// Polls every 10 ms until Tune or CheckLock reports lock.
							Thread.sleep(10);
							continue;
						}
						
						//queue every empty buffer as a read request
						while (m_EmptyList.size() != 0){
							
							targetBuffer = m_EmptyList.remove(0);
							
							if (targetBuffer == null){
								break;
							}
							
							int index = -1;
							
							for (int i = 0; i < m_DataBuffer.length; i ++){
								if (targetBuffer == m_DataBuffer[i]){
									index = i;
									break;
								}
							}
							
							if (index != -1){
	                                synchronized (m_Sync) {
									// Queued under m_Sync so queuing and waiting on the shared
									// connection never interleave; each read asks for a full
									// 15040-byte buffer.
									m_request[index].queue(targetBuffer, size);
									inRequest ++;
	                                }
								}
						}
						
						//check queue request whether exist.
						if (inRequest == 0){
							// No read could be queued, so it waits 10 ms and starts the pass
							// again.
							Thread.sleep(10);
							continue;
						}

						//search to free request
						while (!m_fStopDump)
						{
							int index = -1;
							targetBuffer = null;
							request = null;
							
							//for sync
							synchronized(m_Sync){
								if (m_TunerType == TUNER_TYPE_DVBT)
								{
									request = com.elroren.Receiver.cmd.connection.requestWait();
								}
								
								if (m_TunerType == TUNER_TYPE_ISDBT)
								{
									request = com.jallalin.Receiver.cmd.connection.requestWait();
								}
								
								if (request == null){
									continue;
								}
								//search
								targetBuffer = (ByteBuffer)request.getClientData();
								
								for (int i = 0; i < m_DataBuffer.length; i ++){
									if (targetBuffer == m_DataBuffer[i]){
										index = i;
										break;
									}
								}
								
								// A completion whose client data is none of the ten buffers is
								// skipped and not counted.
								if (index == -1){
									continue;
								}
								
								inRequest --;
							}
							
							//final part
							if (!m_fStopDump)
							{
								// One completed buffer per pass is handled, then the outer loop
								// queues empty buffers again.
								if (m_fDropFrame){
									m_EmptyList.add(targetBuffer);
									m_fDropFrame = false;
								}
								else{
									m_ReadyList.add(targetBuffer);
								}
	
								break;
							}
						}
					}
				}
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			
		}
	}
	
	public boolean SetPIDFilter(int[] pid){
		
		if (!checkInit()){
			return false;
		}
		
		// More than 32 PIDs is refused before anything is changed.
		if (pid.length > 32){
			return false;
		}
		
		int count = 0;
		
		for (int i = 0; i < pid.length; i ++){
			
			// count one-segment PIDs (ISDB-T only)
			if (m_TunerType == TUNER_TYPE_ISDBT)
			{
				// PIDs 0x1FC8 to 0x1FCF, eight values, are counted. E.g. {0x1FC8, 0x100} counts 1
				// and turns one-segment mode on, while {0x1FC8, 0x1FC9} counts 2 and selects
				// full-segment mode.
				if ((pid[i] >= 0x1FC8) && (pid[i] < 0x1FD0))
				{
					count ++;
				}
			}
		}
		
		// one-segment mode when exactly one one-segment PID is requested
		if (m_TunerType == TUNER_TYPE_ISDBT)
		{
			setOneSegMode(count == 1);
		}
		
		//clear PID filter at first
		ClearPIDFilter();
		
		// PID i goes into filter slot i, after the table was cleared above.
		for (int i = 0; i < pid.length; i ++){
			if (m_TunerType == TUNER_TYPE_DVBT)
			{
				com.jallalin.Type.Pid thisPid = new com.jallalin.Type.Pid(0,0,0,0,0,0,false,pid[i]);
				com.elroren.Receiver.addPidToFilter(0, i, thisPid);
			}
			
			if (m_TunerType == TUNER_TYPE_ISDBT)
			{
				com.jallalin.Type.Pid thisPid = new com.jallalin.Type.Pid(0,0,0,0,0,0,false,pid[i]);
				com.jallalin.Receiver.addPidToFilter(0, i, thisPid);
			}
		}
		if (m_TunerType == TUNER_TYPE_DVBT)
		{
			// The enable value is applied only after the whole table is loaded.
			com.elroren.Receiver.controlPidFilter(0, m_enablePidFilter);
		}
		if (m_TunerType == TUNER_TYPE_ISDBT)
		{
			com.jallalin.Receiver.controlPidFilter(0, m_enablePidFilter);
		}

		return true;
	}

	/**
	 * Takes effect at the next SetPIDFilter call.
	 */
	public int SetEnablePidFilter(int Enable){
		
		m_enablePidFilter = Enable;
		
		return m_enablePidFilter;
	}
	
	// switch the ISDB-T receiver between one-segment and full-segment mode
	private void setOneSegMode(boolean oneSegMode)
	{
		if (m_TunerType == TUNER_TYPE_ISDBT){
			// The receiver is called only when the mode changes. DeInit resets m_oneSegMode,
			// since the rebooted stick starts in full-segment mode again.
			if (oneSegMode != m_oneSegMode)
			{
				m_oneSegMode = oneSegMode;
				if (m_oneSegMode)
					((com.jallalin.Receiver)m_TunerHandle).setOneSeg(0,1);
				else
					((com.jallalin.Receiver)m_TunerHandle).setOneSeg(0,0);
			}
		}
	}
	
	
	/**
	 * Returns false when not initialized, true otherwise whatever the receiver did.
	 */
	private boolean ClearPIDFilter(){
		if (!checkInit()){
			return false;
		}
		
		if (m_TunerType == TUNER_TYPE_DVBT){
			com.elroren.Receiver.resetPidFilter(0);
		}
		
		if (m_TunerType == TUNER_TYPE_ISDBT){
			com.jallalin.Receiver.resetPidFilter(0);
		}
		
		return true;
	}
}
