/*
 * Collects recipients, a text and a send time, hands them to ManagerService.scheduleSMS, then
 * closes. Contacts load on a ProcessContacts background task, and its result comes back through
 * onTaskCompleted to feed the recipients field's suggestions. Tapping a suggestion records that
 * contact's number under its name in pickedNumbers, asking through a dialog when the contact has
 * several. The service arrives later through the bound connection, so an edit from the main screen
 * fills the form from the intent's parcel in onCreate, while a failure notification's message can
 * only be looked up by id once binding completes.
 */
package com.dordeno.textLater;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TimePicker;

import com.dordeno.textLater.dialogs.NumberSelectionDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Writes a new message, or edits a pending one: recipients with contact suggestions, the text
 * and the time it goes.
 */
public class ScheduleSMSActivity extends Activity implements OnTaskCompleted {
	/**
	 * The extra that holds a pending SMSDetail to edit.
	 */
	public static final String EDIT_SMS = "com.dordeno.textLater.SMSDetail";

	/**
	 * Set when bindService connects and cleared on disconnect; both the failure-notification
	 * lookup and schedule() reach the service through it.
	 */
	private ManagerService service;
	private MultiAutoCompleteTextView recipients;
	private EditText message;
	private DatePicker datePicker;
	private TimePicker timePicker;
	/**
	 * Holds one row per contact number, so a contact with two numbers appears twice with the same
	 * ID; pickContact scans it for every number of the tapped contact.
	 */
	private ArrayList<ContactDetail> contacts = new ArrayList<ContactDetail>();
	/**
	 * The number chosen for each recipient name.
	 */
	private final HashMap<String, String> pickedNumbers = new HashMap<String, String>();
	/**
	 * The message being edited; null for a new one.
	 */
	private SMSDetail editSMS;

	/**
	 * ManagerService.onBind returns a LocalBinder in this process, so the cast yields the service
	 * object itself.
	 */
	private final ServiceConnection connection = new ServiceConnection() {
		@SuppressWarnings("unchecked")
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			service = ((LocalBinder<ManagerService>) binder).getService();
			// Opened from the failure notification: only the id is known.
			Bundle failed = getIntent().getBundleExtra("com.dordeno.SMSDetail");
			// Only the failure notification's intent carries this bundle; a plain or edit launch
			// leaves it null and the form as onCreate set it.
			if(failed != null) {
				showSMS(service.getSMSDetail(failed.getInt("com.dordeno.SMSDetail.ID")));
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			service = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.schedule);
		recipients = (MultiAutoCompleteTextView) findViewById(R.id.recipients);
		message = (EditText) findViewById(R.id.message);
		datePicker = (DatePicker) findViewById(R.id.date);
		timePicker = (TimePicker) findViewById(R.id.time);
		// CommaTokenizer completes only the text after the last comma and writes ", " after the
		// chosen item, which is the separator schedule() later splits on.
		recipients.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
		recipients.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The item is the ContactDetail the adapter holds at that position, not the
				// visible text.
				pickContact((ContactDetail) parent.getItemAtPosition(position));
			}
		});
		findViewById(R.id.schedule).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				schedule();
			}
		});
		// An edit from the main screen carries the whole message, so the form fills without
		// waiting for the service.
		if(getIntent().hasExtra(EDIT_SMS)) {
			showSMS((SMSDetail) getIntent().getParcelableExtra(EDIT_SMS));
		}
		// Contacts load off the main thread; until onTaskCompleted runs, the field has no adapter
		// and offers no suggestions.
		ProcessContacts loader = new ProcessContacts();
		loader.setOnCompleteListener(this);
		loader.execute(getContentResolver());
		bindService(new Intent(this, ManagerService.class), connection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		unbindService(connection);
		super.onDestroy();
	}

	@Override
	public void onTaskCompleted(ArrayList<ContactDetail> data) {
		// Kept in full for pickContact, which needs every number of a contact even when the
		// filtered suggestions no longer show them.
		contacts = data;
		// The adapter gets its own list: its filter clears and refills it.
		recipients.setAdapter(new ContactArrayAdapter<ContactDetail>(this, R.layout.contact_row, new ArrayList<ContactDetail>(data)));
	}

	private void pickContact(final ContactDetail picked) {
		// Stores the tapped row's number at once, so a single-number contact needs no dialog and a
		// dismissed dialog still leaves a number.
		pickedNumbers.put(picked.name, picked.number);
		final ArrayList<String> numbers = new ArrayList<String>();
		// Gathers numbers by contact ID, and the tapped row is among them. Example: Ann with 111
		// and 222 gives two numbers and opens the dialog, while Andy with only 333 gives one and
		// none.
		for(ContactDetail contact : contacts) {
			if(contact.ID == picked.ID) {
				numbers.add(contact.number);
			}
		}
		if(numbers.size() > 1) {
			NumberSelectionDialog dialog = new NumberSelectionDialog(this);
			dialog.setTitle(picked.name);
			dialog.setPhoneNumbers(numbers);
			dialog.setOnNumberSelectedListener(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// which is a position in numbers, and the chosen number overwrites the one
					// stored on the first tap.
					pickedNumbers.put(picked.name, numbers.get(which));
				}
			});
			dialog.show();
		}
	}

	private void showSMS(SMSDetail sms) {
		editSMS = sms;
		String names = "";
		// names and distribution are parallel lists, so index i maps a shown name to its number; a
		// recipient that was typed without a pick was stored as itself, so it maps to itself.
		for(int i = 0; i < sms.names.size(); i++) {
			// Each name gets a trailing ", ", as the tokenizer writes it, e.g. "Ann, Bob, ";
			// schedule() skips the empty piece after the last comma.
			names += sms.names.get(i) + ", ";
			pickedNumbers.put(sms.names.get(i), sms.distribution.get(i));
		}
		recipients.setText(names);
		message.setText(sms.message);
		Calendar date = sms.scheduledDate;
		// Calendar.MONTH is zero-based, which is what DatePicker.updateDate takes.
		datePicker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
		timePicker.setCurrentHour(date.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(date.get(Calendar.MINUTE));
	}

	private void schedule() {
		ArrayList<String> names = new ArrayList<String>();
		ArrayList<String> distribution = new ArrayList<String>();
		// Example: "Andy, 555, " gives Andy and 555; the empty piece after the trailing separator
		// is skipped.
		for(String entry : recipients.getText().toString().split(",")) {
			entry = entry.trim();
			if(!entry.equals("")) {
				names.add(entry);
				// A name typed without a pick is looked up by ManagerService when it sends.
				distribution.add(pickedNumbers.containsKey(entry) ? pickedNumbers.get(entry) : entry);
			}
		}
		// Starts from now, and the set call below leaves seconds and milliseconds at their current
		// values.
		Calendar date = Calendar.getInstance();
		date.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
				timePicker.getCurrentHour(), timePicker.getCurrentMinute());
		// The edit flag and ID tell the service to replace the stored message instead of adding
		// one; a new message passes false and -1.
		service.scheduleSMS(distribution, message.getText().toString(), date, names, editSMS != null, editSMS == null ? -1 : editSMS.ID);
		// Closes straight after handing the message over; TextLaterActivity refreshes its list in
		// onResume.
		finish();
	}
}
