/*
 * Finds storage paths and publishes them in the static arrays paths and labels, with count.
 * determineStorageOptions is the entry point: from JELLY_BEAN_MR2 on it scans /mnt and /storage
 * for writable directories whose top-level contents differ from external storage. Below that it
 * keeps mount points from /proc/mounts that also appear in /system/etc/vold.fstab, drops any that
 * are missing, not directories or not writable, then builds labels; these steps depend on running
 * in that order. mVold and mMounts are cleared along the way so a later call starts fresh.
 */
package com.RalvaVex.elements;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Scanner;

@SuppressLint("NewApi")
public class StorageOptions extends Activity {

	/**
	 * Working list of candidate mount points for the older path, emptied by setProperties.
	 */
	public static ArrayList<String>	mMounts		= new ArrayList<String>();
	/**
	 * Mount points from vold.fstab, emptied once compared.
	 */
	public static ArrayList<String>	mVold		= new ArrayList<String>();
	public static String[]			labels;
	public static String[]			paths;
	/**
	 * Number of usable label and path pairs; stays 0 until a detection fills the arrays.
	 */
	public static int				count		= 0;

	public static void determineStorageOptions() {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
			determineStorageOptionsForKitKat();
		} else {
			readMountsFile();
			readVoldFile();
			compareMountsWithVold();
			testAndCleanMountsList();
			setProperties();
		}
	}

	// Read proc file system mount file
	private static void readMountsFile() {
		// The default path is seeded first and skipped in the file below, so it appears once, at
		// index 0.
		mMounts.add("/mnt/sdcard");
		Scanner scanner = null;
		try {
			scanner = new Scanner(new File("/proc/mounts"));
			while (scanner.hasNext()) {
				String line = scanner.nextLine();
				// Only vold-managed block devices count; the second space-separated field is the
				// mount point, e.g. "/dev/block/vold/179:1 /mnt/extsd vfat rw" yields
				// "/mnt/extsd".
				if (line.startsWith("/dev/block/vold/")) {
					String[] lineElements = line.split(" ");
					String element = lineElements[1];

					// don't add the default vold path
					// it's already in the list.
					if (!element.equals("/mnt/sdcard"))
						mMounts.add(element);
				}
			}
		} catch (Exception e) {
			// A missing or unreadable file leaves only the seeded default.
			e.printStackTrace();
		} finally {
			if (scanner != null)
				scanner.close();
		}
	}

	// Read vold file
	private static void readVoldFile() {
		mVold.add("/mnt/sdcard");
		Scanner scanner = null;
		try {
			scanner = new Scanner(new File("/system/etc/vold.fstab"));
			while (scanner.hasNext()) {
				String line = scanner.nextLine();
				// The third field is the mount point, cut at any colon: "dev_mount ext
				// /mnt/extsd:3 auto" gives "/mnt/extsd".
				if (line.startsWith("dev_mount")) {
					String[] lineElements = line.split(" ");
					String element = lineElements[2];

					if (element.contains(":"))
						element = element.substring(0, element.indexOf(":"));

					// don't add the default vold path
					// it's already in the list.
					if (!element.equals("/mnt/sdcard"))
						mVold.add(element);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (scanner != null)
				scanner.close();
		}
	}

	// Keep only the mounts that are also listed in the vold file
	private static void compareMountsWithVold() {
		for (int i = 0; i < mMounts.size(); i++) {
			String mount = mMounts.get(i);
			// Decrementing after removal makes the loop re-read the element that shifted into
			// index i.
			if (!mVold.contains(mount))
				mMounts.remove(i--);
		}
		// Cleared so a later call holds only its seeded entry.
		mVold.clear();
	}

	private static String getFreeSpace(String path) {
		File f = new File(path);
		// Free bytes as a decimal string; testFreeSpace compares these strings.
		return String.valueOf(f.getFreeSpace());
	}

	// Remove mounts whose free space equals that of an earlier mount
	private static void testFreeSpace() {
		ArrayList<String> free = new ArrayList<String>();
		for (int i = 0; i < mMounts.size(); i++) {
			String fs = getFreeSpace(mMounts.get(i));
			// Two paths reporting the same free byte count are taken as one volume and the later
			// one dropped.
			if (free.contains(fs))
				mMounts.remove(i--);
			else
				free.add(fs);
		}
	}

	// Remove any remaining mounts which do not exist or it can't write to
	private static void testAndCleanMountsList() {
		for (int i = 0; i < mMounts.size(); i++) {
			String mount = mMounts.get(i);
			File root = new File(mount);
			if (!root.exists() || !root.isDirectory() || !root.canWrite())
				mMounts.remove(i--);
		}
	}

	private static void setProperties() {
		ArrayList<String> labelList = new ArrayList<String>();

		int labelNumber = 1;
		if (mMounts.size() > 0) {
			// Before GINGERBREAD the first label is plain "Memory"; on later versions every branch
			// yields "Memory 1", so the removable and emulated checks don't change the text.
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD) {
				labelList.add("Memory");
			} else if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
				if (Environment.isExternalStorageRemovable()) {

					labelList.add("Memory " + labelNumber++);
				} else {

					labelList.add("Memory " + labelNumber++);
				}
			} else {
				if (Environment.isExternalStorageRemovable()) {
					if (Environment.isExternalStorageEmulated()) {

						labelList.add("Memory " + labelNumber++);
					} else {

						labelList.add("Memory " + labelNumber++);
					}
				} else {

					labelList.add("Memory " + labelNumber++);
				}
				
			}
			if (mMounts.size() > 1) {
				// One more numbered label per further mount, so three mounts give "Memory 1"
				// through "Memory 3".
				for (int i = 1; i < mMounts.size(); i++) {
					labelList.add("Memory " + labelNumber++);
				}
			}
		}

		labels = new String[labelList.size()];
		Comparator<String> sortComp = new Comparator<String>() {

			@Override
			public int compare(String lhs, String rhs) {
				return lhs.compareTo(rhs);
			}
		};
		// Labels are sorted with String.compareTo while paths keep mMounts order; the two arrays
		// are paired by index.
		Collections.sort(labelList, sortComp);
		labelList.toArray(labels);

		paths = new String[mMounts.size()];
		mMounts.toArray(paths);

		// The shorter length, so readers can index both arrays below count.
		count = Math.min(labels.length, paths.length);
		// Clearing lets the next call rebuild the list from its seed.
		mMounts.clear();
	}
	
	private static void determineStorageOptionsForKitKat() {
		ArrayList<String> mountsList = getMultiStorage();
		// When nothing is found, paths, labels and count keep their values from any earlier call.
		if (mountsList != null) {

			paths = new String[mountsList.size()];
			mountsList.toArray(paths);

			count = paths.length;

			ArrayList<String> labels2 = new ArrayList<String>();
			for (int i = 0; i < mountsList.size(); i ++) {
				labels2.add("Memory " + (i + 1));
			}

			labels = new String[labels2.size()];
			labels2.toArray(labels);
		}
	}

	// Collects the external storage plus writable entries of /mnt and /storage
	// whose contents differ from the external storage
	private static ArrayList<String> getMultiStorage() {
		ArrayList<String> Storages = new ArrayList<String>();

		// Directory count, file count and summed lengths of the external storage's top level form
		// a fingerprint for recognising the same volume under another path.
		int MemoryFileNum = 0;

		int MemoryDirNum = 0;

		double MemoryFileSize = 0;

		if (Environment.getExternalStorageDirectory().getAbsolutePath() != "") {

			File file1 = new File(Environment.getExternalStorageDirectory()

			.getAbsolutePath());

			try {

				// Canonical paths resolve symlinks, so an alias of external storage matches this
				// entry in the contains checks below.
				Storages.add(file1.getCanonicalPath());

				File fileList[] = file1.listFiles();

				if (fileList != null && fileList.length > 0) {

					for (File file : fileList) {

						if (file.isDirectory()) {

							MemoryDirNum++;

						} else {

							MemoryFileNum++;

						}

						MemoryFileSize += file.length();

					}

				}

			} catch (IOException e) {

				e.printStackTrace();

			}

		}

		File filelist = new File("/mnt");
		File[] mnt = filelist.listFiles(); // null where /mnt cannot be listed

		for (File file : mnt != null ? mnt : new File[0])

		{

			try {
				// Only writable entries not already listed by canonical path are examined.
				if (file.canWrite() && !Storages.contains(file.getCanonicalPath())) {
					int dirCount = 0;

					int fileCount = 0;

					double totalSize = 0;

					for (File filetmp : file.listFiles())

					{

						if (filetmp.isDirectory()) {

							dirCount++;

						} else {

							fileCount++;

						}

						totalSize += filetmp.length();

					}

					// Any differing fingerprint part adds the entry; one matching all three is
					// treated as another view of external storage.
					if (dirCount != MemoryDirNum || fileCount != MemoryFileNum

					|| totalSize != MemoryFileSize) {

						Storages.add(file.getCanonicalPath());

					}
				}

			} catch (IOException e) {

				e.printStackTrace();

			}
			catch (NullPointerException e)
			{
				e.printStackTrace();
			}

		}
		
		File file2 = new File("/storage");
		File[] storage = file2.listFiles(); // null where /storage cannot be listed
		// Entries of /storage get the same fingerprint check as /mnt.
		for (File f : storage != null ? storage : new File[0]) {
			try {
				if (f.canWrite() && !Storages.contains(f.getCanonicalPath())) {

					int dirCount = 0;

					int fileCount = 0;

					double totalSize = 0;

					for (File filetmp : f.listFiles())

					{
						if (filetmp.isDirectory()) {

							dirCount++;

						} else {

							fileCount++;

						}

						totalSize += filetmp.length();

					}
					if (dirCount != MemoryDirNum || fileCount != MemoryFileNum

					|| totalSize != MemoryFileSize) {

						Storages.add(f.getCanonicalPath());

					}
				}
			} catch (IOException e) {

				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}

		if (Storages == null || Storages.size() == 0) {

			// An empty result is returned as null, which determineStorageOptionsForKitKat treats
			// as nothing found.
			Storages = null;

		}

		return Storages;

	}
}
