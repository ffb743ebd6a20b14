package info.zenberia.worldstreetview;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.Test;

public class TileProxyTest extends AppTestBase {

    /**
     * Makes a blocking GET with a new OkHttp client; the caller must close the Response, which the
     * test does through try-with-resources.
     */
    static Response get(String url) throws Exception {
        return new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute();
    }

    @Test
    public void theProxyForwardsMapTilesAsJpegAndAnswersOtherPathsEmpty() throws Exception {
        launch(MainEarthActivity.class);
        try (Response tile = get("http://127.0.0.1:10900/maps/vt?lyrs=m&x=3&y=1&z=2")) {
            assertEquals(200, tile.code());
            assertEquals("image/jpeg", tile.header("Content-Type"));
            byte[] bytes = tile.body().bytes();
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            assertEquals(256, bitmap.getWidth());
        }
        try (Response other = get("http://127.0.0.1:10900/favicon.ico")) {
            assertEquals(200, other.code());
            assertEquals(0, other.body().bytes().length);
        }
    }
}
