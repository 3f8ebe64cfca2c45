/*
 * Welcome screen with Done, which finishes it, and Next, which opens ScanPrepareActivity. While
 * resumed it holds a no-op StateReceiver registration with StateManager, which keeps
 * StateManager's system receiver installed. If local mode is set when it resumes, it finishes
 * instead. BACK exits the whole app.
 */
package velrobex.pctv.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

public class WelcomeActivity extends Activity
{
	private static final String TAG="WelocmeActivity";
	private Button mDoneBtn;
	private Button mNextBtn;
	
	/**
	 * Ignores every event; its registration only keeps StateManager's listener list non-empty
	 * while this screen is in front.
	 */
	private StateReceiver mStateReceiver = new StateReceiver()	{
		public void onReceive(Context context, int event) {
		}
	};
	
	public View.OnClickListener doneBtnListener = new View.OnClickListener(){
			public void onClick(View v){
				finish();
			}
		};
		
	public View.OnClickListener nextBtnListener = new View.OnClickListener(){
			public void onClick(View v){
					Intent intent=new Intent(WelcomeActivity.this, ScanPrepareActivity.class);
					startActivity(intent);
			}
		};
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		((SysApplication)getApplication()).addActivity(this);
		setContentView(R.layout.welcome);
		initUI();
		Log.i(TAG, "+++++++++++++++++++++++++onCreate");
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// In local mode the screen closes without registering. The onPause unregister then finds
		// nothing to remove and only removes the system receiver if no other listener is left.
		if (((SysApplication) this.getApplication()).localMode()) {
			finish();
		} else {
			StateManager.getStateManager().registerReceiver(this, mStateReceiver);
		}
	}
	
	@Override
	protected void onPause()	{
		StateManager.getStateManager().unregisterReceiver(mStateReceiver);
		super.onPause();
	}
	
	private void initUI(){
		mDoneBtn = (Button)findViewById (R.id.done_btn);
		mNextBtn = (Button)findViewById (R.id.next_btn);
		
		// The null checks let the layout leave out either button.
		if (mDoneBtn!=null){
			mDoneBtn.setOnClickListener(doneBtnListener);
		}
		if (mNextBtn!=null){
			mNextBtn.setOnClickListener(nextBtnListener);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
    {
		boolean bDone = false;

        // Only the first press triggers exit, not the auto-repeat events of a held key.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0))
        {
            ((SysApplication) getApplication()).exit();
            bDone = true;
        }
        else
        {
            bDone = super.onKeyDown(keyCode, event);
        }

        return bDone;
    }
	
	@Override
	protected void onDestroy()	{
		super.onDestroy();
		((SysApplication)getApplication()).removeActivity(this);
	}
}
