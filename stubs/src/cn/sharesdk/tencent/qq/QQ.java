// Stand-in for ShareSDK, a sign-in service that is not rebuilt: the name of the QQ platform.
package cn.sharesdk.tencent.qq;

public class QQ {
    public static final String NAME = "QQ";
}
