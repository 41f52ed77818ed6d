/*
 * Talks to a portable storage and network box over its HTTP web interface and turns the box's
 * plain-text, HTML and JSON replies into Java values for the app. Every public call first runs
 * buildPathsAndAuth, which rebuilds the full request URLs from DriveIP and DriveWebPort and
 * derives the auth cookie from the box MAC, or from the connected Wi-Fi BSSID when no MAC is set.
 * Reads then go either through Apache HttpClient POSTs to the *.cgi paths or through Jsoup GETs of
 * /togo_value.asp, picking hidden input fields by name. Network and parse failures are caught and
 * become default values, null or partial maps rather than exceptions. Each ...WithTimeout method
 * starts a DevTaskTp with a command string and waits a bounded time for its result, while
 * isTOGOBox keeps a per-BSSID answer in static fields shared by all callers.
 */
package com.RalvaVex.utils;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;

import com.RalvaVex.MainActivity;
import com.RalvaVex.R;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;

/**
 * All members are static, so the IP, port, MAC, built URLs, auth cookie and isTOGOBox cache are
 * process-wide state that every caller reads and changes together.
 */
public class Device {
	/**
	 * Outcome codes for the cached isTOGOBox check. Fail means the page was read but no accepted
	 * model was found, Success means an accepted model was found, and Timeout covers any
	 * exception; only a Timeout outcome forces the next call to query again.
	 */
	private static final int CheckIsTogoboxFail = 0;
	private static final int CheckIsTogoboxSuccess = 1;
	private static final int CheckIsTogoboxTimeout = 2;

	/**
	 * Sentinel that getBaterryStatus returns when it gets no usable reply, and the starting value
	 * in isCharging, so callers can tell "no answer" apart from a parsed reading.
	 */
	public static final int intDEFAULTVALUE = 1234567890;
	/**
	 * Jsoup read timeout in milliseconds for isAlive, isTOGOBox, getInternetConnectionInfo,
	 * getWANInfo and isWISPPasswordValid; the other Jsoup reads here set no timeout and so use the
	 * library default.
	 */
	private static final int TIMEOUT = 3000; // timeout time 3 second
	public static String DriveIP = "", // device IP address
			DriveWebPort = "80", // web port
			DriveWebURL = "http://" + DriveIP + ":" + DriveWebPort,
			DriveMacAddr = "", // TOGO Box device mac address.
			Username = "admin", // web username
			Password = "admin", // web password
			SSID = "";
	/**
	 * AuthString is the Base64 form of AccountPwd and is sent as the value of the auth cookie on
	 * every request; both stay null until buildPathsAndAuth has a MAC to build them from.
	 */
	private static String AccountPwd, // "togo:" + MAC, encoded into the auth cookie
			AuthString;
	/**
	 * Marker for "no reply": getStatus, ejectDevice and getFreeSpace start their result with this
	 * value and keep it when the request fails or the status is not 200.
	 */
	public static String stringDEFAULTVALUE = "default";
	public static long longDEFAULTVALUE = 1234567890;
	/**
	 * Cache for isTOGOBox. It holds the BSSID the last check ran on, the answer it gave, and which
	 * outcome code produced that answer.
	 */
	private static String CheckedIsTogoboxBssid = null;
	private static boolean CheckedIsTogobox = false;
	/**
	 * Starting as Timeout means the first isTOGOBox call can never be served from the cache.
	 */
	private static int CheckedIsTogoboxFailType = CheckIsTogoboxTimeout;

	// buildPathsAndAuth() prefixes each path with DriveWebURL, where
	// DriveWebURL = "http://" + DriveIP + ":" + DriveWebPort, ex:"http://192.168.1.1:80"
	private static String

	/* defalt path */
	BaseSurveyPath = "/survey.cgi",
			BaseApplyPath = "/apply.cgi",
			BaseBaterryPath = "/percentage.cgi",
			BaseChargePath = "/charge.cgi",
			BaseStoragePath = "/storage.cgi",
			BaseStorageSpacePath = "/storage_space.cgi",
			BaseDatePath = "/date.cgi",
			BaseUpgradePath = "/upgrade.cgi",
			BaseWanPath = "/exp_wan.asp",
			BaseEject = "/eject_storage.cgi",
			BaseReboot = "/reboot.cgi",
			BaseDefault = "/default.cgi",

			/* The actual path */
			SurveyPath = "", ApplyPath = "", BaterryPath = "",
			ChargePath = "", StoragePath = "", StorageSpacePath = "",
			DatePath = "", UpgradePath = "", WanPath = "",
			EjectPath = "", RebootPath = "", DefaultPath = "";

	public static boolean notFoundDeviceFlag = true;

	/**
	 * Turns a BSSID into the box MAC by keeping every character but the last and remapping that
	 * last character: 'C' or 'c' becomes 'e', '0' becomes '2', '8' becomes 'a', '4' becomes '6',
	 * and any other character stays as it is. An empty string would fail at charAt(-1); the only
	 * caller passes a BSSID it has already checked for null.
	 */
	private static String getMacFromBssid(String bssid) {
		int bssidlen = bssid.length();
		char laststr = bssid.charAt(bssidlen - 1);
		switch (laststr) {
		case 'C':
		case 'c':
			laststr = 'e';
			break;
		case '0':
			laststr = '2';
			break;
		case '8':
			laststr = 'a';
			break;
		case '4':
			laststr = '6';
			break;
		default:
			break;
		}
		// The remapped character is lower case while the rest keeps the BSSID's own case; this
		// does not matter to buildPathsAndAuth, which upper-cases the whole MAC before building
		// the cookie.
		String macstr = bssid.substring(0, bssidlen - 1) + laststr;

		return macstr;

	}

	// Builds the request URLs and the auth cookie value.
	@SuppressLint("DefaultLocale")
	public static void buildPathsAndAuth() {
		// Recomputed on every call so that a new IP or port is used right away; the path checks
		// below compare against this fresh value.
		DriveWebURL = "http://" + DriveIP + ":" + DriveWebPort;
		
		// Each full path is rebuilt only when it does not already contain the current base URL and
		// an IP is known. While DriveIP is empty the paths keep their earlier value, which is ""
		// before the first build, so requests made then have no host.
		if (!SurveyPath.contains(DriveWebURL) && !DriveIP.equals(""))
			SurveyPath = DriveWebURL + BaseSurveyPath;
		if (!ApplyPath.contains(DriveWebURL) && !DriveIP.equals(""))
			ApplyPath = DriveWebURL + BaseApplyPath;
		if (!BaterryPath.contains(DriveWebURL) && !DriveIP.equals(""))
			BaterryPath = DriveWebURL + BaseBaterryPath;
		if (!ChargePath.contains(DriveWebURL) && !DriveIP.equals(""))
			ChargePath = DriveWebURL + BaseChargePath;
		if (!StoragePath.contains(DriveWebURL) && !DriveIP.equals(""))
			StoragePath = DriveWebURL + BaseStoragePath;
		if (!StorageSpacePath.contains(DriveWebURL) && !DriveIP.equals(""))
			StorageSpacePath = DriveWebURL + BaseStorageSpacePath;
		if (!DatePath.contains(DriveWebURL) && !DriveIP.equals(""))
			DatePath = DriveWebURL + BaseDatePath;
		if (!UpgradePath.contains(DriveWebURL) && !DriveIP.equals(""))
			UpgradePath = DriveWebURL + BaseUpgradePath;
		if (!WanPath.contains(DriveWebURL) && !DriveIP.equals(""))
			WanPath = DriveWebURL + BaseWanPath;
		if (!EjectPath.contains(DriveWebURL) && !DriveIP.equals(""))
			EjectPath = DriveWebURL + BaseEject;
		if (!RebootPath.contains(DriveWebURL) && !DriveIP.equals(""))
			RebootPath = DriveWebURL + BaseReboot;
		if (!DefaultPath.contains(DriveWebURL) && !DriveIP.equals(""))
			DefaultPath = DriveWebURL + BaseDefault;
		// The cookie value is Base64 of "togo:" followed by the upper-cased MAC. When DriveMacAddr
		// is already filled in, the Wi-Fi connection is not consulted at all.
		Base64 base64 = new Base64();
		if (Device.DriveMacAddr != "") {
			AccountPwd = "togo" + ":" + Device.DriveMacAddr.toUpperCase();
			AuthString = new String(base64.encode(AccountPwd.getBytes()));
		} else {
			// With no MAC known, the MAC is derived from the BSSID of the current Wi-Fi connection
			// through getMacFromBssid. This needs MainActivity.activity to be set. A null or
			// all-zero BSSID skips the step and leaves AuthString as it was.
			WifiManager wifi = (WifiManager) MainActivity.activity.getSystemService(Context.WIFI_SERVICE);
			if (wifi.getConnectionInfo().getBSSID() != null
					&& !wifi.getConnectionInfo().getBSSID()
							.equals("00:00:00:00:00:00")) {
				// Storing the derived MAC in DriveMacAddr means later calls take the first branch
				// and stop reading the BSSID until DriveMacAddr is reset.
				Device.DriveMacAddr = getMacFromBssid(wifi.getConnectionInfo()
						.getBSSID());
				AccountPwd = "togo" + ":" + Device.DriveMacAddr.toUpperCase();
				AuthString = new String(base64.encode(AccountPwd.getBytes()));
			}
		}
	}

	/**
	 * Reachability probe: returns true when /togo_value.asp loads within TIMEOUT and contains an
	 * input named model, whatever that input's value is. Any IOException, including a timeout or
	 * an error status from Jsoup, gives false. Unlike isTOGOBox, it neither reads nor writes the
	 * cache.
	 */
	public static boolean isAlive() {

		buildPathsAndAuth();

		String GetVlueURLPath = Device.DriveWebURL + "/togo_value.asp";
		try {
			org.jsoup.nodes.Document doc = Jsoup.connect(GetVlueURLPath)
					.header("Cookie", "auth=" + AuthString)
					.timeout(TIMEOUT).get();
			org.jsoup.nodes.Element ele = doc.select("input[name=model]")
					.first();
			return ele != null;
		} catch (IOException e1) {
			e1.printStackTrace();
			return false;
		}

	}

