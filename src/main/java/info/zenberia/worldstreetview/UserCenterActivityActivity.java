/*
 * Runs the user-center screen. It signs the user in through WeChat, Weibo or QQ authorization, or
 * through carrier one-tap phone verification, trades that result with StreetViewApi for a session
 * token, turns the token into a User stored through AppState, and then swaps the logged-in and
 * logged-out panels. Each server call runs on a new background thread and posts its outcome back
 * with runOnUiThread, because views and the progress HUD may only be touched on the UI thread.
 * onCreate binds views and listeners and then draws the stored state before asking the server for
 * a fresh copy. Logout and account cancellation clear AppState only after their server call
 * returns. The screen also opens the history and favourite lists and passes a chosen panorama back
 * to its own caller.
 */
package info.zenberia.worldstreetview;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;


import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.alibaba.sdk.android.feedback.impl.FeedbackAPI;
import com.bigkoo.svprogresshud.SVProgressHUD;
import com.mob.secverify.PreVerifyCallback;
import com.mob.secverify.SecVerify;
import com.mob.secverify.VerifyCallback;
import com.mob.secverify.common.exception.VerifyException;
import com.mob.secverify.datatype.VerifyResult;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import info.zenberia.worldstreetview.model.User;
import info.zenberia.worldstreetview.network.AppInfo;
import info.zenberia.worldstreetview.network.AppState;
import info.zenberia.worldstreetview.network.StreetViewApi;
import info.zenberia.worldstreetview.network.StreetViewException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;

/**
 * View fields are looked up once in onCreate, and refreshUserView reads them, so nothing may call
 * it before onCreate has bound them.
 */
public class UserCenterActivityActivity extends  BaseAppCompatActivity {

    /**
     * Shared HUD for the install checks and the whole phone flow; other operations create their
     * own local SVProgressHUD, so dismissing one of those never clears this one.
     */
    private SVProgressHUD progressHud;

    private ImageButton wechatLoginButton;
    private ImageButton weiboLoginButton;
    private ImageButton qqLoginButton;
    private Button mobileLoginButton;

    /**
     * refreshUserView keeps exactly one of these two panels visible, based on AppState.isLoggedIn.
     */
    private View loggedOutView;
    private View loggedInView;
    private ImageButton editUserInfoButton;
    private Button logoutButton;

    private View rateView;
    private View feedbackView;
    private TextView versionText;

    private TextView historyCountView;
    private TextView favCountView;
    private TextView historyEntryView;
    private TextView favEntryView;

    private CheckBox agreementCheckBox;
    private TextView agreementText;

    /**
     * Carries the same clickable agreement text as agreementText, but is shown only while a user
     * is logged in.
     */
    private TextView secondAgreementText;

    /**
     * Shown only while logged in; onCreate sets it first and refreshUserView sets it on every
     * redraw.
     */
    private View cancelAccountView;



