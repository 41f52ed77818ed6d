/*
 * Shows a list of settings rows, each a map with a "name" and an optional "value". Rows with a
 * value use a two-line layout that shows both texts, and rows without one use a one-line layout
 * that shows only the name. A passed-in row is reused when it matches the needed layout. The two
 * layouts are told apart by whether they contain txt_value.
 */
package com.RalvaVex.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.RalvaVex.R;

import java.util.ArrayList;
import java.util.HashMap;

public class AdapterInternetSetting extends BaseAdapter {

	private static LayoutInflater inflater=null;
	private Activity activity;
	/**
	 * Every map needs a "name" entry; getView calls toString on it, so a missing name throws
	 * NullPointerException.
	 */
	public ArrayList<HashMap<String,String>> list;
	
	public AdapterInternetSetting(Activity act, ArrayList<HashMap<String,String>> list ) {
		activity = act;
		this.list = list;		
		inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself rather than the map, so callers get an Integer and must read
		// list for the row's data.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertview, ViewGroup parent) {
		View vi=convertview;
		HashMap<String,String> item  = list.get(position);
		
        // A passed-in convertview is kept only when it has this row's layout; the text is set
        // every time, as a recycled row still holds another row's text.
        if(item.get("value")!= null){
        	if(convertview==null || convertview.findViewById(R.id.txt_value)==null)
        		vi = inflater.inflate(R.layout.adapter_internet_two_line, null);  
        	TextView txtName = (TextView)vi.findViewById(R.id.txt_name);
        	txtName.setText(item.get("name").toString());
        	// Text views are made non-focusable so the row itself keeps receiving list clicks.
        	txtName.setFocusable(false);
        	
        	TextView txtValue = (TextView)vi.findViewById(R.id.txt_value);
        	txtValue.setText(item.get("value").toString());
        	txtValue.setFocusable(false);
        	
        }
        else{
        	if(convertview==null || convertview.findViewById(R.id.txt_value)!=null)
        		vi = inflater.inflate(R.layout.adapter_internet_one_line, null);  
        	TextView txtName = (TextView)vi.findViewById(R.id.txt_name);
        	txtName.setText(item.get("name").toString());
        	txtName.setFocusable(false);
        }
        
		return vi;
	}	
}