	/**
	 * Returns whether the box on the current network reports one of the accepted model names. When
	 * the same BSSID was already checked and that check did not end in an exception, the cached
	 * answer is returned with no network request.
	 */
	public static boolean isTOGOBox() {

		buildPathsAndAuth();
		WifiManager wifi = (WifiManager) MainActivity.activity.getSystemService(Context.WIFI_SERVICE);
		String currentBssid = wifi.getConnectionInfo().getBSSID();
		// Cache hit only when both BSSIDs are non-null and equal and the last outcome was not
		// Timeout. For example, after a successful check on network X, calls made while still on X
		// return true at once; after an exception, every call queries again until one gets a
		// reply.
		if (CheckedIsTogoboxBssid != null
				&& currentBssid != null
				&& CheckedIsTogoboxFailType != CheckIsTogoboxTimeout
				&& CheckedIsTogoboxBssid.equals(currentBssid)) {
			return CheckedIsTogobox;
		}

		String GetVlueURLPath = Device.DriveWebURL + "/togo_value.asp";

		try {
			org.jsoup.nodes.Document doc = Jsoup.connect(GetVlueURLPath)
					.header("Cookie", "auth=" + AuthString)
					.timeout(TIMEOUT).get();
			org.jsoup.nodes.Element ele = doc.select("input[name=model]")
					.first();
			String modelname;
			if (ele != null) {
				modelname = ele.attr("value");
				// The model value must exactly match one of four strings, case included; any other
				// value, or a missing model input, is recorded as a Fail outcome and cached for
				// this BSSID.
				if (modelname.equals("TOGOBox")
						|| modelname.equals("TGB-102N")
						|| modelname.equals("QGenie")
						|| modelname.equals("TGB-103N")) {

					CheckedIsTogoboxFailType = CheckIsTogoboxSuccess;
					CheckedIsTogobox = true;
				} else {
					CheckedIsTogoboxFailType = CheckIsTogoboxFail;
					CheckedIsTogobox = false;
				}
			} else {
				CheckedIsTogoboxFailType = CheckIsTogoboxFail;
				CheckedIsTogobox = false;
			}
		} catch (Exception e1) {
			e1.printStackTrace();

			CheckedIsTogobox = false;
			CheckedIsTogoboxFailType = CheckIsTogoboxTimeout;
		}
		// The BSSID is saved after every query, even a failed one, so the next call's cache test
		// compares against the network this answer was taken on.
		CheckedIsTogoboxBssid = currentBssid;
		return CheckedIsTogobox;
	}

