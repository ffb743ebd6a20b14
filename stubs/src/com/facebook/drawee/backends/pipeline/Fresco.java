// Stand-in for Fresco's image pipeline: nothing in the app displays through it, so starting it
// does nothing.
package com.facebook.drawee.backends.pipeline;

import android.content.Context;

public class Fresco {
    public static void initialize(Context context) {
    }
}
