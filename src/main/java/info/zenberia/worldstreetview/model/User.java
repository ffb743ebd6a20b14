/*
 * Mutable holder of one user's profile text, five counters, token, numeric id and VIP expiry
 * value, read and written only through plain getters and setters.
 */
package info.zenberia.worldstreetview.model;

/**
 * Until a setter runs, fields keep Java defaults: null for the four strings, zero for the counts,
 * uid and vipExpireTime.
 */
public class User {
    private String avatar;
    /**
     * Counters accept any int, including negatives, since setters store values unchanged.
     */
    private int favCount;
    private int followCount;
    private int followerCount;
    private int historyCount;
    private String nickName;
    private String remark;
    private int submitCount;
    private String token;
    private int uid;
    /**
     * Held as a long, so a zero here cannot tell "never set" from an explicit zero.
     */
    private long vipExpireTime;

    public String getAvatar() {
        return this.avatar;
    }

    public int getFavCount() {
        return this.favCount;
    }

    public int getFollowCount() {
        return this.followCount;
    }

    public int getFollowerCount() {
        return this.followerCount;
    }

    public int getHistoryCount() {
        return this.historyCount;
    }

    public String getNickName() {
        return this.nickName;
    }

    public String getRemark() {
        return this.remark;
    }

    public int getSubmitCount() {
        return this.submitCount;
    }

    public String getToken() {
        return this.token;
    }

    public int getUid() {
        return this.uid;
    }

    public long getVipExpireTime() {
        return this.vipExpireTime;
    }

    /**
     * Setters overwrite in place with no validation; passing null clears a string field.
     */
    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setFavCount(int favCount) {
        this.favCount = favCount;
    }

    public void setFollowCount(int followCount) {
        this.followCount = followCount;
    }

    public void setFollowerCount(int followerCount) {
        this.followerCount = followerCount;
    }

    public void setHistoryCount(int historyCount) {
        this.historyCount = historyCount;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setSubmitCount(int submitCount) {
        this.submitCount = submitCount;
    }

    /**
     * getToken returns null until this runs.
     */
    public void setToken(String token) {
        this.token = token;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public void setVipExpireTime(long vipExpireTime) {
        this.vipExpireTime = vipExpireTime;
    }
}
