/*
 * Paged list of recommended street view points that returns the chosen point to the screen that
 * opened it. Pull-to-refresh reloads page 1, and load-more advances pageIndex and fetches the next
 * page. Each load runs the network call on a worker thread and merges the results into poiList on
 * the UI thread. Tapping an item sets panoId, yaw and pitch as the activity result and closes the
 * list.
 */
package info.zenberia.worldstreetview;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.bigkoo.svprogresshud.SVProgressHUD;
import com.jwenfeng.library.pulltorefresh.PullToRefreshLayout;
import com.jwenfeng.library.pulltorefresh.BaseRefreshListener;

import info.zenberia.worldstreetview.adapter.SVPoiAdapter;
import info.zenberia.worldstreetview.network.StreetViewApi;
import info.zenberia.worldstreetview.model.SVPoi;

import java.util.ArrayList;
import java.util.List;

public class StreetViewListActivity extends BaseAppCompatActivity {
    private ListView listView;
    private SVPoiAdapter adapter;
    private PullToRefreshLayout refreshLayout;
    /**
     * Holds every page loaded so far; the adapter is pointed at this list after each load.
     */
    private List<SVPoi> poiList = new ArrayList<>();
    private SVProgressHUD progressHud;
    private int pageSize = 20;
    /**
     * Starts at 1; refresh resets it to 1 and load-more increments it before each request.
     */
    private int pageIndex = 1;

    /**
     * Shows a progress HUD, fetches one page of pageSize items off the main thread, then appends
     * it to poiList. The callback uses the page number it was called with, not the field, so a
     * later change to pageIndex does not alter where the results go.
     */
    private void loadPois(final int currentPage, final int pageSize) {
        progressHud.showWithStatus("搜索中，请稍候...");
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<SVPoi> poiList = StreetViewApi.getPoiList(currentPage, pageSize);
                // View work, including hiding the progress HUD and notifying the adapter, must run
                // on the UI thread, and so must changes to the items the list view reads.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Page 1 replaces the list.
                        if (currentPage == 1) {
                            // A new list is made rather than clearing the old one; setItems below
                            // hands the new reference to the adapter.
                            StreetViewListActivity.this.poiList = new ArrayList<>();
                        }
                        // Example with a page size of 20: after page 1 and then page 2 the list
                        // holds 40 items.
                        StreetViewListActivity.this.poiList.addAll(poiList);
                        adapter.setItems(StreetViewListActivity.this.poiList);
                        progressHud.dismiss();
                        // Both indicators are stopped because the same method serves refresh and
                        // load-more, and either one may have started it.
                        refreshLayout.finishRefresh();
                        refreshLayout.finishLoadMore();
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }).start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_street_view_list);
        setTitle("推荐街景");

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        progressHud = new SVProgressHUD(this);
        refreshLayout = findViewById(R.id.refreshLayout);

        refreshLayout.setRefreshListener(new BaseRefreshListener() {
            @Override
            public void refresh() {
                // 下拉刷新操作
                pageIndex = 1;
                loadPois(pageIndex, pageSize);
            }

            @Override
            public void loadMore() {
                // Incremented before the request, so from the start the first load-more asks for
                // page 2.
                pageIndex++;
                loadPois(pageIndex, pageSize);
            }
        });

        listView = (ListView) this.findViewById(R.id.listView);
        adapter = new SVPoiAdapter(this);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SVPoi svPoi = (SVPoi) adapter.getItem(position);
                Intent intent = new Intent();
                // The caller reads these three extras from the result intent to open the chosen
                // view.
                intent.putExtra("panoId", svPoi.getPanoId());
                intent.putExtra("yaw", svPoi.getYaw());
                intent.putExtra("pitch", svPoi.getPitch());
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });

        // Initial load of page 1, the same request a pull-to-refresh makes.
        loadPois(pageIndex, pageSize);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up button closes the list without setting a result.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
