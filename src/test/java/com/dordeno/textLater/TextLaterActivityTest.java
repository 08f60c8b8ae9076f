/*
 * Checks the main screen against a running ManagerService. A pending message's row shows its
 * recipients, its text and its send time. A tap opens the editor, and saving there replaces the
 * message. Unticking the save-sent box keeps later sends out of the sent box.
 */
package com.dordeno.textLater;

import static com.dordeno.textLater.Host.inMinutes;
import static com.dordeno.textLater.Host.list;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.DateFormat;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class TextLaterActivityTest {
	/**
	 * Reads the child at the given index in the row's RecipientLayout.
	 */
	private static String text(View row, int index) {
		return ((TextView) ((RecipientLayout) row.findViewById(R.id.recipients)).getChildAt(index)).getText().toString();
	}

	@Test
	public void pendingMessageShowsAndATapOpensItForEditing() {
		ManagerService service = Host.start();
		Calendar date = inMinutes(60);
		service.scheduleSMS(list("555", "Bob"), "hello", date, list("Ann", "Bob"), false, -1);
		TextLaterActivity activity = Robolectric.setupActivity(TextLaterActivity.class);
		shadowOf(Looper.getMainLooper()).idle();

		ListView pending = (ListView) activity.findViewById(R.id.pendingList);
		View row = pending.getAdapter().getView(0, null, pending);
		// Index 0 holds the first name and index 1 its number 555; index 3 reads Bob, the second
		// recipient's entry as it was typed.
		assertEquals("Ann", text(row, 0));
		assertEquals("555", text(row, 1));
		assertEquals("Bob", text(row, 3));
		assertEquals("hello", ((TextView) row.findViewById(R.id.message)).getText().toString());
		// The expected text is formatted as the activity formats it, a medium date with a short
		// time.
		assertEquals(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(date.getTime()),
				((TextView) row.findViewById(R.id.scheduledDate)).getText().toString());

		// The tap fires the list's listener, which starts ScheduleSMSActivity with the row's
		// SMSDetail.
		pending.performItemClick(row, 0, 0);
		Intent edit = shadowOf(activity).getNextStartedActivity();
		assertEquals(ScheduleSMSActivity.class.getName(), edit.getComponent().getClassName());
		// The editor fills from the intent's parcel in onCreate, without waiting for the service.
		ScheduleSMSActivity compose = Robolectric.buildActivity(ScheduleSMSActivity.class, edit).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		EditText message = (EditText) compose.findViewById(R.id.message);
		assertEquals("hello", message.getText().toString());
		message.setText("changed");
		compose.findViewById(R.id.schedule).performClick();
		assertEquals(1, service.getAllPendingSMS().size());
		assertEquals("changed", service.getAllPendingSMS().get(0).message);
		// Saving keeps the distribution as stored, because showSMS mapped each name back to its
		// old number.
		assertEquals(list("555", "Bob"), service.getAllPendingSMS().get(0).distribution);
	}

	@Test
	public void untickingSaveSentKeepsSentMessagesOutOfTheSentBox() {
		ManagerService service = Host.start();
		TextLaterActivity activity = Robolectric.setupActivity(TextLaterActivity.class);
		CheckBox saveSent = (CheckBox) activity.findViewById(R.id.saveSent);
		// The box starts ticked, so the click below turns saving off.
		assertTrue(saveSent.isChecked());
		saveSent.performClick();

		service.scheduleSMS(list("555"), "hi", inMinutes(0), list("555"), false, -1);
		// Sends the due message directly: the SMS still goes out, but nothing is added to the sent
		// box.
		service.onStartCommand(null, 0, 1);

		assertNotNull(shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams());
		assertTrue(Host.sentBox().isEmpty());
	}
}
