/*
 * Static helpers that share one HttpClient for every WebDAV call; the static block sets it up and
 * setBaseURI re-applies its credentials. Most helpers build a method on an encoded URL, run it and
 * release the connection in finally; getMethod alone leaves the connection open for its caller.
 * Transfers run on the caller's worker thread and post progress through a Handler. They stop when
 * stopThreadFlag or stopThreadBackupFlag is raised, or when a stop method aborts the request that
 * put or get keeps in a static field. Host, port, credentials and the cache paths are static and
 * must be set before use.
 */
package com.RalvaVex.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.RalvaVex.R;
import com.RalvaVex.ServiceAutoBackup;
import com.RalvaVex.adapter.AdapterFileExplorer;
import com.RalvaVex.adapter.AdapterFileSelect;
import com.RalvaVex.elements.CustomAlertDialogBuilder;
import com.RalvaVex.elements.DataFile;
import com.RalvaVex.elements.UploadProgressListener;
import com.RalvaVex.elements.UploadRequestEntity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.FileRequestEntity;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.jackrabbit.webdav.DavConstants;
import org.apache.jackrabbit.webdav.MultiStatusResponse;
import org.apache.jackrabbit.webdav.client.methods.CopyMethod;
import org.apache.jackrabbit.webdav.client.methods.DavMethodBase;
import org.apache.jackrabbit.webdav.client.methods.DeleteMethod;
import org.apache.jackrabbit.webdav.client.methods.MkColMethod;
import org.apache.jackrabbit.webdav.client.methods.MoveMethod;
import org.apache.jackrabbit.webdav.client.methods.PropFindMethod;
import org.apache.jackrabbit.webdav.client.methods.PutMethod;
import org.apache.jackrabbit.webdav.property.DavProperty;
import org.apache.jackrabbit.webdav.property.DavPropertyName;
import org.apache.jackrabbit.webdav.property.DavPropertySet;

/**
 * Shared state and helpers: the box's WebDAV side (HostWebURL + CARD_BASE or USB_BASE, URLs passed
 * decoded or encoded, both work), files and cache on the phone, media types, input checks and
 * small UI helpers. Transfers return 1 when done, 0 when failed or stopped, -1 when the
 * destination has too little free space.
 */
public class Utilities {

	/**
	 * HostWebURL stays "" until setBaseURI runs, so a box URL built before that has no host.
	 */
	public static String HostName = "", HostPort = "8081", HostWebURL = "";
	/**
	 * Read by the static block and by setBaseURI; a change takes effect only at the next
	 * setBaseURI call.
	 */
	public static String Username = "admin", Password = "admin";
	public static final String CARD_BASE = "/SD", USB_BASE = "/USB";
	public static String DeviceName = Build.MODEL;

	/**
	 * Suffixes that createCacheFolder appends to the external cache dir; the thumbnails folder
	 * sits inside the cache folder.
	 */
	public static final String RalvaVex_CACHE_NAME = "/cache", RalvaVex_HELP_NAME = "/help",
			RalvaVex_THUMBNAILS_NAME = "/thumbnails";
	public static String RalvaVex_CACHE = "", RalvaVex_HELP = "", RalvaVex_THUMBNAILS = "";
	/**
	 * Thumbnail side in pixels until createCacheFolder replaces it with 52dp plus one for the
	 * screen.
	 */
	public static int THUMBNAIL_SIZE = 79;

	public static boolean debugMode = false;
	/**
	 * stopThreadFlag is shared by all user transfers and cleared when each one starts, so a stop
	 * holds only until the next transfer; backups use their own flag.
	 */
	public static boolean stopThreadFlag = false, stopThreadBackupFlag = false;

	/**
	 * Stored lowercase and without dots; hasExtension lowercases the extension it is asked about
	 * before looking it up.
	 */
	static final String[] imageExt = { "jpg", "jpeg", "png", "gif", "bmp" };
	public static final String[] musicExt = { "mp3", "m4a", "wav", "ogg", "aac", "flac", "amr", "mid" };
	static final String[] videoExt = { "mp4", "3gp", "mkv", "avi", "mov", "wmv", "flv", "rmvb", "rm", "mpg",
			"mpeg", "m4v", "webm", "ts" };
	/** Formats MediaPlayer plays itself; the other videos go to another player. */
	public static final List<String> videoDefaultExt = Arrays.asList("mp4", "3gp");

	/**
	 * The content type a folder reports; isDirectory compares with it exactly.
	 */
	private static final String FOLDER_TYPE = "httpd/unix-directory";
	private static HttpClient client;
	/**
	 * The requests of the running user upload and backup upload are kept apart, so stopping one
	 * leaves the other running.
	 */
	private static UploadRequestEntity uploadEntity, backupEntity;
	private static DavMethodBase uploadMethod, backupMethod;
	/**
	 * The last GET started by get, aborted by stopDownload.
	 */
	private static GetMethod downloadMethod;

