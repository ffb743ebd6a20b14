/*
 * Handles a tap on a JPush notification by reading its extras as JSON and, when "type" is
 * "streetview", opening the app on a street-view panorama. The panorama id, optional heading,
 * pitch and zoom, and the notification title and text are copied into one Bundle. That Bundle
 * becomes the intent extras for MainEarthActivity when AppInfo.isAppRunning reports the package
 * running, and for StartupActivity otherwise. Any failure is swallowed, so a bad payload opens
 * nothing.
 */
package info.zenberia.worldstreetview.push;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.jpush.android.api.NotificationMessage;
import cn.jpush.android.service.JPushMessageReceiver;

import info.zenberia.worldstreetview.MainEarthActivity;
import info.zenberia.worldstreetview.StartupActivity;
import info.zenberia.worldstreetview.network.AppInfo;
import info.zenberia.worldstreetview.network.AppState;

import org.json.JSONObject;

public class PushReceiver extends JPushMessageReceiver {

    @Override
    public void onNotifyMessageOpened(Context context, NotificationMessage message) {
        try {

            String extraJson = message.notificationExtras;
            AppState.log("Push Message:" + message.notificationExtras);
            // Null or empty extras skip all handling, so a notification without extras opens no
            // activity here.
            if (extraJson != null && !extraJson.equals("")) {
                Bundle bundle = new Bundle();
                bundle.putString("cn.jpush.android.NOTIFICATION_CONTENT_TITLE", message.notificationTitle);
                bundle.putString("cn.jpush.android.ALERT", message.notificationContent);

                JSONObject jsonObject = new JSONObject(extraJson);
                // getString throws when "type" or "panoId" is absent, which ends handling through
                // the catch below.
                String type = jsonObject.getString("type");
                if (type != null && type.equals("streetview")) {
                    String panoId = jsonObject.getString("panoId");
                    // Each optional value stays 0 when its key is absent, e.g.
                    // {"type":"streetview","panoId":"p1","pitch":10} gives heading 0, pitch 10,
                    // zoom 0.
                    double heading = 0;
                    if (jsonObject.has("heading")) {
                        heading = jsonObject.getDouble("heading");
                    }
                    double pitch = 0;
                    if (jsonObject.has("pitch")) {
                        pitch = jsonObject.getDouble("pitch");
                    }
                    double zoom = 0;
                    if (jsonObject.has("zoom")) {
                        zoom = jsonObject.getDouble("zoom");
                    }

                    bundle.putString("panoId", panoId);
                    bundle.putDouble("heading", heading);
                    bundle.putDouble("pitch", pitch);
                    bundle.putDouble("zoom", zoom);

                    // Both branches pass the same extras; only the target activity depends on
                    // AppInfo.isAppRunning.
                    if (AppInfo.isAppRunning(context, "info.zenberia.worldstreetview")) {
                        Intent intent = new Intent(context, MainEarthActivity.class);
                        intent.putExtras(bundle);
                        // NEW_TASK is required to start an activity from a non-activity context
                        // such as this receiver's.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    } else {
                        Intent intent = new Intent(context, StartupActivity.class);
                        intent.putExtras(bundle);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }

                }
            }
        } catch (Throwable ignored) {

        }
    }
}
