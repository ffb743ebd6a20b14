/*
 * Declares a bare service whose onBind returns null, so binding to it yields no interface.
 */
package info.zenberia.worldstreetview.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.Nullable;

public class PushService extends Service {
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
