/*
 * Keypad view that, once its layout is inflated, attaches one shared click listener to its twelve
 * key buttons. The listener turns the clicked button's id into a code (digits 1 to 9 as their own
 * value, back as 99, done as 100) and passes it to the KeypadListener set through
 * setKeyPadListener. With no listener set, the click is dropped.
 */
package com.image.securelocker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class KeyPad extends LinearLayout{

	ArrayList<View> mButtons = new ArrayList<View>();
	KeypadListener mKeypadListener;
	
	public KeyPad(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	
	public void setKeyPadListener(KeypadListener kl){
		mKeypadListener = kl;
	}

	View.OnClickListener mClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int id = v.getId();
			// Ids not listed below, the zero key among them, keep this default, so zero is
			// reported as 0.
			int keyDown = 0;
			switch (id){
			
			case R.id.one:
			{
				keyDown = 1;	
			}
			break;
			case R.id.two:
			{
				keyDown = 2;	
			}
			break;
			case R.id.three:
			{
				keyDown = 3;	
			}
			break;
			case R.id.four:
			{
				keyDown = 4;	
			}
			break;
			case R.id.five:
			{
				keyDown = 5;	
			}
			break;
			case R.id.six:
			{
				keyDown = 6;	
			}
			break;
			case R.id.seven:
			{
				keyDown = 7;	
			}
			break;
			case R.id.eight:
			{
				keyDown = 8;	
			}
			break;
			case R.id.nine:
			{
				keyDown = 9;	
			}
			break;
			
			case R.id.back:
			{
				keyDown = 99;	
			}
			break;
			case R.id.done:
			{
				keyDown = 100;	
			}
			break;
			}
			
			if (mKeypadListener != null){
				mKeypadListener.onKeyDown(keyDown);
			}
		}
	};
	
	@Override
	protected void onFinishInflate() {
		// Buttons are looked up only after inflation, when the children exist; each id must be
		// present in the layout, or setting its listener fails on null.
		super.onFinishInflate();
		
		mButtons.add(findViewById(R.id.one));
		mButtons.add(findViewById(R.id.two));
		mButtons.add(findViewById(R.id.three));
		mButtons.add(findViewById(R.id.four));
		mButtons.add(findViewById(R.id.five));
		mButtons.add(findViewById(R.id.six));
		mButtons.add(findViewById(R.id.seven));
		mButtons.add(findViewById(R.id.eight));
		mButtons.add(findViewById(R.id.nine));
		mButtons.add(findViewById(R.id.zero));
		mButtons.add(findViewById(R.id.back));
		mButtons.add(findViewById(R.id.done));
		
		for (View button : mButtons){
			button.setOnClickListener(mClickListener);
		}
	}
	
	public interface KeypadListener{
		
		public void onKeyDown(int keyDown);
	}
}
