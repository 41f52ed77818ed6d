/*
 * Fills a list of labelled entries from two parallel lists, holding a label and a drawable id for
 * each position. It reuses the file-explorer row layout, sets the drawable as the icon's
 * background and hides that layout's detail icon.
 */
package com.RalvaVex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.RalvaVex.R;

import java.util.ArrayList;

public class AdapterFragment extends BaseAdapter {
	ArrayList<String> items = new ArrayList<String>();
	ArrayList<Integer> imageID = new ArrayList<Integer>();
	private LayoutInflater inflater;

	/**
	 * imageID must have an entry for every position in items, because getView reads both lists at
	 * the same index; a shorter imageID throws IndexOutOfBoundsException.
	 */
	public AdapterFragment(ArrayList<String> items, ArrayList<Integer> imageID,
			Context context) {
		this.items = items;
		this.imageID = imageID;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return this.items.size();
	}

	@Override
	public Object getItem(int position) {
		return this.items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = inflater.inflate(R.layout.adapter_file_exploser,
				null);
		TextView tv = (TextView) view.findViewById(R.id.tvFileName);
		tv.setText(this.items.get(position));

		ImageView im = (ImageView) view.findViewById(R.id.imvIcon);
		im.setBackgroundResource(imageID.get(position));

		// hide moreInfo button
		ImageView imvDetail = (ImageView) view.findViewById(R.id.imvDetail);
		imvDetail.setVisibility(View.GONE);
		return view;
	}
}
