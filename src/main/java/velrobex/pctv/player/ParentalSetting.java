/*
 * Reads and writes parental-control settings: a password, an unblock flag, an age and three
 * content-block flags. The instance holds no state; every accessor goes to the default
 * SharedPreferences of the given context, and every setter writes synchronously with commit, so a
 * value set through one context reads back through any other context of the same app.
 */
package velrobex.pctv.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class ParentalSetting {

	private static ParentalSetting instance = null;
    /**
     * Preference keys; renaming one leaves values stored under the old key unread.
     */
    static final String mParentalCtrlKey_password = "parentalpassword";
	static final String mParentalCtrlKey_unblock = "parentalunblock";
	static final String mParentalCtrlKey_age = "parentalage";
	static final String mParentalCtrlKey_sex = "parentalsex";
	static final String mParentalCtrlKey_drugs = "parentaldrugs";
	static final String mParentalCtrlKey_violence = "parentalviolence";

	
    
	private ParentalSetting() {
	}
	
    /**
     * Lazy singleton; synchronized so two threads cannot create separate instances.
     */
    public synchronized static ParentalSetting getInstance() {
        if (instance == null) {
        	instance = new ParentalSetting();
        }
        return instance;
    }
    
    public String getPassword(Context context){
    	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // An empty string means no password has been stored.
        return pref.getString(mParentalCtrlKey_password, "");
    }
    
    public void setPassword(Context context, String strPassword){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(mParentalCtrlKey_password, strPassword);
		editor.commit();
	}
    
    /**
     * Boxed Boolean, though never null here: a missing key reads as false.
     */
    public Boolean getUnblock(Context context){
		return getBoolean(mParentalCtrlKey_unblock, context);
    }
	
	public void setUnblock(Context context, boolean unblock){
		setBoolean(mParentalCtrlKey_unblock, unblock, context);
	}
	
	public int getAge(Context context){
			
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			
	        // Age is stored with putLong and narrowed to int on read; a missing value reads as 0.
	        return (int) pref.getLong(mParentalCtrlKey_age, 0);
		}
		
		public void setAge(Context context, int age){
			
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = pref.edit();
			editor.putLong(mParentalCtrlKey_age, age);
			editor.commit();
		}
		
		public boolean getBlockSex(Context context){
			return getBoolean(mParentalCtrlKey_sex, context);
		}
		
		public void setBlockSex(Context context, boolean block){	
			setBoolean(mParentalCtrlKey_sex, block, context);
		}
		
		public boolean getBlockDrugs(Context context){
			
			return getBoolean(mParentalCtrlKey_drugs, context);
		}
		
		public void setBlockDrugs(Context context, boolean block){
			
			setBoolean(mParentalCtrlKey_drugs, block, context);
		}
		
		public boolean getBlockViolence(Context context){
			
			return getBoolean(mParentalCtrlKey_violence, context);
			
		}
		
		public void setBlockViolence(Context context, boolean block){
			setBoolean(mParentalCtrlKey_violence, block, context);
			
		}
		
		/**
		 * Shared by all boolean settings; commit blocks until the write reaches storage.
		 */
		private void setBoolean(String key, boolean value, Context context){
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = pref.edit();
			editor.putBoolean(key, value);
			editor.commit();
		}
		
		/**
		 * Unset flags read as false, so every block starts off.
		 */
		private Boolean getBoolean(String key, Context context){
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			return pref.getBoolean(key, false);
		}
}
