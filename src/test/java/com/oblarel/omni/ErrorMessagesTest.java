/*
 * Checks that ErrorMessages maps R.id error ids to string resource ids, with err_txt_optfail for
 * any id it does not know, and that toastErrMsg shows the mapped text.
 */
package com.oblarel.omni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ErrorMessagesTest {

	@Test
	public void eachIdGivesItsTextAndUnknownIdsTheFallback() {
		Context context = RuntimeEnvironment.getApplication();
		assertEquals("The band is disconnected.", context.getString(ErrorMessages.getErrMsgTxt(R.id.err_id_disconnected)));
		assertEquals(R.string.err_txt_connection_break, ErrorMessages.getErrMsgTxt(R.id.err_id_connection_break));
		assertEquals(R.string.err_txt_response_error, ErrorMessages.getErrMsgTxt(R.id.err_id_response_error));
		assertEquals(R.string.err_txt_command_timeout, ErrorMessages.getErrMsgTxt(R.id.err_id_command_timeout));
		assertEquals(R.string.err_txt_optfail, ErrorMessages.getErrMsgTxt(12345));
	}

	@Test
	public void toastShowsTheTextAndMinusOneShowsNone() {
		Context context = RuntimeEnvironment.getApplication();
		// No toast has been shown earlier in this test, so a null latest toast shows that -1
		// displays nothing.
		ErrorMessages.toastErrMsg(context, -1);
		assertNull(ShadowToast.getLatestToast());
		ErrorMessages.toastErrMsg(context, R.id.err_id_command_timeout);
		assertEquals("The band did not answer in time.", ShadowToast.getTextOfLatestToast());
	}
}
