/*
 * Lets the user tick entries from the shared file list and then copy, move or delete them. The
 * ticked entries are kept in the static SelectedItems list, which onCreate empties. Copy and move
 * hand the work to CopyDestination under request code 30. Delete has two routes. The first
 * confirms and then runs startDeleteThread, which deletes SelectedItems by path on a background
 * thread. The second applies to phone storage on KitKat or later when the folder is not writable:
 * the user picks the files again through the system document picker, and deleteAction removes them
 * through DocumentsContract. Both workers send UI updates through handle and end with
 * deleted_dialog, whose OK button finishes the activity.
 */
package com.RalvaVex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.RalvaVex.adapter.AdapterFileSelect;
import com.RalvaVex.elements.CustomAlertDialogBuilder;
import com.RalvaVex.elements.DataFile;
import com.RalvaVex.elements.StorageOptions;
import com.RalvaVex.utils.Device;
import com.RalvaVex.utils.Utilities;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

/**
 * Screen for acting on several entries of the current folder at once; its buttons and list rows
 * all read and write the same selection list.
 */
public class SelectModeActivity extends Activity {

	ListView listEditFile;
	TextView tvPath;
	Dialog deleting_dialog;
	TextView txtCountFile_del, txtFileName_del;
	Thread thread;
	/**
	 * Starts true, is set false when the path-based worker begins, and is set true again by its
	 * cancel button or a lost device; the worker checks it only between items.
	 */
	boolean stopThreadFlag = true;
	ProgressBar progress_del;
	/**
	 * Built in a field initialiser while the activity is constructed, so runnables posted from
	 * worker threads run on the UI thread.
	 */
	Handler handle = new Handler();
	CustomAlertDialogBuilder deleted_dialog;
	Button btcancel, btcopy, btdelete, btselectAll;
	/**
	 * Public and static, and replaced with an empty list in onCreate so ticks from an earlier
	 * instance never carry over.
	 */
	public static ArrayList<DataFile> SelectedItems = new ArrayList<DataFile>();

	String fragmentType = "", folderPath = "", fileName = "";
	int startPosition = 0;
	/**
	 * Taken from FileExplorer.allItem when the activity is constructed; list positions and the
	 * select-all count are measured against it.
	 */
	ArrayList<DataFile> allItem = FileExplorer.allItem;

