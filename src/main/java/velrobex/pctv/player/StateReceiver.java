/*
 * Callback base for tuner state codes such as TUNER_DETACHED, sent by StateManager.
 */
package velrobex.pctv.player;

import android.content.Context;

public abstract class StateReceiver
{
	public abstract void onReceive(Context context, int state);

	public static final int TUNER_DETACHED = 0;
}
