/*
 * Keeps one shared list of StateReceiver listeners and turns system broadcasts into tuner state
 * events for them. The first registerReceiver call installs mUsbReceiver on the application
 * context, for USB detach and/or Wi-Fi network state depending on the tuner-type checks. When a
 * USB detach or a Wi-Fi disconnect is seen, every listener gets TUNER_DETACHED. Removing the last
 * listener unregisters the system receiver and drops the stored context.
 */
package velrobex.pctv.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.soldalio.itetuner.Bridge;

import java.util.ArrayList;

public class StateManager
{
	private static final String TAG = "ITEBridge";

	private Context m_context;
	private static final String ITETUNER = "ITE";
	private static final String SIANOMERONWIFITUNER = "SianoMeronWiFi";
	/**
	 * Listeners to notify. registerReceiver keeps out duplicates, and whether this list is empty
	 * decides when the system receiver is installed or removed.
	 */
	private ArrayList<StateReceiver> m_receiver;


	/**
	 * Created eagerly when the class loads; getStateManager always returns this one instance.
	 */
	static StateManager m_Instance = new StateManager();


	private StateManager()
	{
		m_receiver = new ArrayList<StateReceiver>();
	}


	public static StateManager getStateManager()
	{
		return m_Instance;
	}

	/* tuner type checks select which system events are handled */
	private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver()
	{

		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action))
			{
			if (SIANOMERONWIFITUNER.contains(ITETUNER))
			{
				if (Bridge.getBridge().IsAttached())
				{
					Bridge.getBridge().SetDetach();

					// Loops over a copy, so a listener that unregisters inside onReceive does not
					// modify the list being iterated.
					for (StateReceiver receiver : new ArrayList<StateReceiver>(m_receiver))
					{
						receiver.onReceive(m_context, StateReceiver.TUNER_DETACHED);
					}

				}

			}
			}
			
			if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action))
			{
				if (SIANOMERONWIFITUNER.contains(SIANOMERONWIFITUNER))
				{
					NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
					// Only the DISCONNECTED state notifies listeners; connecting and connected
					// states are ignored.
					if(networkInfo.getState().equals(NetworkInfo.State.DISCONNECTED)){
						for (StateReceiver receiver : new ArrayList<StateReceiver>(m_receiver))
						{
							receiver.onReceive(m_context, StateReceiver.TUNER_DETACHED);
						}
					}
				}
			}
		}
	};

	public void registerReceiver(Context ctx, StateReceiver receiver)
	{
		// The application context, the same for every caller, so unregisterReceiver drops the
		// system broadcast from the context that registered it.
		m_context = ctx.getApplicationContext();
		
		// The system receiver is registered only when the first listener arrives; later calls just
		// add to the list.
		if (m_receiver.size() == 0)
		{
			if (SIANOMERONWIFITUNER.contains(ITETUNER))
			{

				{
					IntentFilter detachedFilter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED);

					m_context.registerReceiver(mUsbReceiver, detachedFilter);
				}


			}
			
			if (SIANOMERONWIFITUNER.contains(SIANOMERONWIFITUNER))
			{
				{
					IntentFilter detachedFilter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
					m_context.registerReceiver(mUsbReceiver, detachedFilter);
				}
			}
	

		}

		// A listener already in the list is not added twice, so one unregisterReceiver call fully
		// removes it.
		if (!m_receiver.contains(receiver))
		{
			m_receiver.add(receiver);
		}

	}

	public void unregisterReceiver(StateReceiver receiver)
	{
		if (m_receiver.contains(receiver))
		{
			m_receiver.remove(receiver);
		}


		// The null check skips the system unregister when nothing was registered, or it was
		// already removed.
		if ((m_context != null) && (m_receiver.size() == 0))
		{
				m_context.unregisterReceiver(mUsbReceiver);
				m_context = null;
		}
	}

}