	AdapterFileSelect mAdapter;
	/**
	 * Request code for results from the document picker opened by checkStorageWritable.
	 */
	final int ACTIVITY_RESULT_FOR_DELETE_FILE = 200;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_files);

		// Cleared before the list is bound, so the screen always opens with nothing selected.
		SelectedItems = new ArrayList<DataFile>();
		// The extras bundle must be present, or these calls fail. fragmentType is compared
		// case-insensitively against "phone" and "card" throughout.
		fragmentType = getIntent().getExtras().getString("fragmentType");
		folderPath = getIntent().getExtras().getString("folderPath");
		fileName = getIntent().getExtras().getString("fileName");
		startPosition = getIntent().getExtras().getInt("startPosition");

		tvPath = (TextView) findViewById(R.id.tvPathEdit);
		tvPath.setText(fileName);

		btcancel = (Button) findViewById(R.id.btCancel);
		btcancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		btcopy = (Button) findViewById(R.id.btCopy);
		btdelete = (Button) findViewById(R.id.btDelete);
		btmove = (Button) findViewById(R.id.btMove);
		btselectAll = (Button) findViewById(R.id.btSelectAll);

		// Initialize listeners for buttons
		btcopy.setOnClickListener(listenerCopy);
		btdelete.setOnClickListener(listenerDelete);
		btselectAll.setOnClickListener(listenerSelectAll);
		// Move is wired up for every storage type except phone storage whose folder is not
		// writable; in that case the button is only dimmed and has no listener, so taps do
		// nothing.
		if (!fragmentType.equalsIgnoreCase("phone")
				|| (fragmentType.equalsIgnoreCase("phone") && Utilities.checkStorageIsWritableAtInternalPath(folderPath))) {
			btmove.setOnClickListener(listenerMove);
		} else {
			btmove.setAlpha(0.5f);
		}
		// Shared completion dialog: both delete routes show it after the last item, and its OK
		// button closes the screen.
		deleted_dialog = new CustomAlertDialogBuilder(this);
		deleted_dialog.setMessage(getString(R.string.done)).setCancelable(false)
				.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						finish();
					}
				});
		listEditFile = (ListView) findViewById(R.id.lvEditFiles);
		mAdapter = new AdapterFileSelect(allItem, fragmentType, SelectModeActivity.this);
		listEditFile.setAdapter(mAdapter);
		// Scrolls to the row the user came from so the list does not jump back to the top.
		listEditFile.setSelection(startPosition);
		listEditFile.setOnItemClickListener(listenerListEditFiles);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Stops the adapter's cache thread whenever the screen leaves the foreground; any failure is
	 * ignored so super.onPause still runs.
	 */
	@Override
    protected void onPause() {
        try {
            Utilities.stopCacheThread(mAdapter);
        } catch (Exception e) {
        }
        super.onPause();
    }
	
	/**
	 * Decides between add and remove from the row's checkbox state, not by searching
	 * SelectedItems, then relabels select-all; for example, ticking the third of three rows makes
	 * the sizes equal and shows "deselect all".
	 */
	AdapterView.OnItemClickListener listenerListEditFiles = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
			try {
				CheckBox chk = (CheckBox) view.findViewById(R.id.checkbox_file);
				DataFile selectedItem = allItem.get(position);
				if (chk.isChecked() == false) {
					SelectedItems.add(selectedItem);
					chk.setChecked(true);
				} else {
					SelectedItems.remove(selectedItem);
					chk.setChecked(false);
				}
				if (SelectedItems.size() == allItem.size()) {
					btselectAll.setText(R.string.deselect_all);
				} else {
					btselectAll.setText(R.string.select_all);
				}
			} catch (Exception e) {

			}
		}
	};

	/**
	 * Gate for every action button: returns true when at least one entry is ticked, otherwise
	 * shows a toast and returns false.
	 */
	private boolean checkItemsIsChecked() {
		boolean result = false;
		if (SelectedItems.size() > 0) {
			result = true;
		} else
			Toast.makeText(getApplicationContext(), R.string.no_file_check, Toast.LENGTH_SHORT).show();
		return result;
	}

	/**
	 * Copy and move share request code 30 and differ only in the isMove extra given to
	 * CopyDestination.
	 */
	View.OnClickListener listenerCopy = new View.OnClickListener() {
		public void onClick(View v) {
			if (checkItemsIsChecked()) {
				Intent inte = new Intent(SelectModeActivity.this, CopyDestination.class);
				inte.putExtra("fragmentType", fragmentType);
				inte.putExtra("folderPath", folderPath);
				inte.putExtra("isMove", false);
				startActivityForResult(inte, 30);
			}
		}
	};

	/**
	 * Assigned in onCreate next to the other buttons; a listener is attached only when moving is
	 * allowed.
	 */
	Button btmove;

	View.OnClickListener listenerMove = new View.OnClickListener() {
		public void onClick(View v) {
			if (checkItemsIsChecked()) {
				Intent inte = new Intent(SelectModeActivity.this, CopyDestination.class);
				inte.putExtra("fragmentType", fragmentType);
				inte.putExtra("folderPath", folderPath);
				inte.putExtra("isMove", true);
				startActivityForResult(inte, 30);
			}
		}
	};

	/**
	 * Code 30 closes this screen only when CopyDestination reports success. Code 200 carries the
	 * picker's chosen documents; a null data intent is skipped, so nothing is deleted.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 30) {
			if (resultCode == RESULT_OK) {
				finish();
			}
		} else if (requestCode == ACTIVITY_RESULT_FOR_DELETE_FILE) {
			if (data != null) {
				deleteAction(data);
			}
		}
	}

	/**
	 * Toggles between all and none. Calling removeAll with the list itself empties it, and the
	 * adapter is then rebuilt so every row is redrawn for the new selection.
	 */
	@SuppressLint("NewApi")
	View.OnClickListener listenerSelectAll = new View.OnClickListener() {
		@SuppressLint("NewApi")
		public void onClick(View v) {
			if (SelectedItems.size() != allItem.size()) {
				SelectedItems.removeAll(SelectedItems);
				for (int i = 0; i < allItem.size(); i++) {
					DataFile item = allItem.get(i);
					SelectedItems.add(item);
				}
				btselectAll.setText(R.string.deselect_all);
			} else {
				SelectedItems.removeAll(SelectedItems);
				btselectAll.setText(R.string.select_all);
			}
			mAdapter = new AdapterFileSelect(allItem, fragmentType, SelectModeActivity.this);
			listEditFile.setAdapter(mAdapter);
		}
	};

	/**
	 * Stops the thumbnail queue first, so the loader is not working on files that are about to
	 * disappear.
	 */
	View.OnClickListener listenerDelete = new View.OnClickListener() {
		public void onClick(View v) {
			if (checkItemsIsChecked()) {
				// Stop image loader
				mAdapter.thumbnailsLoader.stopQueue();
				// Phone storage on KitKat or later goes through the writability check and may need
				// the document picker; every other case confirms directly.
				if ((fragmentType.equalsIgnoreCase("phone") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)) {
					checkStorageWritable();
				} else {
					CustomAlertDialogBuilder dialog = new CustomAlertDialogBuilder(SelectModeActivity.this);
					if (SelectedItems.size() > 1) {
						dialog.setMessage(getString(R.string.files_will_be_deleted));
					} else {
						// With a single entry, the name of that entry replaces the "#s"
						// placeholder in the message.
						dialog.setMessage(getString(R.string.will_be_deleted).replace("#s", SelectedItems.get(0).getName()));
					}
					dialog.setCancelable(false);
					dialog.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							// Only card or USB storage is checked for read-only access; phone
							// storage goes straight to the worker.
							if (!fragmentType.equalsIgnoreCase("phone") && Device.isReadOnly(fragmentType)) {
								CustomAlertDialogBuilder alert = new CustomAlertDialogBuilder(SelectModeActivity.this);
								alert.setMessage(R.string.device_is_read_only);
								alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int arg1) {
										dialog.cancel();
									}
								});
								alert.show();
							} else {
								startDeleteThread();

							}

						}
					}).setPositiveButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
					dialog.show();
				}
			}
		}
	};

	/**
	 * Runs on the worker thread before each item. For card or USB storage, a free-space result of
	 * -1 is treated as the device being gone. The alert is then shown through handle,
	 * stopThreadFlag is raised, and false is returned. The alert's OK button dismisses the
	 * progress dialog and finishes the activity. Phone storage always counts as connected.
	 */
	private boolean checkConnection(final String fragmentType) {
		boolean connected = true;
		final CustomAlertDialogBuilder alert = new CustomAlertDialogBuilder(SelectModeActivity.this);
		alert.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				if (deleting_dialog.isShowing()) {
					deleting_dialog.dismiss();
				}
				finish();
			}
		});
		if (!fragmentType.equalsIgnoreCase("phone")) {
			// Check that the memory card or USB device is still available.
			if (Device.getFreeSpace(fragmentType.toLowerCase()) == -1) {
				if (fragmentType.equalsIgnoreCase("card"))
					alert.setMessage(R.string.the_memory_card_has_been_removed);
				else
					alert.setMessage(R.string.the_connection_to_the_usb_device_has_ended);
				handle.post(new Runnable() {
					public void run() {
						stopThreadFlag = true;
						alert.show();
					}
				});
				connected = false;
			}
		}
		return connected;
	}

	private void startDeleteThread() {
		// Stays true until the worker starts, so a cancel before the first item also stops the
		// loop.
		stopThreadFlag = true;
		deleting_dialog = new Dialog(SelectModeActivity.this);
		deleting_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		deleting_dialog.setContentView(R.layout.dialog_deleting);
		progress_del = (ProgressBar) deleting_dialog.findViewById(R.id.progressbar_copy);
		// The progress bar runs from 0 to the number of ticked entries, and the counter starts at
		// "0/N".
		progress_del.setMax(SelectedItems.size());
		txtCountFile_del = (TextView) deleting_dialog.findViewById(R.id.txtcountfile);
		txtCountFile_del.setText("0" + "/" + SelectedItems.size());
		txtFileName_del = (TextView) deleting_dialog.findViewById(R.id.txtdeletetitle);
		deleting_dialog.setCancelable(false);
		deleting_dialog.findViewById(R.id.cancel_deleting).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				stopThreadFlag = true;
				deleting_dialog.cancel();
				finish();
			}

		});
		deleting_dialog.show();
		thread = new Thread(new Runnable() {
			public void run() {
				int i = 0;
				stopThreadFlag = false;
				// The loop ends after the last item or as soon as the flag is raised; a cancel
				// during an item still lets that item's deletion finish.
				for (i = 0; i < SelectedItems.size() && !stopThreadFlag; i++) {
					// A lost device ends the worker here, so the completion dialog is never shown.
					if (!checkConnection(fragmentType)) {
						return;
					}
					final String fileName = SelectedItems.get(i).getName();
					// One-based copy kept for the posted runnable, so the second of five items
					// shows "2/5".
					final int index = i + 1;
					handle.post(new Runnable() {
						public void run() {
							txtFileName_del.setText(getString(R.string.deleting) + " " + fileName);
							progress_del.setProgress(index);
							txtCountFile_del.setText(String.valueOf(index) + "/" + SelectedItems.size());
						}
					});
					try {
						// Half-second pause per item, so N items take at least N/2 seconds even
						// when each deletion is instant.
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if (fragmentType.equalsIgnoreCase("phone")) {
						// Phone storage deletes by joining the raw folder path and the entry name.
						Utilities.deleteInternalFile(folderPath + "/" + fileName);
					} else {
						String extName = "";
						try {
							// The extension keeps the dot and is lowercased, so "Photo.JPG" gives
							// ".jpg"; a name with no dot leaves it empty, which is what
							// checkContainsImage receives.
							int lastIndexoOfDot = fileName.lastIndexOf(".");
							if (lastIndexoOfDot != -1) {
								extName = fileName.substring(lastIndexoOfDot, fileName.length()).toLowerCase();
							}
						} catch (IndexOutOfBoundsException e) {
							e.printStackTrace();
						}
						// Delete cached photo view of the image
						if (Utilities.checkContainsImage(extName)) {
							// Named as ViewPhotoActivity.getFileInLocal names the cached photo: the folder
							// path after HostWebURL without its slashes, then the file name.
							String cur_p = folderPath.replace(Utilities.HostWebURL, "").replace("/", "")
									+ fileName;
							String file_path_old = Utilities.RalvaVex_CACHE + "/PhotoView/" + cur_p;
							File f_old = new File(file_path_old);
							if (f_old.exists()) {
								f_old.delete();
							}
						}
						// The folder path is URL-decoded with the platform default charset before
						// the name is appended.
						Utilities.delete(URLDecoder.decode(folderPath) + "/" + fileName);
					}
				}
				// The completion dialog appears only if every item was processed and nothing
				// raised the stop flag.
				if (i == SelectedItems.size() && !stopThreadFlag) {
					handle.post(new Runnable() {
						@Override
						public void run() {
							deleted_dialog.show();
						}
					});

				}
			}
		});
		thread.start();
	}

	/**
	 * Chooses the phone-storage delete route: a writable folder is deleted by path, anything else
	 * goes through the document picker.
	 */
	@SuppressLint("InlinedApi")
	private void checkStorageWritable() {
		if (!Utilities.checkStorageIsWritableAtInternalPath(folderPath)) {
			final SharedPreferences sharedPreferences = getSharedPreferences("ralvavex_preferences", MODE_PRIVATE);
			// Defaults to true, so the explanation is shown until the user ticks "don't show
			// again".
			boolean result = sharedPreferences.getBoolean("Note_Storage_Access_Framework", true);
			if (result) {
				handle.post(new Runnable() {
					@Override
					public void run() {
						final CheckBox checkBox = new CheckBox(SelectModeActivity.this);
						checkBox.setText(R.string.dont_show_again);

						LinearLayout linearLayout = new LinearLayout(SelectModeActivity.this);
						linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
						linearLayout.addView(checkBox);
						// Dialog
						CustomAlertDialogBuilder alertDialogBuilder = new CustomAlertDialogBuilder(SelectModeActivity.this);

						// Setting dialog content
						alertDialogBuilder.setView(linearLayout);
						alertDialogBuilder.setTitle(R.string.information);
						alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
						alertDialogBuilder.setMessage(R.string.information_saf_for_kitkat);
						alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
								SharedPreferences.Editor editor = sharedPreferences.edit();
								// Stores the inverse of the checkbox: a ticked box saves false,
								// and later deletes skip straight to the picker.
								editor.putBoolean("Note_Storage_Access_Framework", !checkBox.isChecked());
								editor.commit();
								// Show file explorer for select file to delete
								Intent tmpIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
								tmpIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
								tmpIntent.addCategory(Intent.CATEGORY_OPENABLE);
								tmpIntent.setType("*/*");
								startActivityForResult(tmpIntent, ACTIVITY_RESULT_FOR_DELETE_FILE);
							}
						});
						alertDialogBuilder.setCancelable(false);
						alertDialogBuilder.show();
					}
				});

			} else {
				// Show file explorer for select file to delete
				Intent tmpIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
				tmpIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
				tmpIntent.addCategory(Intent.CATEGORY_OPENABLE);
				tmpIntent.setType("*/*");
				startActivityForResult(tmpIntent, ACTIVITY_RESULT_FOR_DELETE_FILE);
			}
		} else {
			// The folder is writable, so this repeats the usual confirmation and then deletes by
			// path.
			CustomAlertDialogBuilder dialog = new CustomAlertDialogBuilder(SelectModeActivity.this);
			if (SelectedItems.size() > 1) {
				dialog.setMessage(getString(R.string.files_will_be_deleted));
			} else {
				dialog.setMessage(getString(R.string.will_be_deleted).replace("#s", SelectedItems.get(0).getName()));
			}
			dialog.setCancelable(false);
			dialog.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					startDeleteThread();

				}
			}).setPositiveButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			dialog.show();
		}

	}

	/**
	 * Cancel flag for the document-based worker only, kept apart from stopThreadFlag.
	 */
	boolean cancelDeleteFlag = false;

	@SuppressLint("NewApi")
	private void deleteAction(Intent intent) {
		// Get choosen item to delete
		final ArrayList<String> selectedItem = new ArrayList<String>();
		// A multi-document pick arrives as ClipData, while a single pick arrives only as the data
		// string.
		if (intent.getClipData() != null) {
			for (int i = 0; i < intent.getClipData().getItemCount(); i++) {
				selectedItem.add(intent.getClipData().getItemAt(i).getUri().toString());
			}
		} else {
			selectedItem.add(intent.getDataString());
		}

		CustomAlertDialogBuilder dialog = new CustomAlertDialogBuilder(SelectModeActivity.this);
		if (selectedItem.size() > 1) {
			dialog.setMessage(getString(R.string.files_will_be_deleted));
		} else {
			dialog.setMessage(getString(R.string.will_be_deleted).replace("#s", getFileName(selectedItem.get(0))));
		}
		dialog.setCancelable(false);
		dialog.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				cancelDeleteFlag = false;
				// These locals hide the fields of the same names, so this route never touches the
				// path worker's dialog or views.
				final Dialog deleting_dialog = new Dialog(SelectModeActivity.this);
				deleting_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				deleting_dialog.setContentView(R.layout.dialog_deleting);
				final ProgressBar progress_del = (ProgressBar) deleting_dialog.findViewById(R.id.progressbar_copy);
				progress_del.setMax(selectedItem.size());
				final TextView txtCountFile_del = (TextView) deleting_dialog.findViewById(R.id.txtcountfile);
				txtCountFile_del.setText("0" + "/" + selectedItem.size());
				final TextView txtFileName_del = (TextView) deleting_dialog.findViewById(R.id.txtdeletetitle);
				deleting_dialog.setCancelable(false);
				deleting_dialog.findViewById(R.id.cancel_deleting).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						cancelDeleteFlag = true;
						deleting_dialog.cancel();
						finish();
					}
				});
				// The worker starts from onShow, so the progress dialog is on screen before the
				// first update is posted.
				deleting_dialog.setOnShowListener(new DialogInterface.OnShowListener() {
					@Override
					public void onShow(DialogInterface dialogInterface) {
						Thread thread = new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									int i = 0;
									boolean stopFlag = false;
									// Stops after the last document, after the first failed
									// deletion, or when cancel is pressed.
									while (i < selectedItem.size() && !stopFlag && !cancelDeleteFlag) {
										final int index = i + 1;
										// The runnable reads index - 1, which equals i at the time
										// of posting, even if i has moved on before it runs.
										handle.post(new Runnable() {
											public void run() {
												txtFileName_del.setText(getString(R.string.deleting) + " " + getFileName(selectedItem.get(index - 1)));
												progress_del.setProgress(index);
												txtCountFile_del.setText(String.valueOf(index) + "/" + selectedItem.size());
											}
										});
										try {
											Thread.sleep(500);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}

										Uri uri = Uri.parse(selectedItem.get(i));
										String relativePath = uri.getPath();
										// Keeps the text after the first colon of the path, so
										// "/document/primary:DCIM/a.jpg" becomes "DCIM/a.jpg".
										relativePath = relativePath.substring(uri.getPath().indexOf(":") + 1, relativePath.length());
										final ArrayList<String> list = new ArrayList<String>();
										list.add(selectedItem.get(i));

										// For the external storage provider, the URI is replaced
										// by every mounted root that holds the same relative file,
										// giving the media scanner real paths; existence is
										// checked before the deletion.
										if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
											list.removeAll(list);
											for (String path : StorageOptions.paths) {
												if (new File(path + "/" + relativePath).exists()) {
													list.add(path + "/" + relativePath);
												}
											}
										}

										// A success moves on to the next document, and a false
										// result stops the loop; either way, the scan below still
										// runs for the current entry.
										if (DocumentsContract.deleteDocument(getContentResolver(), Uri.parse(selectedItem.get(i)))) {
											i++;
										} else {
											stopFlag = true;
										}
										// Rescans each path after the deletion, so the system
										// media index drops the file.
										for (String path : list) {
											MediaScannerConnection.scanFile(SelectModeActivity.this, new String[]{path}, null, null);
										}
									}
									handle.post(new Runnable() {
										@Override
										public void run() {
											deleting_dialog.cancel();
										}
									});
									CustomAlertDialogBuilder alertDialogBuilder = new CustomAlertDialogBuilder(SelectModeActivity.this);

									alertDialogBuilder.setCancelable(false);
									alertDialogBuilder.setPositiveButton(R.string.ok, null);
									// Only a complete, uncancelled run shows the completion
									// dialog; after a failed deletion, the progress dialog just
									// closes.
									if (i == selectedItem.size() && !cancelDeleteFlag) {
										handle.post(new Runnable() {
											@Override
											public void run() {
												deleted_dialog.show();
											}
										});
									}
								} catch (Throwable throwable) {
									// Every error, checked or not, leaves run as it is, without a
									// wrapper, and is not swallowed by this thread.
									throw rethrowUnchecked(throwable);
								}
							}

							// Rethrows a checked exception without wrapping it
							@SuppressWarnings("unchecked")
							private <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
								throw (T) thrown;
							}
						});
						thread.start();
					}
				});
				deleting_dialog.show();
			}
		}).setPositiveButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		dialog.show();
	}

	/**
	 * Decodes the URI string as UTF-8, then keeps the text after the last colon and then after the
	 * last slash; "…/document/primary%3ADCIM%2Fa.jpg" decodes to "…primary:DCIM/a.jpg" and yields
	 * "a.jpg". With no colon or slash the whole string is kept, and a decoding failure returns the
	 * empty initial value.
	 */
	private String getFileName(String filePath) {
		String fileName = "";
		try {
			fileName = URLDecoder.decode(filePath, "UTF-8");
			fileName = fileName.substring(fileName.lastIndexOf(':') + 1, fileName.length());
			fileName = fileName.substring(fileName.lastIndexOf('/') + 1, fileName.length());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return fileName;
	}
}
