package com.dordeno.textLater;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stores pending messages in SQLite, sets alarms for them and sends those that are due each time
 * it is started.
 */
public class ManagerService extends Service {
	private final static int SUCCESS_NOTIFICATION=1;
	private final static int FAILURE_NOTIFICATION=2;
	private final static int SENT_SMS_ACTION=3;
	
	private final IBinder mBinder = new LocalBinder<ManagerService>(this);
	private SmsManager messageManager;
	private TelephonyManager phoneManager;
	/**
	 * Set by IntentReceiver; null when the service was started any other way.
	 */
	public static PowerManager.WakeLock mWakeLock=null;
	public static final String TAG="TextLater::ManagerService";
	/** The action of a send's status broadcast, which IntentReceiver leaves alone. */
	public static final String SMS_SENT="com.dordeno.textLater.SMS_SENT";
	
	private final static String PENDING_TABLE = "pending_messages";
	private final static String DATABASE_NAME = "pendingMessages.db";
	private final static int DATABASE_VERSION = 3;
	
	/**
	 * Placeholder order must match the bind indexes 1 to 4 used in insertSchedule; UPDATE adds the
	 * id as index 5.
	 */
	private static final String INSERT = "INSERT into " 
        + PENDING_TABLE + "(schedule, distribution, names, message) VALUES (?, ?, ?, ?);";
	private static final String UPDATE = "UPDATE "
        + PENDING_TABLE + " SET schedule=?, distribution=?, names=?, message=? WHERE id=?;";

	private SQLiteDatabase db;
	private SQLiteStatement insertStatement;
	private SQLiteStatement updateStatement;

