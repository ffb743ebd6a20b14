/*
 * Lets the user search for places by text and returns the chosen place's location to the calling
 * activity. A submitted query runs StreetViewApi.searchPoi on a new thread, then on the UI thread
 * a non-null result replaces poiItems and gets a new PoiAdapter, while null shows an error.
 * Tapping a row puts that item's LatLng under "latlng" with RESULT_OK and finishes.
 */
package info.zenberia.worldstreetview;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;

import com.bigkoo.svprogresshud.SVProgressHUD;

import info.zenberia.worldstreetview.adapter.PoiAdapter;
import info.zenberia.worldstreetview.network.StreetViewApi;
import info.zenberia.worldstreetview.model.LatLng;
import info.zenberia.worldstreetview.model.PoiItem;

import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends AppCompatActivity {

    private ListView resultList;

    /**
     * Replaced as a whole after each successful search, never changed in place, so a new adapter
     * is set each time; the click handler reads this field, which matches the adapter set last.
     */
    private List<PoiItem> poiItems;
    private SVProgressHUD progressHud;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        setTitle("搜索");
        progressHud = new SVProgressHUD(this);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final SearchView searchView = findViewById(R.id.searchView);
        resultList = findViewById(R.id.result_list);

        poiItems = new ArrayList<>();
        // An adapter over an empty list keeps the ListView valid before the first search.
        resultList.setAdapter(new PoiAdapter(this, poiItems));
        resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                // A position past the end of the list is ignored rather than returning a result.
                if (poiItems != null && poiItems.size() > position) {
                    LatLng latLng = poiItems.get(position).getLocation();

                    Intent intent = new Intent();
                    // This putExtra overload needs LatLng to be Parcelable or Serializable; the
                    // caller reads it back under "latlng".
                    intent.putExtra("latlng", latLng);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });

        // Tapping anywhere on the collapsed search view expands it for typing, not just tapping
        // its icon.
        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              searchView.setIconified(false);
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                //实现搜索操作
                if (TextUtils.isEmpty(query)) {
                    // An empty query only shows a toast; returning true tells SearchView the
                    // submit was handled.
                    Toast.makeText(SearchActivity.this, "请输入查找内容！", Toast.LENGTH_SHORT).show();
                } else {
                    searchPoi(query);
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Typing does nothing; a search only runs on submit.
                return true;
            }
        });
    }

    private void searchPoi(String query) {
        progressHud.showWithStatus("搜索中，请稍候...");
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The local list hides the field. null from searchPoi counts as failure, while an
                // empty list counts as success and clears the results.
                List<PoiItem> poiItems = StreetViewApi.searchPoi(query);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (poiItems != null) {
                            SearchActivity.this.poiItems = poiItems;
                            progressHud.dismiss();
                            resultList.setAdapter(new PoiAdapter(SearchActivity.this, SearchActivity.this.poiItems));
                        }
                        else {
                            // The loading HUD is closed at once so the error status replaces it.
                            progressHud.dismissImmediately();
                            progressHud.showErrorWithStatus("查询失败");
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Leaving by Up sets no result, so the caller gets Android's default RESULT_CANCELED.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
