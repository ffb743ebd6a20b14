// Stand-in for the Alibaba feedback service, which is not rebuilt: opening it only says so.
package com.alibaba.sdk.android.feedback.impl;

import android.app.Application;
import android.widget.Toast;

public class FeedbackAPI {
    private static Application application;

    public static void init(Application app, String appKey, String appSecret) {
        application = app;
    }

    public static void openFeedbackActivity() {
        Toast.makeText(application, "意见反馈", Toast.LENGTH_SHORT).show();
    }
}