	/**
	 * Runs the "istogobox" command through a new DevTaskTp and waits at most timeout milliseconds
	 * for its string result. Interruption, a failed task or running out of time all leave "false";
	 * true is returned only when the result equals "true", ignoring case.
	 */
	public static boolean isTOGOBoxWithTimeout(int timeout) {
		String result = "false";
		DevTaskTp<String> tsk = new DevTaskTp<String>();
		tsk.execute("istogobox");
		try {
			result = tsk.get(timeout, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();	
		} catch (ExecutionException e) {
			e.printStackTrace();
		} catch (TimeoutException e) {
			e.printStackTrace();
		}
		return result.equalsIgnoreCase("true");
	}

	/**
	 * Same as the overload above, but with a task supplied by the caller. With waitingForResult
	 * false the task is started and the method returns false at once, leaving the caller to read
	 * the result from tsk later.
	 */
	public static boolean isTOGOBoxWithTimeout(DevTaskTp<String> tsk,int timeout, boolean waitingForResult) {
		String result = "false";
		tsk.execute("istogobox");
		if (waitingForResult) {
			try {
				result = tsk.get(timeout, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			} catch (TimeoutException e) {
				e.printStackTrace();
			}
		}
		return result.equalsIgnoreCase("true");
	}

	/**
	 * POSTs to the battery path and parses the whole reply body as an int, with no trimming: a
	 * body of "85" gives 85. Any failure, a non-numeric body or one with surrounding whitespace
	 * gives intDEFAULTVALUE, and all exceptions are swallowed without logging.
	 */
	public static int getBaterryStatus() {
		buildPathsAndAuth();
		int percent = intDEFAULTVALUE;
		try {
			HttpPost httpRequest = new HttpPost(Device.BaterryPath);
			httpRequest.addHeader("Cookie:", "auth=" + AuthString);
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpResponse response = httpclient.execute(httpRequest);
			String ResponseContent = EntityUtils.toString(response.getEntity());
			percent = Integer.parseInt(ResponseContent);
		} catch (org.apache.http.client.ClientProtocolException e) {
		} catch (org.apache.http.ParseException e) {
		} catch (IOException e) {
		} catch (Exception e) {
		}
		return percent;
	}

	/**
	 * Waits up to timeout_millisecs for the "getbatterystatus" task. If the wait fails the result
	 * stays 100; a null result becomes 0; otherwise the returned text is parsed as the percentage.
	 */
	public static int getBaterryStatusWithTimeout(int timeout_millisecs) {
		int result = 100;
		DevTaskTp<String> tsk = new DevTaskTp<String>();
		tsk.execute("getbatterystatus");
		try {
			String tmpVal = tsk.get(timeout_millisecs, TimeUnit.MILLISECONDS);
			result = tmpVal == null ? 0 : Integer.parseInt(tmpVal);
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		} catch (TimeoutException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * POSTs to the charge path and parses the trimmed body as an int; any non-zero value counts as
	 * charging. If the request or the parse fails, result keeps intDEFAULTVALUE, which is
	 * non-zero, so the method then returns true.
	 */
	public static boolean isCharging() {
		buildPathsAndAuth();
		int result = intDEFAULTVALUE;
		try {

			HttpPost httpRequest = new HttpPost(Device.ChargePath);
			httpRequest.addHeader("Cookie:", "auth=" + AuthString);
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpResponse response = httpclient.execute(httpRequest);
			String responseContent = EntityUtils.toString(response.getEntity());
			result = Integer.parseInt(responseContent.trim());
		} catch (org.apache.http.client.ClientProtocolException e) {
		} catch (org.apache.http.ParseException e) {
		} catch (IOException e) {
		} catch (Exception e) {
		}
		return result != 0;
	}

	/**
	 * Waits up to timeout_millisecs for the "ischarging" task; interruption, task failure or
	 * timeout leave "false", and only a result equal to "true" in any case gives true.
	 */
	public static boolean isChargingWithTimeout(int timeout_millisecs) {
		String result = "false";
		DevTaskTp<String> tsk = new DevTaskTp<String>();
		tsk.execute("ischarging");

		try {
			result = tsk.get(timeout_millisecs, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		} catch (TimeoutException e) {
			e.printStackTrace();
		}
		return result.equalsIgnoreCase("true");
	}

	/**
	 * Queries one storage slot by posting action=<disk in lower case> and keeping the trimmed text
	 * after the first colon of a 200 reply. "NA" maps to 0, "08" maps to 1, and anything else,
	 * including a failed request that leaves "default", maps to -1. For example, a reply of "USB:
	 * 08" gives "08" and so 1; a reply with no colon is used whole, because indexOf returns -1 and
	 * the substring starts at 0.
	 */
	public static int getStatus(String disk) {
		buildPathsAndAuth();
		String result = stringDEFAULTVALUE;
		try {
			HttpPost httpRequest = new HttpPost(Device.StoragePath);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("action", disk.toLowerCase()));
			httpRequest.addHeader("Cookie:", "auth=" + AuthString);
			httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));

			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpResponse httpResponse = httpclient.execute(httpRequest);
			String response = EntityUtils.toString(httpResponse.getEntity());
			if (httpResponse.getStatusLine().getStatusCode() == org.apache.http.HttpStatus.SC_OK) {
				result = response.substring(response.indexOf(":") + 1).trim();
			}
		} catch (org.apache.http.client.ClientProtocolException e) {
			e.printStackTrace();
		} catch (org.apache.http.ParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result.equals("NA") ? 0 : result.equals("08") ? 1 : -1;
	}

	/**
	 * Waits up to timeout_millisecs for the "getstatus" task for this disk. A failed wait leaves
	 * 100, a null result becomes 0 (the same code getStatus uses for "NA"), and other results are
	 * parsed as ints.
	 */
	public static int getStatusWithTimeout(String disk, int timeout_millisecs) {
		int result = 100;
		DevTaskTp<String> tsk = new DevTaskTp<String>();
		tsk.execute("getstatus", disk);
		try {
			String tmpVal = tsk.get(timeout_millisecs, TimeUnit.MILLISECONDS);
			result = tmpVal == null ? 0 : Integer.parseInt(tmpVal);
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		} catch (TimeoutException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Posts device_id=disk as given (not lower-cased, unlike getStatus) and returns the trimmed
	 * text after the first colon of a 200 reply. On any failure or a non-200 status it returns
	 * stringDEFAULTVALUE.
	 */
	public static String ejectDevice(String disk) {
		buildPathsAndAuth();
		String result = stringDEFAULTVALUE;
		try {
			HttpPost httpRequest = new HttpPost(Device.EjectPath);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("device_id", disk));
			httpRequest.addHeader("Cookie:", "auth=" + AuthString);
			httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));

			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpResponse httpResponse = httpclient.execute(httpRequest);
			String response = EntityUtils.toString(httpResponse.getEntity());
			if (httpResponse.getStatusLine().getStatusCode() == org.apache.http.HttpStatus.SC_OK) {
				result = response.substring(response.indexOf(":") + 1).trim();
			}
		} catch (org.apache.http.client.ClientProtocolException e) {
			e.printStackTrace();
		} catch (org.apache.http.ParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Returns true as soon as any HTTP response has been received and its body read, whatever its
	 * status code. The body is read and then discarded, and false is returned only when an
	 * exception is thrown.
	 */
	public static boolean rebootDevice() {
		buildPathsAndAuth();
		try {
			HttpPost httpRequest = new HttpPost(Device.RebootPath);
			httpRequest.addHeader("Cookie:", "auth=" + AuthString);

			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpResponse httpResponse = httpclient.execute(httpRequest);
			String response = EntityUtils.toString(httpResponse.getEntity());
			return true;
		} catch (org.apache.http.client.ClientProtocolException e) {
			e.printStackTrace();
		} catch (org.apache.http.ParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Waits up to timeout_millisecs for the "rebootdevice" task; only a result equal to "true",
	 * ignoring case, gives true.
	 */
	public static boolean rebootDeviceWithTimeout(
			int timeout_millisecs) {
		String result = "false";
		DevTaskTp<String> tsk = new DevTaskTp<String>();
		tsk.execute("rebootdevice");

		try {
			result = tsk.get(timeout_millisecs, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		} catch (TimeoutException e) {
			e.printStackTrace();
		}
		return result.equalsIgnoreCase("true");
	}

	/**
	 * Same pattern as rebootDevice against the default path: true once any response body is read,
	 * false only when an exception is thrown.
	 */
	public static boolean factoryResetDevice() {
		buildPathsAndAuth();
		try {
			HttpPost httpRequest = new HttpPost(Device.DefaultPath);
			httpRequest.addHeader("Cookie:", "auth=" + AuthString);

			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpResponse httpResponse = httpclient.execute(httpRequest);
			String response = EntityUtils.toString(httpResponse.getEntity());
			return true;
		} catch (org.apache.http.client.ClientProtocolException e) {
			e.printStackTrace();
		} catch (org.apache.http.ParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Waits up to timeout_millisecs for the "factoryresetdevice" task; interruption, task failure
	 * or timeout leave "false".
	 */
	public static boolean factoryResetDeviceWithTimeout(
			int timeout_millisecs) {
		String result = "false";
		DevTaskTp<String> tsk = new DevTaskTp<String>();
		tsk.execute("factoryresetdevice");

		try {
			result = tsk.get(timeout_millisecs, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		} catch (TimeoutException e) {
			e.printStackTrace();
		}
		return result.equalsIgnoreCase("true");
	}

	/**
	 * Reads both storage slots in one POST with no action field. The reply is expected to hold
	 * "USB:" before "CARD:"; the USB value is the trimmed text between the two labels and the CARD
	 * value is everything after "CARD:". For example, "USB: 08 CARD: NA" gives usb "1" and card
	 * "0". The map values are strings.
	 */
	public static HashMap<String, String> getStatus() {
		buildPathsAndAuth();
		String result_USB, result_CARD;
		result_USB = result_CARD = "0";
		try {
			HttpPost httpRequest = new HttpPost(Device.StoragePath);
			httpRequest.addHeader("Cookie:", "auth=" + AuthString);
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpResponse httpResponse = httpclient.execute(httpRequest);
			String response = EntityUtils.toString(httpResponse.getEntity());
			// The offsets 4 and 5 are the lengths of "USB:" and "CARD:". If "CARD:" is missing,
			// the first substring throws before either variable is assigned, so both keep "0".
			if (httpResponse.getStatusLine().getStatusCode() == org.apache.http.HttpStatus.SC_OK) {
				result_USB = response.substring(response.indexOf("USB:") + 4,
						response.indexOf("CARD:")).trim();
				result_CARD = response.substring(response.indexOf("CARD:") + 5)
						.trim();
			}
		} catch (org.apache.http.client.ClientProtocolException e) {
		} catch (org.apache.http.ParseException e) {
		} catch (IOException e) {
		} catch (Exception e) {
		}
		// The starting value "0" is neither "NA" nor "08", so a failed request reports "-1" for
		// both slots rather than "0".
		HashMap<String, String> result = new HashMap<String, String>();
		if (result_USB.equals("NA")) {
			result.put("usb", "0");
		} else if (result_USB.equals("08")) {
			result.put("usb", "1");
		} else {
			result.put("usb", "-1");
		}
		if (result_CARD.equals("NA")) {
			result.put("card", "0");
		} else if (result_CARD.equals("08")) {
			result.put("card", "1");
		} else {
			result.put("card", "-1");
		}
		return result;
	}

	/**
	 * Posts action=<disk in lower case> to the storage-space path; true only when the trimmed text
	 * after the first colon of a 200 reply is exactly "RO". Any failure leaves "0" and gives
	 * false.
	 */
	public static boolean isReadOnly(String disk) {
		buildPathsAndAuth();
		String result = "0";
		try {
			HttpPost httpRequest = new HttpPost(Device.StorageSpacePath);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("action", disk.toLowerCase()));
			httpRequest.addHeader("Cookie:", "auth=" + AuthString);
			httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpResponse httpResponse = httpclient.execute(httpRequest);
			String response = EntityUtils.toString(httpResponse.getEntity());
			if (httpResponse.getStatusLine().getStatusCode() == org.apache.http.HttpStatus.SC_OK) {
				result = response.substring(response.indexOf(":") + 1).trim();
			}
		} catch (org.apache.http.client.ClientProtocolException e) {
		} catch (org.apache.http.ParseException e) {
		} catch (IOException e) {
		} catch (Exception e) {
		}
		return result.equals("RO");
	}

	/**
	 * Waits up to timeout_millisecs for the "isreadonly" task for this disk; anything other than a
	 * "true" result, in any case, gives false.
	 */
	public static boolean isReadOnlyWithTimeout(String disk,
			int timeout_millisecs) {
		String result = "false";
		DevTaskTp<String> tsk = new DevTaskTp<String>();
		tsk.execute("isreadonly", disk);

		try {
			result = tsk.get(timeout_millisecs, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		} catch (TimeoutException e) {
			e.printStackTrace();
		}
		return result.equalsIgnoreCase("true");
	}

	/**
	 * Free space for one slot. The disk name is stripped of every "/" and lower-cased first, so
	 * "/USB" is sent as "usb". The trimmed text after the first colon of a 200 reply decides the
	 * result: "NA", "-1.0 KB" or no reply give -1, "RO" gives -2, and anything else is parsed as a
	 * long.
	 */
	public static long getFreeSpace(String disk) {
		buildPathsAndAuth();
		String result = stringDEFAULTVALUE;
		long value = -1L;
		disk = disk.replaceAll("/", "").toLowerCase();
		try {
			HttpPost httpRequest = new HttpPost(Device.StorageSpacePath);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("action", disk.toLowerCase()));
			httpRequest.addHeader("Cookie:", "auth=" + AuthString);
			httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));

			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpResponse httpResponse = httpclient.execute(httpRequest);
			String response = EntityUtils.toString(httpResponse.getEntity());
			if (httpResponse.getStatusLine().getStatusCode() == org.apache.http.HttpStatus.SC_OK) {
				result = response.substring(response.indexOf(":") + 1).trim();
			}
		} catch (org.apache.http.client.ClientProtocolException e) {
		} catch (org.apache.http.ParseException e) {
		} catch (IOException e) {
		} catch (Exception e) {
		}
		if (result.equals("NA") || result.equals("-1.0 KB")
				|| result.equals(stringDEFAULTVALUE)) {
			value = -1L;
		} else if (result.equals("RO")) {
			value = -2L;
		} else {
			// A reply such as "12 KB" does not parse as a long, so value keeps its starting -1,
			// the same as "not available".
			try {
				value = Long.parseLong(result);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return value;
	}

	/**
	 * Waits up to timeout_millisecs for the "getFreeSpace" task, parses the text with
	 * Integer.parseInt and widens it to long. A failed wait returns -1.
	 */
	public static long getFreeSpaceWithTimeout(String disk,
			int timeout_millisecs) {
		int freeSpace_KB = -1;
		DevTaskTp<String> tsk = new DevTaskTp<String>();
		tsk.execute("getFreeSpace", disk);

		try {
			freeSpace_KB = Integer.parseInt(tsk.get(timeout_millisecs,
					TimeUnit.MILLISECONDS));
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		} catch (TimeoutException e) {
			e.printStackTrace();
		}
		return freeSpace_KB;
	}

	/**
	 * Free space for both slots from one POST, split on the "USB:" and "CARD:" labels as in
	 * getStatus(). "NA" maps to "-1", "RO" maps to "0", and any other text is passed through
	 * unchanged. For example, "USB: 1024 CARD: RO" gives usb "1024" and card "0"; a failed request
	 * passes through the starting "0" for both.
	 */
	public static HashMap<String, String> getFreeSpace() {
		buildPathsAndAuth();
		String result_USB, result_CARD;
		result_USB = result_CARD = "0";
		try {
			HttpPost httpRequest = new HttpPost(Device.StorageSpacePath);
			httpRequest.addHeader("Cookie:", "auth=" + AuthString);
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpResponse httpResponse = httpclient.execute(httpRequest);
			String response = EntityUtils.toString(httpResponse.getEntity());
			if (httpResponse.getStatusLine().getStatusCode() == org.apache.http.HttpStatus.SC_OK) {
				result_USB = response.substring(response.indexOf("USB:") + 4,
						response.indexOf("CARD:")).trim();
				result_CARD = response.substring(response.indexOf("CARD:") + 5)
						.trim();
			}
		} catch (org.apache.http.client.ClientProtocolException e) {
		} catch (org.apache.http.ParseException e) {
		} catch (IOException e) {
		} catch (Exception e) {
		}
		HashMap<String, String> result = new HashMap<String, String>();
		if (result_USB.equals("NA")) {
			result.put("usb", "-1");
		} else if (result_USB.equals("RO")) {
			result.put("usb", "0");
		} else {
			result.put("usb", result_USB);
		}
		if (result_CARD.equals("NA")) {
			result.put("card", "-1");
		} else if (result_CARD.equals("RO")) {
			result.put("card", "0");
		} else {
			result.put("card", result_CARD);
		}
		return result;
	}

	/**
	 * Reads presence plus free and total space for both slots from storage_info.cgi, whose URL is
	 * built straight from DriveWebURL rather than from one of the path fields. Presence uses the
	 * same "NA" to 0, "08" to 1, else -1 mapping as getStatus, stored as Long.
	 */
	public static HashMap<String, Long> getStorageInfo() {
		buildPathsAndAuth();
		String result_USB, result_CARD, result_CARD_FREE, result_CARD_TOTAL, result_USB_FREE, result_USB_TOTAL;
		result_USB = result_CARD = result_CARD_FREE = result_CARD_TOTAL = result_USB_FREE = result_USB_TOTAL = "0";

		try {

			HttpPost httpRequest = new HttpPost(Device.DriveWebURL
					+ "/storage_info.cgi");
			httpRequest.addHeader("Cookie:", "auth=" + AuthString);
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpResponse httpResponse = httpclient.execute(httpRequest);
			String response = EntityUtils.toString(httpResponse.getEntity());
			// The six labels must appear in the order USB:, USB_FREE:, USB_TOTAL:, CARD:,
			// CARD_FREE:, CARD_TOTAL:, and each value is the trimmed text up to the next label.
			// The offsets 4, 9, 10, 5, 10 and 11 are the label lengths. indexOf("CARD:") does not
			// match inside "CARD_FREE:", and "USB:" does not match inside "USB_FREE:", so the
			// first occurrences are the plain labels.
			if (httpResponse.getStatusLine().getStatusCode() == org.apache.http.HttpStatus.SC_OK) {
				result_USB = response.substring(response.indexOf("USB:") + 4,
						response.indexOf("USB_FREE:")).trim();
				result_USB_FREE = response.substring(
						response.indexOf("USB_FREE:") + 9,
						response.indexOf("USB_TOTAL:")).trim();
				result_USB_TOTAL = response.substring(
						response.indexOf("USB_TOTAL:") + 10,
						response.indexOf("CARD:")).trim();
				result_CARD = response.substring(response.indexOf("CARD:") + 5,
						response.indexOf("CARD_FREE:")).trim();
				result_CARD_FREE = response.substring(
						response.indexOf("CARD_FREE:") + 10,
						response.indexOf("CARD_TOTAL:")).trim();
				result_CARD_TOTAL = response.substring(
						response.indexOf("CARD_TOTAL:") + 11).trim();

			}
		} catch (org.apache.http.client.ClientProtocolException e) {
			e.printStackTrace();

		} catch (org.apache.http.ParseException e) {
			e.printStackTrace();

		} catch (IOException e) {
			e.printStackTrace();

		} catch (Exception e) {
			e.printStackTrace();

		}

		HashMap<String, Long> result = new HashMap<String, Long>();
		if (result_USB.equals("NA")) {
			result.put("usb", 0L);
		} else if (result_USB.equals("08")) {
			result.put("usb", 1L);
		} else {
			result.put("usb", -1L);
		}

		if (result_CARD.equals("NA")) {
			result.put("card", 0L);
		} else if (result_CARD.equals("08")) {
			result.put("card", 1L);
		} else {
			result.put("card", -1L);
		}

		// Each number is parsed on its own, so one unreadable field, such as the starting "0" or
		// "NA", only sets that key to 0 and leaves the others intact.
		try {
			result.put("usb_free", new Long(result_USB_FREE));
		} catch (Exception e) {
			result.put("usb_free", 0L);
		}
		try {
			result.put("usb_total", new Long(result_USB_TOTAL));
		} catch (Exception e) {
			result.put("usb_total", 0L);
		}
		try {
			result.put("card_free", new Long(result_CARD_FREE));
		} catch (Exception e) {
			result.put("card_free", 0L);
		}
		try {
			result.put("card_total", new Long(result_CARD_TOTAL));
		} catch (Exception e) {
			result.put("card_total", 0L);
		}
		return result;
	}

	/**
	 * Fetches the box clock and parses it as UTC. An empty body, which is also what any request
	 * failure leaves, returns null; a body that does not match the pattern also returns null,
	 * because the ParseException is caught and time stays null.
	 */
	public static Date getDate() {
		buildPathsAndAuth();
		// Device time is UTC+0, formatted as MMddHHmmyyyy
		String result = "";
		try {
			HttpPost httpRequest = new HttpPost(DatePath);
			httpRequest.addHeader("Cookie:", "auth=" + AuthString);
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpResponse httpResponse = httpclient.execute(httpRequest);
			result = EntityUtils.toString(httpResponse.getEntity());
		} catch (org.apache.http.client.ClientProtocolException e) {
			e.printStackTrace();
		} catch (org.apache.http.ParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		Date time = null;
		if (result.equals("")) {
			time = null;
		} else {
			result = result.trim();

			// In "MMddHHmmyyyy" the twelve digits are month, day, hour and minute (two digits
			// each) followed by a four-digit year. Locale.US fixes the digit handling so the parse
			// does not depend on the phone's locale.
			DateFormat formatter = new SimpleDateFormat("MMddHHmmyyyy",
					Locale.US);
			formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
			try {
				time = formatter.parse(result.trim());
			} catch (java.text.ParseException e) {
				e.printStackTrace();
			}
		}
		return time;
	}

	/**
	 * Sends the given date to the box as action=Update with date in "MMddHHmmyyyy" form. It
	 * returns true once any response arrives, whatever its status code, and false when an encoding
	 * or I/O exception is thrown.
	 */
	public static boolean setDate(Date date) {
		boolean result = false;
		buildPathsAndAuth();
		HttpPost httpRequest = new HttpPost(DatePath);
		httpRequest.addHeader("Cookie:", "auth=" + AuthString);
		DateFormat formatter = new SimpleDateFormat("MMddHHmmyyyy",
				Locale.getDefault());
		// TimeZone.getTimeZone falls back to GMT for IDs it does not recognise, so the formatted
		// time is in a zero-offset zone either way.
		formatter.setTimeZone(TimeZone.getTimeZone("UTC+0"));
		String dateString = formatter.format(date);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("action", "Update"));
		params.add(new BasicNameValuePair("date", dateString));
		try {
			httpRequest.setEntity(new UrlEncodedFormEntity(params,
					HTTP.UTF_8));
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpResponse httpResponse = httpclient.execute(httpRequest);
			int StatusCode = httpResponse.getStatusLine().getStatusCode();
			result = true;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (org.apache.http.client.ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Uploads the firmware file as a multipart form part named "binfile" with type
	 * application/octet-stream. True is returned only when the reply body contains the word
	 * "successfully"; a protocol or I/O failure gives false.
	 */
	public static boolean upgradeFirmware(File firmware) {
		boolean result = false;
		buildPathsAndAuth();
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httpRequest = new HttpPost(Device.UpgradePath);
		httpRequest.addHeader("Cookie:", "auth=" + AuthString);
		MultipartEntity mpEntity = new MultipartEntity(
				HttpMultipartMode.BROWSER_COMPATIBLE);
		FileBody cbFile = new FileBody(firmware, "application/octet-stream");
		mpEntity.addPart("binfile", cbFile);
		httpRequest.setEntity(mpEntity);
		try {
			HttpResponse httpResponse = httpclient.execute(httpRequest);
			String ResponseContent = EntityUtils.toString(httpResponse
					.getEntity());
			if (ResponseContent.contains("successfully"))
				result = true;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	/*
	 * Sets the TOGO Box time to the phone's current time when the box
	 * reports a readable date.
	 */
	public static void checkOutOfDate() {
		Date currdate = new Date();
		Date TOGODate = Device.getDate();
		// A null from getDate (no reply, an empty body or an unparseable date) skips the update,
		// so setDate is only sent to a box that answered with a readable clock.
		if (TOGODate != null) {
			Device.setDate(new Date());
		}

	}

	/**
	 * Reads the wisp_ssid and wisp_bssid inputs from /togo_value.asp to find the upstream network
	 * the box is set to join. Each value keeps its preset default when its input is missing or the
	 * page cannot be fetched. getAllWISP compares survey entries with these two values to choose
	 * which one goes first.
	 */
	public static HashMap<String, Object> getTargetWireless() {
		buildPathsAndAuth();
		String GetVlueURLPath = Device.DriveWebURL + "/togo_value.asp";
		String SSID_tmp = "Sample-Net";
		String BSSID_tmp = "02:00:00:00:00:01";
		HashMap<String, Object> result = new HashMap<String, Object>();
		try {
			org.jsoup.nodes.Document doc = Jsoup.connect(GetVlueURLPath)
					.header("Cookie", "auth=" + AuthString).get();
			org.jsoup.nodes.Element ele = doc
					.select("input[name=wisp_ssid]").first();
			if (ele != null)
				SSID_tmp = ele.attr("value");
			ele = doc.select("input[name=wisp_bssid]")
					.first();
			if (ele != null)
				BSSID_tmp = ele.attr("value");

		} catch (IOException e1) {
			e1.printStackTrace();
		}
		result.put("ssid", SSID_tmp);
		result.put("bssid", BSSID_tmp);
		return result;
	}

	/**
	 * Returns the value of the model input from /togo_value.asp, or "" when the page cannot be
	 * fetched. Unlike isTOGOBox, it does not compare the name against the accepted models.
	 */
	public static String getModel() {
		buildPathsAndAuth();
		String GetVlueURLPath = Device.DriveWebURL + "/togo_value.asp";
		String modelname = "";
		try {
			org.jsoup.nodes.Document doc = Jsoup.connect(GetVlueURLPath)
					.header("Cookie", "auth=" + AuthString).get();
			org.jsoup.nodes.Element ele = doc.select("input[name=model]")
					.first();
			modelname = ele.attr("value");
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return modelname;
	}

	/**
	 * Reads the box's own SSID into Device.SSID and persists it under "OldSSID" in the default
	 * SharedPreferences with a blocking commit. On an IOException neither the field nor the
	 * preference is changed.
	 */
	public static void getSSID(Context context) {
		buildPathsAndAuth();
		String GetVlueURLPath = Device.DriveWebURL + "/togo_value.asp";
		try {
			org.jsoup.nodes.Document doc = Jsoup.connect(GetVlueURLPath)
					.header("Cookie", "auth=" + AuthString).get();
			org.jsoup.nodes.Element ele = doc.select("input[name=ssid]")
					.first();
			Device.SSID = ele.attr("value");
			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(context);
			SharedPreferences.Editor edit = pref.edit();
			edit.putString("OldSSID", Device.SSID);
			edit.commit();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Returns the trimmed fw_version input value from /togo_value.asp, or "" when the page cannot
	 * be fetched.
	 */
	public static String getFirmwareVersion() {
		buildPathsAndAuth();
		String GetVlueURLPath = Device.DriveWebURL + "/togo_value.asp";
		String FwVersion = "";
		try {
			org.jsoup.nodes.Document doc = Jsoup.connect(GetVlueURLPath)
					.header("Cookie", "auth=" + AuthString).get();
			org.jsoup.nodes.Element ele = doc.select(
					"input[name=fw_version]").first();
			FwVersion = ele.attr("value").trim();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return FwVersion;
	}

	/**
	 * Waits up to timeout_millisecs for the "getfirmwareversion" task and returns its string as
	 * is; a failed wait returns "".
	 */
	public static String getFirmwareVersionWithTimeout(int timeout_millisecs) {
		String result = ""; // no version, as getFirmwareVersion gives when the box fails to answer
		DevTaskTp<String> tsk = new DevTaskTp<String>();
		tsk.execute("getfirmwareversion");
		try {
			result = tsk.get(timeout_millisecs, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		} catch (TimeoutException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Collects the DHCP and DNS settings from a single fetch of /togo_value.asp. The default
	 * gateway is taken from the LAN IP field. The fields are read in a fixed order, and a missing
	 * one throws inside the try, so the map keeps only the entries read before it; setWLAN relies
	 * on this order when it reads the map back.
	 */
	public static HashMap<String, Object> getDHCPInfo() {
		buildPathsAndAuth();
		String GetVlueURLPath = Device.DriveWebURL + "/togo_value.asp";
		HashMap<String, Object> item = new HashMap<String, Object>();
		try {
			org.jsoup.nodes.Document doc = Jsoup.connect(GetVlueURLPath)
					.header("Cookie", "auth=" + AuthString).get();
			org.jsoup.nodes.Element ele;
			String dhcp_start, dns_dns1, dns_dns2, dns_type, dhcp_default_gateway, dhcp_lease;

			ele = doc.select("input[name=lan0_ipaddr]").first();
			dhcp_default_gateway = ele.attr("value");
			item.put("dhcp_default_gateway", dhcp_default_gateway);

			ele = doc.select("input[name=dhcp_start]").first();
			dhcp_start = ele.attr("value");
			item.put("dhcp_start", dhcp_start);

			ele = doc.select("input[name=dhcp_lease]").first();
			dhcp_lease = ele.attr("value");
			item.put("dhcp_lease", dhcp_lease);

			ele = doc.select("input[name=dns_type]").first();
			dns_type = ele.attr("value");
			item.put("dns_type", dns_type);

			ele = doc.select("input[name=dns_addr1]").first();
			dns_dns1 = ele.attr("value");
			item.put("dns_dns1", dns_dns1);

			ele = doc.select("input[name=dns_addr2]").first();
			dns_dns2 = ele.attr("value");
			item.put("dns_dns2", dns_dns2);

		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return item;
	}

	/**
	 * Returns the LAN address and netmask, first from /togo_value.asp and, if anything there
	 * fails, from /lan.asp. The fallback catches only IOException, so the map may be empty or hold
	 * only the address.
	 */
	public static HashMap<String, Object> getLANInfo() {
		buildPathsAndAuth();
		String GetVlueURLPath = Device.DriveWebURL + "/togo_value.asp";
		HashMap<String, Object> item = new HashMap<String, Object>();
		try {
			org.jsoup.nodes.Document doc = Jsoup.connect(GetVlueURLPath)
					.header("Cookie", "auth=" + AuthString).get();
			org.jsoup.nodes.Element ele;
			String lan_address, lan_mask;

			ele = doc.select("input[name=lan0_ipaddr]").first();
			lan_address = ele.attr("value");
			item.put("lan_address", lan_address);

			ele = doc.select("input[name=lan0_mask]").first();
			lan_mask = ele.attr("value");
			item.put("lan_netmask", lan_mask);
		} catch (Exception e1) {
			e1.printStackTrace();

			// Fall back to the LAN settings page
			String GetVlueURLPath2 = Device.DriveWebURL + "/lan.asp";
			try {
				org.jsoup.nodes.Document doc = Jsoup.connect(GetVlueURLPath2)
						.header("Cookie", "auth=" + AuthString).get();
				org.jsoup.nodes.Element ele;
				String lan_address, lan_mask;

				ele = doc.select("input[name=lan0_static_ipaddr]")
						.first();
				lan_address = ele.attr("value");
				item.put("lan_address", lan_address);

				ele = doc.select("select[name=lan0_static_mask]")
						.first();
				// On the fallback page the mask is a select element; the value of its selected
				// option is used, and the select's own value attribute when no option is marked
				// selected.
				org.jsoup.nodes.Element eleSelect = ele.select("option[selected]")
						.first();
				lan_mask = eleSelect != null ? eleSelect.attr("value")
						: ele.attr("value");
				item.put("lan_netmask", lan_mask);
			} catch (IOException e2) {
				e2.printStackTrace();

			}

		}
		return item;
	}

	/**
	 * Waits up to timeout_millisecs for the "getlaninfo" task; returns null when the wait is
	 * interrupted, the task fails or time runs out.
	 */
	public static HashMap<String, Object> getLANInfoWithTimeout(
			int timeout_millisecs) {
		HashMap<String, Object> rethash = null;
		DevTaskTp<HashMap<String, Object>> dtsktp = new DevTaskTp<HashMap<String, Object>>();
		dtsktp.execute("getlaninfo");
		try {
			rethash = dtsktp.get(timeout_millisecs, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		} catch (TimeoutException e) {
			e.printStackTrace();
		}
		return rethash;
	}

	/**
	 * Returns the box's own SSID and the value of its wl0_sec_rule input. It returns null when the
	 * SSID is empty or when any exception occurs, such as a missing input, so a non-null map
	 * always has a non-empty wl_ssid.
	 */
	public static HashMap<String, Object> getWLANInfo() {
		buildPathsAndAuth();
		String GetVlueURLPath = Device.DriveWebURL + "/togo_value.asp";
		HashMap<String, Object> item = new HashMap<String, Object>();
		try {
			org.jsoup.nodes.Document doc = Jsoup.connect(GetVlueURLPath)
					.header("Cookie", "auth=" + AuthString).get();
			org.jsoup.nodes.Element ele;
			String wl_ssid, wl_security_mode;

			ele = doc.select("input[name=ssid]").first();
			wl_ssid = ele.attr("value");

			ele = doc.select("input[name=wl0_sec_rule]").first();
			wl_security_mode = ele.attr("value");

			item.put("wl_ssid", wl_ssid);
			item.put("wl_security_mode", wl_security_mode);
			item = wl_ssid.equals("") ? null : item;

		} catch (Exception e1) {
			e1.printStackTrace();
			item = null;
		}
		return item;
	}

	/**
	 * Waits up to timeout_millisecs for the "getwlaninfo" task; returns null on interruption,
	 * failure or timeout, and also when the task itself produced null.
	 */
	public static HashMap<String, Object> getWLANInfoWithTimeout(
			int timeout_millisecs) {
		HashMap<String, Object> rethash = null;
		DevTaskTp<HashMap<String, Object>> dtsktp = new DevTaskTp<HashMap<String, Object>>();
		dtsktp.execute("getwlaninfo");
		try {
			rethash = dtsktp.get(timeout_millisecs, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		} catch (TimeoutException e) {
			e.printStackTrace();
		}
		return rethash;
	}

	/**
	 * Posts the exp_lan form with only the new SSID and secmode "invalid". It returns true
	 * whatever happens, since exceptions are only logged and the status code is read but not
	 * compared.
	 */
	public static boolean setSSID(String SSID) {
		buildPathsAndAuth();
		HttpPost httpRequest = new HttpPost(Device.ApplyPath);
		httpRequest.addHeader("Cookie:", "auth=" + AuthString);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("exp_lan_rule", ""));
		params.add(new BasicNameValuePair("submit_button", "exp_lan"));
		params.add(new BasicNameValuePair("action", "Apply"));
		params.add(new BasicNameValuePair("type", ""));
		params.add(new BasicNameValuePair("num", ""));
		params.add(new BasicNameValuePair("wl0_ssid", SSID));
		params.add(new BasicNameValuePair("wl0_ssid0_secmode", "invalid"));
		try {
			httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpResponse httpResponse = httpclient.execute(httpRequest);
			int StatusCode = httpResponse.getStatusLine().getStatusCode();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (org.apache.http.client.ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Posts the exp_setting form that changes the box's own Wi-Fi name and security. Because that
	 * form also carries the LAN and DHCP fields, the current values are read first through
	 * getDHCPInfo and sent back unchanged, with the preset defaults used for any value that could
	 * not be read. It returns true whatever the outcome.
	 */
	public static boolean setWLAN(String SSID, String EType, String Key) {
		buildPathsAndAuth();
		HttpPost httpRequest = new HttpPost(Device.ApplyPath);
		httpRequest.addHeader("Cookie:", "auth=" + AuthString);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("exp_lan_rule", ""));
		params.add(new BasicNameValuePair("submit_button", "exp_setting"));
		params.add(new BasicNameValuePair("action", "Apply"));
		params.add(new BasicNameValuePair("type", ""));
		params.add(new BasicNameValuePair("num", ""));
		String ipclass = "60";
		String ipdisplay = "192.168.60.";
		String dhcpstart = "20";
		String dhcplease = "120";
		String dnstype = "dnsrelay";
		String dnsaddr1 = "";
		String dnsaddr2 = "";
		try {
			// Values are copied in order, and the first missing key throws a NullPointerException
			// on toString, so the ones after it keep their defaults. For example, if only the
			// gateway was read, ipclass and ipdisplay come from the box while start, lease and DNS
			// stay preset.
			HashMap<String, Object> dhcpInfo = Device.getDHCPInfo();
			String dhcp_default_gateway = dhcpInfo.get(
					"dhcp_default_gateway").toString();
			// With a gateway written as w.x.y.z, split("\\.")[2] gives y for ipclass, and the
			// substring before the last dot gives "w.x.y" for ipdisplay.
			ipclass = dhcp_default_gateway.split("\\.")[2];
			ipdisplay = dhcp_default_gateway.substring(0,
					dhcp_default_gateway.lastIndexOf("."));

			dhcpstart = dhcpInfo.get("dhcp_start").toString();
			dhcplease = dhcpInfo.get("dhcp_lease").toString();
			dnstype = dhcpInfo.get("dns_type").toString();
			dnsaddr1 = dhcpInfo.get("dns_dns1").toString();
			dnsaddr2 = dhcpInfo.get("dns_dns2").toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		params.add(new BasicNameValuePair("lan0_static_ipclass", ipclass));
		params.add(new BasicNameValuePair("dhcp0_display_start", ipdisplay));
		params.add(new BasicNameValuePair("dhcp0_start", dhcpstart));
		params.add(new BasicNameValuePair("dhcp0_lease", dhcplease));
		// Only "dnsrelay" is sent as is, with no addresses; any other DNS type read from the box
		// is sent as "custom" together with both DNS addresses.
		if (dnstype.equals("dnsrelay")) {
			params.add(new BasicNameValuePair("dhcp0_dnstype", "dnsrelay"));
		} else {
			params.add(new BasicNameValuePair("dhcp0_dnstype", "custom"));
			params.add(new BasicNameValuePair("dhcp0_dnsaddr1", dnsaddr1));
			params.add(new BasicNameValuePair("dhcp0_dnsaddr2", dnsaddr2));
		}
		params.add(new BasicNameValuePair("wl0_ssid", SSID));
		params.add(new BasicNameValuePair("wl0_ssid0_secmode", EType));

		// For every mode except "disabled" the key is sent twice: Base64 of Key.getBytes() in
		// wl0_ssid0_key and the plain text in wl0_ssid0_keyc. getBytes uses the platform default
		// charset.
		if (!EType.equals("disabled")) {
			Base64 base64 = new Base64();
			params.add(new BasicNameValuePair("wl0_ssid0_key", new String(base64
					.encode(Key.getBytes()))));
			params.add(new BasicNameValuePair("wl0_ssid0_keyc", Key));
		}
		try {
			httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpResponse httpResponse = httpclient.execute(httpRequest);
			int StatusCode = httpResponse.getStatusLine().getStatusCode();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (org.apache.http.client.ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Describes the box's internet link. type is the first of ethernet, wisp or usb whose
	 * connection input equals "1", and ethernet when none does. status is the "connected" string
	 * when the WAN IP is non-empty; otherwise it is "connecting" when plug_rule is "0" and
	 * "connection failed" for any other value. Any exception, including a missing input, returns
	 * null.
	 */
	public static HashMap<String, String> getInternetConnectionInfo() {
		buildPathsAndAuth();
		String GetVlueURLPath = Device.DriveWebURL + "/togo_value.asp";
		HashMap<String, String> result = new HashMap<String, String>();
		try {
			org.jsoup.nodes.Document doc = Jsoup.connect(GetVlueURLPath)
					.header("Cookie", "auth=" + AuthString)
					.timeout(TIMEOUT).get();
			org.jsoup.nodes.Element ele;
			String status, address;

			// select connected device
			ele = doc.select("input[name=ethernet_connection]").first();
			if (ele.attr("value").equals("1")) {
				result.put("type", "ethernet");
			} else {
				ele = doc.select("input[name=wisp_connection]").first();
				if (ele.attr("value").equals("1")) {
					result.put("type", "wisp");
				} else {
					ele = doc.select("input[name=usb_connection]").first();
					if (ele.attr("value").equals("1")) {
						result.put("type", "usb");
					} else {
						result.put("type", "ethernet");
					}
				}
			}

			ele = doc.select("input[name=wan0_ipaddr]").first();
			address = ele.attr("value");
			if (address.equalsIgnoreCase("")) {
				ele = doc.select("input[name=plug_rule]").first();
				if (ele.attr("value").equals("0"))
					status = MainActivity.activity
							.getString(R.string.connecting);
				else
					status = MainActivity.activity
							.getString(R.string.connection_failed);
			} else {
				status = MainActivity.activity.getString(R.string.connected);
			}

			result.put("status", status);
			result.put("address", address);

		} catch (Exception e1) {
			e1.printStackTrace();
			result = null;
		}
		return result;
	}

	/**
	 * Waits up to timeout_millisecs for the "getinternetconnectioninfo" task; returns null on
	 * interruption, failure or timeout.
	 */
	public static HashMap<String, String> getInternetConnectionInfoWithTimeout(
			int timeout_millisecs) {
		HashMap<String, String> rethash = null;
		DevTaskTp<HashMap<String, String>> dtsktp = new DevTaskTp<HashMap<String, String>>();
		dtsktp.execute("getinternetconnectioninfo");
		try {
			rethash = dtsktp.get(timeout_millisecs, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		} catch (TimeoutException e) {
			e.printStackTrace();
		}
		return rethash;
	}

	/**
	 * Collects the WAN protocol, upstream SSID and BSSID, IP, DNS, gateway and mask from
	 * /togo_value.asp within TIMEOUT. It returns null when the page cannot be fetched.
	 */
	public static HashMap<String, Object> getWANInfo() {
		buildPathsAndAuth();
		HashMap<String, Object> item = new HashMap<String, Object>();
		String url = Device.DriveWebURL + "/togo_value.asp";
		try {
			org.jsoup.nodes.Document doc = Jsoup.connect(url)
					.header("Cookie", "auth=" + AuthString)
					.timeout(TIMEOUT).get();
			org.jsoup.nodes.Element ele = doc.select("input[name=wan0_proto]")
					.first();

			String prototype = ele.attr("value");
			item.put("wan_prototype", prototype);

			ele = doc.select("input[name=wisp_ssid]").first();
			String wisp_ssid = ele.attr("value");
			item.put("wan_wisp_ssid", wisp_ssid);
			ele = doc.select("input[name=wisp_bssid]").first();
			String wisp_bssid = ele.attr("value");
			item.put("wan_wisp_bssid", wisp_bssid);

			ele = doc.select("input[name=wan0_ipaddr]").first();
			String ipAddress = ele.attr("value");
			item.put("wan_ip", ipAddress);
			ele = doc.select("input[name=wan0_dns]").first();
			String dns = ele.attr("value");
			item.put("wan_dns", dns);
			ele = doc.select("input[name=wan0_gateway]").first();
			String gateway = ele.attr("value");
			item.put("wan_gateway", gateway);
			ele = doc.select("input[name=wan0_mask]").first();
			String mask = ele.attr("value");
			// An empty mask is reported as "24", a prefix length rather than a dotted mask;
			// setWAN_Static accepts either form.
			mask = mask.equals("") ? "24" : mask;
			item.put("wan_mask", mask);
		} catch (IOException e1) {
			e1.printStackTrace();
			item = null;
		}
		return item;
	}

	/**
	 * Waits up to timeout_millisecs for the "getwaninfo" task; returns null on interruption,
	 * failure or timeout.
	 */
	public static HashMap<String, Object> getWANInfoWithTimeout(
			int timeout_millisecs) {
		HashMap<String, Object> rethash = null;
		DevTaskTp<HashMap<String, Object>> dtsktp = new DevTaskTp<HashMap<String, Object>>();
		dtsktp.execute("getwaninfo");
		try {
			rethash = dtsktp.get(timeout_millisecs, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		} catch (TimeoutException e) {
			e.printStackTrace();
		}
		return rethash;
	}

	/**
	 * Posts the cnnt form with three rules (Ethernet, WISP, USB), each with enable "0". Only the
	 * Ethernet rule has connection "1", which selects it as the active link with protocol dhcp.
	 * cnnt_rule_num must match the number of rule groups sent. It always returns true.
	 */
	public static boolean setWAN_DHCP() {
		buildPathsAndAuth();
		HttpPost httpRequest = new HttpPost(Device.ApplyPath);
		httpRequest.addHeader("Cookie:", "auth=" + AuthString);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("cnnt_rule", ""));
		params.add(new BasicNameValuePair("submit_button", "cnnt"));
		params.add(new BasicNameValuePair("action", "Apply"));
		params.add(new BasicNameValuePair("type", ""));
		params.add(new BasicNameValuePair("num", ""));
		params.add(new BasicNameValuePair("choose_proto", ""));
		params.add(new BasicNameValuePair("cnnt_rule_num", "3"));

		params.add(new BasicNameValuePair("cnnt_rule0_expand", "1"));
		params.add(new BasicNameValuePair("cnnt_rule0_name", "Ethernet"));
		params.add(new BasicNameValuePair("cnnt_rule0_enable", "0"));
		params.add(new BasicNameValuePair("cnnt_rule0_connection", "1"));
		params.add(new BasicNameValuePair("cnnt_rule0_proto", "dhcp"));

		params.add(new BasicNameValuePair("cnnt_rule1_expand", "1"));
		params.add(new BasicNameValuePair("cnnt_rule1_name", "WISP"));
		params.add(new BasicNameValuePair("cnnt_rule1_enable", "0"));
		params.add(new BasicNameValuePair("cnnt_rule1_connection", "0"));
		params.add(new BasicNameValuePair("cnnt_rule1_proto", "wisp"));

		params.add(new BasicNameValuePair("cnnt_rule2_expand", "1"));
		params.add(new BasicNameValuePair("cnnt_rule2_name", "USB"));
		params.add(new BasicNameValuePair("cnnt_rule2_enable", "0"));
		params.add(new BasicNameValuePair("cnnt_rule2_connection", "0"));
		params.add(new BasicNameValuePair("cnnt_rule2_proto", "htc"));

		try {
			httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpResponse httpResponse = httpclient.execute(httpRequest);
			int StatusCode = httpResponse.getStatusLine().getStatusCode();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (org.apache.http.client.ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Posts the wan form with a static IP setup, MTU 1500, UPnP and VPN client off. It always
	 * returns true, even when the request throws.
	 */
	public static boolean setWAN_Static(String IPAddr, String Mask,
			String Gateway, String DNS1, String DNS2) {
		buildPathsAndAuth();
		HttpPost httpRequest = new HttpPost(Device.ApplyPath);
		httpRequest.addHeader("Cookie:", "auth=" + AuthString);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("wan_rule", ""));
		params.add(new BasicNameValuePair("submit_button", "wan"));
		params.add(new BasicNameValuePair("action", "Apply"));
		params.add(new BasicNameValuePair("type", ""));
		params.add(new BasicNameValuePair("num", ""));
		params.add(new BasicNameValuePair("wan0_enable", "1"));
		params.add(new BasicNameValuePair("wan0_proto", "static"));
		params.add(new BasicNameValuePair("wan0_mtu", "1500"));
		params.add(new BasicNameValuePair("wan0_vpnc_enable", "0"));
		params.add(new BasicNameValuePair("wanupnp_enable", "0"));
		params.add(new BasicNameValuePair("wan0_static_ipaddr", IPAddr));
		// A mask that parses as an int, such as "24", is taken as a prefix length and sent
		// unchanged; anything else, such as a dotted mask, is passed through
		// Utilities.convertNetmaskToCIDR and the number it returns is sent.
		try {
			Integer.parseInt(Mask);
			params.add(new BasicNameValuePair("wan0_static_mask", Mask));
		} catch (Exception e) {
			params.add(new BasicNameValuePair("wan0_static_mask", String
					.valueOf(Utilities.convertNetmaskToCIDR(Mask))));
		}
		params.add(new BasicNameValuePair("wan0_static_gateway", Gateway));
		params.add(new BasicNameValuePair("wan0_static_dns1", DNS1));
		params.add(new BasicNameValuePair("wan0_static_dns2", DNS2));
		try {
			httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpResponse httpResponse = httpclient.execute(httpRequest);
			int StatusCode = httpResponse.getStatusLine().getStatusCode();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (org.apache.http.client.ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Posts the wan form for PPPoE with fixed options (CHAP, always-on with demand "0", idle time
	 * 300, LCP echo 20/20, PPP MTU 1492) and the given credentials as plain form fields. It always
	 * returns true.
	 */
	public static boolean setWAN_PPPoE(String UserName, String Password) {
		buildPathsAndAuth();
		HttpPost httpRequest = new HttpPost(Device.ApplyPath);
		httpRequest.addHeader("Cookie:", "auth=" + AuthString);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("wan_rule", ""));
		params.add(new BasicNameValuePair("submit_button", "wan"));
		params.add(new BasicNameValuePair("action", "Apply"));
		params.add(new BasicNameValuePair("type", ""));
		params.add(new BasicNameValuePair("num", ""));
		params.add(new BasicNameValuePair("wan0_enable", "1"));
		params.add(new BasicNameValuePair("wan0_proto", "pppoe"));
		params.add(new BasicNameValuePair("wan0_ppp_auth", "chap"));
		params.add(new BasicNameValuePair("wan0_ppp_demand", "0"));
		params.add(new BasicNameValuePair("wan0_ppp_idletime", "300"));
		params.add(new BasicNameValuePair("wan0_ppp_lcp_echo_interval", "20"));
		params.add(new BasicNameValuePair("wan0_ppp_lcp_echo_failure", "20"));
		params.add(new BasicNameValuePair("wan0_ppp_mtu", "1492"));
		params.add(new BasicNameValuePair("wan0_mtu", "1500"));
		params.add(new BasicNameValuePair("wan0_vpnc_enable", "0"));
		params.add(new BasicNameValuePair("wanupnp_enable", "0"));
		params.add(new BasicNameValuePair("wan0_ppp_username", UserName));
		params.add(new BasicNameValuePair("wan0_ppp_passwd", Password));
		try {
			httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpResponse httpResponse = httpclient.execute(httpRequest);
			int StatusCode = httpResponse.getStatusLine().getStatusCode();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (org.apache.http.client.ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Same three-rule cnnt form as setWAN_DHCP, but with only the USB rule set to connection "1";
	 * isAndroid selects which of two protocol values that rule is sent with. It always returns
	 * true.
	 */
	public static boolean setWAN_SmartPhone(boolean isAndroid) {
		buildPathsAndAuth();
		HttpPost httpRequest = new HttpPost(Device.ApplyPath);
		httpRequest.addHeader("Cookie:", "auth=" + AuthString);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("cnnt_rule", ""));
		params.add(new BasicNameValuePair("submit_button", "cnnt"));
		params.add(new BasicNameValuePair("action", "Apply"));
		params.add(new BasicNameValuePair("type", ""));
		params.add(new BasicNameValuePair("num", ""));
		params.add(new BasicNameValuePair("choose_proto", ""));
		params.add(new BasicNameValuePair("cnnt_rule_num", "3"));

		params.add(new BasicNameValuePair("cnnt_rule0_expand", "1"));
		params.add(new BasicNameValuePair("cnnt_rule0_name", "Ethernet"));
		params.add(new BasicNameValuePair("cnnt_rule0_enable", "0"));
		params.add(new BasicNameValuePair("cnnt_rule0_connection", "0"));
		params.add(new BasicNameValuePair("cnnt_rule0_proto", "dhcp"));

		params.add(new BasicNameValuePair("cnnt_rule1_expand", "1"));
		params.add(new BasicNameValuePair("cnnt_rule1_name", "WISP"));
		params.add(new BasicNameValuePair("cnnt_rule1_enable", "0"));
		params.add(new BasicNameValuePair("cnnt_rule1_connection", "0"));
		params.add(new BasicNameValuePair("cnnt_rule1_proto", "wisp"));

		params.add(new BasicNameValuePair("cnnt_rule2_expand", "1"));
		params.add(new BasicNameValuePair("cnnt_rule2_name", "USB"));
		params.add(new BasicNameValuePair("cnnt_rule2_enable", "0"));
		params.add(new BasicNameValuePair("cnnt_rule2_connection", "1"));
		params.add(new BasicNameValuePair("cnnt_rule2_proto",
				isAndroid ? "htc" : "iphone"));

		try {
			httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpResponse httpResponse = httpclient.execute(httpRequest);
			int StatusCode = httpResponse.getStatusLine().getStatusCode();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (org.apache.http.client.ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Posts the wan form for a mobile-modem link with protocol wwan and the given APN, PIN and
	 * dial string, an empty username and fixed PPP-style options. It always returns true.
	 */
	public static boolean setWAN_3G(String APN, String PINCode,
			String DialNumber) {
		buildPathsAndAuth();
		HttpPost httpRequest = new HttpPost(Device.ApplyPath);
		httpRequest.addHeader("Cookie:", "auth=" + AuthString);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("wan_rule", ""));
		params.add(new BasicNameValuePair("submit_button", "wan"));
		params.add(new BasicNameValuePair("action", "Apply"));
		params.add(new BasicNameValuePair("type", ""));
		params.add(new BasicNameValuePair("num", ""));

		params.add(new BasicNameValuePair("wan0_proto", "wwan"));
		params.add(new BasicNameValuePair("wanupnp_enable", "1"));
		params.add(new BasicNameValuePair("wan0_vpnc_enable", "0"));
		params.add(new BasicNameValuePair("wwan0_wwan_brand", "0"));
		params.add(new BasicNameValuePair("wan0_wwan_model", "0"));
		params.add(new BasicNameValuePair("wan0_enable", "1"));
		params.add(new BasicNameValuePair("wan0_wwan_apn_type", "1"));
		params.add(new BasicNameValuePair("wan0_wwan_apn", APN));
		params.add(new BasicNameValuePair("wan0_wwan_pin", PINCode));
		params.add(new BasicNameValuePair("wan0_wwan_auth", "chap"));
		params.add(new BasicNameValuePair("wan0_wwan_username", ""));
		params.add(new BasicNameValuePair("wan0_wwan_dialstr", DialNumber));
		params.add(new BasicNameValuePair("wan0_wwan_mode", "auto"));
		params.add(new BasicNameValuePair("wan0_wwan_demand", "0"));
		params.add(new BasicNameValuePair("wan0_wwan_idletime", "300"));
		params.add(new BasicNameValuePair("wan0_wwan_lcp_echo_interval", "20"));
		params.add(new BasicNameValuePair("wan0_wwan_lcp_echo_failure", "20"));
		params.add(new BasicNameValuePair("wan0_wwan_mtu", "1492"));
		params.add(new BasicNameValuePair("wan0_wwan_turbolink", "0"));
		params.add(new BasicNameValuePair("wan0_mtu", "1500"));
		params.add(new BasicNameValuePair("wan0_stp", "0"));
		try {
			httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpResponse httpResponse = httpclient.execute(httpRequest);
			int StatusCode = httpResponse.getStatusLine().getStatusCode();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (org.apache.http.client.ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Lists the saved upstream networks keyed by BSSID, by pulling the JavaScript array assigned
	 * to SavedWispData out of the exp_wan.asp page and parsing it as JSON. Entries with an empty
	 * BSSID are skipped, and a later entry with the same BSSID replaces the earlier one. Any
	 * failure leaves the map empty or holding only the entries parsed so far.
	 */
	public static HashMap<String, HashMap<String, String>> getSavedWisp() {
		buildPathsAndAuth();
		HashMap<String, HashMap<String, String>> items = new HashMap<String, HashMap<String, String>>();
		try {
			HttpPost httpRequest = new HttpPost(Device.WanPath);
			httpRequest.addHeader("Cookie:", "auth=" + AuthString);
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpResponse httpResponse = httpclient.execute(httpRequest);
			String ResponseContent = EntityUtils.toString(httpResponse
					.getEntity());

			// 15 is the length of "SavedWispData =". The end index is the position of "}];" plus
			// 2, which keeps the closing "}]" and drops the ";". If either marker is missing,
			// substring throws and the outer catch returns the empty map.
			int first = ResponseContent.indexOf("SavedWispData =") + 15;
			int last = ResponseContent.indexOf("}];") + 2;
			ResponseContent = ResponseContent.substring(first, last);
			try {
				JSONArray jArray = new JSONArray(ResponseContent);
				// getString throws when any of the five keys is missing, which ends the loop at
				// that entry while keeping the items already added.
				for (int i = 0; i < jArray.length(); i++) {
					JSONObject json_data = jArray.getJSONObject(i);
					String SSID = json_data.getString("SSID");
					String BSSID = json_data.getString("BSSID");
					String SecMode = json_data.getString("SecMode");
					String Enable = json_data.getString("Enable");
					String WiFiWan = json_data.getString("WiFiWan");
					if (!BSSID.equals("")) {
						HashMap<String, String> item = new HashMap<String, String>();
						item.put("wisp_ssid", SSID);
						item.put("wisp_bssid", BSSID);
						item.put("wisp_security_mode", SecMode);
						item.put("wisp_enable", Enable);
						item.put("wisp_wifi_wan", WiFiWan);
						items.put(BSSID, item);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		} catch (org.apache.http.client.ClientProtocolException e) {
			e.printStackTrace();
		} catch (org.apache.http.ParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return items;
	}

	/**
	 * Builds the list of upstream networks from a fresh site survey. It first fetches the target
	 * network and the saved networks (two extra requests), then posts action=Update to the survey
	 * path and reads the "msg" field of the JSON reply. Entries are separated by '|' and fields by
	 * '^', in the order channel, SSID, BSSID, security mode, signal and wireless mode, with the
	 * extension channel read from position 6.
	 */
	public static ArrayList<HashMap<String, Object>> getAllWISP() {
		buildPathsAndAuth();
		ArrayList<HashMap<String, Object>> WispList = new ArrayList<HashMap<String, Object>>();
		// Get target WISP, which TOGO Box or phone connects
		HashMap<String, Object> target = getTargetWireless();
		String target_ssid_tmp = target.get("ssid").toString().trim();
		String target_bssid_tmp = target.get("bssid").toString().trim();
		// Get saved WISP
		HashMap<String, HashMap<String, String>> savedWisp;
		savedWisp = getSavedWisp();

		HttpPost httpRequest;
		try {
			httpRequest = new HttpPost(Device.SurveyPath);
			httpRequest.addHeader("Cookie:", "auth=" + AuthString);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("action", "Update"));
			httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpResponse httpResponse = httpclient.execute(httpRequest);
			String ResponseContent = EntityUtils.toString(httpResponse
					.getEntity());
			JSONObject jsonObject = new JSONObject(ResponseContent);
			String WispList_tmp = jsonObject.get("msg").toString();
			if (!WispList_tmp.equals("")) {
				// An empty msg produces an empty list; split("\\|") treats the pipe literally
				// rather than as regex alternation.
				String[] EveryWisp = WispList_tmp.split("\\|");
				for (int i = 0; i < EveryWisp.length; i++) {
					String[] WispItem_tmp = EveryWisp[i].split("\\^");
					// Skip entries whose second field is already a BSSID (no SSID)
					if (WispItem_tmp[1].length() == 17
							&& WispItem_tmp[1].charAt(2) == ':'
							&& WispItem_tmp[1].charAt(5) == ':'
							&& WispItem_tmp[1].charAt(8) == ':'
							&& WispItem_tmp[1].charAt(11) == ':'
							&& WispItem_tmp[1].charAt(14) == ':')
						continue;
					String Channel, SSID, BSSID, SecurityMode, Signal;
					String WirelessMode, Extch;
					Channel = SSID = BSSID = SecurityMode = WirelessMode
							= Extch = "";
					Signal = "0";
					int j = 0;
					// After the channel, j is 1, so the scan below starts at the SSID field.
					Channel = WispItem_tmp[j++];
					int len = 0;
					// The SSID may contain '^'; collect fields until one looks like a BSSID
					while (true) {
						try {
							// Each pass appends field j to the SSID, rejoining with '^' after the
							// first piece, then peeks at the next field's length. For example, the
							// fields 6, ab, cd, a 17-character BSSID, ... give SSID "ab", then
							// "ab^cd", after which the 17-character field is taken as the BSSID.
							// If no 17-character field follows, the index runs past the end, the
							// exception breaks the loop and that entry is dropped.
							SSID += (j > 1 ? "^" : "") + WispItem_tmp[j++];
							len = WispItem_tmp[j].length();
						} catch (Exception e) {
							e.printStackTrace();
							break;
						}
						if (len == 17) {
							if (j < WispItem_tmp.length)
								BSSID = WispItem_tmp[j++];
							if (j < WispItem_tmp.length)
								SecurityMode = WispItem_tmp[j++];
							if (j < WispItem_tmp.length)
								Signal = WispItem_tmp[j++];
							// An empty signal field is stored as "0" so the parseInt checks below
							// have a number.
							Signal = Signal.equals("") ? "0" : Signal;
							if (j < WispItem_tmp.length)
								WirelessMode = WispItem_tmp[j++];
							// The extension channel is read from fixed position 6 whenever at
							// least seven fields exist, independently of where j stopped.
							Extch = WispItem_tmp.length >= 7 ? WispItem_tmp[6]
									: "";
							HashMap<String, Object> WispItem = new HashMap<String, Object>();
							WispItem.put("wisp_channel", Channel);
							WispItem.put("wisp_ssid", SSID);
							WispItem.put("wisp_bssid", BSSID);
							WispItem.put("wisp_security_mode", SecurityMode);
							WispItem.put("wisp_signal", Signal);
							WispItem.put("wisp_wireless_mode", WirelessMode);
							WispItem.put("wisp_extch", Extch);
							// Signal buckets: 76 to 100 use wave level 1, 51 to 75 level 2, 26 to
							// 50 level 3, and anything else, including 0 and values over 100,
							// level 4.
							if (Integer.parseInt(Signal) >= 76
									&& Integer.parseInt(Signal) <= 100) {
								WispItem.put("wisp_img",
										R.drawable.m_a_internet_connection_wavelevel1);
							} else if (Integer.parseInt(Signal) >= 51
									&& Integer.parseInt(Signal) <= 75) {
								WispItem.put("wisp_img",
										R.drawable.m_a_internet_connection_wavelevel2);
							} else if (Integer.parseInt(Signal) >= 26
									&& Integer.parseInt(Signal) <= 50) {
								WispItem.put("wisp_img",
										R.drawable.m_a_internet_connection_wavelevel3);
							} else {
								WispItem.put("wisp_img",
										R.drawable.m_a_internet_connection_wavelevel4);
							}
							// Check if it's been saved
							if (savedWisp.get(BSSID) != null)
								WispItem.put("wisp_status", "Saved");
							// If it's target wireless, add it to first item.
							if (!SSID.trim().equals("")) {
								if (SSID.trim().equals(target_ssid_tmp)
										&& BSSID.trim().equals(
												target_bssid_tmp)) {
									HashMap<String, String> info = getInternetConnectionInfo();
									if (info != null)
										WispItem.put("wisp_status", info.get("status"));
									WispList.add(0, WispItem);
								} else {
									WispList.add(WispItem);
								}
							}
							// The break ends the field scan once an entry has been built, so the
							// while loop handles exactly one network per '|' entry.
							break;
						}
					}
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (org.apache.http.client.ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return WispList;
	}

	/**
	 * True only when /togo_value.asp loads within TIMEOUT and its plug_rule input equals "0", the
	 * same value getInternetConnectionInfo reports as "connecting". Any failure, including a
	 * missing input, gives false.
	 */
	public static boolean isWISPPasswordValid() {
		boolean status = false;
		buildPathsAndAuth();
		String GetVlueURLPath = Device.DriveWebURL + "/togo_value.asp";
		try {
			org.jsoup.nodes.Document doc = Jsoup.connect(GetVlueURLPath)
					.header("Cookie", "auth=" + AuthString)
					.timeout(TIMEOUT).get();
			org.jsoup.nodes.Element ele = doc.select("input[name=plug_rule]")
					.first();
			status = ele.attr("value").equals("0");
		} catch (Exception e) {
		}
		return status;
	}

	/**
	 * Sets the box to join the upstream network described by wispitem, which must hold the keys
	 * getAllWISP fills; a missing key throws before any request is sent. Where the key goes
	 * depends on EType: disabled sends the placeholder in both key fields with tkip, wep puts Key
	 * in key1, and any other mode puts Key in key with CryptoType. Key slots 2 to 4 always carry
	 * the placeholder with key index 1. It always returns true.
	 */
	public static boolean setWISPNew(HashMap<String, Object> wispitem,
			String EType, String Key, String CryptoType) {
		String wisp_ssid = wispitem.get("wisp_ssid").toString().trim();
		String wisp_bssid = wispitem.get("wisp_bssid").toString().trim();
		String channel = wispitem.get("wisp_channel").toString().trim();
		String extch = wispitem.get("wisp_extch").toString().trim();
		// An empty key is replaced by the same placeholder string the unused key slots carry, so
		// no key field is sent empty.
		if (Key.equals(""))
			Key = "AA==";
		buildPathsAndAuth();
		HttpPost httpRequest = new HttpPost(Device.ApplyPath);
		httpRequest.addHeader("Cookie:", "auth=" + AuthString);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("access_type", "Apps"));
		params.add(new BasicNameValuePair("action", "Apply"));
		params.add(new BasicNameValuePair("submit_button", "save"));
		params.add(new BasicNameValuePair("wisp_swap_rule", ""));
		params.add(new BasicNameValuePair("wl0_apcli0_ssid", wisp_ssid));
		params.add(new BasicNameValuePair("wl0_apcli0_bssid", wisp_bssid));
		params.add(new BasicNameValuePair("wl0_channel", channel));
		params.add(new BasicNameValuePair("wl0_extcha", extch));

		params.add(new BasicNameValuePair("wl0_apcli0_key2", "AA=="));
		params.add(new BasicNameValuePair("wl0_apcli0_key3", "AA=="));
		params.add(new BasicNameValuePair("wl0_apcli0_key4", "AA=="));
		params.add(new BasicNameValuePair("wl0_apcli0_key_index", "1"));
		params.add(new BasicNameValuePair("wl0_apcli0_secmode", EType));
		if (EType.equalsIgnoreCase("disabled")) {
			params.add(new BasicNameValuePair("wl0_apcli0_key1", "AA=="));
			params.add(new BasicNameValuePair("wl0_apcli0_key", "AA=="));
			params.add(new BasicNameValuePair("wl0_apcli0_crypto", "tkip"));
		} else if (EType.equalsIgnoreCase("wep")) {
			params.add(new BasicNameValuePair("wl0_apcli0_key1", Key));
			params.add(new BasicNameValuePair("wl0_apcli0_key", "AA=="));
			params.add(new BasicNameValuePair("wl0_apcli0_crypto", "tkip"));
		} else {
			params.add(new BasicNameValuePair("wl0_apcli0_key1", "AA=="));
			params.add(new BasicNameValuePair("wl0_apcli0_key", Key));
			params.add(new BasicNameValuePair("wl0_apcli0_crypto", CryptoType));
		}
		try {
			httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpResponse httpResponse = httpclient.execute(httpRequest);
			int StatusCode = httpResponse.getStatusLine().getStatusCode();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (org.apache.http.client.ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Posts the forget form for the given SSID and BSSID. It returns true once any response
	 * arrives, whatever its status code, and false when an encoding or I/O exception is thrown.
	 */
	public static boolean fogetWISP(String SSID, String BSSID) {
		boolean result = false;
		buildPathsAndAuth();
		HttpPost httpRequest = new HttpPost(Device.ApplyPath);
		httpRequest.addHeader("Cookie:", "auth=" + AuthString);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("action", "Apply"));
		params.add(new BasicNameValuePair("submit_button", "forget"));
		params.add(new BasicNameValuePair("wisp_swap_rule", ""));
		params.add(new BasicNameValuePair("wl0_apcli0_ssid", SSID));
		params.add(new BasicNameValuePair("wl0_apcli0_bssid", BSSID));
		try {
			httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpResponse httpResponse = httpclient.execute(httpRequest);
			int StatusCode = httpResponse.getStatusLine().getStatusCode();
			result = true;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (org.apache.http.client.ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Shows a modal warning that the box cannot be reached, with one OK button that cancels the
	 * dialog. The context must be able to host a dialog window, such as an Activity, and the call
	 * belongs on the UI thread.
	 */
	public static void showWarningConnectTOGOBox(Context context) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setTitle(R.string.warning);
		dialog.setMessage(R.string.cannot_communicate);
		dialog.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialogInterface,
							int id) {
						dialogInterface.cancel();
					}
				});
		dialog.create();
		dialog.show();
	}
}
