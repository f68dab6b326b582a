/*
 * Maps error ids to message string resources and shows them as toasts; the toast helpers only wrap
 * Toast.makeText with a short or long duration.
 */
package com.oblarel.omni;

import android.content.Context;
import android.widget.Toast;

public class ErrorMessages {

	/**
	 * Each known id maps to its own text; any other id falls back to a generic failure message.
	 */
	public static int getErrMsgTxt(int err_id) {
		int msg_txt;
		
		if (err_id == R.id.err_id_disconnected) {
			msg_txt = R.string.err_txt_disconnected;
		} else if (err_id == R.id.err_id_connection_break) {
			msg_txt = R.string.err_txt_connection_break;
		} else if (err_id == R.id.err_id_response_error) {
			msg_txt = R.string.err_txt_response_error;
		} else if (err_id == R.id.err_id_command_timeout) {
			msg_txt = R.string.err_txt_command_timeout;
		}  else {
			msg_txt = R.string.err_txt_optfail;
		}
		return msg_txt;
	}
	
	public static void toastErrMsg(Context context, int err_id) {
		// An id of -1 means there is nothing to show, so no toast appears.
		if (err_id != -1)
			Toast.makeText(context, getErrMsgTxt(err_id), Toast.LENGTH_SHORT).show();
	}
	
	public static void toastMsg (Context context, CharSequence msg) {
		
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}
	
	public static void toastMsg (Context context, int resid) {
		
		Toast.makeText(context, resid , Toast.LENGTH_SHORT).show();
	}
	
	public static void toastMsgLong (Context context, int resid) {
		
		Toast.makeText(context, resid, Toast.LENGTH_LONG).show();
	}
	
}
