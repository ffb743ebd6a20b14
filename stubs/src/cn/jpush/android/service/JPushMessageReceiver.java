// Stand-in for the JPush push service, which is not rebuilt: the receiver the push service calls
// back when a notification is opened.
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.NotificationMessage;

public abstract class JPushMessageReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }

    public void onNotifyMessageOpened(Context context, NotificationMessage message) {
    }
}
