// Stand-in for ShareSDK, a sign-in service that is not rebuilt: the account a platform signed in.
package cn.sharesdk.framework;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the given account fields and exports them as JSON: userID, nickname, icon.
 */
public class PlatformDb {
    private final String userId;
    private final String userName;
    private final String userIcon;

    PlatformDb(String userId, String userName, String userIcon) {
        this.userId = userId;
        this.userName = userName;
        this.userIcon = userIcon;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserIcon() {
        return userIcon;
    }

    public String exportData() {
        try {
            return new JSONObject().put("userID", userId).put("nickname", userName).put("icon", userIcon).toString();
        } catch (JSONException e) {
            return "{}";
        }
    }
}
