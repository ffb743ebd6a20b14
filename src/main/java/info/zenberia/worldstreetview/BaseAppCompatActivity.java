package info.zenberia.worldstreetview;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The AppCompat activity the app's screens extend; PovCallback needs its fragment manager.
 */
public class BaseAppCompatActivity extends AppCompatActivity {
}
