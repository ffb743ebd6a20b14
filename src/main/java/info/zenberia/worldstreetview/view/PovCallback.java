/*
 * Handles the result of the page's getPov() call that the photo button starts. It reads heading,
 * pitch and zoom from the returned JSON, then offers an action sheet of snapshot sizes. The chosen
 * size and these view values pass to ResolutionListener, which starts ResolutionRunnable to fetch
 * the image and hand it over.
 */
package info.zenberia.worldstreetview.view;

import android.app.Activity;
import android.webkit.ValueCallback;

import com.baoyz.actionsheet.ActionSheet;

import info.zenberia.worldstreetview.BaseAppCompatActivity;
import info.zenberia.worldstreetview.network.AppState;

import org.json.JSONException;
import org.json.JSONObject;

class PovCallback implements ValueCallback<String> {

    final WebStreetView webStreetView;

    PovCallback(WebStreetView webStreetView) {
        this.webStreetView = webStreetView;
    }

    @Override
    public void onReceiveValue(String value) {
        AppState.writeLog("StreetView", "getPov Return:" + value);
        double heading = 0, pitch = 0, zoom = 0;
        try {
            JSONObject json = new JSONObject(value); //转换成json对象
            heading = json.getDouble("heading");
            pitch = json.getDouble("pitch");
            zoom = json.getDouble("zoom");
        } catch (JSONException e) {
            e.printStackTrace();
            // 解析失败时保留已读到的值，缩放取默认值
            zoom = 1.0;
        }
        AppState.log("GetPov heading=" + heading);
        AppState.log("GetPov pitch=" + pitch);
        // The panel's context must be an Activity, and below a BaseAppCompatActivity, or these
        // casts throw. The device display size becomes the first sheet option and the fallback
        // size.
        int width = ((Activity) (webStreetView.getContext())).getWindowManager().getDefaultDisplay().getWidth();
        int height = ((Activity) (webStreetView.getContext())).getWindowManager().getDefaultDisplay().getHeight();
        ActionSheet.Builder sheet = ActionSheet.createBuilder(webStreetView.getContext(), ((BaseAppCompatActivity)webStreetView.getContext()).getSupportFragmentManager());
        sheet.setCancelButtonTitle("取消");
        // The option order fixes the indexes ResolutionListener checks: 1, 2 and 3 pick the fixed
        // sizes, and anything else keeps the display size.
        sheet.setOtherButtonTitles("手机桌面(" + width + "x" + height + ")", "标清SD(1024x768)", "高清HD(1280x720)", "全高清FullHD(1920x1080)");
        sheet.setCancelableOnTouchOutside(true);



        sheet.setListener(new ResolutionListener(this, width, height, zoom, heading, pitch));

        sheet.show();
    }
}
