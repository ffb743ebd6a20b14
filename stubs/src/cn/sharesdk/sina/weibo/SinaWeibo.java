// Stand-in for ShareSDK, a sign-in service that is not rebuilt: the name of the SinaWeibo platform.
package cn.sharesdk.sina.weibo;

public class SinaWeibo {
    public static final String NAME = "SinaWeibo";
}
