/*
 * Reads and writes string settings in the private "STREETVIEW" shared-preferences file. getPref
 * returns null for a missing key, and putPref saves with commit, which writes synchronously.
 */
package info.zenberia.worldstreetview.config;

import android.content.Context;
import android.content.SharedPreferences;

public class Preferences {

	public static String getPref(Context context, String key) {
		SharedPreferences settings = context.getSharedPreferences(
				"STREETVIEW", Context.MODE_PRIVATE);
		return settings.getString(key, null);
	}
	
	public static void putPref(Context context,String key,String value){
		SharedPreferences settings = context.getSharedPreferences(
				"STREETVIEW", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(key, value);
		editor.commit();
	}

}
