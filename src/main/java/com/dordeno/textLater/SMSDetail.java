/*
 * Holds one scheduled message (recipient numbers with parallel names, text, send time and ID) and
 * flattens it into a Parcel; CREATOR rebuilds it through the Parcel constructor.
 */
package com.dordeno.textLater;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Calendar;

public class SMSDetail implements Parcelable {
	
	//recipient numbers, parallel to names
	public ArrayList<String> distribution = null;
	public ArrayList<String> names;
	public String message = "";
	/**
	 * null means no date; it travels through the parcel as -1.
	 */
	public Calendar scheduledDate = null;
	public int ID = -1;
	
	SMSDetail() {
		
	}
	
	//constructor to re-make object from Parcel
	SMSDetail(Parcel in) {
		
		this.distribution = new ArrayList<String>();
		// Fields are read in exactly the order writeToParcel writes them; changing one side alone
		// misaligns every later field.
		this.distribution.addAll(in.readArrayList(null));
		this.names = new ArrayList<String>();
		this.names.addAll(in.readArrayList(null));
		this.message = in.readString();
		
		this.scheduledDate = Calendar.getInstance();
		long dateLong = in.readLong();
		// -1 is the marker writeToParcel writes for a missing date, so scheduledDate goes back to
		// null.
		if(dateLong != -1) {
			this.scheduledDate.setTimeInMillis(dateLong);
		} else {
			this.scheduledDate = null;
		}
		this.ID = in.readInt();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeList(this.distribution);
		dest.writeList(this.names);
		dest.writeString(this.message);
		// A date is stored as epoch milliseconds.
		if(this.scheduledDate != null) {
			dest.writeLong(this.scheduledDate.getTimeInMillis());
		} else {
			dest.writeLong(-1);
		}
		dest.writeInt(this.ID);
	}
	
	public static final Parcelable.Creator<SMSDetail> CREATOR = new Parcelable.Creator<SMSDetail>() {
		public SMSDetail createFromParcel(Parcel in) {
			return new SMSDetail(in);
		}
		
		public SMSDetail[] newArray(int size) {
			return new SMSDetail[size];
		}
	};

}
