/*
 * A generic AsyncTask that dispatches on a command string in args[0] to Device or Utilities calls.
 * Some commands take a path or device name in args[1]. Boolean and integer results become strings,
 * network queries return maps, and "getsubfiles" returns a list. An unknown command or a null
 * command gives null. task_st follows the same started, running, finished sequence as DevTask, but
 * the result is not stored in a field here.
 */
package com.RalvaVex.utils;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.HashMap;

public class DevTaskTp<TT> extends AsyncTask<String, Void, TT> {

	/**
	 * Class token for TT. It is set only by the one-argument constructor and returned by getType,
	 * and stays null with the no-argument constructor.
	 */
	public Class<TT> rettype;
	
    final int TASK_IDLE = 0;
    final int TASK_STARTED = 1;
    final int TASK_RUNNING = 2;
    final int TASK_FINISHED = 3;
    
    int task_st = TASK_IDLE;
	
    public DevTaskTp() {
    }
    
    public DevTaskTp(Class<TT> tipp) {
    	rettype = tipp;
    }
    
    public Class<TT> getType() {
    	return rettype;
    }
    
	protected void onProgressUpdate() {
        super.onProgressUpdate();
    }

    protected void onPreExecute() {
        super.onPreExecute();
        task_st = TASK_STARTED;
    }

    protected void onPostExecute(TT res) {
        super.onPostExecute(res);
        task_st = TASK_FINISHED;
    }

