/*
 * Shows one file or folder's name, modification date, size and icon, and lets the user rename or
 * delete it. The "fragmentType" extra picks the path: "phone" works on local files through
 * java.io.File and the internal Utilities calls, while any other value goes through Device checks,
 * URL-decoded paths and a cache under RalvaVex_CACHE. Slow work runs on plain threads, and every
 * UI change is posted back through the shared Handler. On success the activity sets a RESULT_OK
 * intent whose "Operation" extra is "Rename" or "Delete", then finishes so the caller can refresh.
 */
package com.RalvaVex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.RalvaVex.elements.CustomAlertDialogBuilder;
import com.RalvaVex.elements.DataFile;
import com.RalvaVex.elements.ThumbnailsLoader;
import com.RalvaVex.utils.Device;
import com.RalvaVex.utils.Utilities;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;

public class EditActivity extends Activity {

	/**
	 * Name fields are kept in step by updateUI and by the rename success path; oldName is always
	 * the current on-disk name used to build paths.
	 */
	String nameWithExt;
	/**
	 * Starts as the full name and keeps it when the item is a folder or the name has no dot.
	 */
	String nameNoExt = "";
	String oldName;
	String newName;
	/**
	 * Stays empty for folders and dotless names, so a rename then appends nothing.
	 */
	String extName = "";
	String folderPath;
	String fragmentType;
	ThumbnailsLoader thumbnailsLoader;
	DataFile item;
	ImageView imgIcon;
	ProgressDialog myProgress;
	/**
	 * One dialog reused for both the folder and the file "already exists" cases; its message is
	 * reset before each show.
	 */
	CustomAlertDialogBuilder existedDialog;

	/**
	 * Created while the activity is constructed on the main thread, so the runnables posted from
	 * worker threads run on the UI thread.
	 */
	Handler handle = new Handler();

