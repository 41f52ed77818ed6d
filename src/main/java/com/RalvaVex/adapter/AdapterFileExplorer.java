/*
 * Supplies the rows of a file list from a list of DataFile entries, inflating a fresh row on every
 * getView call. Each row shows the entry's name and an icon. The back-to-parent entry gets an
 * up-one-level icon. Other entries get a type icon chosen from the extension, and image files are
 * also handed to the shared ThumbnailsLoader for a thumbnail. When showDetail is set, each row's
 * detail icon opens EditActivity for that entry; otherwise the detail icon is hidden.
 */
package com.RalvaVex.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.RalvaVex.EditActivity;
import com.RalvaVex.R;
import com.RalvaVex.elements.DataFile;
import com.RalvaVex.elements.ThumbnailsLoader;
import com.RalvaVex.utils.Utilities;

import java.util.ArrayList;

public class AdapterFileExplorer extends BaseAdapter {

	/**
	 * Defaults to true; only the four-argument constructor can turn the detail icon off.
	 */
	boolean showDetail = true;
	Handler handler = new Handler();	
	ArrayList<DataFile> items;	
	LayoutInflater inflater;
	String fragmentType;
	Activity activity;	
	public ThumbnailsLoader thumbnailsLoader;

	public AdapterFileExplorer(ArrayList<DataFile> items, String fragmentType, Activity activity) {
		super();
		this.items = items;	
		this.fragmentType = fragmentType;
		this.activity = activity;
		inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		thumbnailsLoader = new ThumbnailsLoader(activity, "");
	}
	
	/**
	 * Runs the three-argument constructor first, so the inflater and thumbnail loader exist before
	 * showDetail is overridden.
	 */
	public AdapterFileExplorer(ArrayList<DataFile> items, String fragmentType, Activity activity , boolean showDetail) {
		this(items, fragmentType, activity);
		this.showDetail = showDetail;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {		
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertview, ViewGroup parent) {
		
		View view = inflater.inflate(R.layout.adapter_file_exploser, null);
		TextView tv = (TextView) view.findViewById(R.id.tvFileName);
		ImageView imv = (ImageView) view.findViewById(R.id.imvIcon);	
		ImageView imvDetail = (ImageView) view.findViewById(R.id.imvDetail);
				
		
		// Final so that the click listener below can capture this row's entry.
		final DataFile item = items.get(position);		
		tv.setText(item.getName());		
		
		if(showDetail) {
			// Show detail on each item of list
			imvDetail.setOnClickListener(new View.OnClickListener() {
			
				@Override
				public void onClick(View v) {					
					// The extras hand EditActivity the list's fragmentType plus the entry's name
					// and its parent folder path.
					Intent it = new Intent(activity, EditActivity.class);
					it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					it.putExtra("fragmentType",fragmentType);
					it.putExtra("fileName", item.getName());
					it.putExtra("folderPath", item.getParentPath());				
					activity.startActivity(it);
				}
			});
		} else {
			imvDetail.setVisibility(View.GONE);
		}

		//load image's file
		if (item.isBackToParent() == true) {
			imv.setImageResource(R.drawable.icon_up1level);
		} else {
			String ext = Utilities.getExtension(item.getName());
			Utilities.loadImageFiles(imv, ext, item.isFolder());
			// A thumbnail is requested only for a non-folder whose extension is non-empty and
			// passes checkContainsImage; the view is tagged "image" before the loader receives it.
			if (Utilities.checkContainsImage(ext) && !item.isFolder()&& !ext.equalsIgnoreCase("")) {
				imv.setTag("image");
				thumbnailsLoader.DisplayImage(item.getPath(),item.getParentPath(),fragmentType, activity, imv);
			}			
		}
		return view;
	}
}
