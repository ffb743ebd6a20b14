package info.zenberia.worldstreetview.network;

import android.content.Context;
import android.provider.Settings;

import info.zenberia.worldstreetview.config.Preferences;

import java.util.UUID;

public class DeviceIdHelper {
	/**
	 * The device's Android id; a device without one gets an id made once and kept in the
	 * preferences, so the value is never null.
	 */
	public static String getDeviceId(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (id == null || id.isEmpty()) {
			id = Preferences.getPref(context, "DEVICE_ID");
			if (id == null) {
				id = UUID.randomUUID().toString();
				Preferences.putPref(context, "DEVICE_ID", id);
			}
		}
		return id;
	}
}