    @Override
    protected TT doInBackground(String...args) {
    	TT retval = null;
    	String commandline = args[0];
    	// Only args[0] is read for every command. args[1] is read only inside the branches that
    	// take a parameter, so a one-element array is enough for the other commands.
    	task_st = TASK_RUNNING;
    	if (commandline!=null) {
    		if (commandline.equals("eject") ) {
    			String target_device = args[1];
    			if (target_device!=null) {
    				try {
						// TT is erased, so this cast does not check anything at run time. The
						// class-name test that follows decides whether the value is kept.
						retval = (TT) Device.ejectDevice(target_device);
						if (!retval.getClass().getName().equalsIgnoreCase("java.lang.String")) {
							retval = null;
						}
						} catch (ClassCastException e) {
							e.printStackTrace();
						}
    			}
    		} else if (commandline.equals("istogobox")) {
    			boolean istgb = Device.isTOGOBox();
    			try {
    				// A boolean such as true comes back as the string "true", so a caller that
    				// declared TT as String can read it directly.
    				retval = (TT) String.valueOf(istgb);
    				if (!retval.getClass().getName().equalsIgnoreCase("java.lang.String")) {
    					retval = null;
    				}
				} catch (ClassCastException e) {
					e.printStackTrace();
				}
    		} else if (commandline.equals("rebootdevice")) {
    			boolean result = Device.rebootDevice();
    			try {
    				retval = (TT) String.valueOf(result);
    				if (!retval.getClass().getName().equalsIgnoreCase("java.lang.String")) {
    					retval = null;
    				}
				} catch (ClassCastException e) {
					e.printStackTrace();
				}
    		} else if (commandline.equals("factoryresetdevice")) {
    			boolean result = Device.factoryResetDevice();
    			try {
    				retval = (TT) String.valueOf(result);
    				if (!retval.getClass().getName().equalsIgnoreCase("java.lang.String")) {
    					retval = null;
    				}
				} catch (ClassCastException e) {
					e.printStackTrace();
				}
    		} else if (commandline.equals("ischarging")) {
    			boolean result = Device.isCharging();
    			try {
    				retval = (TT) String.valueOf(result);
    				if (!retval.getClass().getName().equalsIgnoreCase("java.lang.String")) {
    					retval = null;
    				}
				} catch (ClassCastException e) {
					e.printStackTrace();
				}
    		} else if (commandline.equals("isreadonly")) {
    			String cardorusb = args[1];
    			boolean result = false;
    			// When args[1] is null the answer defaults to "false" without calling Device.
    			if (cardorusb!=null) { result = Device.isReadOnly(cardorusb); }
    			try {
    				retval = (TT) String.valueOf(result);
    				if (!retval.getClass().getName().equalsIgnoreCase("java.lang.String")) {
    					retval = null;
    				}
				} catch (ClassCastException e) {
					e.printStackTrace();
				}
    		} else if (commandline.equals("isdirectory")) {
    			String chkpath = args[1];
    			boolean result = false;
    			if (chkpath!=null) { result = Utilities.isDirectory(chkpath); }
    			try {
    				retval = (TT) String.valueOf(result);
    				if (!retval.getClass().getName().equalsIgnoreCase("java.lang.String")) {
    					retval = null;
    				}
				} catch (ClassCastException e) {
					e.printStackTrace();
				}
    		} else if (commandline.equals("createfolder")) {
    			String chkpath = args[1];
    			boolean result = false;
    			if (chkpath!=null) { result = Utilities.createFolder(chkpath); }
    			try {
    				retval = (TT) String.valueOf(result);
    				if (!retval.getClass().getName().equalsIgnoreCase("java.lang.String")) {
    					retval = null;
    				}
				} catch (ClassCastException e) {
					e.printStackTrace();
				}
    		} else if (commandline.equals("getbatterystatus")) {
    			int btst = Device.getBaterryStatus();
    			try {
    				retval = (TT) String.valueOf(btst);
    				if (!retval.getClass().getName().equalsIgnoreCase("java.lang.String")) {
    					retval = null;
    				}
				} catch (ClassCastException e) {
					e.printStackTrace();
				}
    		} else if (commandline.equals("getstatus")) {
    			String cardorusb = args[1];
    			// When no device is named, the result is "-1".
    			int devst = -1;
    			if (cardorusb!=null) { devst = Device.getStatus(cardorusb); }
    			try {
    				retval = (TT) String.valueOf(devst);
    				if (!retval.getClass().getName().equalsIgnoreCase("java.lang.String")) {
    					retval = null;
    				}
				} catch (ClassCastException e) {
					e.printStackTrace();
				}
    		} else if (commandline.equals("getwlaninfo")) {
    			HashMap<String, Object> hmap = Device.getWLANInfo();
    			try {
    				retval = (TT) hmap;
    				// The test compares the exact class name, so a map whose runtime class is a
    				// HashMap subclass is replaced with null.
    				if (!retval.getClass().getName().equalsIgnoreCase("java.util.HashMap")) {
    					retval = null;
    				}
				} catch (ClassCastException e) {
					e.printStackTrace();
				}
    		} else if (commandline.equals("getlaninfo")) {
    			HashMap<String, Object> hmap = Device.getLANInfo();
    			try {
    				retval = (TT) hmap;
    				if (!retval.getClass().getName().equalsIgnoreCase("java.util.HashMap")) {
    					retval = null;
    				}
				} catch (ClassCastException e) {
					e.printStackTrace();
				}
    		} else if (commandline.equals("getwaninfo")) {
    			HashMap<String, Object> hmap = Device.getWANInfo();
    			try {
    				retval = (TT) hmap;
    				if (!retval.getClass().getName().equalsIgnoreCase("java.util.HashMap")) {
    					retval = null;
    				}
				} catch (ClassCastException e) {
					e.printStackTrace();
				}
    		} else if (commandline.equals("getinternetconnectioninfo")) {
    			HashMap<String, String> hmap = Device.getInternetConnectionInfo();
    			try {
    				retval = (TT) hmap;
    				if (!retval.getClass().getName().equalsIgnoreCase("java.util.HashMap")) {
    					retval = null;
    				}
				} catch (ClassCastException e) {
					e.printStackTrace();
				}
    		} else if (commandline.equals("getsubfiles")) {
    			String backupFolderPath = args[1];
    			ArrayList<String> subfs = null;
    			if (backupFolderPath!=null) {
    				subfs = Utilities.fastGetSubFiles(backupFolderPath);
    			}
    			try {
    				retval = (TT) subfs;
    				// This branch alone allows a null result. A null path, or a null list from
    				// fastGetSubFiles, is returned as null instead of reaching getClass().
    				if (retval != null && !retval.getClass().getName().equalsIgnoreCase("java.util.ArrayList")) {
    					retval = null;
    				}
				} catch (ClassCastException e) {
					e.printStackTrace();
				}
    		} else if (commandline.equals("getfirmwareversion")) {
    			String fwVersion = Device.getFirmwareVersion();
    			try {
    				retval = (TT) fwVersion;
    				if (!retval.getClass().getName().equalsIgnoreCase("java.lang.String")) {
    					retval = null;
    				}
				} catch (ClassCastException e) {
					e.printStackTrace();
				}
    		} else if (commandline.equals("isSdAvailable")) {
    			// The last three commands return their string directly, with no class-name test.
    			retval = (TT) String.valueOf(Utilities.isSdAvailable());
    		} else if (commandline.equals("isUsbAvailable")) {
    			retval = (TT) String.valueOf(Utilities.isUsbAvailable());
    		} else if (commandline.equals("getFreeSpace")) {
    			String target_device = args[1];
    			// args[1] is passed on even when it is null.
    			retval = (TT) String.valueOf(Device.getFreeSpace(target_device));
    		}
    	}
    	// The result reaches onPostExecute and get() as it stands. A TT that does not match the
    	// value's real type fails only where the caller uses it.
    	return retval;
    }
}
