/*
 * Collects every phone number of contacts that have at least one, working off the UI thread. A
 * first query lists those contacts' lookup keys sorted by name, then phone rows are fetched in
 * batches of up to 500 keys joined by OR, and each phone row becomes a ContactDetail. The list is
 * handed on the UI thread to the listener passed to setOnCompleteListener, which must be set
 * before the task runs, since onPostExecute calls it without a null check.
 */
package com.dordeno.textLater;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.util.Log;

import java.util.ArrayList;

public class ProcessContacts extends AsyncTask<ContentResolver, Object, ArrayList<ContactDetail>> {
		
		/**
		 * Receives the result once in onPostExecute and is cleared afterwards, so each task
		 * reports at most once.
		 */
		private OnTaskCompleted listener;
		
		public void setOnCompleteListener(OnTaskCompleted obj) {
			this.listener = obj;
		}

		@Override
		protected ArrayList<ContactDetail> doInBackground(
				ContentResolver... params) {
			Uri mSource = ContactsContract.Contacts.CONTENT_URI;
			String[] mProjection = {ContactsContract.Contacts.LOOKUP_KEY, ContactsContract.Contacts.DISPLAY_NAME};
			// Restricts the first query to contacts flagged as having a phone number.
			String mSelection = ContactsContract.Contacts.HAS_PHONE_NUMBER + "=?";
			String[] mSelectionArgs = {"1"};
			String mSortOrder = ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC";
			ArrayList<ContactDetail> content = new ArrayList<ContactDetail>();
			
			Uri mSource2 = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
			String[] mProjection2 = {ContactsContract.CommonDataKinds.Phone.CONTACT_ID, 
									ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, 
									ContactsContract.CommonDataKinds.Phone.NUMBER};
			String mSelection2 = "";
			String mSortOrder2 = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC";
			
			// params[0] is the only resolver read, and both queries go through it.
			Cursor managedCursor = params[0].query(mSource, mProjection, mSelection, mSelectionArgs, mSortOrder);
			if(managedCursor != null && managedCursor.moveToFirst()) {
				int lookupIDX = managedCursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY);
				
				int batchsize = 500;
				int numContacts = managedCursor.getCount();
				// Example: 1200 contacts give ceil(1200 / 500) = 3 batches of 500, 500 and 200
				// keys.
				int numBatches = (int)Math.ceil((double)numContacts / batchsize);
				int doneBatches = 0;
				do {
					int currentBatchNum = 0;
					ArrayList<String> inList = new ArrayList<String>();
					// The selection is rebuilt at each batch start with one placeholder per key,
					// so its length always matches mSelectionArgs2.
					do {
						//assemble detail selection using lookup key(s)
						if(currentBatchNum == 0) {
							mSelection2 = ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY + "=? ";
						} else {
							mSelection2 += " OR " + ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY + "=? ";
						}
						String lookupKey = managedCursor.getString(lookupIDX);
						inList.add(lookupKey);
						currentBatchNum++;
					} while (managedCursor.moveToNext() && currentBatchNum < batchsize);
					
					String[] mSelectionArgs2 = inList.toArray(new String[inList.size()]);
					
					Cursor managedCursorDetail = params[0].query(mSource2, mProjection2, mSelection2, mSelectionArgs2, mSortOrder2);
					// A batch with no phone rows still counts as done; otherwise doneBatches could
					// never reach numBatches.
					if(managedCursorDetail == null || !managedCursorDetail.moveToFirst()) {
						Log.v("TL", "No Match for Detail:" + inList);
						if(managedCursorDetail != null) {
							managedCursorDetail.close();
						}
						doneBatches++;
						continue;
					}
					
					// Cancellation is checked once per batch that has rows, returning the rows
					// gathered so far.
					if(this.isCancelled()) {
						managedCursorDetail.close();
						managedCursor.close();
						return content;
					}
					
					int nameIDX = managedCursorDetail.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
					int numberIDX = managedCursorDetail.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
					int idIDX = managedCursorDetail.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
					do {
						String name = managedCursorDetail.getString(nameIDX);
						String number = managedCursorDetail.getString(numberIDX);
						int ID = managedCursorDetail.getInt(idIDX);
						// Rows are per phone number, so a contact with two numbers yields two
						// entries sharing one ID.
						content.add(new ContactDetail(name, number, ID));
					} while (managedCursorDetail.moveToNext());
					managedCursorDetail.close();
					
					doneBatches++;	
				} while(numBatches > doneBatches);
				
				managedCursor.close();
			} else {
				Log.e("TL","FATAL ERROR. Content Selection query null or empty.");
				if(managedCursor != null) {
					managedCursor.close();
				}
			}
			return content;
		}
		
		@Override
		protected void onPostExecute(ArrayList<ContactDetail> result) {
			// A cancelled task skips the callback but still drops the listener reference.
			if(!this.isCancelled()) {
				listener.onTaskCompleted(result);
			}
			listener = null;
		}
	}
