/*
 * Lays out an SMSDetail's recipients as child views. init builds the layout parameters once,
 * converting dp margins to pixels, and setDetails appends a name line, a number line and, for
 * multiple recipients, a grey separator for each recipient, reusing those parameter objects.
 */
package com.dordeno.textLater;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class RecipientLayout extends LinearLayout {

	/**
	 * name, number and line hold only the views made for the last recipient; earlier ones remain
	 * reachable only as children.
	 */
	private TextView name;
	private TextView number;
	private Context ctx;
	private LinearLayout.LayoutParams nameParams;
	private LinearLayout.LayoutParams numberParams;
	private LinearLayout.LayoutParams lineParams;
	private View line = null;
	
	public RecipientLayout(Context context) {
		super(context);
		this.ctx = context;
		init();
	}
	
	public RecipientLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.ctx = context;
		init();
	}

	private void init() {
		nameParams = new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
		// applyDimension scales dp by screen density; at density 2.0 this 8dp margin becomes 16
		// px, truncated by the int cast.
		nameParams.leftMargin =  (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,8,this.getResources().getDisplayMetrics());
		nameParams.topMargin =  (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,8,this.getResources().getDisplayMetrics());
		
		numberParams = new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
		numberParams.bottomMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,8,this.getResources().getDisplayMetrics());
		numberParams.leftMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,8,this.getResources().getDisplayMetrics());
		// The negative margin pulls the number 2dp up toward the name above it.
		numberParams.topMargin =  (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,-2,this.getResources().getDisplayMetrics());
		
		// The separator is 1dp high with a 10dp right margin.
		lineParams = new LayoutParams(LayoutParams.FILL_PARENT,(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,1,this.getResources().getDisplayMetrics()));
		lineParams.topMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,5,this.getResources().getDisplayMetrics());
		lineParams.bottomMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,5,this.getResources().getDisplayMetrics());
		lineParams.rightMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,10,this.getResources().getDisplayMetrics());
	}
	
	/**
	 * names and distribution are read by the same index, so distribution needs at least as many
	 * entries as names. Each call appends views without removing earlier ones.
	 */
	public void setDetails(SMSDetail details) {
		int numRecipients = details.names.size();
		for(int i = 0; i < numRecipients; ++i) {
			name = new TextView(ctx);
			number = new TextView(ctx);
			line = new View(ctx);
			
			line.setBackgroundColor(Color.parseColor("#999999"));
			line.setLayoutParams(lineParams);
			
			name.setLayoutParams(nameParams);
			number.setLayoutParams(nameParams);
			name.setClickable(false);
			number.setClickable(false);
			
			name.setTextAppearance(ctx, android.R.style.TextAppearance_Medium);
			number.setTextAppearance(ctx, android.R.style.TextAppearance_Small);
			
			name.setLayoutParams(nameParams);
			number.setLayoutParams(numberParams);

			name.setText(details.names.get(i));
			// When the name equals the number string, the number line is hidden so the value shows
			// only once.
			if(!details.names.get(i).equals(details.distribution.get(i))) {
				number.setText(details.distribution.get(i));
			} else {
				number.setVisibility(View.GONE);
			}
			
			addView(name);
			addView(number);
			// A single recipient gets no separator; with two or more, one follows each recipient,
			// the last one included.
			if(numRecipients != 1) {
				addView(line);
			}
		}
	}
	
}
