/*
 * Drives ScheduleSMSActivity through its widgets: it types into the recipients field, taps
 * drop-down suggestions, uses the number dialog and presses the schedule button, then checks what
 * ManagerService stored. setUp adds Ann with two numbers, Andy and Bob before each activity opens.
 * open waits until the background contact load has installed the adapter. Filtering runs on its
 * own thread, so type polls until the suggestion count matches.
 */
package com.dordeno.textLater;

import static com.dordeno.textLater.Host.inMinutes;
import static com.dordeno.textLater.Host.list;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.dordeno.textLater.dialogs.NumberSelectionDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScheduleSMSActivityTest {
	private ManagerService service;
	private ScheduleSMSActivity activity;
	private MultiAutoCompleteTextView recipients;

	@Before
	public void setUp() {
		service = Host.start();
		Host.addContact(1, "Ann", "111", Phone.TYPE_HOME);
		Host.addContact(1, "Ann", "222", Phone.TYPE_MOBILE);
		Host.addContact(2, "Andy", "333", Phone.TYPE_MOBILE);
		Host.addContact(3, "Bob", "444", Phone.TYPE_MOBILE);
	}

	/**
	 * setup runs onCreate through onResume, and binding goes straight to the service that
	 * Host.start registered.
	 */
	private void open(Intent intent) throws InterruptedException {
		activity = Robolectric.buildActivity(ScheduleSMSActivity.class, intent).setup().get();
		recipients = (MultiAutoCompleteTextView) activity.findViewById(R.id.recipients);
		Host.idleUntil(() -> recipients.getAdapter() != null);
	}

	/** Types text into the recipients and waits for the suggestions to hold expected rows. */
	private ListAdapter type(String text, int expected) throws InterruptedException {
		// The field takes focus first, as it would when a user types into it.
		recipients.requestFocus();
		// append keeps the recipients already entered, so only the text after the last comma is
		// filtered.
		recipients.append(text);
		// Returns when the count matches or after about five seconds (500 waits of 10 ms), after
		// which the assert reports any mismatch.
		Host.idleUntil(() -> recipients.getAdapter().getCount() == expected);
		assertEquals(expected, recipients.getAdapter().getCount());
		return recipients.getAdapter();
	}

	/** Taps a suggestion in the drop-down. */
	private void pick(int position) {
		// Showing the drop-down and idling the looper creates the popup's ListView before the
		// click.
		recipients.showDropDown();
		shadowOf(Looper.getMainLooper()).idle();
		ListView dropDown = (ListView) shadowOf(Host.app()).getLatestPopupWindow().getContentView();
		// The click reaches the field's item listener, which calls pickContact with that row's
		// ContactDetail.
		shadowOf(dropDown).performItemClick(position);
	}

	private void schedule() {
		activity.findViewById(R.id.schedule).performClick();
		// schedule() finishes the activity after handing the message to the service.
		assertTrue(activity.isFinishing());
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void schedulesAPickedAndATypedRecipientWithTextAndTime() throws InterruptedException {
		open(new Intent());
		// "And" matches only Andy, because suggestions match a name prefix and Ann does not start
		// with And.
		type("And", 1);
		pick(0);
		// After the pick the field reads "Andy, ", so 555 becomes a second recipient with no pick
		// and is sent as typed.
		recipients.append("555");
		((EditText) activity.findViewById(R.id.message)).setText("hi");
		((DatePicker) activity.findViewById(R.id.date)).updateDate(2030, Calendar.JANUARY, 2);
		((TimePicker) activity.findViewById(R.id.time)).setCurrentHour(9);
		((TimePicker) activity.findViewById(R.id.time)).setCurrentMinute(30);
		schedule();

		SMSDetail sms = service.getAllPendingSMS().get(0);
		assertEquals(list("Andy", "555"), sms.names);
		// Andy maps to the number picked for him and 555 to itself.
		assertEquals(list("333", "555"), sms.distribution);
		assertEquals("hi", sms.message);
		Calendar date = Calendar.getInstance();
		date.set(2030, Calendar.JANUARY, 2, 9, 30, 0);
		// Dividing by 1000 drops the milliseconds that Calendar.getInstance left in the expected
		// value.
		assertEquals(date.getTimeInMillis() / 1000, sms.scheduledDate.getTimeInMillis() / 1000);
	}

	@Test
	public void suggestionsNarrowByNamePrefixAndShowNameAndNumber() throws InterruptedException {
		open(new Intent());
		// Lowercase "a" matches Ann's two rows and Andy, so matching ignores case; Andy comes
		// first in the order.
		ListAdapter suggestions = type("a", 3);
		View row = suggestions.getView(0, null, (ViewGroup) recipients.getParent());
		assertEquals("Andy", text(row, R.id.text1));
		assertEquals("333", text(row, R.id.text2));
		// The field now reads "ann", which leaves Ann's two rows; index 1 is one of them.
		type("nn", 2);
		assertEquals("Ann", text(suggestions.getView(1, null, (ViewGroup) recipients.getParent()), R.id.text1));
	}

	@Test
	public void contactsBeyondTheFirstBatchOfFiveHundredAreAllSuggested() throws InterruptedException {
		// Adds 997 more contacts, 1000 in all, named C0004 to C1000; only the last one matches
		// C1000, and it lies well past the first 500.
		for(int id = 4; id <= 1000; id++) {
			Host.addContact(id, String.format("C%04d", id), "9" + id, Phone.TYPE_MOBILE);
		}
		open(new Intent());
		type("C1000", 1);
	}

	@SuppressWarnings("unchecked")
	@Test
	public void aFilterPassLeavesTheResultsOfTheOneBeforeItAsTheyWere() throws Exception {
		ArrayList<ContactDetail> contacts = new ArrayList<ContactDetail>(List.of(new ContactDetail("Ann", "1", 1), new ContactDetail("Bob", "2", 2)));
		Filter filter = new ContactArrayAdapter<ContactDetail>(Host.app(), R.layout.contact_row, contacts).getFilter();
		// performFiltering is protected and normally runs on the filter's worker thread, so
		// reflection calls it directly and synchronously.
		Method filtering = filter.getClass().getDeclaredMethod("performFiltering", CharSequence.class);
		filtering.setAccessible(true);
		Object first = filtering.invoke(filter, "A");
		filtering.invoke(filter, "B");
		// The first pass's result must still hold Ann after the second pass, so passes do not
		// share a result list.
		assertEquals("Ann", ((List<ContactDetail>) first.getClass().getField("values").get(first)).get(0).getName());
	}

	@Test
	public void aContactWithTwoNumbersOpensTheDialogAndTheNumberTappedIsStored() throws InterruptedException {
		open(new Intent());
		type("Ann", 2);
		pick(0);

		NumberSelectionDialog dialog = (NumberSelectionDialog) ShadowDialog.getLatestDialog();
		// The dialog's content is a single ListView of the contact's numbers.
		ListView numbers = (ListView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(2, numbers.getAdapter().getCount());
		// Tapping position 1 stores 222, replacing the number the suggestion tap stored.
		numbers.performItemClick(null, 1, 1);
		schedule();

		assertEquals(list("222"), service.getAllPendingSMS().get(0).distribution);
	}

	@Test
	public void theFailureNotificationOpensTheMessageAndScheduleUpdatesIt() throws InterruptedException {
		// No alarm is involved: onStartCommand sends at once, Nobody fails, and notification 2 is
		// posted.
		service.scheduleSMS(list("Nobody"), "fix me", inMinutes(0), list("Nobody"), false, -1);
		service.onStartCommand(null, 0, 1);
		Notification failure = shadowOf((NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2);
		// The intent holds only the bundle with the ID, so the form fills once the service
		// connects.
		open(shadowOf(failure.contentIntent).getSavedIntent());

		// showSMS writes each name followed by a comma and a space.
		assertEquals("Nobody, ", recipients.getText().toString());
		EditText message = (EditText) activity.findViewById(R.id.message);
		assertEquals("fix me", message.getText().toString());
		message.setText("fixed");
		schedule();

		// Scheduling from this screen replaces the failed message instead of adding a second one.
		assertEquals(1, service.getAllPendingSMS().size());
		assertEquals("fixed", service.getAllPendingSMS().get(0).message);
	}
}
