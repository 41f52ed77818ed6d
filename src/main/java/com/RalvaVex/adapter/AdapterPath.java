/*
 * Supplies the entries of a path bar from a list of path strings. It inflates a fresh row for each
 * entry, showing only the last name in that path on a nav_bar background.
 */
package com.RalvaVex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.RalvaVex.R;

import java.io.File;
import java.util.ArrayList;

public class AdapterPath extends BaseAdapter {

	ArrayList<String> arrayPath = new ArrayList<String>();
	LayoutInflater inflater;

	public AdapterPath(ArrayList<String> arrayPath, Context context) {
		this.arrayPath = arrayPath;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return this.arrayPath.size();
	}

	@Override
	public Object getItem(int position) {
		return this.arrayPath.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every entry reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = inflater.inflate(R.layout.adapter_path, null);
		TextView tvPath = (TextView) view.findViewById(R.id.adapterTvPath);

		// File.getName keeps only the last segment, so "/sdcard/Music" shows as "Music", while the
		// root "/" gives an empty name.
		File file = new File(arrayPath.get(position));
		tvPath.setText(file.getName());
		tvPath.setBackgroundResource(R.drawable.nav_bar);
		return view;
	}

}
