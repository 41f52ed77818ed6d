/*
 * Supplies the rows of a file list in which entries are picked for SelectModeActivity. Each
 * freshly inflated row shows the entry's name and a type icon from its extension; image files that
 * are not folders also get a thumbnail through ThumbnailsLoader. A checkbox in each row mirrors
 * whether the entry is in the static SelectModeActivity.SelectedItems collection. This adapter
 * only reads that selection and never changes it.
 */
package com.RalvaVex.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.RalvaVex.R;
import com.RalvaVex.SelectModeActivity;
import com.RalvaVex.elements.DataFile;
import com.RalvaVex.elements.ThumbnailsLoader;
import com.RalvaVex.utils.Utilities;

import java.util.ArrayList;

public class AdapterFileSelect extends BaseAdapter {

	Handler handler = new Handler();
	ArrayList<DataFile> items;
	LayoutInflater inflater;
	String fragmentType;
	Activity activity;
	public ThumbnailsLoader thumbnailsLoader;

	public AdapterFileSelect(ArrayList<DataFile> items, String fragmentType,
			Activity activity) {
		super();
		this.items = items;
		this.fragmentType = fragmentType;
		this.activity = activity;
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		thumbnailsLoader = new ThumbnailsLoader(activity, "");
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
		return 0;
	}

	@Override
	public View getView(int position, View convertview, ViewGroup parent) {

		View view = inflater.inflate(R.layout.adapter_file_select, null);
		TextView tv = (TextView) view.findViewById(R.id.tvFileName);
		ImageView imv = (ImageView) view.findViewById(R.id.imvIcon);

		DataFile item = items.get(position);
		tv.setText(item.getName());

		// load image's file
		String ext = Utilities.getExtension(item.getName());
		// The type icon is set first, so a row keeps it until the loader supplies a thumbnail.
		Utilities.loadImageFiles(imv, ext, item.isFolder());
		if (Utilities.checkContainsImage(ext) && !item.isFolder()
				&& !ext.equalsIgnoreCase("")) {
			imv.setTag("image");
			thumbnailsLoader.DisplayImage(item.getPath(),
					item.getParentPath(), fragmentType, activity, imv);
		}

		CheckBox checkbox = (CheckBox) view.findViewById(R.id.checkbox_file);
		// With the checkbox neither focusable nor clickable, taps on the row reach the list's item
		// click handling instead of toggling the box.
		checkbox.setFocusable(false);
		checkbox.setClickable(false);

		// check the item if it is in the selection of SelectModeActivity
		if (SelectModeActivity.SelectedItems.size() != 0) {
			if (SelectModeActivity.SelectedItems.contains(item)) {
				checkbox.setChecked(true);
			} else {
				checkbox.setChecked(false);
			}
		}
		return view;
	}
}
