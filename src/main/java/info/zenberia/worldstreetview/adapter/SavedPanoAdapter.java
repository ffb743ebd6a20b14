/*
 * Shows saved panoramas as rows with an address, a formatted visit or favourite time, and a
 * thumbnail from the configured API server. The thumbnail URL is built from the pano id and
 * coordinates, loaded asynchronously through the shared ImageLoader, and projected with
 * PanoProjector.projectDefault. Rows are recycled through a holder kept in the view tag. A tag on
 * the image view keeps late results from landing on rows that were rebound.
 */
package info.zenberia.worldstreetview.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import info.zenberia.worldstreetview.R;
import info.zenberia.worldstreetview.config.AppConfig;
import info.zenberia.worldstreetview.network.PanoProjector;
import info.zenberia.worldstreetview.model.SavedPanoItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SavedPanoAdapter extends BaseAdapter{
	private List<SavedPanoItem> items = new ArrayList<SavedPanoItem>();
	private Context context;
	
	public SavedPanoAdapter(Context context){
		this.context = context;
	}
	
	public void setItems(List<SavedPanoItem> items){
		this.items = items;
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int index) {
		return items.get(index);
	}

	/**
	 * Row ids come from the item's own id, so an id stays with its item when the list order
	 * changes.
	 */
	@Override
	public long getItemId(int index) {
		return items.get(index).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SavedPanoViewHolder holder = null;
		// The context must be an Activity, since its inflater is taken through a cast.
		LayoutInflater mInflater = ((Activity)context).getLayoutInflater();
		if(convertView == null){
			holder = new SavedPanoViewHolder();
			convertView = mInflater.inflate(R.layout.item_pano, null);
			holder.thumbView = (ImageView)convertView.findViewById(R.id.pano_thumb);
			holder.addressView = (TextView)convertView.findViewById(R.id.pano_address);
			holder.timeView = (TextView)convertView.findViewById(R.id.pano_visit_time);
			convertView.setTag(holder);
		}else{
			holder  = (SavedPanoViewHolder) convertView.getTag();
		}
		
		SavedPanoItem pano = items.get(position);
		String address = pano.getAddress();
		// A null or empty address, or the literal text "null", falls back to a label built from
		// latitude and longitude.
		if(address==null || address.equals("") || address.equals("null")){
			address = "位置："+pano.getLat()+","+pano.getLng();
		}
		holder.addressView.setText(address);
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
		// Visit time is held in seconds, and multiplying by 1000 gives milliseconds, so 60 becomes
		// 60000 ms after the epoch.
		Date date = new Date(pano.getVisitTime() * 1000L);
		String visitTimeStr = "访问时间："+sdf.format(date);
		// Items of type "fav" get the favourite label instead of the visit label, with the same
		// formatted date.
		if(pano.getType().equals("fav")){
			visitTimeStr = "收藏时间："+sdf.format(date);
		}
		holder.timeView.setText(visitTimeStr);
		
		final ImageView thumb = holder.thumbView;
		ImageLoader.getInstance().cancelDisplayTask(thumb);
		thumb.setImageResource(R.mipmap.pano_placeholder);
		// The thumbnail endpoint on the API server takes the pano id, lat and lng as query
		// parameters.
		String thumbUrl = AppConfig.getInstance().getApiUrl()+"/api/pano_thumb.php?panoId="+pano.getPanoId()+"&lat="+pano.getLat()+"&lng="+pano.getLng();
		// The view remembers which thumbnail it waits for, so a late one of a recycled row is
		// dropped.
		thumb.setTag(thumbUrl);
		ImageLoader.getInstance().loadImage(thumbUrl, new ImageLoadingListener() {
			@Override
			public void onLoadingCancelled(String url, View view) {
			}
			
			@Override
			public void onLoadingFailed(String url, View view, FailReason reason) {
			}
			
			@Override
			public void onLoadingStarted(String url, View view) {
			}
			
			@Override
			public void onLoadingComplete(String url, View view, Bitmap bitmap) {
				if (thumb.getTag() != null && !thumb.getTag().equals(url)) {
					return;
				}
				Bitmap result = PanoProjector.projectDefault(bitmap);
				thumb.setImageBitmap(result);
			}
		});
		return convertView;
	}
	
	static final class SavedPanoViewHolder{    
        TextView addressView;    
        ImageView thumbView;
        TextView timeView;
    }

}
