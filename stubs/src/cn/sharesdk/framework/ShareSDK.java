// Stand-in for ShareSDK, a sign-in service that is not rebuilt: hands out a platform by name.
package cn.sharesdk.framework;

public class ShareSDK {
    public static Platform getPlatform(String name) {
        return new Platform(name);
    }
}
