/*
 * Tests ManagerService under Robolectric. Scheduling stores a message and sets one alarm per send
 * time. When an alarm fires, a wake lock is held and the service starts; it sends due messages,
 * posts notifications, saves to the sent box and removes the messages that went out. Host.start
 * installs the contacts and SMS providers and routes bindService to the service instance.
 * Recipients such as Nobody match no contact, which makes a send fail. Several tests call
 * onStartCommand directly to run the send step without going through an alarm.
 */
package com.dordeno.textLater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.dordeno.textLater.Host.inMinutes;
import static com.dordeno.textLater.Host.list;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.SmsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ManagerServiceTest {
	private ManagerService service;
	private ShadowAlarmManager alarms;

	@Before
	public void setUp() {
		service = Host.start();
		alarms = shadowOf((AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE));
	}

	/**
	 * Follows the phone's path: firing delivers the alarm's broadcast, idling the main looper runs
	 * the receiver, the receiver must have taken a wake lock, and Host then runs the service the
	 * receiver started.
	 */
	private void fireAlarmAndSend(ShadowAlarmManager.ScheduledAlarm alarm) {
		alarms.fireAlarm(alarm);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		Host.runStartedService();
	}

	/**
	 * Notification id 1 is the sent message and id 2 a failure.
	 */
	private Notification notification(int id) {
		return shadowOf((NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	@Test
	public void scheduleStoresTheMessageAndSetsItsAlarmAndEditUpdatesIt() {
		Calendar date = inMinutes(60);
		service.scheduleSMS(list("555"), "hello", date, list("Ann"), false, -1);

		List<SMSDetail> pending = service.getAllPendingSMS();
		assertEquals(1, pending.size());
		SMSDetail sms = pending.get(0);
		assertEquals(list("555"), sms.distribution);
		assertEquals(list("Ann"), sms.names);
		assertEquals("hello", sms.message);
		// The stored time is a whole minute and still equals the passed date, so the Calendar that
		// was passed in also sits on a whole minute.
		assertEquals(0, sms.scheduledDate.getTimeInMillis() % 60000);
		assertEquals(date.getTimeInMillis(), sms.scheduledDate.getTimeInMillis());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(date.getTimeInMillis(), alarm.getTriggerAtMs());
		// The alarm's PendingIntent targets IntentReceiver, which starts the sending service.
		assertEquals(IntentReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

		// An edit with the stored ID replaces the message in place: still one pending entry, now
		// with the new recipients and text.
		service.scheduleSMS(list("777", "888"), "changed", inMinutes(90), list("Bob", "888"), true, sms.ID);
		pending = service.getAllPendingSMS();
		assertEquals(1, pending.size());
		assertEquals(list("777", "888"), pending.get(0).distribution);
		assertEquals("changed", pending.get(0).message);
	}

	@Test
	public void eachSendTimeKeepsItsOwnAlarm() {
		Calendar first = inMinutes(60);
		Calendar second = inMinutes(120);
		service.scheduleSMS(list("555"), "A", first, list("555"), false, -1);
		service.scheduleSMS(list("555"), "B", second, list("555"), false, -1);

		List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
		// Two different times give two alarms, so a later schedule does not cancel the earlier
		// one.
		assertEquals(2, scheduled.size());
		assertEquals(first.getTimeInMillis(), scheduled.get(0).getTriggerAtMs());
		assertEquals(second.getTimeInMillis(), scheduled.get(1).getTriggerAtMs());
	}

	@Test
	public void dueMessageIsSentToTheContactsMobileNumberInPartsNotifiedSavedAndRemoved() {
		Host.addContact(1, "Ann", "111", Phone.TYPE_HOME);
		Host.addContact(1, "Ann", "222", Phone.TYPE_MOBILE);
		// Twenty repeats of a 16-character sentence make 320 characters, more than one SMS part
		// holds, so the text goes out in several parts.
		String text = "a long message. ".repeat(20);
		service.scheduleSMS(list("Ann"), text, inMinutes(0), list("Ann"), false, -1);

		fireAlarmAndSend(alarms.peekNextScheduledAlarm());

		ShadowSmsManager.TextMultipartParams sent = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
		// The recipient was the name Ann, and the service chose her mobile number 222 over her
		// home number 111.
		assertEquals("222", sent.getDestinationAddress());
		assertEquals(text, String.join("", sent.getParts()));
		assertTrue(sent.getParts().size() > 1);
		assertEquals("Message Sent (Ann)", notification(1).extras.getString(Notification.EXTRA_TITLE));
		assertEquals(TextLaterActivity.class.getName(), shadowOf(notification(1).contentIntent).getSavedIntent().getComponent().getClassName());
		// The sent box stores the address as scheduled, the name Ann, not the number it resolved
		// to.
		assertEquals("Ann", Host.sentBox().get(0).getAsString("address"));
		assertTrue(service.getAllPendingSMS().isEmpty());
		// The wake lock the receiver took is released once sending finishes.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void ofTwoDueMessagesTheSentOneIsRemovedAndTheFailedOneStaysWithItsNotification() {
		service.scheduleSMS(list("555"), "ok", inMinutes(0), list("555"), false, -1);
		// Nobody matches no contact, so this send fails while the first one succeeds.
		service.scheduleSMS(list("Nobody"), "fails", inMinutes(0), list("Nobody"), false, -1);
		// Both messages are due at the same time; index 1 is the one scheduled second.
		int failedID = service.getAllPendingSMS().get(1).ID;

		fireAlarmAndSend(alarms.peekNextScheduledAlarm());

		List<SMSDetail> pending = service.getAllPendingSMS();
		assertEquals(1, pending.size());
		assertEquals("fails", pending.get(0).message);
		Notification failure = notification(2);
		assertEquals("Unable to send message. (Invalid Recipient Specified)", failure.extras.getString(Notification.EXTRA_TITLE));
		Intent open = shadowOf(failure.contentIntent).getSavedIntent();
		assertEquals(ScheduleSMSActivity.class.getName(), open.getComponent().getClassName());
		// The notification's intent carries only the failed message's ID, in the bundle
		// ScheduleSMSActivity reads once it connects.
		assertEquals(failedID, open.getBundleExtra("com.dordeno.SMSDetail").getInt("com.dordeno.SMSDetail.ID"));
	}

	@Test
	public void theLatestFailureNotificationOpensTheLatestFailedMessage() {
		// A minute in the past, so it is already due when onStartCommand runs.
		service.scheduleSMS(list("Nobody"), "first", inMinutes(-1), list("Nobody"), false, -1);
		service.onStartCommand(null, 0, 1);
		service.scheduleSMS(list("Noone"), "second", inMinutes(0), list("Noone"), false, -1);
		service.onStartCommand(null, 0, 2);

		// After the second failure, the notification under id 2 must open the second message.
		Intent open = shadowOf(notification(2).contentIntent).getSavedIntent();
		assertEquals(service.getAllPendingSMS().get(1).ID, open.getBundleExtra("com.dordeno.SMSDetail").getInt("com.dordeno.SMSDetail.ID"));
	}

	@Test
	public void aSentStatusStartsNoResendOfAMessageThatFailedForAnotherRecipient() throws PendingIntent.CanceledException {
		// One recipient succeeds and one fails, so the message stays pending.
		service.scheduleSMS(list("555", "Nobody"), "half", inMinutes(0), list("555", "Nobody"), false, -1);
		fireAlarmAndSend(alarms.peekNextScheduledAlarm());

		// The phone reports each part as sent.
		for(PendingIntent sent : shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getSentIntents()) {
			sent.send();
		}
		shadowOf(Looper.getMainLooper()).idle();
		// No service start follows the sent reports, so a message kept pending by its other
		// recipient is not sent again.
		assertNull(shadowOf(Host.app()).getNextStartedService());
	}

	@Test
	public void bootSetsAnAlarmForEveryStoredMessage() {
		Calendar first = inMinutes(60);
		Calendar second = inMinutes(120);
		// Stored through insertSchedule, and after the boot broadcast there must be exactly one
		// alarm per stored message.
		service.insertSchedule(list("555"), "A", first, list("555"));
		service.insertSchedule(list("555"), "B", second, list("555"));

		// The boot broadcast starts the service, and Host runs it so that it sets the alarms
		// again.
		Host.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		Host.runStartedService();

		List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
		assertEquals(2, scheduled.size());
		assertEquals(first.getTimeInMillis(), scheduled.get(0).getTriggerAtMs());
		assertEquals(second.getTimeInMillis(), scheduled.get(1).getTriggerAtMs());
	}
}
