// Stand-in for SecVerify, a one-key mobile sign-in service that is not rebuilt: the pre-verify step.
package com.mob.secverify;

import com.mob.secverify.common.exception.VerifyException;

public interface PreVerifyCallback {
    void onComplete(Void data);

    void onFailure(VerifyException exception);
}
