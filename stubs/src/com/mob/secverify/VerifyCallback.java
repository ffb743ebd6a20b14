// Stand-in for SecVerify, a one-key mobile sign-in service that is not rebuilt: the verify step.
package com.mob.secverify;

import com.mob.secverify.common.exception.VerifyException;
import com.mob.secverify.datatype.VerifyResult;

public interface VerifyCallback {
    void onComplete(VerifyResult data);

    void onFailure(VerifyException exception);

    void onOtherLogin();

    void onUserCanceled();
}
