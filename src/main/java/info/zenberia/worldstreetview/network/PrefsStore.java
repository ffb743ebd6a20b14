/*
 * Stores objects as Gson JSON strings in the private SharedPreferences file "data", one string per
 * key. load returns null both for a missing key and for JSON that cannot be read as clazz, so
 * callers cannot tell the two apart. save and remove use commit, which writes before returning.
 */
package info.zenberia.worldstreetview.network;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

public class PrefsStore {
	
	public static<T> T load(Context context,String key,Class<T> clazz){
		SharedPreferences preferences = context.getSharedPreferences("data", Context.MODE_PRIVATE);
		String v = preferences.getString(key, null);
		if(v==null){
			return null;
		}
		Gson gson = new Gson();
		try {
			return gson.fromJson(v,clazz);
			
		} catch (Exception e) {
			return null;
		}
		
	}
	public static void remove(Context context,String key){
		SharedPreferences preferences = context.getSharedPreferences("data", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.remove(key);
		editor.commit();
	}
	
	public static void save(Context context,String key,Object data){
		Gson gson = new Gson();
		String v = gson.toJson(data);
		SharedPreferences preferences = context.getSharedPreferences("data", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(key, v);
		editor.commit();
	}
	
	

}
