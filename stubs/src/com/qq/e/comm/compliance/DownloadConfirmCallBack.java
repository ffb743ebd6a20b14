// Stand-in for the GDT ad SDK, an ad service that is not rebuilt: the answer to a download prompt.
package com.qq.e.comm.compliance;

public interface DownloadConfirmCallBack {
    void onConfirm();

    void onCancel();
}
