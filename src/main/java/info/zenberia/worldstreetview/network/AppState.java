/*
 * Keeps process-wide static state: the logged-in User, a device id, an ads flag and an optional
 * TextView that receives log lines. The user is stored in PrefsStore under "LOGIN_USER", and
 * currentUser mirrors whatever was last loaded, saved or cleared.
 */
package info.zenberia.worldstreetview.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import info.zenberia.worldstreetview.model.User;

import java.util.Random;

public class AppState {
	public static User currentUser;
	public static String deviceId;
	public static boolean adsEnabled = true;
	
	public static TextView statusView = null;
	private final static Handler handler = new Handler(Looper.getMainLooper());
	
	
	/**
	 * Reloads from storage on every call and overwrites currentUser, so a missing or unparsable
	 * entry sets it to null.
	 */
	public static User getLoginUser(Context context){
		AppState.currentUser = PrefsStore.load(context, "LOGIN_USER", User.class);
		return currentUser;
	}
	public static boolean isLoggedIn(Context context){
		return getLoginUser(context)!=null;
	}
	public static void log(String message){
		writeLog("StreetView", message);
	}
	public static void logout(Context context){
		PrefsStore.remove(context, "LOGIN_USER");
		currentUser = null;
	}
	/**
	 * Returns true with about rate as its probability. nextInt(100) gives 0 to 99, so a rate of
	 * 0.25 passes for 25 of the 100 values. Rates of 1 or more always pass, while rates below 0.01
	 * and negative rates never do.
	 */
	public static boolean rollChance(double rate){
		if(rate==0){
			return false;
		}
		Random random = new Random();
		int x = random.nextInt(100) ;
		if(x < (int)(rate*100)){
			return true;
		}
		return false;
		
	}
	public static void saveLoginUser(Context context,User user){
		PrefsStore.save(context, "LOGIN_USER", user);
		AppState.currentUser = user;
	}
	
	// Called from worker threads too, so each line is appended through the main-looper handler.
	public static void writeLog(String tag,String msg){
		final TextView view = statusView;
		if(view != null){
			handler.post(() -> view.append("\n" + tag + ": " + msg));
		}
	}
}