	@Override
	public void onCreate() {
		//Nothing to do here. The messageManager and phoneManager are created once they are needed.
	}
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handleCommand(intent);
		// After a kill the system restarts the service with a null intent, which then only sends
		// due messages.
		return START_STICKY;
	}
	private void handleCommand(Intent intent) {
		if(intent!=null) {//We don't want to do anything with a null intent.
			String action=intent.getAction();
			if(action!=null) {//The application started with no idea why.
				if(action.equals(Intent.ACTION_BOOT_COMPLETED)) {//the phone has just been started
					rescheduleSMSFromDatabase();//we need to reschedule all the messages we were supposed to send
				}
			}
		}
		sendScheduledSMS();//regardless of the status, we need to check if there are any scheduled messages for right now that need to be sent.
	}
	private void sendScheduledSMS() {
		ArrayList<SMSDetail> currentSMS=getCurrentPendingSMS();//guaranteed not to return null
		for(SMSDetail smsDetail:currentSMS){
			if(sendSMS(smsDetail)) {
				//Each message is removed once it has been sent; a failed one stays stored for mending.
				ArrayList<SMSDetail> sentSMS=new ArrayList<SMSDetail>();
				sentSMS.add(smsDetail);
				removeSMS(sentSMS);
			}
		}
		// Released only after all due messages have been handled.
		if(mWakeLock!=null) {
			mWakeLock.release();
			mWakeLock=null;	
		}
	}
	/**
	 * Returns false if any recipient could not be resolved; the other recipients are still sent
	 * the message.
	 */
	protected boolean sendSMS(SMSDetail smsDetail) {
		boolean success;
		prepareForSMS();//ensures the managers are ready and available
		ArrayList<String> numbers=smsDetail.distribution;
		String message=smsDetail.message;
		boolean hasSendeeError=false;
		int numberOfRecipients=numbers.size();
		for(int i=0;i<numberOfRecipients;i++) {
			if(!numbers.get(i).equals("") && numbers.get(i)!=null) {
				if(message==null) {
					message="";//Make sure the message is not null before we send it.
				}
				int errorStatus=splitAndSend(numbers.get(i), message);
				// A single unresolved recipient marks the whole message as failed.
				hasSendeeError=hasSendeeError || (errorStatus==-1);
			}
		}
		if(hasSendeeError) {
			//Notify the user of the error.
			String errorMessage="Unable to send message. (Invalid Recipient Specified)";
			notifyUserError(errorMessage, message, smsDetail);
			
			success=false;
		}
		else
			//Everything is fine.
		{
			// A failure while saving to the sent box must not turn a sent message into a failure.
			try {
				checkSaveToSent(smsDetail);
			}
			catch(Exception e) {
				//ignored
			}
			
			notifyUser("Message Sent ("+formatNames(smsDetail.names)+")", message);
			success=true;
		}
		return success;
	}
	/**
	 * Writes one row per distribution entry, using the entry as typed rather than the looked-up
	 * number.
	 */
	private void checkSaveToSent(SMSDetail smsDetail) {
		SharedPreferences preferences=PreferenceManager.getDefaultSharedPreferences(this);
		boolean saveMessages=preferences.getBoolean(Constants.SAVE_SMS_MESSAGES, Constants.DEFAULT_SAVE_SMS_MESSAGES);
		if(saveMessages){
			ArrayList<String> numbers=smsDetail.distribution;
			int numberOfRecipients=numbers.size();
			//Save the message to the user's sent message box
			for(int i=0;i<numberOfRecipients;i++) {
				ContentValues values = new ContentValues();
				values.put("address", numbers.get(i));
				values.put("body", smsDetail.message);
				this.getContentResolver().insert(Uri.parse("content://sms/sent"), values);
			}
		}
	}
	/**
	 * Example: ["a","b"] gives "a, b"; an empty list gives "".
	 */
	private String formatNames(ArrayList<String> names) {
		String ret="";
		int size=names.size();
		for(int i=0;i<size;i++) {
			ret+=names.get(i);
			if(i!=size-1) {
				ret+=", ";
			}
		}
		return ret;
	}
	private int splitAndSend(String number, String message)
	{
		// Digits, "+" and spaces pass through unchanged; any ASCII letter makes the whole entry a
		// contact name.
		Pattern pattern=Pattern.compile("[a-zA-Z]");//Any letter means a name was given instead of a number
		Matcher match=pattern.matcher(number);
		boolean notValidNumber=match.find();
		if(notValidNumber) {//They provided a name. Lookup the name
			number=lookupNumber(number);
		}
		if(number==null || number.equals("")) {//we were unable to resolve their contact or some other problem occured.
			return -1;
		}
		SmsManager sms = SmsManager.getDefault();
		// One sent intent per part. All of them are the same PendingIntent, because the intent and
		// request code are equal.
		ArrayList<String> parts = sms.divideMessage(message); 
		ArrayList<PendingIntent> sentIntents=new ArrayList<PendingIntent>();
		for(int i=0;i<parts.size();i++) {
			Intent processScheduleIntent = new Intent(this, IntentReceiver.class).setAction(SMS_SENT);
			PendingIntent sender = PendingIntent.getBroadcast(this, 0, processScheduleIntent, 0);
			sentIntents.add(sender);
		}
		// Each part's sent status is broadcast to IntentReceiver, which ignores it: were the service
		// started again, it would resend a message still stored after failing for another recipient.
		messageManager.sendMultipartTextMessage(number, null, parts, sentIntents, null);
		return 0;
	}
	/**
	 * Exact match on the display name; returns "" when no contact has that name.
	 */
	private String lookupNumber(String name) {
		String[] args={name};
		String sortOrder="display_name ASC";
		Cursor managedCursor = this.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, "display_name=?", args, sortOrder);
		String number="";
	    if (managedCursor.moveToFirst())
	    {
	        number=processCursorForContact(managedCursor);
	    }
	    managedCursor.close();
	   return number;
	}
	private String processCursorForContact(Cursor cursor)
	{
		String number="";
		// Moves back to the first row, so only the first matching contact is used.
		if (cursor.moveToFirst())
	    {
	        String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
	        String hasPhone =cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
	        ArrayList<String> phoneNumbers=new ArrayList<String>();
	        // HAS_PHONE_NUMBER holds "1" or "0".
	        hasPhone=(hasPhone.equalsIgnoreCase("1") ? "true" : "false");
	        String phoneNumber;
	        if (Boolean.parseBoolean(hasPhone))
	        {
	        	Cursor phones = this.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,null,ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId,null, null); 
	        	int i=0;
	        	int contactNumberColumnIndex=0;
	        	int contactTypeColumnIndex=0;
	        	int mostLikelyNumberIndex=0;
	        	if(phones.moveToFirst()){
	        		contactNumberColumnIndex=phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);//the number itself
		        	contactTypeColumnIndex=phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);//the TYPE of the number
	        	}
	        	// If several numbers are labelled mobile, the last one wins. The label text
	        	// depends on the device's language.
	        	while(!phones.isAfterLast()){//deciding which number to use. A mobile number is preferred; otherwise the first one is used.
	        		phoneNumber=phones.getString(contactNumberColumnIndex);
	        		int type=phones.getInt(contactTypeColumnIndex);
	        		String stringType=(String) this.getResources().getText(ContactsContract.CommonDataKinds.Phone.getTypeLabelResource(type));
	                phoneNumbers.add(phoneNumber);
	                if(stringType.equalsIgnoreCase("mobile")) {
	                	mostLikelyNumberIndex=i;
	                }
	                phones.moveToNext();
	                i++;
	            }
	        	phones.close();
	            if(phoneNumbers.size()>1) {
	            	number=phoneNumbers.get(mostLikelyNumberIndex);
	            }
	            else {
	            	number=phoneNumbers.get(0);
	            }
	        }   
	    }
		return number;
	}
	
	private void prepareForSMS() {
		//lazily create the managers needed for sending
		if(messageManager==null) {
			messageManager=SmsManager.getDefault();
		}
		if(phoneManager==null) {
			phoneManager=(TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
		}
	}
	/**
	 * Changes the caller's Calendar. The toast and the alarm happen only after the database write
	 * succeeds.
	 */
	public void scheduleSMS(ArrayList<String> distributionList, String message, Calendar currentDate, ArrayList<String> names, boolean editSMS, int existingID){//add new temp SMS to database with proper wake up time
		boolean success;
		
		// Rounds down to the minute, e.g. 10:30:45.123 becomes 10:30:00.000.
		currentDate.set(Calendar.MILLISECOND, 0);
		currentDate.set(Calendar.SECOND, 0);
		
		if(editSMS){
			success=updateSchedule(distributionList, message, currentDate, names, existingID);
		}
		else{
			success=insertSchedule(distributionList, message, currentDate, names);
		}
		if(success){
			Toast.makeText(this, "The message has been scheduled", Toast.LENGTH_SHORT).show();
			scheduleWakeup(currentDate);
		}
	}
	
	
	protected void rescheduleSMSFromDatabase() {// Fetch new SMS list from database and set alarms based on the times listed.
		ArrayList<SMSDetail> smsList=getAllPendingSMS();
		for(SMSDetail smsDetail:smsList){
			scheduleWakeup(smsDetail.scheduledDate);
		}
	}
	
	private void scheduleWakeup(Calendar currentDate){//Create a single alarm on the specified date
		AlarmManager alarms=(AlarmManager)getSystemService(Context.ALARM_SERVICE);
		Intent processScheduleIntent = new Intent(this, IntentReceiver.class);
		// Fires IntentReceiver, which takes a wake lock and starts this service. The request code,
		// the minute of the send time, gives each send time its own alarm.
		PendingIntent sender = PendingIntent.getBroadcast(this, (int)(currentDate.getTimeInMillis()/60000), processScheduleIntent, 0);
		alarms.set(AlarmManager.RTC_WAKEUP, currentDate.getTimeInMillis(), sender);
	}
	/**
	 * Uses a fixed id, so each new success notification replaces the previous one.
	 */
	private void notifyUser(String title, String message){//Lets the user know something happened. most of the time it'll be when a scheduled SMS is sent
		NotificationManager notifications=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		int icon=R.drawable.ic_launcher;
		CharSequence tickerText="Scheduled SMS Sent";

		long when=System.currentTimeMillis();
		Notification notification=new Notification(icon, tickerText, when);
		notification.flags|=Notification.FLAG_AUTO_CANCEL;
		Context context=getApplicationContext();
		//now our actual launch intent is composed.
		Intent notificationIntent=new Intent(this, TextLaterActivity.class);
		PendingIntent contentIntent=PendingIntent.getActivity(this, 0, notificationIntent, 0);
		//we set the desired message
		notification.setLatestEventInfo(context, title, message, contentIntent);
		notifications.notify(ManagerService.SUCCESS_NOTIFICATION, notification);
	}
	/**
	 * Tapping opens ScheduleSMSActivity with the failed message's id in a bundle extra.
	 */
	private void notifyUserError(String title, String message, SMSDetail errorSMS) {
		NotificationManager notifications=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		int icon=R.drawable.ic_launcher;
		CharSequence tickerText="Scheduled SMS NOT Sent";

		long when=System.currentTimeMillis();
		Notification notification=new Notification(icon, tickerText, when);
		notification.flags|=Notification.FLAG_AUTO_CANCEL;
		Context context=getApplicationContext();
		//now our actual launch intent is composed.
		Intent notificationIntent=new Intent(this, ScheduleSMSActivity.class);
		Bundle responsibleData=new Bundle();
		responsibleData.putInt("com.dordeno.SMSDetail.ID", errorSMS.ID);
		notificationIntent.putExtra("com.dordeno.SMSDetail", responsibleData);
		
		// FLAG_UPDATE_CURRENT puts this message's id in place of the one an earlier failure left.
		PendingIntent contentIntent=PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		//we set the desired message
		notification.setLatestEventInfo(context, title, message, contentIntent);
		notifications.notify(ManagerService.FAILURE_NOTIFICATION, notification);
	}

	/**
	 * Lists are stored comma-joined, e.g. ["a","b"] becomes "a,b". Returns false only when the
	 * insert yields -1.
	 */
	public boolean insertSchedule(ArrayList<String> distributionList, String message, Calendar scheduleDate, ArrayList<String> names)
	{
		String list="";
		int size=distributionList.size();
		for(int i=0;i<size;i++) {
			list+=distributionList.get(i);
			if(i!=size-1) {
				list+=",";
			}
		}
		String nameList="";
		size=names.size();
		for(int i=0;i<size;i++) {
			nameList+=names.get(i);
			if(i!=size-1) {
				nameList+=",";
			}
		}
		openDatabase();
		long date=scheduleDate.getTimeInMillis();
		insertStatement.bindLong(1, date);
		insertStatement.bindString(2, list);
		insertStatement.bindString(3, nameList);
		insertStatement.bindString(4, message);
		long insertID=insertStatement.executeInsert();
		closeDatabase();
		
		return insertID!=-1;
	}
	
	public boolean updateSchedule(ArrayList<String> distributionList, String message, Calendar scheduleDate, ArrayList<String> names, int existingID)
	{
		String list="";
		int size=distributionList.size();
		for(int i=0;i<size;i++) {
			list+=distributionList.get(i);
			if(i!=size-1) {
				list+=",";
			}
		}
		String nameList="";
		size=names.size();
		for(int i=0;i<size;i++) {
			nameList+=names.get(i);
			if(i!=size-1) {
				nameList+=",";
			}
		}
		openDatabase();
		long date=scheduleDate.getTimeInMillis();
		updateStatement.bindLong(1, date);
		updateStatement.bindString(2, list);
		updateStatement.bindString(3, nameList);
		updateStatement.bindString(4, message);
		updateStatement.bindString(5, String.valueOf(existingID));
		updateStatement.execute();
		closeDatabase();
		
		// Always reports success.
		return true;
	}
	
	public ArrayList<SMSDetail> getCurrentPendingSMS()
	{
		Calendar currentDate=Calendar.getInstance();
		// Looks one minute ahead so that an alarm firing a little early still finds its message.
		currentDate.add(Calendar.MINUTE, 1);
		
		openDatabase();
		
		//Select every message scheduled up to one minute from now.
		Cursor cursor = db.query(PENDING_TABLE, null, /*where*/"schedule <= ?", new String[]{String.valueOf(currentDate.getTimeInMillis())}, null, null, null); 
        
		ArrayList<SMSDetail> ret=parseCursor(cursor);
		
		closeDatabase();
		
		return ret;//empty if nothing in the database matches
	}
	
	public void removeSMS(ArrayList<SMSDetail> removeList) {
		openDatabase();
		// Example: ids 3 and 7 give "DELETE FROM pending_messages WHERE ID=3 OR ID=7;". SQLite
		// column names ignore case, so ID matches id.
		String removalSQL="DELETE FROM "+PENDING_TABLE+" WHERE ";
		int number=removeList.size();
		for(int i=0;i<number;i++) {
			removalSQL+="ID="+removeList.get(i).ID;
			if(i!=number-1) {
				removalSQL+=" OR ";
			}
		}
		removalSQL+=";";
		db.execSQL(removalSQL);
		closeDatabase();
	}

	public ArrayList<SMSDetail> getAllPendingSMS()
	{
		openDatabase();
		
		// Ordered by schedule time, earliest first.
		Cursor cursor = db.query(PENDING_TABLE, null, null, null, null, null, "schedule");
        
		ArrayList<SMSDetail> ret=parseCursor(cursor);
		
		closeDatabase();
		return ret;//empty if nothing in the database
	}
	public SMSDetail getSMSDetail(int ID) {
		ArrayList<SMSDetail> ret=new ArrayList<SMSDetail>();
		
		openDatabase();
        //Get the record with the given id. Fails if it isn't there.
		Cursor cursor = db.query(PENDING_TABLE, null, "id = ?", new String[]{String.valueOf(ID)}, null,
                null, null); 
        
		ret=parseCursor(cursor);
		
		closeDatabase();
		return ret.get(0);
	}
	private void closeDatabase()
	{
		// Statements compiled on this database become unusable; openDatabase compiles them again
		// on each call.
		db.close();
		db=null;//we mustn't let any databases stick around.
	}
	private void openDatabase() {
		// OpenHelper.onCreate runs only when the database file does not exist yet.
		OpenHelper opener=new OpenHelper(this, DATABASE_NAME, null, DATABASE_VERSION);
		db=opener.getWritableDatabase();
		insertStatement=db.compileStatement(INSERT);
		updateStatement=db.compileStatement(UPDATE);
	}
	/**
	 * Closes the cursor. Returns an empty list when there are no rows.
	 */
	private ArrayList<SMSDetail> parseCursor(Cursor cursor) {
		ArrayList<SMSDetail> ret=new ArrayList<SMSDetail>();
		if(cursor.moveToFirst()) {
			int columnIndex_schedule=cursor.getColumnIndex("schedule");
	    	int columnIndex_distribution=cursor.getColumnIndex("distribution");
	    	int columnIndex_message=cursor.getColumnIndex("message");
	    	int columnIndex_names=cursor.getColumnIndex("names");
	    	int columnIndex_ID=cursor.getColumnIndex("id");
	    	
			do{
				SMSDetail smsDetail=new SMSDetail();
				
				smsDetail.message=cursor.getString(columnIndex_message);
				
				smsDetail.scheduledDate=Calendar.getInstance();
				smsDetail.scheduledDate.setTimeInMillis(cursor.getLong(columnIndex_schedule));
				
				smsDetail.distribution=parseStringToArrayList(cursor.getString(columnIndex_distribution));
				smsDetail.names=parseStringToArrayList(cursor.getString(columnIndex_names));
				smsDetail.ID=cursor.getInt(columnIndex_ID);
				
				ret.add(smsDetail);
 			}while(cursor.moveToNext());
		}
		cursor.close();
		return ret;
	}
	/**
	 * Splits at every comma, so an entry containing a comma comes back as two. An empty string
	 * gives one empty entry, which sendSMS skips.
	 */
	private ArrayList<String> parseStringToArrayList(String list) {
		ArrayList<String> ret=new ArrayList<String>();
		String[] array=list.split(",");
		int len=array.length;
		for(int i=0;i<len;i++) {
			ret.add(array[i]);
		}
		return ret;
	}
	private static class OpenHelper extends SQLiteOpenHelper {
		//The schedule is stored as an INTEGER (Calendar.getTimeInMillis()); names and distribution are comma separated TEXT lists.
		public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + PENDING_TABLE + "(id INTEGER PRIMARY KEY, schedule INTEGER, distribution TEXT, names TEXT, message TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			//Upgrades are not handled.
		}
	}
	public static Calendar calculateNextScheduledSend(SMSDetail data) {
		// Returns the stored Calendar itself, not a copy.
		return data.scheduledDate;
	}
	
}