    /**
     * Starts ShareSDK authorization for the named platform. On completion it reads the platform
     * profile, sends it with platformType to StreetViewApi.loginUser on a background thread, and
     * hands the returned session token to loginWithToken, which fetches and stores the User.
     * Cancel and error callbacks only show a status on this method's own HUD.
     */
    private void loginWithPlatform(String platformName, final int platformType) {
        final SVProgressHUD  progressHudDialog = new SVProgressHUD(this);
        Platform sharedPlatform = ShareSDK.getPlatform(platformName);

        // The listener is attached before authorize() runs, since the authorization results arrive
        // only through these callbacks.
        sharedPlatform.setPlatformActionListener(new PlatformActionListener() {

            @Override
            public void onCancel(Platform platform, int i) {

                progressHudDialog.dismissImmediately();
                progressHudDialog.showErrorWithStatus("取消授权");
            }

            @Override
            public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {

                progressHudDialog.dismissImmediately();
                // After a completed authorization the PlatformDb holds the user's name, id and
                // avatar URL, which become the loginUser arguments.
                PlatformDb platDB= platform.getDb();
                final String name = platDB.getUserName();
                final String uid= platDB.getUserId();
                final  String icon= platDB.getUserIcon();

                // exportData is sent to the server as the extra argument of loginUser. It holds the
                // platform's tokens and user id, so the log names only the platform.
                final String extra =  platDB.exportData();
                AppState.writeLog("StreetView", "Export:" + platform.getName());

                // The login request is network I/O, so it runs off the UI thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            String token = StreetViewApi.loginUser(platformType, uid, name, icon, "", extra);
                            // A null token is turned into a StreetViewException so that a null
                            // reply and a server error both reach the single catch block and its
                            // error message.
                            if (token == null) {
                                throw new StreetViewException(-1, "用户登录失败");
                            }
                            // loginWithToken builds a HUD and starts work that touches views, so
                            // it is called back on the UI thread.
                            UserCenterActivityActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressHudDialog.dismissImmediately();
                                    loginWithToken(token);
                                }
                            });
                        } catch (StreetViewException e) {

                            UserCenterActivityActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressHudDialog.showErrorWithStatus("用户登录失败：" + e.getMessage());
                                }
                            });
                        }
                    }
                }).start();


            }

            @Override
            public void onError(Platform platform, int i, Throwable throwable) {
                progressHudDialog.dismissImmediately();
                progressHudDialog.showErrorWithStatus("授权发送错误，请重试");
            }
        });

        // Triggers the platform login UI; this method returns at once and the listener does the
        // rest.
        sharedPlatform.authorize();


    }

    /**
     * Checks that the client app is present before authorizing and reports a missing app on the
     * shared HUD; 997 is passed unchanged as platformType to loginUser.
     */
    private void loginWithWechat() {
        if (!AppInfo.isWechatInstalled(this)) {
            progressHud.showErrorWithStatus("未安装微信客户端，请先安装微信客户端");
            return ;
        }

        loginWithPlatform(Wechat.NAME, 997);
    }

    /**
     * Same install check as WeChat, with 1 as the platformType sent to loginUser.
     */
    private void loginWithWeibo() {

        if (!AppInfo.isWeiboInstalled(this)) {
            progressHud.showErrorWithStatus("未安装微博客户端，请先安装微博客户端");
            return ;
        }

        loginWithPlatform(SinaWeibo.NAME, 1);
    }

    /**
     * Fetches the latest profile for the stored token. It does nothing when no user is stored. On
     * success it saves the new User and redraws; a null reply only closes the HUD and keeps the
     * stored copy. Any StreetViewException is handled as a dead session: it calls logout(), which
     * still finds the stored user and so signs out on the server and locally.
     */
    private void refreshUserInfo() {

        final User currentUser = AppState.getLoginUser(this);
        if (currentUser == null) {
            return;
        }

        final SVProgressHUD  progressHudDialog = new SVProgressHUD(this);
        progressHudDialog.showWithStatus("加载中...");

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {


                    final User user = StreetViewApi.getUserByToken(currentUser.getToken());
                    UserCenterActivityActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressHudDialog.dismissImmediately();
                            if (user != null) {
                                // Saving before refreshUserView matters, since refreshUserView
                                // reads the user back from AppState rather than from this
                                // variable.
                                AppState.saveLoginUser(UserCenterActivityActivity.this, user);
                                refreshUserView();
                            }
                        }
                    });
                } catch (StreetViewException e) {
                    e.printStackTrace();

                    UserCenterActivityActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressHudDialog.dismissImmediately();
                            logout(); //just logout
                        }
                    });
                }
            }
        }).start();


    }

    /**
     * Signs out on the server with the stored token and then clears the local login. It refuses
     * with a status message when no user is stored. Local state is cleared on the UI thread after
     * the server call returns, and no outcome of that call is inspected.
     */
    private void logout() {

        final SVProgressHUD  progressHudDialog = new SVProgressHUD(this);
        final User  currentUser = AppState.getLoginUser(this);
        if (currentUser == null) {
            progressHudDialog.showErrorWithStatus("用户尚未登录");
            return;
        }

        progressHudDialog.showWithStatus("请稍候...");

        new Thread(new Runnable() {
            @Override
            public void run() {
                StreetViewApi.logout(currentUser.getToken());

                UserCenterActivityActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // AppState is cleared before refreshUserView runs, so the redraw sees the
                        // logged-out state.
                        AppState.logout(UserCenterActivityActivity.this);
                        progressHudDialog.dismissImmediately();
                        refreshUserView();
                    }
                });
            }
        }).start();
    }

    /**
     * Redraws the panels from AppState. Logged out: only the login panel is shown, and logout, the
     * second agreement text and account cancellation are hidden. Logged in: it fills avatar,
     * nickname, remark and both counts from the stored User. Must run on the UI thread.
     */
    private void refreshUserView() {

        if (!AppState.isLoggedIn(this)) {
            this.loggedOutView.setVisibility(View.VISIBLE);
            this.loggedInView.setVisibility(View.GONE);
            this.logoutButton.setVisibility(View.GONE);
            this.secondAgreementText.setVisibility(View.GONE);
            this.cancelAccountView.setVisibility(View.GONE);

        } else {
            this.loggedOutView.setVisibility(View.GONE);
            this.loggedInView.setVisibility(View.VISIBLE);
            this.logoutButton.setVisibility(View.VISIBLE);
            this.cancelAccountView.setVisibility(View.VISIBLE);
            User user =   AppState.getLoginUser(this);

            ImageView avator = (ImageView)findViewById(R.id.avator);
            // Clipping to the outline makes the avatar follow the shape of the view's background
            // outline, for example a round one.
            avator.setClipToOutline(true);

            TextView nickNameText = (TextView)findViewById(R.id.nickname);
            TextView  remarkText = (TextView)findViewById(R.id.remark) ;
            nickNameText.setText(user.getNickName());
            remarkText.setText(user.getRemark());

            // ImageLoader fetches the avatar URL in the background and sets the bitmap when it
            // arrives.
            ImageLoader.getInstance().displayImage(user.getAvatar(), avator);
            // These ids are the same views held in favCountView and historyCountView.
            TextView favLabel =  (TextView)findViewById(R.id.fav_count);
            TextView historyLabel =  (TextView)findViewById(R.id.history_count);

            // Concatenating with an empty string passes a String; an int argument to setText would
            // be taken as a string resource id.
            favLabel.setText("" + user.getFavCount());
            historyLabel.setText("" + user.getHistoryCount());

            //隐私条款
            secondAgreementText.setVisibility(View.VISIBLE);

        }
    }
    /**
     * Deletes the account on the server and then logs out locally. It is reached only after the
     * two confirmation dialogs in onCreate and refuses when no user is stored.
     * StreetViewApi.unregister is called with no arguments, and local state is cleared after it
     * returns.
     */
    private void cancelAccount() {

        final SVProgressHUD  progressHudDialog = new SVProgressHUD(this);

        final User currentUser = AppState.getLoginUser(this);
        if (currentUser == null) {
            progressHudDialog.showErrorWithStatus("用户尚未登录");
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                StreetViewApi.unregister();

                UserCenterActivityActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppState.logout(UserCenterActivityActivity.this);
                        progressHudDialog.dismissImmediately();
                        refreshUserView();
                    }
                });
            }
        }).start();

    }

    /**
     * Turns a session token into a User. The first runnable posted from the thread dismisses the
     * loading HUD, so the status shows only briefly, while the request continues. A null User is
     * thrown as an error so both failure paths show one message on this HUD. On success the User
     * is saved from the background thread before the UI redraw is posted, so refreshUserView sees
     * it.
     */
    private void loginWithToken(String token) {

        final SVProgressHUD  progressHudDialog = new SVProgressHUD(this);
        progressHudDialog.showWithStatus("登录中 ...");
        new Thread(new Runnable() {
            @Override
            public void run() {

                UserCenterActivityActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressHudDialog.dismissImmediately();
                    }
                });
                try {
                    User user = StreetViewApi.getUserByToken(token);
                    if (user == null) {
                        throw new StreetViewException(-1, "登录失败");
                    }
                    AppState.saveLoginUser(UserCenterActivityActivity.this, user);

                    UserCenterActivityActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshUserView();
                        }
                    });

                } catch (StreetViewException e) {
                    UserCenterActivityActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressHudDialog.showErrorWithStatus("登录错误：" +e.getMessage() );
                        }
                    });
                }
            }
        }).start();

    }

    public static void openAppMarket(Context c)
    {
        try {
            Uri uri = Uri.parse("market://details?id=" + c.getPackageName());
            Intent it = new Intent(Intent.ACTION_VIEW, uri);
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            c.startActivity(it);
        }catch(Exception e)
        {
            Toast.makeText(c, "您的手机没有安装Android应用市场", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }

    }
    /**
     * One-tap phone login: preVerify runs first and, only if it succeeds, verify runs. A completed
     * verify hands its tokens and operator to StreetViewApi.oneKeyLogin on a background thread; a
     * non-null reply is used as a session token for loginWithToken. onFailure and onOtherLogin
     * both end with the same "cannot log in by phone" status; a user cancel just closes the HUD.
     */
    private void loginWithMobile() {



        progressHud.showWithStatus("请稍候...");
        SecVerify.preVerify(new PreVerifyCallback() {
            @Override
            public void onComplete(Void data) {
                // 预取号成功
                SecVerify.verify(new VerifyCallback() {
                    @Override
                    public void onFailure(VerifyException exception) {
                        // 登录失败
                        exception.printStackTrace();
                        progressHud.showErrorWithStatus("目前暂时无法用手机登录，请选择其他登录方式");
                    }

                    @Override
                    public void onOtherLogin() {
                        // 其他登录成功

                        progressHud.showErrorWithStatus("目前暂时无法用手机登录，请选择其他登录方式");

                    }

                    @Override
                    public void onUserCanceled() {
                        // 用户主动取消登录
                        progressHud.dismissImmediately();
                    }

                    @Override
                    public void onComplete(VerifyResult data) {
                        // The three values go unchanged to oneKeyLogin, with an empty string as
                        // its fourth argument.
                        final  String opToken = data.getOpToken();
                        final String token = data.getToken();
                        final  String operator = data.getOperator();

                        // 登录成功
                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                try {
                                    final String userJson = StreetViewApi.oneKeyLogin(token, opToken, operator, "");

                                    UserCenterActivityActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The shared HUD is closed before loginWithToken opens
                                            // its own HUD for the next step.
                                            progressHud.dismissImmediately();
                                            if (userJson != null) {
                                                loginWithToken(userJson);
                                            }
                                            else {
                                                progressHud.showErrorWithStatus("手机登录失败，请重试");
                                            }
                                        }
                                    });
                                } catch (StreetViewException e) {
                                    UserCenterActivityActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            progressHud.showErrorWithStatus(e.getMessage());
                                        }
                                    });
                                }
                            }
                        }).start();



                    }

                });
            }

            // Prefers the underlying cause in the message; concatenating a Throwable uses its
            // toString, which gives the class name followed by the message.
            @Override
            public void onFailure(VerifyException exception) {
                // 预取号失败
                progressHud.dismissImmediately();
                exception.printStackTrace();
                String msg = exception.getMessage();
                Throwable throwable = exception.getCause(); //导致预取号失败的异常
                if (throwable != null) {
                    progressHud.showErrorWithStatus("手机登录失败:" +throwable);
                } else {
                    progressHud.showErrorWithStatus("手机登录失败:" + msg);
                }

            }
        });

    }
    /**
     * Same install check as WeChat and Weibo, with 6 as the platformType sent to loginUser.
     */
    private void loginWithQQ() {


        if (!AppInfo.isQQInstalled(this)) {
            progressHud.showErrorWithStatus("未安装QQ客户端，请先安装QQ客户端");
            return ;
        }

        loginWithPlatform(QQ.NAME,6);
    }

    /**
     * Reads a text asset into one String. readLine drops line breaks, so the lines "a" and "b"
     * come back as "ab". Any exception, such as a missing asset, is printed and yields "".
     * try-with-resources closes the reader on both paths.
     */
    public String readAssetFile(String filename)
    {
        try (BufferedReader bufReader = new BufferedReader(new InputStreamReader(getResources().getAssets().open(filename)))) {
            String line="";
            String result="";
            while((line = bufReader.readLine()) != null)
                result += line;
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Shows a bundled HTML asset in a WebView inside an AlertDialog. With a null base URL the HTML
     * is loaded as inline data, so relative references in it have no base to resolve against. A
     * missing asset gives an empty page, since readAssetFile returns "".
     */
    private void showAssetDialog(String title, String assetFile) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = this.getLayoutInflater();
        View webLayout = inflater.inflate(R.layout.about_dialog, null);
        WebView webView = (WebView) webLayout.findViewById(R.id.web);
        // A plain WebViewClient keeps link navigation inside this WebView rather than handing it
        // to another app.
        webView.setWebViewClient(new WebViewClient());

        String html = this.readAssetFile(assetFile);
        String mime = "text/html";
        String encoding = "utf-8";
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadDataWithBaseURL(null, html, mime, encoding, null);

        builder.setView(webLayout);
        // The empty listener still gives an OK button; AlertDialog closes itself when it is
        // tapped.
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });
        builder.setTitle(title);


        builder.show();
    }
    /**
     * 10005 is the request code used by all four history and favourite launches in onCreate. When
     * the returned intent carries a panoId extra, the whole intent is forwarded as this screen's
     * RESULT_OK result and the screen closes, passing the chosen panorama back to whoever started
     * it. resultCode is not checked.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        AppState.writeLog("StreetView", "Activity Result:" + requestCode );
        if (requestCode == 10005 && data != null && data.getExtras().get("panoId") != null) {

            setResult(RESULT_OK, data);
            finish();


        }
    }
    /**
     * setContentView must come before any findViewById. Every field is bound and every listener
     * attached before the two refresh calls at the end, because both read those fields.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_center);
        setTitle("用户中心");

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        // Enables the up arrow; its tap comes back as android.R.id.home in onOptionsItemSelected.
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        progressHud = new SVProgressHUD(this);
        wechatLoginButton = (ImageButton) findViewById(R.id.wechatLoginButton);
        weiboLoginButton = (ImageButton)findViewById(R.id.weiboLoginButton);
        qqLoginButton = (ImageButton)findViewById(R.id.qqLoginButton);
        mobileLoginButton = (Button)findViewById(R.id.mobileLoginButton);

        loggedOutView = findViewById(R.id.logged_out_view);
        loggedInView = findViewById(R.id.logged_in_view);
        editUserInfoButton = (ImageButton)findViewById(R.id.editUserInfo);

        logoutButton = (Button)findViewById(R.id.logoutButton);

        rateView = findViewById(R.id.rate);
        feedbackView = findViewById(R.id.feedback);

        versionText = (TextView)findViewById(R.id.app_version);
        historyCountView = (TextView)findViewById(R.id.history_count);
        favCountView = (TextView)findViewById(R.id.fav_count);

        historyEntryView = (TextView)findViewById(R.id.history_entry);
        favEntryView = (TextView)findViewById(R.id.fav_entry);

        agreementCheckBox = (CheckBox)findViewById(R.id.agree);
        agreementText  = (TextView)findViewById(R.id.agreement_text);
        secondAgreementText  = (TextView)findViewById(R.id.second_agreement_text);

        cancelAccountView = findViewById(R.id.cancel_account);

        historyCountView.setClickable(true);
        favCountView.setClickable(true);

        historyEntryView.setClickable(true);
        favCountView.setClickable(true);


        rateView.setClickable(true);

        if (!AppState.isLoggedIn(this)) {
            cancelAccountView.setVisibility(View.GONE);
        }
        else {
            cancelAccountView.setVisibility(View.VISIBLE);
        }


        // Html.fromHtml turns the two anchors into URLSpans around the two bracketed titles.
        Spanned text = Html.fromHtml("<a href=\"http://app.example/terms/agreement.html\">《用户使用协议》</a> | <a href=\"http://app.example/terms/priv.html\">《隐私条款》</a>");
        agreementText.setClickable(true);
        agreementText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        agreementText.setMovementMethod(LinkMovementMethod.getInstance());



        // link 可以设置多个  当你的文本有多个超链接的时候
        agreementText.setLinksClickable(true);
        // Each URLSpan is swapped for a ClickableSpan over the same range and with the same flags,
        // so a tap opens the bundled asset in a dialog instead of following the URL. The choice is
        // made by substring: a URL containing "agreement" opens agreement.html, and one containing
        // "priv" opens priv.html.
        SpannableStringBuilder spannable = new SpannableStringBuilder(text);
        URLSpan[] urls = spannable.getSpans(0, text.length(), URLSpan.class);
        // This markup has two anchors, so the logged length is 2.
        AppState.writeLog("test", "urls length=" + urls.length);

        for (final URLSpan link :urls) {
            int start = spannable.getSpanStart(link);
            int end = spannable.getSpanEnd(link);
            int style = spannable.getSpanFlags(link);
            ClickableSpan assetLink = new ClickableSpan() {
                public void onClick(View view) {

                    AppState.writeLog("test", "onClick url=" + link.getURL());
                    if (link.getURL().indexOf("agreement") >= 0) {
                        showAssetDialog("用户使用协议","agreement.html");
                    }

                    if (link.getURL().indexOf("priv") >= 0) {
                        showAssetDialog("隐私条款","priv.html");
                    }
                }
            };
            // The replacement span is attached before the URLSpan is removed, using the start and
            // end read from the original.
            spannable.setSpan(assetLink, start, end, style);
            spannable.removeSpan(link);
        }
        agreementText.setText(spannable);


        // link 可以设置多个  当你的文本有多个超链接的时候
        secondAgreementText.setClickable(true);
        secondAgreementText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        secondAgreementText.setMovementMethod(LinkMovementMethod.getInstance());
        secondAgreementText.setLinksClickable(true);
        secondAgreementText.setText(spannable);
        secondAgreementText.setVisibility(View.GONE);

        // The count and entry views for each list start the same activity with a "type" extra of
        // "history" or "fav", and request code 10005, so onActivityResult can pick up a chosen
        // panorama.
        historyCountView.setOnClickListener(new View.OnClickListener() {
             public void onClick(View view) {

                 MobclickAgent.onEvent(UserCenterActivityActivity.this, "open_history");
                 Intent intent = new Intent(UserCenterActivityActivity.this, HistoryOrFavListActivity.class);
                 intent.putExtra("type","history");
                 startActivityForResult(intent, 10005);
            }
        });

        historyEntryView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                MobclickAgent.onEvent(UserCenterActivityActivity.this, "open_history");
                Intent intent = new Intent(UserCenterActivityActivity.this, HistoryOrFavListActivity.class);
                intent.putExtra("type","history");
                startActivityForResult(intent, 10005);
            }
        });
        favCountView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                MobclickAgent.onEvent(UserCenterActivityActivity.this, "open_fav");
                Intent intent = new Intent(UserCenterActivityActivity.this, HistoryOrFavListActivity.class);
                intent.putExtra("type","fav");

                startActivityForResult(intent, 10005);
            }
        });

        favEntryView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                MobclickAgent.onEvent(UserCenterActivityActivity.this, "open_fav");
                Intent intent = new Intent(UserCenterActivityActivity.this, HistoryOrFavListActivity.class);
                intent.putExtra("type","fav");
                startActivityForResult(intent, 10005);
            }
        });


        // Logs an analytics event and opens the feedback library's screen.
        feedbackView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                   MobclickAgent.onEvent(UserCenterActivityActivity.this, "select_feedback");
                    FeedbackAPI.openFeedbackActivity();
            }
        });

        // Account deletion needs two confirmations in a row; only the second dialog's OK calls
        // cancelAccount. A neutral button with a null listener just closes its dialog.
        cancelAccountView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                final AlertDialog.Builder dialog = new AlertDialog.Builder(UserCenterActivityActivity.this);
                dialog.setMessage("您是否要彻底注销您的账号？");
                dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        AlertDialog.Builder confirmDialog = new AlertDialog.Builder(UserCenterActivityActivity.this);
                        confirmDialog.setMessage("再次确认，注销账号会永久性的清除您的账号一切相关记录且无法恢复，确认吗？");
                        confirmDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                UserCenterActivityActivity.this.cancelAccount();
                            }
                        });
                        confirmDialog.setNeutralButton("取消", null);
                        confirmDialog.create().show();
                    }
                });
                dialog.setNeutralButton("取消", null);
                dialog.create().show();
            }
        });

        // Logs the rate event and opens the app store page through openAppMarket.
        rateView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                MobclickAgent.onEvent(UserCenterActivityActivity.this, "select_rate");
                UserCenterActivityActivity.openAppMarket(UserCenterActivityActivity.this);
            }
        });

        // Every login button first requires the agreement checkbox to be ticked; the analytics
        // event is logged only after that check passes.
        mobileLoginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (!agreementCheckBox.isChecked()) {
                    Toast.makeText(UserCenterActivityActivity.this, "请先同意用户协议与隐私条款再继续登录" , Toast.LENGTH_LONG).show();
                    return ;
                }
                MobclickAgent.onEvent(UserCenterActivityActivity.this, "mobile_login");
                loginWithMobile();
            }
        });

        wechatLoginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (!agreementCheckBox.isChecked()) {
                    Toast.makeText(UserCenterActivityActivity.this, "请先同意用户协议与隐私条款再继续登录" , Toast.LENGTH_LONG).show();
                    return ;
                }
                MobclickAgent.onEvent(UserCenterActivityActivity.this, "wechat_login");
                loginWithWechat();
            }
        });

        weiboLoginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                if (!agreementCheckBox.isChecked()) {
                    Toast.makeText(UserCenterActivityActivity.this, "请先同意用户协议与隐私条款再继续登录" , Toast.LENGTH_LONG).show();
                    return ;
                }
                MobclickAgent.onEvent(UserCenterActivityActivity.this, "weibo_login");
                loginWithWeibo();
            }
        });

        qqLoginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (!agreementCheckBox.isChecked()) {
                    Toast.makeText(UserCenterActivityActivity.this, "请先同意用户协议与隐私条款再继续登录" , Toast.LENGTH_LONG).show();
                    return ;
                }

                MobclickAgent.onEvent(UserCenterActivityActivity.this, "qq_login");
                loginWithQQ();
            }
        });

        // Started without a result; on return onResume's refreshUserInfo picks up any profile
        // edits from the server.
        editUserInfoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(UserCenterActivityActivity.this, EditUserInfoActivity.class);
                startActivity(intent);
            }
        });

        // Logout goes through one confirmation dialog before logout() runs.
        logoutButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                MobclickAgent.onEvent(UserCenterActivityActivity.this, "user_logout");
                AlertDialog.Builder dialog = new AlertDialog.Builder(UserCenterActivityActivity.this);
                dialog.setMessage("您是否要退出登录？");
                dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        UserCenterActivityActivity.this.logout();
                    }
                });
                dialog.setNeutralButton("取消", null);
                dialog.create().show();
            }
        });
        // For the name "X" and version "1.2" this shows "Xv1.2"; no space is inserted.
        versionText.setText(AppInfo.getAppName(this) + "v" + AppInfo.getVersionName(this));


        // The panels are drawn from stored state first so the screen is filled at once, and the
        // server copy then replaces it.
        refreshUserView();
        refreshUserInfo();
    }

    /**
     * The up arrow closes this screen; super still runs for every item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                break;

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Refreshes the profile each time the screen comes back while logged in. onResume also runs
     * right after onCreate, so a first launch with a stored user starts two fetches.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (AppState.isLoggedIn(this)) {
            this.refreshUserInfo();
        }
    }
}
