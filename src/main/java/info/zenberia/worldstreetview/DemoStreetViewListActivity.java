package info.zenberia.worldstreetview;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import info.zenberia.worldstreetview.model.PanoInfo;
import info.zenberia.worldstreetview.model.SVPoi;

/**
 * The recommended street views for a user who declined the privacy policy: the list loads as
 * StreetViewListActivity's does, and a tap opens that pano in NewStreetViewActivity.
 */
public class DemoStreetViewListActivity extends StreetViewListActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView listView = findViewById(R.id.listView);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            SVPoi poi = (SVPoi) parent.getItemAtPosition(position);
            PanoInfo panoInfo = new PanoInfo();
            panoInfo.setPanoId(poi.getPanoId());
            panoInfo.setYaw(poi.getYaw());
            panoInfo.setAddress(poi.getName());
            Intent intent = new Intent(this, NewStreetViewActivity.class);
            intent.putExtra("panoInfo", panoInfo);
            startActivity(intent);
        });
    }
}
