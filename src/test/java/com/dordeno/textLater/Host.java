package com.dordeno.textLater;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import phone.ContactsProvider;
import phone.SmsService;

/**
 * The host's part, which the phone does and Robolectric only records: the stand-ins from stubs/
 * registered, ManagerService handed to bindService, and a service that a receiver started run.
 */
class Host {
	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static ManagerService start() {
		SmsService.install();
		ContactsProvider.install();
		ManagerService service = Robolectric.buildService(ManagerService.class).create().get();
		shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), ManagerService.class), service.onBind(null));
		return service;
	}

	static void runStartedService() {
		Intent started = shadowOf(app()).getNextStartedService();
		Robolectric.buildService(ManagerService.class, started).create().startCommand(0, 1);
	}

	/** Adds one number of a contact; type is a Phone.TYPE_ value. */
	static void addContact(int id, String name, String number, int type) {
		ContentValues values = new ContentValues();
		values.put("contact_id", id);
		values.put("display_name", name);
		values.put("data1", number);
		values.put("data2", type);
		app().getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, values);
	}

	/** What was saved to the sent box, whose inserts Robolectric records. */
	static List<ContentValues> sentBox() {
		List<ContentValues> saved = new ArrayList<ContentValues>();
		for(ShadowContentResolver.InsertStatement insert : shadowOf(app().getContentResolver()).getInsertStatements()) {
			if(insert.getUri().toString().equals("content://sms/sent")) {
				saved.add(insert.getContentValues());
			}
		}
		return saved;
	}

	/** Runs the main looper until done holds: contacts load and filter on threads of their own. */
	static void idleUntil(BooleanSupplier done) throws InterruptedException {
		for(int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static ArrayList<String> list(String... items) {
		return new ArrayList<String>(Arrays.asList(items));
	}

	static Calendar inMinutes(int minutes) {
		Calendar date = Calendar.getInstance();
		date.add(Calendar.MINUTE, minutes);
		return date;
	}
}
