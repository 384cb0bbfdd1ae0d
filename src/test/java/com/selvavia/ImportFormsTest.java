/*
 * Follows an import form from the fifth tab to the server. After login the tab lists one form, and
 * a click opens its dialog. A text, a check box and a choice are filled in, the screen is
 * recreated, and the positive button sends the values. The body the server gets under
 * "import/forms/1" is parsed as JSON, with each field under its own key.
 */
package com.selvavia;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.support.v4.app.DialogFragment;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.selvavia.activity.MainActivity;

import org.apache.tapestry5.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ImportFormsTest extends ServerTest {

	@Test
	public void filledFormReachesTheServer() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup().visible();
		MainActivity activity = controller.get();
		ServerTestSupport.login(activity, "alice", "wonderland");
		activity.getSupportActionBar().getTabAt(4).select();
		ListView[] list = new ListView[1];
		AppTestSupport.waitFor(() -> (list[0] = Views.find(activity.getWindow().getDecorView(), ListView.class)) != null
				&& list[0].getChildCount() == 1);
		assertEquals("Monthly targets", Views.texts(list[0]).get(0));

		list[0].performItemClick(list[0].getChildAt(0), 0, 0);
		AppTestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("importform_dialog") != null);
		AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager()
				.findFragmentByTag("importform_dialog")).getDialog();
		// The form's fields are the direct children of the dialog's first RelativeLayout, in
		// order: text, check box, choice.
		ViewGroup form = Views.find(dialog.getWindow().getDecorView(), android.widget.RelativeLayout.class);
		((EditText) form.getChildAt(0)).setText("1200 zł");
		((CheckBox) form.getChildAt(1)).setChecked(true);
		((Spinner) form.getChildAt(2)).setSelection(1);
		// Runs the looper once so the spinner's selection is handled before the recreation.
		AppTestSupport.waitFor(() -> true);
		// a re-created screen (a rotation) shows the same form with what was entered
		controller.recreate();
		// The dialog fragment is looked up again in the new activity's manager, since the old
		// activity is gone.
		AppTestSupport.waitFor(() -> controller.get().getSupportFragmentManager().findFragmentByTag("importform_dialog") != null);
		dialog = (AlertDialog) ((DialogFragment) controller.get().getSupportFragmentManager()
				.findFragmentByTag("importform_dialog")).getDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		AppTestSupport.waitFor(() -> server.received("import/forms/1").size() == 1);
		JSONObject sent = new JSONObject(server.received("import/forms/1").get(0));
		assertEquals("1200 zł", sent.getString("target"));
		assertEquals(true, sent.getBoolean("approved"));
		// Spinner position 1 arrives as South.
		assertEquals("South", sent.getString("region"));
	}
}
