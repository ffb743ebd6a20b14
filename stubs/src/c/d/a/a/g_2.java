// Stand-in for the reader of the channel an app package was built for (a shrinker's name). This
// package carries no channel, so it answers null, as such a reader does then.
package c.d.a.a;

import android.content.Context;

public class g_2 {
    public static String b(Context context) {
        return null;
    }
}
