/*
 * Binds a list of network entries to ListView rows; each row reads one HashMap by key and fills a
 * recycled or newly inflated row. Rounded backgrounds chosen by position make the rows look like
 * one grouped block. getItem and getItemId both just return the position.
 */
package com.RalvaVex.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.RalvaVex.R;

import java.util.ArrayList;
import java.util.HashMap;

public class BridgeAdapter extends BaseAdapter{
	
	private Activity activity;
	public ArrayList<HashMap<String,Object>> list;
	
    /**
     * The field is static, so each new instance replaces the inflater that every instance uses.
     */
    private static LayoutInflater inflater = null;
    public BridgeAdapter(Activity act, ArrayList<HashMap<String,Object>> Alist) {        
        activity = act;
        this.list = Alist;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

	@Override
	public int getCount() {		
		return this.list.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Inflates a row only when there is no view to recycle; recycled rows are fully reset
        // below.
        if(convertView == null)
            view = inflater.inflate(R.layout.sub_network, null);
        
        HashMap<String,Object> vHashMap = list.get(position);
        
        
        
        // A single row gets all corners rounded. Otherwise the first row is rounded on top, the
        // last on the bottom, and middle rows have none.
        if(this.list.size()==1){
        	view.setBackgroundResource(R.drawable.rounded_corners_shape);
		} else {		
			// In multi item
			if (position == 0){
				view.setBackgroundResource(R.drawable.rounded_corners_shape_top);
			} else if (position == this.list.size()-1 ){
				view.setBackgroundResource(R.drawable.rounded_corners_shape_bottom);
			} else{
				view.setBackgroundResource(R.drawable.rounded_corners_shape_none);
			}
		}

        TextView txt_wifi = (TextView)view.findViewById(R.id.br_txt_wifi);
        // "wisp_ssid" must be present; only "wisp_status" has a fallback to an empty string.
        txt_wifi.setText(vHashMap.get("wisp_ssid").toString());   
        txt_wifi.setFocusable(false);
        
        TextView txt_status = (TextView)view.findViewById(R.id.br_txt_status); 
        if(vHashMap.containsKey("wisp_status")){
        	txt_status.setText(vHashMap.get("wisp_status").toString());
        } else {
        	txt_status.setText("");
        }       
       
        ImageView img_lock = (ImageView)view.findViewById(R.id.img_locked);
        img_lock.setFocusable(false);
        img_lock.setImageResource(R.drawable.m_a_internet_connection_securitykey);       
       
        // Only the exact value "NONE" hides the lock icon.
        if (vHashMap.get("wisp_security_mode").toString().equals("NONE")) {
        	img_lock.setVisibility(View.GONE);
        } else {
        	img_lock.setVisibility(View.VISIBLE);
        }         
       
        ImageView img_wifi = (ImageView)view.findViewById(R.id.img_wifi); 
        img_wifi.setFocusable(false);
        // "wisp_img" holds a drawable resource id whose text form must parse as an int.
        img_wifi.setImageResource(Integer.parseInt(vHashMap.get("wisp_img").toString()));

        return view;
    }

}
