/*
 * Feeds notification-opened events to PushReceiver and checks which screen it starts: the startup
 * screen when no globe is running, the globe once MainEarthActivity is up, and nothing for another
 * message type or empty extras. message builds a fixed title and body around the given extras
 * JSON, which carries the type, pano id and heading the receiver reads.
 */
package info.zenberia.worldstreetview;

import static org.junit.Assert.*;

import android.content.Intent;

import cn.jpush.android.api.NotificationMessage;

import info.zenberia.worldstreetview.push.PushReceiver;

import org.junit.Test;

public class PushTest extends AppTestBase {

    static NotificationMessage message(String extras) {
        NotificationMessage message = new NotificationMessage();
        message.notificationTitle = "推荐街景";
        message.notificationContent = "去看看上海外滩";
        message.notificationExtras = extras;
        return message;
    }

    @Test
    public void aStreetViewNotificationOpensStartupWhenTheAppIsNotRunningAndTheGlobeWhenItIs() {
        String extras = "{\"type\":\"streetview\",\"panoId\":\"gTheBund000000000003cc\",\"heading\":45}";
        new PushReceiver().onNotifyMessageOpened(app, message(extras));
        Intent startup = nextStarted();
        assertEquals(StartupActivity.class.getName(), startup.getComponent().getClassName());
        assertEquals("gTheBund000000000003cc", startup.getStringExtra("panoId"));
        // Heading 45 in the JSON becomes a double extra; pitch and zoom, absent from it, come out
        // as 0.0.
        assertEquals(45.0, startup.getDoubleExtra("heading", -1), 0);
        assertEquals(0.0, startup.getDoubleExtra("pitch", -1), 0);
        assertEquals(0.0, startup.getDoubleExtra("zoom", -1), 0);
        // The receiver starts the activity from the application context, which requires a new
        // task.
        assertTrue((startup.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // With the globe launched, the same message goes straight to MainEarthActivity with the
        // pano id.
        launch(MainEarthActivity.class);
        new PushReceiver().onNotifyMessageOpened(app, message(extras));
        Intent globe = nextStarted();
        assertEquals(MainEarthActivity.class.getName(), globe.getComponent().getClassName());
        assertEquals("gTheBund000000000003cc", globe.getStringExtra("panoId"));

        new PushReceiver().onNotifyMessageOpened(app, message("{\"type\":\"news\"}"));
        new PushReceiver().onNotifyMessageOpened(app, message(""));
        // Both the news type and empty extras start nothing, so no intent is queued.
        assertNull(nextStarted());
    }
}
