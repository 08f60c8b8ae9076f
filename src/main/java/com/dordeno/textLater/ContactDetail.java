/*
 * Holds one contact's name, number and ID; the copy constructor copies those three fields, sharing
 * the same String objects.
 */
package com.dordeno.textLater;

public class ContactDetail {
		public String name;
		public String number;
		public int ID;
		
		public ContactDetail(String name, String number, int ID){
			this.name=name;
			this.number=number;
			this.ID=ID;
		}
		
		public ContactDetail(ContactDetail contact){
			this.name=contact.name;
			this.number=contact.number;
			this.ID=contact.ID;
		}
		
		public String getName(){
			return this.name;
		}
		
		public String getNumber(){
			return this.number;
		}
}
