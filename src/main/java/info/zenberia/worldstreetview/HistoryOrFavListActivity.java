/*
 * Shows the user's saved panoramas as a paged, pull-to-refresh list, either history or favorites,
 * chosen by the "type" extra ("history" or "fav") that sets the title and picks every API call.
 * Pages are fetched on background threads and merged into items on the UI thread, where page 1
 * replaces the list and later pages append. Tapping a row returns a panorama id with yaw and pitch
 * to the caller through setResult and closes the screen; a long press offers deletion and then
 * reloads from page 1.
 */
package info.zenberia.worldstreetview;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import com.bigkoo.svprogresshud.SVProgressHUD;
import com.jwenfeng.library.pulltorefresh.PullToRefreshLayout;
import com.jwenfeng.library.pulltorefresh.BaseRefreshListener;
import com.umeng.analytics.MobclickAgent;

import info.zenberia.worldstreetview.adapter.SavedPanoAdapter;
import info.zenberia.worldstreetview.network.StreetViewApi;
import info.zenberia.worldstreetview.model.ListResult;
import info.zenberia.worldstreetview.model.PanoInfo;
import info.zenberia.worldstreetview.model.SavedPanoItem;

import java.util.ArrayList;
import java.util.List;

public class HistoryOrFavListActivity extends BaseAppCompatActivity {
    private SavedPanoAdapter adapter;
    private PullToRefreshLayout refreshLayout;
    private SVProgressHUD progressHud;
    /**
     * Rows per request; the first load and every refresh, load-more and post-delete reload ask for
     * this many.
     */
    private int pageSize = 20;
    private int pageNumber = 1;
    private List<SavedPanoItem> items = new ArrayList<>();
    private ListView listView;

    /**
     * Inside this method pageNumber and pageSize are the parameters, not the fields, so a load
     * works on the page it was asked for even if the field changes meanwhile.
     */
    private void loadList(String type, int pageNumber, int pageSize){
        progressHud.showWithStatus("加载中，请稍候...");
        new Thread(new Runnable() {
            @Override
            public void run() {
                ListResult<SavedPanoItem> listResult = null;
                if(type.equals("history")) {
                    listResult = StreetViewApi.getHistoryList(pageNumber, pageSize);
                }
                if(type.equals("fav")) {
                    listResult = StreetViewApi.getFavoriteList(pageNumber, pageSize);
                }
                // The items the list view reads change only on the UI thread.
                ListResult<SavedPanoItem> finalListResult = listResult;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Page 1 starts a new list, so a refresh or reload drops rows already
                        // shown; after pages 1 and 2 of 20 rows, a refresh leaves 20.
                        if(pageNumber==1){
                            items = new ArrayList<>();
                        }
                        items.addAll(finalListResult.getList());
                        adapter.setItems(items);
                        progressHud.dismiss();
                        // Both the refresh and load-more indicators are stopped, since this one
                        // helper serves both gestures.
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
        // Any type other than these two leaves the activity's default title.
        String type = getIntent().getStringExtra("type");
        if(type.equals("history")){
            setTitle("我的足迹");
        }
        if(type.equals("fav")){
            setTitle("我的收藏");
        }
        ActionBar ab = getSupportActionBar();
        ab.setHomeButtonEnabled(true);
        ab.setDisplayShowHomeEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_history_or_fav_list);
        listView = (ListView)findViewById(R.id.listview);
        progressHud = new SVProgressHUD(this);
        // 下拉刷新控件
        refreshLayout = (PullToRefreshLayout) findViewById(R.id.refresh);
        // refresh() restarts from page 1 and loadMore() requests the next page, so pageNumber
        // holds the last page asked for.
        refreshLayout.setRefreshListener(new BaseRefreshListener(){
            @Override
            public void refresh() {
                pageNumber = 1;
                loadList(type, pageNumber, pageSize);
            }

            @Override
            public void loadMore() {
                pageNumber ++;
                loadList(type, pageNumber, pageSize);
            }
        });
        listView = (ListView)findViewById(R.id.listview);
        adapter = new SavedPanoAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // 打开street view
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The event name is built from the type, so "fav" gives "fav_to_streetview".
                MobclickAgent.onEvent(HistoryOrFavListActivity.this, type+"_to_streetview");
                SavedPanoItem item = (SavedPanoItem)adapter.getItem(position);
                String panoId = item.getPanoId();
                // Ids longer than 22 characters that start with "CA" are not returned as is; they
                // are resolved through getPanoInfoByLocation with the item's saved latitude and
                // longitude on a background thread.
                if(panoId.length()>22 && panoId.startsWith("CA")) {
                    progressHud.showWithStatus("请稍候...");
                    new Thread(()->{
                        PanoInfo panoInfo = StreetViewApi.getPanoInfoByLocation(panoId, item.getLat(), item.getLng());
                        runOnUiThread(()->{
                            openPano(panoInfo);
                        });
                    }).start();
                } else{
                    // Other ids go back to the caller unchanged, with yaw and pitch both the
                    // string "0".
                    Intent intent = new Intent();
                    intent.putExtra("panoId", item.getPanoId());
                    intent.putExtra("yaw", "0");
                    intent.putExtra("pitch", "0");
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            }

            // Runs on the UI thread; a null lookup only hides the HUD and leaves the screen open,
            // otherwise the resolved id and its yaw are returned with pitch "0".
            private void openPano(PanoInfo panoInfo){
                progressHud.dismissImmediately();
                if(panoInfo==null){
                    return;
                }
                Intent intent = new Intent();
                intent.putExtra("panoId", panoInfo.getPanoId());
                intent.putExtra("yaw", panoInfo.getYaw());
                intent.putExtra("pitch", "0");
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
        // Asks for confirmation and returns true, which consumes the long press so the tap
        // listener does not also fire.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                SavedPanoItem item = (SavedPanoItem)adapter.getItem(position);
                AlertDialog.Builder builder = new AlertDialog.Builder(HistoryOrFavListActivity.this);
                builder.setMessage("您是否要删除这条纪录？");
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        progressHud.showWithStatus("操作中，请稍候...");
                        new Thread(()-> {
                            // f stays false when the type matches neither case, which leads to the
                            // failure message.
                            boolean f = false;
                            if(type.equals("history")){
                                f = StreetViewApi.deleteHistory(item.getId());
                            }
                            if(type.equals("fav")){
                                f = StreetViewApi.deleteFavorite(item.getId());
                            }
                            // The lambda below needs an effectively final copy of f.
                            boolean finalF = f;
                            runOnUiThread(()->{
                                onDeleteResult(finalF, type);
                            });
                        }).start();
                    }
                    // A successful delete reloads from page 1 and resets pageNumber, so a later
                    // load-more continues from page 2.
                    private void onDeleteResult(boolean flag, String type){
                        progressHud.dismissImmediately();
                        if(flag){
                            progressHud.showSuccessWithStatus("删除成功");
                            pageNumber = 1;
                            loadList(type, pageNumber, pageSize);
                        }else{
                            progressHud.showErrorWithStatus("删除失败，请重试");
                        }
                    }
                });
                // The neutral button has no listener, so it just closes the dialog.
                builder.setNeutralButton("取消", null);
                builder.create().show();
                return true;
            }
        });
        // First load of page 1, matching the starting value of pageNumber.
        loadList(type, 1, pageSize);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Closing through Up sets no result, so the caller gets RESULT_CANCELED.
        if(id==android.R.id.home){
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