	static {
		MultiThreadedHttpConnectionManager manager = new MultiThreadedHttpConnectionManager();
		// Up to 20 connections to one host at once, so several worker threads can share the
		// client; opening a connection gives up after 60 s.
		manager.getParams().setDefaultMaxConnectionsPerHost(20);
		manager.getParams().setConnectionTimeout(60000);
		client = new HttpClient(manager);
		// AuthScope.ANY offers these credentials to any host and realm that asks for them.
		client.getState().setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(Username, Password));
	}

	/* ------------------------------ box: host and WebDAV ------------------------------ */

	/** Points HostWebURL, "http://host:port" without a trailing slash, at HostName and HostPort. */
	public static void setBaseURI() {
		HostWebURL = "http://" + HostName + ":" + HostPort;
		// Set again so a changed Username or Password is used from the next request.
		client.getState().setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(Username, Password));
	}

	/** The phone's address as WifiInfo gives it (first byte lowest) in, x.y.z.1 of its network out. */
	public static InetAddress intToDefaultGateway(int ip) throws UnknownHostException {
		return InetAddress.getByAddress(new byte[] { (byte) ip, (byte) (ip >> 8), (byte) (ip >> 16), 1 });
	}

	/** The SSID without its quotes, "" when not connected. */
	public static String getCurrentSsid(Context context) {
		WifiInfo info = ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE))
				.getConnectionInfo();
		String ssid = info == null || info.getSSID() == null ? "" : info.getSSID();
		// Android's "<unknown ssid>" also maps to "", and the quotes round a named network are
		// cut: "\"Home\"" becomes "Home".
		return ssid.equals("<unknown ssid>") ? "" : ssid.replaceAll("^\"|\"$", "");
	}

	/**
	 * Percent-encodes a URL's path the way the box writes hrefs: UTF-8 bytes outside A-Z a-z 0-9
	 * - . _ ~ and '/' become %XX, "http://host:port" is kept, and a valid %XX is left alone, so
	 * encoding twice changes nothing.
	 */
	public static String encode(String url) {
		int start = url.matches("(?s)[a-zA-Z][a-zA-Z0-9+.-]*://.*") ? url.indexOf('/', url.indexOf("://") + 3) : 0;
		if (start < 0)
			return url;
		StringBuilder b = new StringBuilder(url.substring(0, start));
		byte[] bytes = url.substring(start).getBytes(Charset.forName("UTF-8"));
		for (int i = 0; i < bytes.length; i++) {
			char c = (char) (bytes[i] & 0xff);
			// Each UTF-8 byte is read as 0-255, so "a b" gives a%20b and "é" gives %C3%A9. A '%'
			// followed by two hex digits is kept, so "a%20b" stays as it is, while a lone '%'
			// becomes %25.
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "-._~/".indexOf(c) >= 0
					|| (c == '%' && i + 2 < bytes.length && isHex(bytes[i + 1]) && isHex(bytes[i + 2])))
				b.append(c);
			else
				b.append('%').append(String.format("%02X", (int) c));
		}
		return b.toString();
	}

	private static boolean isHex(byte c) {
		return Character.digit(c, 16) >= 0;
	}

	/** The inverse of encode, for a name cut from a URL; '+' stays '+'. */
	public static String decodeString(String s) {
		try {
			// URLDecoder turns '+' into a space, so each '+' is first escaped to %2B and comes
			// back as '+'. A malformed escape such as "%G1" throws, and the input is returned
			// untouched.
			return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	/** PROPFIND Depth 1: the folder itself first, then its children; null on any failure. */
	public static MultiStatusResponse[] findMethod(String url, boolean flag) {
		return propFind(url, DavConstants.DEPTH_1);
	}

	/**
	 * At depth 0 the only response is for url itself.
	 */
	public static MultiStatusResponse[] findMethodSingle(String url) {
		return propFind(url, DavConstants.DEPTH_0);
	}

	private static MultiStatusResponse[] propFind(String url, int depth) {
		PropFindMethod method = null;
		try {
			method = new PropFindMethod(encode(url), DavConstants.PROPFIND_ALL_PROP, depth);
			// Any status other than 207 Multi-Status, such as 404 for a missing path, gives null;
			// so does an exception.
			if (client.executeMethod(method) != HttpStatus.SC_MULTI_STATUS)
				return null;
			// The body is parsed here, before finally releases the connection.
			return method.getResponseBodyAsMultiStatus().getResponses();
		} catch (Exception e) {
			return null;
		} finally {
			if (method != null)
				method.releaseConnection();
		}
	}

	private static String property(DavPropertySet set, DavPropertyName name) {
		DavProperty<?> p = set.get(name);
		// A missing property or value reads as "", which callers then compare or parse.
		return p == null || p.getValue() == null ? "" : p.getValue().toString();
	}

	/** "httpd/unix-directory" for a folder; never null. */
	public static String getContentType(DavPropertySet set) {
		return property(set, DavPropertyName.GETCONTENTTYPE);
	}

	/** "yyyy-MM-dd HH:mm:ss" in local time, so the text sorts by date. */
	public static String getLastModified(DavPropertySet set) {
		String date = property(set, DavPropertyName.GETLASTMODIFIED);
		try {
			// The RFC 1123 date the server sends is parsed and formatted again; text that does not
			// parse, "" included, is returned as it is.
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(
					new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US).parse(date));
		} catch (Exception e) {
			return date;
		}
	}

	public static String getSize(DavPropertySet set) {
		return property(set, DavPropertyName.GETCONTENTLENGTH);
	}

	/** The size in bytes, -1 on any failure. */
	public static long getFileSize(String url) {
		try {
			// A null lookup, or a missing or non-numeric length, throws and lands in the catch.
			return Long.parseLong(getSize(findMethodSingle(url)[0].getProperties(HttpStatus.SC_OK)));
		} catch (Exception e) {
			return -1;
		}
	}

	public static boolean isDirectory(String url) {
		MultiStatusResponse[] responses = findMethodSingle(url);
		// A failed lookup counts as not a folder.
		return responses != null && getContentType(responses[0].getProperties(HttpStatus.SC_OK)).equals(FOLDER_TYPE);
	}

	/** True for an existing file or folder. */
	public static boolean existsFile(String url) {
		// Any failure, not only a 404, reads as absent.
		return findMethodSingle(url) != null;
	}

	private static boolean execute(DavMethodBase method) {
		try {
			client.executeMethod(method);
			return method.succeeded();
		} catch (Exception e) {
			return false;
		} finally {
			// Released in finally, whether the call returned or threw.
			method.releaseConnection();
		}
	}

	public static boolean createFolder(String url) {
		return execute(new MkColMethod(encode(url)));
	}

	public static boolean createFolder(String parent, String name) {
		// Joined with a single '/': "/SD" and "New" give "/SD/New".
		return createFolder(parent + "/" + name);
	}

	public static boolean delete(String url) {
		return execute(new DeleteMethod(encode(url)));
	}

	/** Moves within the folder; the caller has checked that the new name is free. */
	public static boolean rename(String from, String to) throws IOException {
		// With overwrite false the server refuses a target that exists instead of replacing it.
		return move(from, to, false);
	}

	/** Moves to another folder or storage, replacing an item of the same name there. */
	public static boolean move(String from, String to, ArrayList<String> destNames) throws IOException {
		return move(from, to, true);
	}

	private static boolean move(String from, String to, boolean overwrite) throws IOException {
		// Both URLs are encoded, the target included, since it travels in the request as a URL
		// too.
		MoveMethod method = new MoveMethod(encode(from), encode(to), overwrite);
		try {
			client.executeMethod(method);
			// Unlike execute, an IOException goes out to the caller; the connection is still
			// released.
			return method.succeeded();
		} finally {
			method.releaseConnection();
		}
	}

	/** Copies fromDir/name into toDir on the box; -1 when the target storage has too little room. */
	public static int copy(String fromDir, String toDir, String name, String fragmentTypeTo, ArrayList<String> destNames) {
		long free = Device.getFreeSpace(fragmentTypeTo);
		// The byte size is divided by 1024 before it is compared with free: with free at 500 and a
		// 1 MiB file, 1024 > 500 gives -1. A negative free, or a size of -1 (which gives 0), skips
		// the check.
		if (free >= 0 && free < getFileSize(fromDir + "/" + name) / 1024)
			return -1;
		// The copy replaces an item of the same name at the target.
		return execute(new CopyMethod(encode(fromDir + "/" + name), encode(toDir + "/" + name), true)) ? 1 : 0;
	}

	/** The response holds the body under "inputStream" (missing on failure) and the request under "method". */
	public static HashMap<String, Object> getMethod(String url) {
		HashMap<String, Object> result = new HashMap<String, Object>();
		GetMethod method = new GetMethod(encode(url));
		// The method is always in the map so the caller can release it after reading the stream;
		// after a non-200 status or an IOException it is already released here.
		result.put("method", method);
		try {
			if (client.executeMethod(method) == HttpStatus.SC_OK)
				result.put("inputStream", method.getResponseBodyAsStream());
			else
				method.releaseConnection();
		} catch (IOException e) {
			method.releaseConnection();
		}
		return result;
	}

	/** The decoded names in a folder, or null. */
	public static ArrayList<String> fastGetSubFiles(String url) {
		MultiStatusResponse[] responses = findMethod(url, true);
		if (responses == null)
			return null;
		ArrayList<String> names = new ArrayList<String>();
		// Index 0 is the folder itself at depth 1, so it is skipped.
		for (int i = 1; i < responses.length; i++) {
			// Trailing slashes are cut so a folder's href "/SD/Photos/" gives "Photos".
			String href = decodeString(responses[i].getHref()).replaceAll("/+$", "");
			names.add(href.substring(href.lastIndexOf('/') + 1));
		}
		return names;
	}

	public static boolean isSdAvailable() {
		return isDirectory(HostWebURL + CARD_BASE);
	}

	public static boolean isUsbAvailable() {
		return isDirectory(HostWebURL + USB_BASE);
	}

	/** Runs a DevTaskTp command and waits at most ms for its result; null when it gives none. */
	private static <T> T runTask(int ms, String... args) {
		DevTaskTp<T> task = new DevTaskTp<T>();
		task.execute(args);
		try {
			// A timeout, an interruption or an exception from the task all give null.
			return task.get(ms, TimeUnit.MILLISECONDS);
		} catch (Exception e) {
			return null;
		}
	}

	public static boolean createFolderWithTimeout(String url, int ms) {
		// Comparing with "true".equals keeps a null result from throwing; it reads as false.
		return "true".equals(runTask(ms, "createfolder", url));
	}

	public static ArrayList<String> getSubFilesWithTimeout(String url, int ms) {
		return runTask(ms, "getsubfiles", url);
	}

	public static boolean isSdAvailableWithTimeout(int ms) {
		return "true".equals(runTask(ms, "isSdAvailable"));
	}

	public static boolean isUsbAvailableWithTimeout(int ms) {
		return "true".equals(runTask(ms, "isUsbAvailable"));
	}

	/* ------------------------------ transfers ------------------------------ */

	private static void showProgress(final int percent, final TextView txtPercent, final ProgressBar bar, Handler handler) {
		// Views are updated on the handler's thread, not on the transfer's worker thread.
		handler.post(new Runnable() {
			public void run() {
				bar.setProgress(percent);
				txtPercent.setText(percent + "%");
			}
		});
	}

	/** Shows each whole percent once; UploadProgressListener counts a full body as 50. */
	private static Observer uploadObserver(final TextView txtPercent, final ProgressBar bar, final Handler handler) {
		return new Observer() {
			// shown starts at -1, so the first update, 0 included, is always posted.
			int shown = -1;

			public void update(Observable o, Object value) {
				// Example: a listener value of 25.0 is posted as 50%.
				int percent = (int) ((Float) value * 2);
				if (percent != shown)
					showProgress(shown = percent, txtPercent, bar, handler);
			}
		};
	}

	/** Copies in to out showing its progress; false when stopped first. */
	private static boolean copyStream(InputStream in, OutputStream out, long total, TextView txtPercent,
			ProgressBar bar, Handler handler) throws IOException {
		byte[] buffer = new byte[8192];
		long done = 0;
		int count, shown = -1;
		while ((count = in.read(buffer)) != -1) {
			// The stop check runs before each chunk is written, so after a stop at most the chunk
			// in hand has been read; the caller gets false.
			if (stopThreadFlag || Thread.currentThread().isInterrupted())
				return false;
			out.write(buffer, 0, count);
			done += count;
			// Example: 8192 of 16384 bytes gives 50. An empty input never reaches this line, so a
			// total of 0 never divides.
			int percent = (int) (done * 100 / total);
			if (percent != shown)
				showProgress(shown = percent, txtPercent, bar, handler);
		}
		return true;
	}

	private static long sizeOf(File file) {
		long size = file.length();
		File[] children = file.listFiles();
		// A plain file has no children (listFiles gives null), so the recursion ends there; a
		// folder adds the lengths of all it holds.
		if (children != null)
			for (File child : children)
				size += sizeOf(child);
		return size;
	}

	/** PUTs a local file with its progress going to observer; the request is kept for stopping it. */
	private static boolean put(File file, String url, Observer observer, boolean backup) {
		PutMethod method = new PutMethod(encode(url));
		UploadRequestEntity entity = new UploadRequestEntity(new FileRequestEntity(file, "application/octet-stream"),
				new UploadProgressListener(observer, file.length()));
		method.setRequestEntity(entity);
		// Kept before the PUT runs, so a stop from another thread can abort it midway.
		if (backup) {
			backupEntity = entity;
			backupMethod = method;
		} else {
			uploadEntity = entity;
			uploadMethod = method;
		}
		return execute(method);
	}

	/** Uploads a phone file or folder into toDir on the box. */
	public static int uploadWithProcess(String fromDir, String toDir, String name, String fragmentTypeTo,
			ArrayList<String> destNames, TextView txtName, TextView txtPercent, ProgressBar bar, Handler handler,
			boolean isMove) {
		// Clears a stop left from an earlier transfer before this one begins.
		stopThreadFlag = false;
		File file = new File(fromDir, name);
		long free = Device.getFreeSpace(fragmentTypeTo);
		// As in copy, the byte total is divided by 1024 before the comparison, and a negative free
		// skips it.
		if (free >= 0 && free < sizeOf(file) / 1024)
			return -1;
		return upload(file, toDir + "/" + name, txtPercent, bar, handler);
	}

	private static int upload(File file, String url, TextView txtPercent, ProgressBar bar, Handler handler) {
		// The folder is made on the box first, then each child goes up in listFiles order; the
		// first child that does not give 1 ends the whole upload with its result.
		if (file.isDirectory()) {
			createFolder(url);
			for (File child : file.listFiles()) {
				int result = upload(child, url + "/" + child.getName(), txtPercent, bar, handler);
				if (result != 1)
					return result;
			}
			return 1;
		}
		// The flag is checked before the PUT, so a stop skips it, and again after, so a stop
		// during the PUT gives 0 even if the server took the file.
		return !stopThreadFlag && put(file, url, uploadObserver(txtPercent, bar, handler), false) && !stopThreadFlag ? 1 : 0;
	}

	/** Uploads one photo or video for the auto backup; its progress goes to ServiceAutoBackup.processPercent. */
	public static int uploadBackupWithProcess(String fromDir, String toDir, String name, String target,
			ArrayList<String> remoteList, int countRetry, int indexUploaded, ProgressBar bar, Handler handler) {
		stopThreadBackupFlag = false;
		File file = new File(fromDir, name);
		String url = toDir + "/" + name;
		// A file already on the box with the same byte size counts as done, and nothing is sent.
		if (remoteList != null && remoteList.contains(name) && getFileSize(url) == file.length())
			return 1;
		// Reset so a reader does not see the previous file's progress.
		ServiceAutoBackup.processPercent = 0;
		boolean done = put(file, url, new Observer() {
			public void update(Observable o, Object value) {
				// Example: 25.0 from the listener shows as 50.
				ServiceAutoBackup.processPercent = (Float) value * 2;
			}
		}, true);
		// A stop during the PUT gives 0 even when the request itself succeeded.
		return done && !stopThreadBackupFlag ? 1 : 0;
	}

	/** Downloads a file or folder from the box into the phone folder toDir. */
	public static int downloadWithProcessAndCheck(String fromDir, String toDir, String name, TextView txtName,
			TextView txtPercent, ProgressBar bar, Handler handler, boolean isMove) {
		stopThreadFlag = false;
		return download(fromDir + "/" + name, new File(toDir, name), txtPercent, bar, handler);
	}

	private static int download(String url, File file, TextView txtPercent, ProgressBar bar, Handler handler) {
		if (isDirectory(url)) {
			// The local folder is made even if listing the box folder then fails with 0.
			file.mkdirs();
			ArrayList<String> names = fastGetSubFiles(url);
			if (names == null)
				return 0;
			for (String name : names) {
				int result = download(url + "/" + name, new File(file, name), txtPercent, bar, handler);
				if (result != 1)
					return result;
			}
			return 1;
		}
		// The usable space of the target folder is the limit get compares with the content length.
		return get(url, file, null, null, file.getParentFile().getUsableSpace(), txtPercent, bar, handler);
	}

	/** Downloads a file from the box to a document the user picked. */
	public static int downloadWithProcessAndCheck(Context context, String fromDir, Uri dest, String name,
			TextView txtName, TextView txtPercent, ProgressBar bar, Handler handler, boolean isMove, long freeSpace) {
		stopThreadFlag = false;
		return get(fromDir + "/" + name, null, context, dest, freeSpace, txtPercent, bar, handler);
	}

	/** GETs url into file, or into dest when file is null; a partial file is removed. */
	private static int get(String url, File file, Context context, Uri dest, long freeSpace, TextView txtPercent,
			ProgressBar bar, Handler handler) {
		GetMethod method = new GetMethod(encode(url));
		downloadMethod = method;
		OutputStream out = null;
		int result = 0;
		try {
			if (client.executeMethod(method) == HttpStatus.SC_OK) {
				// The length is -1 when the server sends none; then freeSpace < size is false and
				// the copy goes ahead.
				long size = method.getResponseContentLength();
				if (freeSpace < size) {
					// -1 returns without opening any output.
					result = -1;
				} else {
					// file picks the target: a local file, or otherwise the document Uri opened
					// through the context's ContentResolver.
					out = file != null ? new FileOutputStream(file) : context.getContentResolver().openOutputStream(dest);
					result = copyStream(method.getResponseBodyAsStream(), out, size, txtPercent, bar, handler) ? 1 : 0;
					out.close();
				}
			}
		} catch (Exception e) {
			result = 0;
		} finally {
			// Aborting instead of only releasing stops HttpClient from reading the rest of an
			// unwanted body to reuse the connection.
			if (result != 1)
				method.abort();
			method.releaseConnection();
		}
		// Only a partly written local file is deleted; output already written to a picked document
		// stays.
		if (result != 1 && out != null && file != null)
			file.delete();
		return result;
	}

	public static void stopUpload() {
		// Before any upload both fields are null and nothing happens.
		if (uploadEntity != null)
			uploadEntity.stopUpload();
		if (uploadMethod != null)
			uploadMethod.abort();
	}

	public static void stopDownload() {
		// Aborts the last GET that get started; before any download it does nothing.
		if (downloadMethod != null)
			downloadMethod.abort();
	}

	public static void stopBackupUpload() {
		if (backupEntity != null)
			backupEntity.stopUpload();
		if (backupMethod != null)
			backupMethod.abort();
	}

	/* ------------------------------ phone files and cache ------------------------------ */

	/** Copies a phone file or folder into toDir. */
	public static int copyInternalWithProgress(String fromDir, String toDir, String name, TextView txtName,
			TextView txtPercent, ProgressBar bar, Handler handler, boolean isMove) {
		stopThreadFlag = false;
		File from = new File(fromDir, name);
		// Unlike the box transfers, both sides of this check are in bytes.
		if (new File(toDir).getUsableSpace() < sizeOf(from))
			return -1;
		return copyInternal(from, new File(toDir, name), txtPercent, bar, handler);
	}

	private static int copyInternal(File from, File to, TextView txtPercent, ProgressBar bar, Handler handler) {
		if (from.isDirectory()) {
			to.mkdirs();
			// Children are copied in listFiles order; the first one that does not give 1 ends the
			// copy with its result.
			for (File child : from.listFiles()) {
				int result = copyInternal(child, new File(to, child.getName()), txtPercent, bar, handler);
				if (result != 1)
					return result;
			}
			return 1;
		}
		try {
			InputStream in = new FileInputStream(from);
			OutputStream out = new FileOutputStream(to);
			boolean done = copyStream(in, out, from.length(), txtPercent, bar, handler);
			in.close();
			out.close();
			if (done)
				return 1;
		} catch (IOException e) {
		}
		// Reached after a stop or an IOException; the partial target is deleted.
		to.delete();
		return 0;
	}

	/** Copies a phone file to a document the user picked. */
	public static int copyInternalWithProgress(Context context, String fromDir, Uri dest, String name,
			TextView txtName, TextView txtPercent, ProgressBar bar, Handler handler, boolean isMove, long freeSpace) {
		File from = new File(fromDir, name);
		// Only a single file is handled, so its length is the size checked against freeSpace.
		if (freeSpace < from.length())
			return -1;
		try {
			InputStream in = new FileInputStream(from);
			OutputStream out = context.getContentResolver().openOutputStream(dest);
			boolean done = copyStream(in, out, from.length(), txtPercent, bar, handler);
			in.close();
			out.close();
			// A stop gives 0, but the partly written document is left in place.
			return done ? 1 : 0;
		} catch (IOException e) {
			return 0;
		}
	}

	/** Deletes a file or a folder with all it holds. */
	public static boolean deleteDirectory(File file) {
		File[] children = file.listFiles();
		// Children go first because File.delete fails on a non-empty folder; the result is only
		// that of the top-level delete.
		if (children != null)
			for (File child : children)
				deleteDirectory(child);
		return file.delete();
	}

	public static boolean deleteInternalFile(String path) {
		return deleteDirectory(new File(path));
	}

	public static boolean renameInternalFile(String from, String to) {
		// renameTo returns false instead of throwing, for example across storages.
		return new File(from).renameTo(new File(to));
	}

	public static boolean createInternalFolder(String parent, String name) {
		// mkdirs returns false when the folder already exists.
		return new File(parent, name).mkdirs();
	}

	/** False where the phone refuses writes, such as a secondary SD card on Android 4.4. */
	public static boolean checkStorageIsWritableAtInternalPath(String path) {
		try {
			// A temp file is created and deleted again; false when the create throws or the delete
			// fails.
			return File.createTempFile("write", null, new File(path)).delete();
		} catch (IOException e) {
			return false;
		}
	}

	public static long folderSizebyMB(File folder) {
		// Integer division: 1.9 MiB gives 1.
		return sizeOf(folder) / (1024 * 1024);
	}

	/** Sets up the cache folders as MainActivity does, for loaders that start before it. */
	public static void createCacheFolder(Context context) {
		// Both paths hang off the external cache dir; making the thumbnails folder also makes the
		// cache folder that holds it.
		RalvaVex_CACHE = context.getExternalCacheDir().getAbsolutePath() + RalvaVex_CACHE_NAME;
		RalvaVex_HELP = context.getExternalCacheDir().getAbsolutePath() + RalvaVex_HELP_NAME;
		RalvaVex_THUMBNAILS = RalvaVex_CACHE + RalvaVex_THUMBNAILS_NAME;
		new File(RalvaVex_HELP).mkdirs();
		new File(RalvaVex_THUMBNAILS).mkdirs();
		// 52dp in pixels plus one: at density 2.0 that is 104 + 1 = 105.
		THUMBNAIL_SIZE = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 52,
				context.getResources().getDisplayMetrics()) + 1;
	}

	public static void clearCache(AdapterFileExplorer adapter) {
		adapter.thumbnailsLoader.clearCacheWhenOverLimit();
	}

	public static void stopCacheThread(AdapterFileExplorer adapter) {
		if (adapter != null)
			adapter.thumbnailsLoader.stopThread();
	}

	public static void stopCacheThread(AdapterFileSelect adapter) {
		if (adapter != null)
			adapter.thumbnailsLoader.stopThread();
	}

	/** Copies the files of assets/dir into destRoot/dir. */
	public static void copyFolderFromAssets(AssetManager assets, String destRoot, String dir) {
		try {
			File folder = new File(destRoot, dir);
			folder.mkdirs();
			// Only files directly in dir are copied, and an existing file of the same name is
			// overwritten.
			for (String name : assets.list(dir)) {
				InputStream in = assets.open(dir + "/" + name);
				OutputStream out = new FileOutputStream(new File(folder, name));
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1)
					out.write(buffer, 0, count);
				in.close();
				out.close();
			}
		} catch (IOException e) {
			// An IOException ends the copy at that file and is only printed.
			e.printStackTrace();
		}
	}

	/** False when less than a tenth of the heap is left. */
	public static boolean checkFreeMemory() {
		Runtime runtime = Runtime.getRuntime();
		// max - total + free is the heap still to be had: with max 64 MB, total 40 MB and free 10
		// MB that is 34 MB, above the 6.4 MB tenth, so true.
		return runtime.maxMemory() - runtime.totalMemory() + runtime.freeMemory() > runtime.maxMemory() / 10;
	}

	/** The version of the firmware the app carries, from its file name assets/firmware/<version>.bin; "" if none. */
	public static String getCurrentFirmwareVersion(AssetManager assets) {
		try {
			// The first .bin in listing order wins: "1.0.12.bin" gives "1.0.12".
			for (String name : assets.list("firmware"))
				if (name.endsWith(".bin"))
					return name.substring(0, name.length() - 4);
		} catch (IOException e) {
		}
		return "";
	}

	/**
	 * Compares dotted versions such as "1.0.12" part by part as numbers: above 0 when bundled is
	 * newer than device, 0 when either is unknown ("").
	 */
	public static int compareFirmwareVersion(String bundled, String device) {
		// An unknown version on either side reads as equal.
		if (bundled.equals("") || device.equals(""))
			return 0;
		String[] a = bundled.split("\\."), b = device.split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			// Missing parts count as 0, so "1.2" equals "1.2.0"; "1.0.12" against "1.0.9" gives 1
			// at the third part, since 12 > 9.
			int x = i < a.length ? versionPart(a[i]) : 0, y = i < b.length ? versionPart(b[i]) : 0;
			if (x != y)
				return x > y ? 1 : -1;
		}
		return 0;
	}

	private static int versionPart(String part) {
		// Non-digits are dropped: "3b" counts as 3, and a part with no digits counts as 0.
		String digits = part.replaceAll("\\D", "");
		return digits.equals("") ? 0 : Integer.parseInt(digits);
	}

	/* ------------------------------ media ------------------------------ */

	/** The text after the last '.' of the name, "" when there is none. */
	public static String getExtension(String name) {
		int dot = name.lastIndexOf('.');
		// The dot must come after the last '/', so "dir.v2/readme" gives "" while "a.tar.gz" gives
		// "gz"; a name ending in '.' also gives "".
		return dot > name.lastIndexOf('/') ? name.substring(dot + 1) : "";
	}

	/** ext with or without its dot, in any case. */
	private static boolean hasExtension(String[] list, String ext) {
		// ".JPG" and "jpg" both match "jpg".
		return Arrays.asList(list).contains(ext.toLowerCase(Locale.US).replaceFirst("^\\.", ""));
	}

	public static boolean checkContainsImage(String ext) {
		return hasExtension(imageExt, ext);
	}

	public static boolean checkContainsMusic(String ext) {
		return hasExtension(musicExt, ext);
	}

	public static boolean checkContainsVideo(String ext) {
		return hasExtension(videoExt, ext);
	}

	public static ArrayList<String> getNameItemList(ArrayList<DataFile> items) {
		ArrayList<String> names = new ArrayList<String>();
		for (DataFile item : items)
			names.add(item.getName());
		return names;
	}

	private static ArrayList<String> getNameItemList(ArrayList<DataFile> items, String[] list) {
		ArrayList<String> names = new ArrayList<String>();
		// Folders are skipped even when their name ends in a media extension.
		for (DataFile item : items)
			if (!item.isFolder() && hasExtension(list, getExtension(item.getName())))
				names.add(item.getName());
		return names;
	}

	public static ArrayList<String> getPhotoNameItemList(ArrayList<DataFile> items) {
		return getNameItemList(items, imageExt);
	}

	public static ArrayList<String> getAudioNameItemList(ArrayList<DataFile> items) {
		return getNameItemList(items, musicExt);
	}

	public static ArrayList<String> getVideoNameItemList(ArrayList<DataFile> items) {
		return getNameItemList(items, videoExt);
	}

	/** Sets a list row's icon from the item's kind. */
	public static void loadImageFiles(ImageView image, String ext, boolean isFolder) {
		// gif and png get their own icons before the general image test, which would also match
		// them, so this order must stay.
		if (isFolder)
			image.setImageResource(R.drawable.icon_folder);
		else if (ext.equalsIgnoreCase("gif"))
			image.setImageResource(R.drawable.icon_gif);
		else if (ext.equalsIgnoreCase("png"))
			image.setImageResource(R.drawable.icon_png);
		else if (checkContainsImage(ext))
			image.setImageResource(R.drawable.icon_jpg);
		else if (checkContainsMusic(ext))
			image.setImageResource(R.drawable.icon_music);
		else if (checkContainsVideo(ext))
			image.setImageResource(R.drawable.icon_video);
		else
			image.setImageResource(R.drawable.icon_file);
	}

	/** Turns the bitmap of the photo at path upright by its EXIF orientation. */
	public static Bitmap rotateImage(String path, Bitmap bitmap) {
		if (bitmap == null)
			return null;
		int degrees = 0;
		try {
			// The tag defaults to ORIENTATION_NORMAL when it is missing; mirrored orientations
			// fall through and leave degrees at 0.
			switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degrees = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degrees = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degrees = 270;
				break;
			}
		} catch (IOException e) {
		}
		// An unreadable file counts as upright, and the same bitmap is returned.
		if (degrees == 0)
			return bitmap;
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		// Filtering smooths the rotated pixels; width and height swap for 90 and 270.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/** Rewrites an image file at half its width and height. */
	public static void decreaseImage(File file) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// A sample size of 2 decodes every second pixel on each side, so a 4000×3000 photo comes
		// back as 2000×1500.
		options.inSampleSize = 2;
		Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		if (bitmap == null)
			return;
		try {
			OutputStream out = new FileOutputStream(file);
			// Written back over the same file as JPEG at quality 80, whatever the original format.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
			out.close();
		} catch (IOException e) {
		}
		// recycle frees the pixels at once instead of waiting for the collector.
		bitmap.recycle();
	}

	public static Bitmap getBitmapFromResource(Context context, int id) {
		return BitmapFactory.decodeResource(context.getResources(), id);
	}

	/** The largest texture side the GPU takes, 2048 when it cannot be asked. */
	public static int getMaximumTextureSize() {
		// The result is never below 2048, since the loop only raises max.
		int max = 2048;
		try {
			EGL10 egl = (EGL10) EGLContext.getEGL();
			EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
			egl.eglInitialize(display, new int[2]);
			int[] count = new int[1];
			// This first call, with a null array, only fills count; the second fills an array of
			// that size.
			egl.eglGetConfigs(display, null, 0, count);
			EGLConfig[] configs = new EGLConfig[count[0]];
			egl.eglGetConfigs(display, configs, count[0], count);
			int[] size = new int[1];
			for (EGLConfig config : configs) {
				// The largest EGL_MAX_PBUFFER_WIDTH over all configs is taken.
				egl.eglGetConfigAttrib(display, config, EGL10.EGL_MAX_PBUFFER_WIDTH, size);
				max = Math.max(max, size[0]);
			}
			egl.eglTerminate(display);
		} catch (Throwable e) { // no GPU to ask, as under a test runner
		}
		return max;
	}

	/* ------------------------------ input and network checks ------------------------------ */

	/** A dotted IPv4 address, or "" (callers that need one check for "" themselves). */
	public static boolean checkValidIp(String ip) {
		if (ip.equals(""))
			return true;
		// The -1 limit keeps trailing empty parts, so "1.2.3." gives four parts and fails on the
		// empty last one.
		String[] parts = ip.split("\\.", -1);
		if (parts.length != 4)
			return false;
		for (String part : parts)
			if (!part.matches("\\d{1,3}") || Integer.parseInt(part) > 255)
				return false;
		return true;
	}

	/** 24 for "255.255.255.0"; -1 when the mask is not an address or its ones do not run together. */
	public static int convertNetmaskToCIDR(String mask) {
		if (mask.equals("") || !checkValidIp(mask))
			return -1;
		long bits = 0;
		for (String part : mask.split("\\."))
			bits = bits << 8 | Integer.parseInt(part);
		int cidr = Long.bitCount(bits);
		return bits == (0xFFFFFFFFL << (32 - cidr) & 0xFFFFFFFFL) ? cidr : -1;
	}

	public static String convertCIDRToNetmask(int cidr) {
		long bits = 0xFFFFFFFFL << (32 - cidr) & 0xFFFFFFFFL;
		return (bits >> 24) + "." + (bits >> 16 & 255) + "." + (bits >> 8 & 255) + "." + (bits & 255);
	}

	private static boolean isPrintableAscii(String s) {
		// Only characters from space to '~' are allowed; an empty string matches.
		return s.matches("[\\x20-\\x7E]*");
	}

	/** "" for a valid WEP key (5 or 13 printable ASCII characters), else the message to show. */
	public static String valid_wl_sec_wep_key(String key, Context context) {
		if (!isPrintableAscii(key))
			return context.getString(R.string.password_illegal);
		// Every accepted character is one ASCII byte, so the length counts bytes as well.
		if (key.length() != 5 && key.length() != 13)
			return context.getString(R.string.password) + " (" + context.getString(R.string.wep_hint) + ")";
		return "";
	}

	/** "" for a valid WPA key (8 to 63 printable ASCII characters), else the message to show. */
	public static String valid_wl_sec_wpa_psk_key(String key, Context context) {
		if (!isPrintableAscii(key))
			return context.getString(R.string.password_illegal);
		if (key.length() < 8 || key.length() > 63)
			return context.getString(R.string.password) + " (" + context.getString(R.string.wpa_hint) + ")";
		return "";
	}

	/** False for a name holding \ / : * ? " < > | or a control character. */
	public static boolean checkValidName(String name) {
		return !name.matches("(?s).*[\\\\/:*?\"<>|\\x00-\\x1F\\x7F].*");
	}

	/** Keeps only printable ASCII in a Wi-Fi key field. */
	public static InputFilter alphabetFilter = new InputFilter() {
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			String text = source.subSequence(start, end).toString();
			String kept = text.replaceAll("[^\\x20-\\x7E]", "");
			// Returning null accepts the typed text unchanged; otherwise the filtered text
			// replaces it, so pasting "café" inserts "caf".
			return kept.equals(text) ? null : kept;
		}
	};

	/* ------------------------------ UI ------------------------------ */

	public static boolean isTablet(Context context) {
		// Both large and xlarge screens count as tablets.
		return (context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/** setTranslationX/Y exist from Android 3.0. */
	public static boolean isSupportTranslation() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	/** The width the path bar's items take (0 before it has any), at most the screen less the 52dp home button. */
	public static int getWidthAdapter(BaseAdapter adapter, Activity activity) {
		int width = 0;
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			// Each item view is built fresh and measured with no limits, to get its natural width.
			View view = adapter.getView(i, null, null);
			view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			width += view.getMeasuredWidth();
		}
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		// Example at density 2.0 on a 720 px screen: three 200 px items give 600, below 720 - 104
		// = 616, so 600.
		return Math.min(width, metrics.widthPixels
				- (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 52, metrics));
	}

	/** "mm:ss", or "h:mm:ss" from one hour. */
	public static String formatTime(long ms) {
		long s = ms / 1000;
		if (s >= 3600)
			return String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
		return String.format(Locale.US, "%02d:%02d", s / 60, s % 60);
	}

	/** "0" for nothing, else e.g. "1.5 MB". */
	public static String readableFileSize(long size) {
		if (size <= 0)
			return "0";
		String[] units = { "B", "KB", "MB", "GB", "TB" };
		double value = size;
		int unit = 0;
		// 1536 bytes is divided once to 1.5 and printed "1.5 KB"; anything past TB stays in TB.
		while (value >= 1024 && unit < units.length - 1) {
			value /= 1024;
			unit++;
		}
		// At most one decimal, with separators from the default locale.
		return new DecimalFormat("#,##0.#").format(value) + " " + units[unit];
	}

	public static String readableFileSizeFromKB(long kb) {
		// Example: 2048 KB gives "2 MB".
		return readableFileSize(kb * 1024);
	}

	private static void showWarning(final String message, final Activity activity, Handler handler) {
		// Posted to handler so a worker thread can raise the dialog on the thread that owns the
		// activity's views.
		handler.post(new Runnable() {
			public void run() {
				CustomAlertDialogBuilder alert = new CustomAlertDialogBuilder(activity);
				alert.setMessage(message);
				alert.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
				alert.show();
			}
		});
	}

	/** label is "SD card " or "USB ". */
	public static void showWarningReadOnly(String label, Activity activity, Handler handler) {
		// Example: "SD card " gives "SD card (Read Only)".
		showWarning(label + "(Read Only)", activity, handler);
	}

	public static void showWarningDeviceIsNotConnected(String label, Activity activity, Handler handler) {
		showWarning(label + "(" + activity.getString(R.string.not_plugged) + ")", activity, handler);
	}

	/** Opens a phone file in another app. */
	public static void openAppFunction(File file, Activity activity) {
		openApp(Uri.fromFile(file), file.getName(), activity, false);
	}

	/** Opens a phone path or a box URL in another app; the caller hears back in onActivityResult, request code 0. */
	public static void openAppFunction(String url, Activity activity) {
		// An http or https URL is passed on as it is; anything else is read as a file path.
		openApp(URLUtil.isNetworkUrl(url) ? Uri.parse(url) : Uri.fromFile(new File(url)), url, activity, true);
	}

	private static void openApp(Uri uri, String name, Activity activity, boolean forResult) {
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(getExtension(name).toLowerCase(Locale.US));
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, type == null ? "*/*" : type);
		try {
			if (forResult)
				activity.startActivityForResult(intent, 0);
			else
				activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// When no app handles the type, a long toast is shown instead of letting the exception
			// end the activity.
			Toast.makeText(activity, R.string.cannot_open_this_file, Toast.LENGTH_LONG).show();
		}
	}

	public static void Log(String tag, String message) {
		// Nothing is logged unless debugMode is on.
		if (debugMode)
			android.util.Log.d(tag, message);
	}
}
