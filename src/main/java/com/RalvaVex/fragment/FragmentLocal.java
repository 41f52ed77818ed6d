/*
 * Builds the list once per view creation from the static StorageOptions arrays and pairs each
 * label with the same storage icon. A row's position is used as an index back into those arrays,
 * so rows and arrays must stay in the same order. The extras fileName, folderPath and fragmentType
 * tell FileExplorer which phone folder to open.
 */
package com.RalvaVex.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.RalvaVex.FileExplorer;
import com.RalvaVex.R;
import com.RalvaVex.adapter.AdapterFragment;
import com.RalvaVex.elements.StorageOptions;
import com.actionbarsherlock.app.SherlockFragment;

import java.util.ArrayList;

/**
 * The phone's storages, as StorageOptions found them when MainActivity selected this tab. A tap
 * opens the storage in FileExplorer.
 */
public class FragmentLocal extends SherlockFragment {

	ListView listView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.listview, container, false);
		listView = (ListView) view.findViewById(R.id.listView);

		ArrayList<String> items = new ArrayList<String>();
		ArrayList<Integer> imageID = new ArrayList<Integer>();
		// count sets how many entries of labels and paths are read; the arrays are read again at
		// click time.
		for (int i = 0; i < StorageOptions.count; i++) {
			items.add(StorageOptions.labels[i]);
			imageID.add(R.drawable.icon_localstorage);
		}
		listView.setAdapter(new AdapterFragment(items, imageID, getActivity()));

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index,
					long id) {
				Intent intent = new Intent(getActivity(), FileExplorer.class);
				// index is the clicked row, which matches the array slot that built it.
				intent.putExtra("fileName", StorageOptions.labels[index]);
				intent.putExtra("folderPath", StorageOptions.paths[index]);
				intent.putExtra("fragmentType", "phone");
				startActivity(intent);
			}
		});
		return view;
	}
}
