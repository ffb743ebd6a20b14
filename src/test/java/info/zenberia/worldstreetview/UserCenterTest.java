/*
 * Drives the user centre and the profile editor through Robolectric, covering sign-in, the user's
 * counts, logout, account removal, stale sessions, the agreement pages, rating, feedback and
 * avatar upload. Each test opens an activity with launch from AppTestBase, acts on views by id,
 * then waits through waitFor or the dialog helpers until the screen or AppState shows the result.
 * Tests that need an account call signIn before opening the screen. Several then confirm the
 * outcome through StreetViewApi, for example that a token is refused after logout.
 */
package info.zenberia.worldstreetview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.sdk.android.feedback.impl.FeedbackAPI;

import info.zenberia.worldstreetview.model.User;
import info.zenberia.worldstreetview.network.AppState;
import info.zenberia.worldstreetview.network.StreetViewApi;
import info.zenberia.worldstreetview.network.StreetViewException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class UserCenterTest extends AppTestBase {
    UserCenterActivityActivity center;

    void openCenter() {
        center = launch(UserCenterActivityActivity.class);
    }

    /**
     * Reads a view's text as a String; the view with this id must be a TextView, or the cast
     * throws.
     */
    String text(int id) {
        return ((TextView) center.findViewById(id)).getText().toString();
    }

    /**
     * Waits until logged_in_view's visibility matches the wanted state, then requires
     * logged_out_view to be its opposite: GONE when signed in, VISIBLE when signed out.
     */
    void waitForLoggedIn(boolean loggedIn) {
        View view = center.findViewById(R.id.logged_in_view);
        waitFor(() -> (view.getVisibility() == View.VISIBLE) == loggedIn);
        assertEquals(loggedIn ? View.GONE : View.VISIBLE, center.findViewById(R.id.logged_out_view).getVisibility());
    }

    /**
     * Registers a bare PackageInfo with Robolectric's shadow package manager, so that the app's
     * package lookups find that package installed.
     */
    static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Test
    public void signInNeedsTheAgreementAndTheClientAppThenEndsInTheUsersView() {
        openCenter();
        waitForLoggedIn(false);
        // With the agreement box unchecked, the click only raises a toast asking the user to
        // accept the agreement and privacy terms, and no session is stored.
        click(center.findViewById(R.id.wechatLoginButton));
        assertEquals("请先同意用户协议与隐私条款再继续登录", ShadowToast.getTextOfLatestToast());
        assertFalse(AppState.isLoggedIn(app));

        ((CheckBox) center.findViewById(R.id.agree)).setChecked(true);
        click(center.findViewById(R.id.wechatLoginButton));
        // Once the box is checked, the missing client app is reported in a dialog instead of a
        // sign-in.
        waitForDialog("未安装微信客户端，请先安装微信客户端");

        // The same click completes a sign-in only after the client app's package has been
        // registered.
        install("com.tencent.mm");
        // A fresh TextView collects the log output of this sign-in, so its text can be searched
        // below.
        AppState.statusView = new TextView(center);
        click(center.findViewById(R.id.wechatLoginButton));
        waitForLoggedIn(true);
        assertEquals("Wechat用户", text(R.id.nickname));
        assertEquals("Wechat用户", AppState.getLoginUser(app).getNickName());
        // The log panel names the platform, never its exported account data.
        assertTrue(AppState.statusView.getText().toString().contains("Export:Wechat"));
        assertFalse(AppState.statusView.getText().toString().contains("wechat-account"));
    }

    @Test
    public void oneKeyMobileSignInEndsInTheUsersView() {
        openCenter();
        ((CheckBox) center.findViewById(R.id.agree)).setChecked(true);
        click(center.findViewById(R.id.mobileLoginButton));
        waitForLoggedIn(true);
        // Only the nickname's prefix is fixed, so the rest of it is not checked.
        assertTrue(text(R.id.nickname).startsWith("街景用户"));
    }

    @Test
    public void theUsersViewShowsTheBackendsCountsAndLogoutEndsTheSession() {
        User user = signIn();
        // One favourite and two visits are stored before the screen opens, so the counts must read
        // 1 and 2.
        StreetViewApi.saveFavorite("gTheBund000000000003cc", 0, 0, 1, 31.2396, 121.4902);
        StreetViewApi.sendHistory(StreetViewApi.getPanoInfoById("gTheBund000000000003cc"));
        StreetViewApi.sendHistory(StreetViewApi.getPanoInfoById("gEiffelTower00000004dd"));
        openCenter();
        // The history count is awaited. Once it reads 2, the favourite count is read without
        // waiting.
        waitFor(() -> text(R.id.history_count).equals("2"));
        assertEquals("1", text(R.id.fav_count));
        assertEquals("测试用户", text(R.id.nickname));
        click(center.findViewById(R.id.history_entry));
        Intent history = shadowOf(center).getNextStartedActivityForResult().intent;
        assertEquals("history", history.getStringExtra("type"));

        click(center.findViewById(R.id.logoutButton));
        // Logout asks first. Only the positive button ends the session, and afterwards
        // getUserByToken refuses the old token.
        clickButton(dialogWith("您是否要退出登录？"), DialogInterface.BUTTON_POSITIVE);
        waitForLoggedIn(false);
        assertNull(AppState.getLoginUser(app));
        assertThrows(StreetViewException.class, () -> StreetViewApi.getUserByToken(user.getToken()));
    }

    @Test
    public void cancellingTheAccountTakesTwoConfirmationsAndRemovesItAtTheBackend() {
        User user = signIn();
        openCenter();
        waitForLoggedIn(true);
        click(center.findViewById(R.id.cancel_account));
        clickButton(dialogWith("您是否要彻底注销您的账号？"), DialogInterface.BUTTON_POSITIVE);
        // The first confirmation alone leaves the account signed in. The second, stronger warning
        // must also be accepted.
        assertTrue(AppState.isLoggedIn(app));
        clickButton(dialogWith("再次确认，注销账号会永久性的清除您的账号一切相关记录且无法恢复，确认吗？"),
                DialogInterface.BUTTON_POSITIVE);
        waitForLoggedIn(false);
        assertThrows(StreetViewException.class, () -> StreetViewApi.getUserByToken(user.getToken()));
    }

    @Test
    public void aSessionTheBackendRefusesIsDroppedOnOpening() {
        // A saved user whose token the backend does not know: opening the centre must drop it from
        // AppState.
        User stale = new User();
        stale.setToken("no-such-token");
        stale.setNickName("旧用户");
        AppState.saveLoginUser(app, stale);
        openCenter();
        waitForLoggedIn(false);
        assertNull(AppState.getLoginUser(app));
    }

    @Test
    public void agreementRateFeedbackAndVersion() {
        openCenter();
        assertEquals("世界街景v1.0", text(R.id.app_version));
        TextView agreement = center.findViewById(R.id.agreement_text);
        // The agreement text holds clickable spans. The first opens the user agreement and the
        // second the privacy terms, each in a dialog whose WebView gets its HTML through
        // loadDataWithBaseURL.
        ClickableSpan[] links = ((Spanned) agreement.getText()).getSpans(0, agreement.length(), ClickableSpan.class);
        links[0].onClick(agreement);
        WebView page = dialogWith("用户使用协议").findViewById(R.id.web);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("世界街景用户使用协议"));
        links[1].onClick(agreement);
        assertTrue(shadowOf((WebView) dialogWith("隐私条款").findViewById(R.id.web)).getLastLoadDataWithBaseURL().data
                .contains("世界街景隐私政策"));

        click(center.findViewById(R.id.rate));
        Intent market = nextStarted();
        assertEquals(Uri.parse("market://details?id=info.zenberia.worldstreetview"), market.getData());
        // The feedback SDK is initialised before its button is clicked. The click's effect is then
        // checked only through the latest toast.
        FeedbackAPI.init(app, "YOUR_FEEDBACK_APPKEY", "YOUR_FEEDBACK_APPSECRET");
        click(center.findViewById(R.id.feedback));
        assertEquals("意见反馈", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void editingSavesTheNicknameAndUploadsACroppedAvatar() throws Exception {
        User user = signIn();
        EditUserInfoActivity edit = launch(EditUserInfoActivity.class);
        TextView nickname = edit.findViewById(R.id.nickname);
        assertEquals("测试用户", nickname.getText().toString());

        click(edit.findViewById(R.id.row_nickname));
        android.app.Dialog dialog = dialogWith("请输入昵称");
        // The nickname dialog's input has no lookup by id here, so it is found by searching the
        // dialog's decor view.
        findEditText(dialog.getWindow().getDecorView()).setText("新昵称");
        clickButton(dialog, DialogInterface.BUTTON_POSITIVE);
        // The new name must show on the row and also be stored at the backend.
        waitFor(() -> nickname.getText().toString().equals("新昵称"));
        assertEquals("新昵称", StreetViewApi.getUserByToken(user.getToken()).getNickName());

        // A cancelled capture wrote no photo, so no crop follows.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Item 0 of the photo menu is the camera, and it must start an image-capture request.
        click(edit.findViewById(R.id.row_logo));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent capture = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        shadowOf(edit).receiveResult(capture, Activity.RESULT_CANCELED, null);
        assertNotEquals("com.android.camera.action.CROP", shadowOf(edit).peekNextStartedActivityForResult().intent.getAction());

        click(edit.findViewById(R.id.row_logo));
        // Item 1 picks an existing image. A 400 x 300 red JPEG in the cache folder is returned as
        // the choice.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
        File picked = new File(app.getCacheDir(), "picked.jpg");
        writeJpeg(picked, 400, 300, Color.RED);
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        // The crop app writes its square over the file it was given.
        Intent crop = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        Uri output = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The result intent below is empty, so the activity has to read the cropped image back
        // from this output file.
        writeJpeg(new File(output.getPath()), 250, 250, Color.BLUE);
        shadowOf(edit).receiveResult(crop, Activity.RESULT_OK, new Intent());
        waitForDialog("上传头像成功");
        try (InputStream served = new URL(StreetViewApi.getUserByToken(user.getToken()).getAvatar()).openStream()) {
            Bitmap avatar = BitmapFactory.decodeStream(served);
            // A width of 250 and a blue pixel at the centre (125, 125) show that the 250 x 250
            // blue crop was uploaded, not the 400 x 300 red pick. The colour is checked against
            // thresholds because JPEG is lossy and shifts values slightly.
            assertEquals(250, avatar.getWidth());
            int pixel = avatar.getPixel(125, 125);
            assertTrue(Color.blue(pixel) > 200 && Color.red(pixel) < 60);
        }
    }

    /**
     * Depth-first search that returns the first EditText met in child order, or null when the tree
     * under view holds none.
     */
    static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Writes a single-colour JPEG at quality 95, so the pixels decoded later stay close to the
     * given colour.
     */
    static void writeJpeg(File file, int width, int height, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
    }
}
