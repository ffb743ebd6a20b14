// Stand-in for SecVerify, a one-key mobile sign-in service that is not rebuilt: both steps
// complete on the main thread, verify with the stand-in's own number on its operator.
package com.mob.secverify;

import android.os.Handler;
import android.os.Looper;

import com.mob.secverify.datatype.VerifyResult;

public class SecVerify {
    private static final Handler handler = new Handler(Looper.getMainLooper());

    public static void preVerify(PreVerifyCallback callback) {
        handler.post(() -> callback.onComplete(null));
    }

    public static void verify(VerifyCallback callback) {
        handler.post(() -> callback.onComplete(new VerifyResult("stand-in-op-token", "stand-in-number-token", "CMCC")));
    }
}
