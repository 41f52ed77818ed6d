/*
 * An AsyncTask that runs an "eject" command in the background. args[0] is the command and args[1]
 * is the target device. The result is the string from Device.ejectDevice, or "busy" when the
 * command or device is missing. task_st moves through started, running and finished as the task's
 * callbacks fire.
 */
package com.RalvaVex.utils;

import android.os.AsyncTask;

public class DevTask extends AsyncTask<String, Void, String> {

	/**
	 * Holds "busy" until onPostExecute stores the background result on the UI thread.
	 */
	String return_str = "busy";
    
    final int TASK_IDLE = 0;
    final int TASK_STARTED = 1;
    final int TASK_RUNNING = 2;
    final int TASK_FINISHED = 3;
    
    int task_st = TASK_IDLE;
	
	protected void onProgressUpdate() {
        super.onProgressUpdate();
    }

    protected void onPreExecute() {
        super.onPreExecute();
        task_st = TASK_STARTED;
    }

    protected void onPostExecute(String res) {
        super.onPostExecute(res);
        task_st = TASK_FINISHED;
        return_str = res;
    }

    @Override
    protected String doInBackground(String...args) {
    	String retval = "busy";
    	String commandline = args[0];
    	// args must hold at least two elements, or this throws before the command is checked.
    	String target_device = args[1];
    	task_st = TASK_RUNNING;
    	if (commandline!=null) {
    		if (commandline.equals("eject") ) {
    			if (target_device!=null) {
    				retval = Device.ejectDevice(target_device);
    			}
    		}
    	}
    	return retval;
    }
}
