/*
 * Settings screen with ten radio buttons for map layers and a footer with clickable legal links.
 * The buttons start hidden and are labelled and shown only when StreetViewApi.getMapLayers returns
 * on a new thread. The chosen button's index is stored as a string under the "CURRENT_MAP_LAYER"
 * preference, and any selection sets RESULT_OK so the caller knows to read it. onCreate checks the
 * saved button before attaching listeners, so that first check does not count as a selection.
 */
package info.zenberia.worldstreetview;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import info.zenberia.worldstreetview.config.Preferences;
import info.zenberia.worldstreetview.network.AppState;
import info.zenberia.worldstreetview.network.StreetViewApi;
import info.zenberia.worldstreetview.model.MapLayer;

import java.util.List;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Ten fixed slots matching radio_button0 to radio_button9; a button's position in this array
     * is the value stored as the layer id.
     */
    RadioButton[] layerButtons = new RadioButton[10];
    TextView linkText;

    /**
     * Written on the loader thread and read on the UI thread in the runnable it posts.
     */
    List<MapLayer> mapLayers;

    private void loadMapLayers() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                mapLayers = StreetViewApi.getMapLayers();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Layers are shown in list order, so layer i names button i; buttons past
                        // the list's size stay hidden and blank.
                        for (int i = 0; i < mapLayers.size(); i++) {
                            layerButtons[i].setVisibility(View.VISIBLE);
                            layerButtons[i].setText(mapLayers.get(i).getName());
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Opens the address in whatever app handles ACTION_VIEW for it.
     */
    private void openUrl(String url) {
        Uri uri = Uri.parse(url);
        Intent it = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(it);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        layerButtons[0] = (RadioButton)findViewById(R.id.radio_button0);
        layerButtons[1] = (RadioButton)findViewById(R.id.radio_button1);
        layerButtons[2] = (RadioButton)findViewById(R.id.radio_button2);
        layerButtons[3] = (RadioButton)findViewById(R.id.radio_button3);
        layerButtons[4] = (RadioButton)findViewById(R.id.radio_button4);
        layerButtons[5] = (RadioButton)findViewById(R.id.radio_button5);
        layerButtons[6] = (RadioButton)findViewById(R.id.radio_button6);
        layerButtons[7] = (RadioButton)findViewById(R.id.radio_button7);
        layerButtons[8] = (RadioButton)findViewById(R.id.radio_button8);
        layerButtons[9] = (RadioButton)findViewById(R.id.radio_button9);

        linkText = (TextView) findViewById(R.id.linkText);

        String str = "版权所有©示例工作室" +
                "<p>" +
                "<a href=\"http://app-host.example/streetview/agreement_streetview.html\">用户使用协议</a>" +
                " | " +
                "<a href=\"http://app-host.example/streetview/priv_streetview.html\">隐私条款</a>" +
                "</p>";
        // fromHtml turns each anchor in the string into a URLSpan over the link text.
        final Spanned spanned = Html.fromHtml(str);

        // 如果不设置setMovementMethod，则不能响应点击响应
        linkText.setClickable(true);
        linkText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        linkText.setMovementMethod(LinkMovementMethod.getInstance());

        // The text is copied into a mutable builder so spans can be added; each URLSpan gets a
        // ClickableSpan over the same range with the same flags, whose onClick passes that span's
        // URL to openUrl. The original URLSpans stay in place.
        SpannableStringBuilder ssb = new SpannableStringBuilder(spanned);
        final URLSpan[] urls = ssb.getSpans(0, spanned.length(), URLSpan.class);

        // The string above has two anchors, so this logs a length of 2.
        AppState.writeLog("test", "urls length=" + urls.length);
        for (final URLSpan span : urls)
        {
            int start = ssb.getSpanStart(span);
            int end = ssb.getSpanEnd(span);
            int flags = ssb.getSpanFlags(span);

            ClickableSpan urlLink = new ClickableSpan() {
                public void onClick(View view) {
                    AppState.writeLog("test", "onClick url=" + span.getURL());
                    openUrl(span.getURL());
                }
            };
            ssb.setSpan(urlLink, start, end, flags);
        }
        linkText.setText(ssb);

        // A missing preference falls back to "0". The parsed value picks the button, so "3" checks
        // layerButtons[3], and it is written back so the preference exists once this screen has
        // opened.
        String selectedId = Preferences.getPref(this, "CURRENT_MAP_LAYER");
        if (selectedId == null) {
            selectedId = "0"; // APP默认选项
        }
        int selectedIdInt = Integer.parseInt(selectedId);

        // Checked before the loop below attaches listeners, so this first check neither stores the
        // preference again nor sets a result.
        layerButtons[selectedIdInt].setChecked(true);
        Preferences.putPref(this, "CURRENT_MAP_LAYER", selectedId);

        int i = 0;
        // Each button is blanked and hidden until loadMapLayers reveals it; index captures that
        // button's slot for its listener.
        for(final RadioButton rb : layerButtons) {
            rb.setText("");
            rb.setVisibility(View.INVISIBLE);
            final int index = i;
            i++;
            rb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // A call with isChecked false is ignored. RESULT_OK carries no data; the
                    // caller has to read the layer from preferences.
                    if (isChecked) {
                        // 当子按钮被选择时触发
                        Preferences.putPref(SettingsActivity.this, "CURRENT_MAP_LAYER", "" + index);

                        setResult(RESULT_OK);
                    }
                }
            });
        }

        loadMapLayers();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up just finishes; the result is whatever the last selection set, or the default if
            // none was made.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
