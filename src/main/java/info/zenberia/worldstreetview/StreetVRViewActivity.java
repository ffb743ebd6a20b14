/*
 * Shows a panorama image file, whose path comes in the "panoImagePath" extra, in a VR panorama
 * view with fullscreen and stereo buttons and a separate exit button. The whole file is read into
 * memory, decoded to a bitmap and handed to the view as a single mono image. The view's rendering
 * follows the activity's pause, resume and destroy events.
 */
package info.zenberia.worldstreetview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.google.vr.sdk.widgets.pano.VrPanoramaView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;

public class StreetVRViewActivity extends BaseAppCompatActivity {
    private VrPanoramaView panoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_street_vr_view);
        ImageButton btnExit = (ImageButton) this.findViewById(R.id.btnExit);
        btnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        panoView = findViewById(R.id.pano_view);
        panoView.setFullscreenButtonEnabled(true);
        panoView.setInfoButtonEnabled(false);
        panoView.setStereoModeButtonEnabled(true);

        VrPanoramaView.Options options = new VrPanoramaView.Options();
        // TYPE_MONO treats the image as one panorama rather than a stacked left/right stereo pair.
        options.inputType = VrPanoramaView.Options.TYPE_MONO;

        Bundle bundle = this.getIntent().getExtras();
        String panoImgPath = bundle.getString("panoImagePath");
        File file = new File(panoImgPath);

        byte[] imgData = null;
        try (FileInputStream fis = new FileInputStream(file)) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Bytes are copied in 1024-byte chunks into an in-memory buffer before decoding.
            while (fis.available() > 0) {
                byte[] buffer = new byte[1024];
                int length = fis.read(buffer);
                bos.write(buffer, 0, length);
            }
            imgData = bos.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // If reading failed, the view gets no image and stays empty; the exit button still works.
        if (imgData == null) {
            return;
        }

        Bitmap bitmap = BitmapFactory.decodeByteArray(imgData, 0, imgData.length);
        panoView.loadImageFromBitmap(bitmap, options);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the view's rendering resources; after this the view must not be used again.
        panoView.shutdown();
    }

    @Override
    protected void onPause() {
        super.onPause();
        panoView.pauseRendering();
    }

    @Override
    protected void onResume() {
        super.onResume();
        panoView.resumeRendering();
    }
}
