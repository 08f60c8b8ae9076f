/*
 * Shows ContactDetail items as two-line rows of name and number, and offers a filter for
 * suggestions by name. The filter searches a copy of the starting list and collects the contacts
 * whose names begin with the typed text. publishResults then swaps those matches into the adapter.
 * Since matching always runs on that copy, the text can be narrowed or widened after the shown
 * list is refilled.
 */
package com.dordeno.textLater;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class ContactArrayAdapter <T> extends ArrayAdapter<ContactDetail>implements Filterable{
	
	private ArrayList<ContactDetail> entries;
	private ArrayList<ContactDetail> itemsAll;
	private ArrayList<ContactDetail> suggestions;
	private int resourceID;

	@SuppressWarnings("unchecked")
	public ContactArrayAdapter(Context context, int resourceID, ArrayList<ContactDetail> items) {
		super(context, resourceID, items);
		this.entries = items;
		// A shallow copy holds the same ContactDetail objects in a separate list, which clear()
		// and add() on the adapter never touch.
		this.itemsAll = (ArrayList<ContactDetail>) items.clone();
		this.resourceID=resourceID;
		this.suggestions = new ArrayList<ContactDetail>();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout row;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The layout named by resourceID must have a LinearLayout root holding TextViews with
			// ids text1 and text2, or the casts fail.
			row = (LinearLayout) inflater.inflate(this.resourceID, null);
		}
		else {
			row = (LinearLayout) convertView;
		}
		ContactDetail data = entries.get(position);
		TextView title = (TextView) row.findViewById(R.id.text1);
		TextView caption = (TextView) row.findViewById(R.id.text2);
		title.setText(data.getName());
		caption.setText(data.getNumber());
		return row;
	}
	
	Filter nameFilter = new Filter() {
        
		@Override
        public String convertResultToString(Object resultValue) {
            // Makes a chosen result become the contact's name instead of the object's toString().
            return ((ContactDetail) resultValue).getName();
        }
        
		@Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();
            // A null constraint leaves the results with no values and a count of zero, which
            // publishResults ignores.
            if(constraint != null) { 
            	// A new list each pass, so the one an earlier pass handed to publishResults is left alone.
            	suggestions = new ArrayList<ContactDetail>();
	            for (ContactDetail contact : itemsAll) {
	                // Case-insensitive prefix match on the name: "jo" matches "John" and "joan"
	                // but not "Mary Jo".
	                if(contact.getName().toLowerCase().startsWith(constraint.toString().toLowerCase())){
	                    suggestions.add(contact);
	                }
	            }
	            filterResults.values = suggestions;
	            filterResults.count = suggestions.size();
            }
            return filterResults;
        }
        
		@SuppressWarnings("unchecked")
		@Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
			ArrayList<ContactDetail> filteredList = (ArrayList<ContactDetail>) results.values;
            // With zero matches nothing changes, so the list shown before stays in place and does
            // not go empty.
            if( results != null && results.count > 0 ) {
                clear();
                for (ContactDetail c : filteredList) {
                    add(c);
                }
                notifyDataSetChanged();
            }
        }
    };
    @Override
    public Filter getFilter() { 
        return nameFilter;
    }
    
    

}
