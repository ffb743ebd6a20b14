// Stand-in for ShareSDK, a sign-in service that is not rebuilt: the name of the Wechat platform.
package cn.sharesdk.wechat.friends;

public class Wechat {
    public static final String NAME = "Wechat";
}
