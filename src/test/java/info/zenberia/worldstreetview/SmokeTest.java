package info.zenberia.worldstreetview;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void launches() {
        StartupActivity s = Robolectric.buildActivity(StartupActivity.class).setup().get();
        assertNotNull(s);
        MainEarthActivity m = Robolectric.buildActivity(MainEarthActivity.class).setup().get();
        assertNotNull(m.getStreetView());
        System.out.println("GRAPHICS " + System.getProperty("robolectric.graphicsMode"));
    }
}