	TextView txtLastModified;
	TextView txtSize;
	TextView txtLabelSize;
	TextView txtFileName;
	TextView txtFileNameTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit);

		txtLastModified = (TextView) findViewById(R.id.txtlastmodified);
		txtLabelSize = (TextView) findViewById(R.id.txtlbsize);
		txtSize = (TextView) findViewById(R.id.txtsize);
		txtFileNameTitle = (TextView) findViewById(R.id.filenameTitle);
		txtFileName = (TextView) findViewById(R.id.filename);
		// Keeps the keyboard from opening on entry, because the screen has no field that needs
		// focus until the rename dialog appears.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		imgIcon = (ImageView) findViewById(R.id.edit_img_icon);
		findViewById(R.id.btBackEditActivity).setOnClickListener(back);
		existedDialog = new CustomAlertDialogBuilder(EditActivity.this);
		existedDialog.setMessage(R.string.the_folder_name_you_specified_already_exists); 
		existedDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
		
		// "fileName" falls back to an empty string when missing. "fragmentType" has no fallback
		// and must be present, since it is dereferenced right below.
		Bundle extras = getIntent().getExtras();
		fragmentType = extras.getString("fragmentType");
		String fileName = (extras.getString("fileName") != null) ? extras
				.getString("fileName") : "";
		nameWithExt = fileName;
		nameNoExt = fileName;
		oldName = fileName;
		folderPath = extras.getString("folderPath");

		// For a phone folder that is not writable, the delete button is hidden and no rename
		// listener is attached, so neither action can start.
		if (fragmentType.equalsIgnoreCase("phone")
				&& (!Utilities.checkStorageIsWritableAtInternalPath(folderPath))) {
			// don't enable rename and delete functions when file at system
			// folder
			findViewById(R.id.deleteFile).setVisibility(View.INVISIBLE);
		} else {
			findViewById(R.id.layoutFileName).setOnClickListener(rename);
			findViewById(R.id.deleteFile).setOnClickListener(delete);
		}

		thumbnailsLoader = new ThumbnailsLoader(this, folderPath);
		// Phone items are built at once on the UI thread. Other items are built on a worker thread
		// behind a non-cancelable progress dialog, and updateUI runs only after the posted
		// runnable fires.
		if (fragmentType.equalsIgnoreCase("phone")) {
			item = new DataFile(new File(folderPath, oldName));
			if (item != null)
				updateUI();
		} else {
			final ProgressDialog loadingProgress = new ProgressDialog(
					EditActivity.this);
			loadingProgress.setMessage(getString(R.string.loading));
			loadingProgress.setCancelable(false);
			loadingProgress.show();

			new Thread(new Runnable() {
				@Override
				public void run() {
					item = new DataFile(folderPath + "/" + oldName);
					handle.post(new Runnable() {
						@Override
						public void run() {
							if (item != null)
								updateUI();
							loadingProgress.cancel();
						}
					});

				}
			}).start();
		}
	}

	/**
	 * Fills the views from item; it must run after item is set, on the UI thread.
	 */
	private void updateUI() {
		// split name and extension
		if (!item.isFolder()) {
			try {
				// Example: "photo.tar.gz" gives extName ".gz" and nameNoExt "photo.tar". A name
				// with no dot makes lastIndexOf return -1, the substring throws, and the catch
				// leaves both fields unchanged.
				extName = oldName.substring(oldName.lastIndexOf("."));
				nameNoExt = oldName.substring(0, oldName.lastIndexOf("."));
			} catch (Exception e) {
			}
		}
		txtFileNameTitle.setText(item.getName());
		txtFileName.setText(item.getName());
		txtLastModified.setText(item.getLastModifyDate());
		String size = Utilities.readableFileSize(item.getSize());
		// A size that formats as exactly "0" hides both the value and its label rather than
		// showing a zero size.
		if (size.equals("0")) {
			txtSize.setVisibility(View.INVISIBLE);
			txtLabelSize.setVisibility(View.INVISIBLE);
		} else {
			txtSize.setVisibility(View.VISIBLE);
			txtLabelSize.setVisibility(View.VISIBLE);
			txtSize.setText(size);
		}
		
		String ext = Utilities.getExtension(item.getName());
		//Load icon
		Utilities.loadImageFiles(imgIcon, ext,
				item.isFolder());

		// Only non-folder items with a non-empty extension that Utilities accepts as an image get
		// a thumbnail. Everything else keeps the icon chosen by loadImageFiles just above.
		if (Utilities.checkContainsImage(ext) && !item.isFolder()
				&& !ext.equalsIgnoreCase("") ) {// load img;
			imgIcon.setTag("image");
			thumbnailsLoader.DisplayImage(item.getPath(),
					item.getParentPath(), fragmentType, EditActivity.this, imgIcon);
		}
	}

	/**
	 * The edit box shows only the base name; the old extension is appended again on OK, so users
	 * cannot change it here.
	 */
	private void showDialogRename() {
		final CustomAlertDialogBuilder dlRename = new CustomAlertDialogBuilder(
				EditActivity.this);
		final EditText edit = new EditText(EditActivity.this);
		edit.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		edit.setText(nameNoExt);
		dlRename.setView(edit);

		dlRename.setTitle(R.string.rename);
		dlRename.setCancelable(false);
		dlRename.setPositiveButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int arg1) {
						dialog.cancel();
					}
				});
		// The OK action is wired to the negative button and Cancel to the positive one, so the
		// button order on screen follows that wiring.
		dlRename.setNegativeButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int arg1) {
						dialog.cancel();
						// The blank check uses the trimmed text, but newName is built from the
						// untrimmed text, so leading and trailing spaces are kept in the new name.
						if (edit.getText().toString().trim().equals("")) {
							CustomAlertDialogBuilder alert = new CustomAlertDialogBuilder(
									EditActivity.this);
							if (item.isFolder())
								alert.setMessage(R.string.please_input_folder_name);
							else
								alert.setMessage(R.string.please_input_file_name);
							alert.setPositiveButton(R.string.ok,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int arg1) {
											dialog.cancel();
										}
									});
							alert.show();
						} else {
							// Example: editing "photo.jpg" to "holiday" gives newName
							// "holiday.jpg".
							newName = edit.getText().toString() + extName;

							// The read-only check applies only to non-phone storage and is made
							// before any thread or progress dialog starts.
							if (!fragmentType
									.equalsIgnoreCase("phone")
									&& Device.isReadOnly(fragmentType
											.toLowerCase())) {
								CustomAlertDialogBuilder alert = new CustomAlertDialogBuilder(
										EditActivity.this);
								alert.setMessage(R.string.device_is_read_only);
								alert.setPositiveButton(R.string.ok,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog, int arg1) {
												dialog.cancel();

											}
										});
								alert.show();
							}else if(!Utilities.checkValidName(newName)){
								//ILLEGAL NAME
								CustomAlertDialogBuilder alert = new CustomAlertDialogBuilder(
										EditActivity.this);
								alert.setMessage(R.string.illigal_name);
								alert.setPositiveButton(R.string.ok,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog, int arg1) {
												dialog.cancel();

											}
										});
								alert.show();
								
							} else {
								// The progress dialog is stored in myProgress so the worker thread
								// and renameFailed can cancel it.
								myProgress = new ProgressDialog(
										EditActivity.this);
								myProgress.setMessage(getString(R.string.renaming) );
								myProgress.setCancelable(false);
								myProgress.show();

								new Thread(new Runnable() {
									@Override
									public void run() {
										try {
											// Can throw IOException, which the outer catch reports
											// as cannot_communicate without trying the rename.
											Device.checkOutOfDate();
											boolean renameOK = false;
											
											if (fragmentType
													.equalsIgnoreCase("phone")) {
												String newFilePath = folderPath
														+ "/" + newName;
												File newFile = new File(newFilePath);
												// A case-insensitive match with the old name counts
												// as a clash too, so "Photo.JPG" for "photo.jpg"
												// shows the "already exists" dialog and renameOK
												// stays false.
												if (newFile.exists()
														|| newName.equalsIgnoreCase(oldName)) {
													if(item.isFolder()){
														existedDialog.setMessage(R.string.the_folder_name_you_specified_already_exists);
													}else {
														existedDialog.setMessage(R.string.the_file_name_you_specified_already_exists);
													}
													myProgress.cancel();
													handle.post(new Runnable() {
														
														@Override
														public void run() {
															existedDialog.show();
														}
													});
												} else {
													renameOK = Utilities
															.renameInternalFile(
																	folderPath
																			+ "/" + oldName,
																	folderPath
																			+ "/" + newName);
													if (!renameOK)
														renameFailed(R.string.could_not_rename);
												}
											} else {
												// Existence is checked twice: as a file on the
												// encoded path and as a directory on the decoded
												// path. Either hit, or a case-insensitive match with
												// oldName, blocks the rename.
												String encodeFilePath = Utilities
														.encode(folderPath
																+ "/" + newName);
												String decodeFilePath = URLDecoder
														.decode(folderPath
																+ "/" + newName);
												if (Utilities
														.existsFile(encodeFilePath)
														|| Utilities
																.isDirectory(decodeFilePath)
														|| newName
																.equalsIgnoreCase(oldName)) {
													if(item.isFolder()){
														existedDialog.setMessage(R.string.the_folder_name_you_specified_already_exists);
													}else {
														existedDialog.setMessage(R.string.the_file_name_you_specified_already_exists);
													}
													myProgress.cancel();
													handle.post(new Runnable() {
														
														@Override
														public void run() {
															existedDialog.show();
														}
													});

													
												} else {
													// Both paths decode folderPath before appending the
													// names, so the names themselves are passed
													// undecoded.
													renameOK = Utilities
															.rename(URLDecoder
																	.decode(folderPath)
																	.concat("/")
																	.concat(oldName),
																	URLDecoder
																	.decode(folderPath)
																	.concat("/")
																	.concat(newName));
													if (!renameOK)
														renameFailed(R.string.could_not_rename);
												}
												// remove the cached preview stored under the old name,
												// named as ViewPhotoActivity.getFileInLocal names it
												String cur_p_old = folderPath.replace(Utilities.HostWebURL, "")
														.replace("/", "") + oldName;
												// Example: a folderPath of HostWebURL + "/a/b" with
												// oldName "x.jpg" gives "abx.jpg", so the file
												// removed is RalvaVex_CACHE/PhotoView/abx.jpg. This
												// runs whether or not the rename succeeded.
												cur_p_old = Utilities.RalvaVex_CACHE
														+ "/PhotoView/"
														+ cur_p_old;
												File f_old = new File(cur_p_old);
												if (f_old.exists()) {
													f_old.delete();
												}

											}
											// The name-field update is posted to the UI thread,
											// while the result intent and finish() are issued
											// directly from the worker thread.
											if (renameOK) {
												// Success
												handle.post(new Runnable() {
													public void run() {
														// Re-splits the new name exactly as updateUI does,
														// so extName and nameNoExt match the renamed item.
														oldName = newName;
														nameWithExt = newName;
														nameNoExt = newName;
														if (!item.isFolder()) {
															try {
																extName = oldName
																		.substring(oldName
																				.lastIndexOf("."));
																nameNoExt = oldName
																		.substring(
																				0,
																				oldName.lastIndexOf("."));
															} catch (Exception e) {
															}
														}
														setTitle(oldName);
														edit.setText(nameNoExt);
													}
												});
												myProgress.cancel();
												// The caller receives the new name twice, under
												// "fileName" and under "NewName", along with
												// "Operation" set to "Rename".
												Intent returnIntent = new Intent();
												returnIntent.putExtra(
														"fileName", newName);
												returnIntent.putExtra(
														"Operation", "Rename");
												returnIntent.putExtra(
														"NewName", newName);
												setResult(Activity.RESULT_OK,
														returnIntent);
												finish();
											}
										} catch (IOException e) {
											// Any IOException from the device calls ends here, and
											// the user sees cannot_communicate instead of
											// could_not_rename.
											e.printStackTrace();
											renameFailed(R.string.cannot_communicate);
										}
									}
								}
								).start();

							}

						}
					}

				});
		dlRename.show();
	}

	/** Closes the renaming dialog and tells why nothing was renamed; called from the rename thread. */
	private void renameFailed(final int message) {
		myProgress.cancel();
		// The alert is built inside a posted runnable because renameFailed is called from the
		// rename thread.
		handle.post(new Runnable() {
			public void run() {
				CustomAlertDialogBuilder alert = new CustomAlertDialogBuilder(
						EditActivity.this);
				alert.setMessage(message);
				alert.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int arg1) {
								dialog.cancel();
							}
						});
				alert.show();
			}
		});
	}

	/**
	 * Attached only when the item's folder allows changes; see the check in onCreate.
	 */
	View.OnClickListener rename = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			showDialogRename();
		}
	};

	View.OnClickListener delete = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			showDialogDialogDelete();
		}
	};

	/**
	 * Non-phone storage that Device reports as read-only gets an error alert and no confirmation.
	 * Otherwise the confirmation dialog starts the delete.
	 */
	private void showDialogDialogDelete() {
		if (!fragmentType
				.equalsIgnoreCase("phone")
				&& Device.isReadOnly(fragmentType)) {
			CustomAlertDialogBuilder alert = new CustomAlertDialogBuilder(
					EditActivity.this);
			alert.setMessage(R.string.device_is_read_only);
			alert.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int arg1) {
							dialog.cancel();
						}
					});
			alert.show();
		} else {
			CustomAlertDialogBuilder dialog = new CustomAlertDialogBuilder(
					EditActivity.this);
			// The "#s" placeholder in the string resource is replaced with the current name.
			dialog.setMessage(getString(R.string.will_be_deleted).replace("#s", oldName));
			dialog.setNegativeButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							new Thread(new Runnable() {

								@Override
								public void run() {
									// For non-phone storage, any status other than 1 shows
									// cannot_communicate and deletes nothing. Phone deletes skip
									// the status check.
									if (Device.getStatus(fragmentType) != 1
											&& !fragmentType
													.equalsIgnoreCase("phone")) {
										handle.post(new Runnable() {
											public void run() {
												// if status connect fail =>
												// show dialog information then
												// do nothing
												CustomAlertDialogBuilder alertDialog = new CustomAlertDialogBuilder(
														EditActivity.this);
												alertDialog
														.setMessage(EditActivity.this
																.getResources()
																.getString(
																		R.string.cannot_communicate));
												alertDialog.setNegativeButton(
														R.string.ok,
														new DialogInterface.OnClickListener() {
															public void onClick(
																	DialogInterface dialog,
																	int which) {
																dialog.cancel();
															}
														});
												alertDialog.show();
											}
										});

									} else {
										// The progress dialog is created on the UI thread while
										// the worker goes on deleting, so it may appear after the
										// delete has already begun.
										handle.post(new Runnable() {
											public void run() {
												// show progress dialog while
												// deleting file or folder
												myProgress = new ProgressDialog(
														EditActivity.this);
												myProgress.setMessage(EditActivity.this
														.getResources()
														.getString(
																R.string.deleting)
														+ " " + oldName);
												myProgress.setCancelable(false);
												myProgress.show();
											}
										});

										// Phone paths use the raw folderPath; other storage
										// decodes folderPath first, as in rename.
										if (fragmentType
												.equalsIgnoreCase("phone"))// phone
																			// case
										{
											Utilities.deleteInternalFile(folderPath
													+ "/" + oldName);
										} else
										{
											Utilities.delete(URLDecoder.decode(folderPath)
													.concat("/").concat(oldName));
											
											// Removes the cached preview for the deleted name,
											// using the same naming as in the rename path.
											String cur_p = folderPath.replace(Utilities.HostWebURL, "")
													.replace("/", "") + oldName;
											cur_p = Utilities.RalvaVex_CACHE
													+ "/PhotoView/" + cur_p;
											File f = new File(cur_p);
											if (f.exists()) {
												f.delete();
											}
										}

										// cancel on the UI thread, after the
										// progress dialog has been created
										handle.post(new Runnable() {
											public void run() {
												myProgress.cancel();
											}
										});
										// The delete result carries only "Operation"; no name is
										// returned, and finish() is called from the worker thread.
										Intent intent = new Intent();
										intent.putExtra("Operation", "Delete");
										setResult(Activity.RESULT_OK, intent);
										finish();
									}
								}
							}).start();
						}
					});
			dialog.setPositiveButton(this.getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			dialog.show();
		}
	}

	/**
	 * Finishes without setResult, so the caller gets Android's default RESULT_CANCELED and no
	 * "Operation" extra.
	 */
	View.OnClickListener back = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			finish();

		}
	};

}
