/*
 * Fills list rows with a POI's name and a thumbnail that is fetched through the shared ImageLoader
 * and reshaped by PanoProjector.projectDefault before display. Each getView call reuses or creates
 * a row holder, shows a placeholder at once, and then starts an asynchronous load. The load's
 * callback writes the bitmap only if the row still waits for that URL. Items start as an empty
 * list and setItems replaces them all at once.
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
import info.zenberia.worldstreetview.network.PanoProjector;
import info.zenberia.worldstreetview.model.SVPoi;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists street-view POIs by name with a projected thumbnail. It inflates the same row layout
 * as SavedPanoAdapter.
 */
public class SVPoiAdapter extends BaseAdapter{
    private List<SVPoi> items = new ArrayList<SVPoi>();  
    private Context context;  
    public SVPoiAdapter(Context context){  
        this.context = context;  
    }  
    /**
     * Swaps the list reference only; the adapter does not notify its observers here, so the view
     * refreshes after notifyDataSetChanged.
     */
    public void setItems(List<SVPoi> items){  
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
     * The id is the POI's pid, not its position.
     */
    @Override  
    public long getItemId(int index) {  
        return items.get(index).getPid();  
    }  
  
    @Override  
    public View getView(int position, View convertView, ViewGroup parent) {  
         
        SVPoiViewHolder holder = null;    
        // The context is cast to Activity, so this adapter works only when it is built with an
        // Activity.
        LayoutInflater mInflater = ((Activity)context).getLayoutInflater();  
        if(convertView == null){  
            holder = new SVPoiViewHolder();    
            convertView = mInflater.inflate(R.layout.item_pano, null);    
            holder.thumbView = (ImageView)convertView.findViewById(R.id.pano_thumb);    
            holder.nameView = (TextView)convertView.findViewById(R.id.pano_address);  
            convertView.setTag(holder);    
        }else{    
            holder  = (SVPoiViewHolder) convertView.getTag();    
        }
        
        SVPoi poi = items.get(position);    
        holder.nameView.setText(poi.getName());
          
        final ImageView thumb = holder.thumbView;
		// Any earlier display task on this reused view is cancelled, and the placeholder stays
		// until the new bitmap arrives.
		ImageLoader.getInstance().cancelDisplayTask(thumb);
		thumb.setImageResource(R.mipmap.pano_placeholder);
		String thumbUrl = poi.getThumb();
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
				// A null tag lets the result through; a different tag means the row was rebound to
				// another POI.
				if (thumb.getTag() != null && !thumb.getTag().equals(url)) {
					return;
				}
				// A projection failure is only printed, so the row keeps the placeholder.
				try {  
					Bitmap result = PanoProjector.projectDefault(bitmap);
					thumb.setImageBitmap(result);
		        } catch (Exception e) {  
		        	e.printStackTrace();
		        }
			}
		});
        return convertView;  
    }  
      
    static final class SVPoiViewHolder{      
        TextView nameView;      
        ImageView thumbView;  
    }  

}
