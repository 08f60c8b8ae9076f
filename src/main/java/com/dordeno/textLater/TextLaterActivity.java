/*
 * Lists the pending messages held by ManagerService and opens ScheduleSMSActivity, either empty or
 * with a tapped message to edit. The list is filled when the bound service connects and again on
 * each resume, because scheduling happens in the other activity, which only writes to the service.
 * The save-sent checkbox reads and writes a shared preference directly, and ManagerService follows
 * that preference when it sends.
 */
package com.dordeno.textLater;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DateFormat;

/**
 * The main screen: the pending messages, earliest first, a button for a new one and the setting
 * that saves sent messages to the sent box.
 */
public class TextLaterActivity extends Activity {
	private ManagerService service;
	private ListView pendingList;

	private final ServiceConnection connection = new ServiceConnection() {
		@SuppressWarnings("unchecked")
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The first fill happens here, since onCreate runs before the service is available.
			service = ((LocalBinder<ManagerService>) binder).getService();
			showPendingSMS();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			service = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		pendingList = (ListView) findViewById(R.id.pendingList);
		pendingList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent edit = new Intent(TextLaterActivity.this, ScheduleSMSActivity.class);
				// SMSDetail goes through the intent as a Parcelable; the editor sends its ID back
				// to the service so that the stored message is replaced.
				edit.putExtra(ScheduleSMSActivity.EDIT_SMS, (SMSDetail) parent.getItemAtPosition(position));
				startActivity(edit);
			}
		});
		findViewById(R.id.newMessage).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(TextLaterActivity.this, ScheduleSMSActivity.class));
			}
		});
		CheckBox saveSent = (CheckBox) findViewById(R.id.saveSent);
		// The default applies until the box is first changed, and it starts ticked.
		saveSent.setChecked(PreferenceManager.getDefaultSharedPreferences(this)
				.getBoolean(Constants.SAVE_SMS_MESSAGES, Constants.DEFAULT_SAVE_SMS_MESSAGES));
		saveSent.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				// apply writes to disk in the background but updates the in-memory preferences at
				// once, so a send right afterwards sees the new value.
				PreferenceManager.getDefaultSharedPreferences(TextLaterActivity.this).edit()
						.putBoolean(Constants.SAVE_SMS_MESSAGES, isChecked).apply();
			}
		});
		bindService(new Intent(this, ManagerService.class), connection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A message scheduled or edited in ScheduleSMSActivity shows on return.
		if(service != null) {
			showPendingSMS();
		}
	}

	@Override
	protected void onDestroy() {
		unbindService(connection);
		super.onDestroy();
	}

	private void showPendingSMS() {
		// A new adapter on each call shows the service's current list, so no change notification
		// is needed.
		pendingList.setAdapter(new ArrayAdapter<SMSDetail>(this, R.layout.pending_row, service.getAllPendingSMS()) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Always a new row: RecipientLayout only appends.
				View row = getLayoutInflater().inflate(R.layout.pending_row, parent, false);
				SMSDetail sms = getItem(position);
				((RecipientLayout) row.findViewById(R.id.recipients)).setDetails(sms);
				((TextView) row.findViewById(R.id.message)).setText(sms.message);
				((TextView) row.findViewById(R.id.scheduledDate)).setText(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
						.format(ManagerService.calculateNextScheduledSend(sms).getTime()));
				return row;
			}
		});
	}
}
