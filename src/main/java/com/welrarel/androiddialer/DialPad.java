/*
 * Wires the dial-pad buttons in the hosting activity's layout to an editable number field. Each
 * digit, star or hash key plays its DTMF tone and inserts its character at the caret, and delete
 * removes the character before the caret. Long presses clear the field or insert '+'. The add
 * button launches a contact picker whose result loadContactNumber reads, and onItemClick fills the
 * field from a suggestion entry. The constructor looks up every view through the activity, so the
 * activity must already have set its content view.
 */
package com.welrarel.androiddialer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrarel.ifoneplatinum.R;

import java.util.HashMap;
import java.util.Map;

@SuppressLint("UseSparseArrays") public class DialPad implements View.OnClickListener,View.OnLongClickListener,AdapterView.OnItemClickListener {
	
	private LinearLayout zeroButton,oneButton,twoButton,threeButton,fourButton,fiveButton,sixButton,sevenButton,eightButton,nineButton,asteriskButton,hashButton,deleteButton,addButton;
	EditText numberField;
	public TextView nameField;
	private Activity activity;
	private DtmfListener dtmfListener;
	private ToneGenerator toneGenerator;
	/**
	 * startActivityForResult uses this code, so the host's result handling has to test for 125.
	 */
	public final int pickRequestCode=125;
	private ArrayAdapter<String> suggestionAdapter=null;
	private AlertDialog.Builder alertBuilder;
	private AlertDialog suggestionDialog=null;
	
	// view id -> {dtmf tone, key code}
	private static final Map<Integer,int[]> keyToneMap = new HashMap<Integer, int[]>();
	
	static {
		// keyPressed reads only index 0, the tone; onClick passes the key code separately.
		keyToneMap.put(R.id.dialer_button_0, new int[]{ToneGenerator.TONE_DTMF_0,KeyEvent.KEYCODE_0});
		keyToneMap.put(R.id.dialer_button_1, new int[]{ToneGenerator.TONE_DTMF_1,KeyEvent.KEYCODE_1});
		keyToneMap.put(R.id.dialer_button_2, new int[]{ToneGenerator.TONE_DTMF_2,KeyEvent.KEYCODE_2});
		keyToneMap.put(R.id.dialer_button_3, new int[]{ToneGenerator.TONE_DTMF_3,KeyEvent.KEYCODE_3});
		keyToneMap.put(R.id.dialer_button_4, new int[]{ToneGenerator.TONE_DTMF_4,KeyEvent.KEYCODE_4});
		keyToneMap.put(R.id.dialer_button_5, new int[]{ToneGenerator.TONE_DTMF_5,KeyEvent.KEYCODE_5});
		keyToneMap.put(R.id.dialer_button_6, new int[]{ToneGenerator.TONE_DTMF_6,KeyEvent.KEYCODE_6});
		keyToneMap.put(R.id.dialer_button_7, new int[]{ToneGenerator.TONE_DTMF_7,KeyEvent.KEYCODE_7});
		keyToneMap.put(R.id.dialer_button_8, new int[]{ToneGenerator.TONE_DTMF_8,KeyEvent.KEYCODE_8});
		keyToneMap.put(R.id.dialer_button_9, new int[]{ToneGenerator.TONE_DTMF_9,KeyEvent.KEYCODE_9});
		keyToneMap.put(R.id.dialer_button_hash, new int[]{ToneGenerator.TONE_DTMF_P,KeyEvent.KEYCODE_POUND});
		keyToneMap.put(R.id.dialer_button_asterisk, new int[]{ToneGenerator.TONE_DTMF_S,KeyEvent.KEYCODE_STAR});
	}
	
	public DialPad(Activity activity) {
		this.activity = activity;
		
		try {
			
			// The tone plays at volume 80 on the music stream. If construction fails the field
			// stays null, and each startTone below then throws a NullPointerException that its
			// catch absorbs, so the keys still insert their characters.
			toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 80);
			
		} catch (Exception e){
			
		}
		
		dtmfListener = null;
		
		zeroButton = (LinearLayout) activity.findViewById(R.id.dialer_button_0);
		oneButton = (LinearLayout) activity.findViewById(R.id.dialer_button_1);
		twoButton = (LinearLayout) activity.findViewById(R.id.dialer_button_2);
		threeButton = (LinearLayout) activity.findViewById(R.id.dialer_button_3);
		fourButton = (LinearLayout) activity.findViewById(R.id.dialer_button_4);
		fiveButton = (LinearLayout) activity.findViewById(R.id.dialer_button_5);
		sixButton = (LinearLayout) activity.findViewById(R.id.dialer_button_6);
		sevenButton = (LinearLayout) activity.findViewById(R.id.dialer_button_7);
		eightButton = (LinearLayout) activity.findViewById(R.id.dialer_button_8);
		nineButton = (LinearLayout) activity.findViewById(R.id.dialer_button_9);
		
		asteriskButton = (LinearLayout) activity.findViewById(R.id.dialer_button_asterisk);
		hashButton = (LinearLayout) activity.findViewById(R.id.dialer_button_hash);
		deleteButton = (LinearLayout) activity.findViewById(R.id.dialer_button_delete);
		addButton = (LinearLayout) activity.findViewById(R.id.dialer_button_add);
		
		numberField = (EditText) activity.findViewById(R.id.dialer_number_field);
		nameField = (TextView) activity.findViewById(R.id.dialer_name_field);
		nameField.setSelected(true);
				
		zeroButton.setOnClickListener(this);
		zeroButton.setOnLongClickListener(this);
		oneButton.setOnClickListener(this);
		twoButton.setOnClickListener(this);
		threeButton.setOnClickListener(this);
		fourButton.setOnClickListener(this);
		fiveButton.setOnClickListener(this);
		sixButton.setOnClickListener(this);
		sevenButton.setOnClickListener(this);
		eightButton.setOnClickListener(this);
		nineButton.setOnClickListener(this);
		
		asteriskButton.setOnClickListener(this);
		hashButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
		deleteButton.setOnLongClickListener(this);
		addButton.setOnClickListener(this);
		
		numberField.setOnTouchListener(new DialPadTouchListener(this,activity));
		numberField.setOnFocusChangeListener(null);
		
	}
	
	/**
	 * Releases the tone generator; the hosting activity calls it when it is destroyed.
	 */
	public final void release() {
		if (toneGenerator != null) {
			toneGenerator.release();
		}
	}
	
	public final String getNumber() {
		return numberField.getText().toString();
	}
	
	/**
	 * Edits the number field at the caret for one key. viewId only selects the tone, so a view id
	 * missing from keyToneMap, such as the delete button's, edits the field silently.
	 */
	private void keyPressed(int keycode,int viewId) {
		
			if (keycode==KeyEvent.KEYCODE_STAR) {
				
				if (keyToneMap.containsKey(viewId)) {
					try {
						toneGenerator.startTone(keyToneMap.get(viewId)[0], 100);
					} catch (Exception e) {
					    	
					}
				}
				
				numberField.getText().insert(numberField.getSelectionStart(), "*");
			} else if (keycode==KeyEvent.KEYCODE_POUND) {
				
				if (keyToneMap.containsKey(viewId)) {
					try {
						toneGenerator.startTone(keyToneMap.get(viewId)[0], 100);
					} catch (Exception e) {
					    	
					}
				}
				
				numberField.getText().insert(numberField.getSelectionStart(), "#");
			} else if (keycode==KeyEvent.KEYCODE_DEL) {
				
				String str= numberField.getText().toString();
				int len = str.length();
				// caretPos is the index of the character just before the caret. At the start of
				// the field it is -1 and nothing is deleted.
				int caretPos = numberField.getSelectionStart()-1;
				
				if (caretPos<0) {
					return;
				}
				// The field is emptied and rebuilt without that character. The caret sits at 0
				// when the rebuilt text is inserted and is then moved to caretPos. Example: "123"
				// with the caret at 2 gives caretPos 1, text "13" and caret 1. With only one
				// character, the field is simply left empty.
				numberField.setText("");
				
				if (len>1) {
					str = str.substring(0, caretPos)+str.substring(caretPos+1);
					numberField.getText().insert(numberField.getSelectionStart(), str);
					numberField.setSelection(caretPos, caretPos);
				}
			} else {
			
				if (keyToneMap.containsKey(viewId)) {
					try {
						toneGenerator.startTone(keyToneMap.get(viewId)[0], 100);
					} catch (Exception e) {

					}
				}

				// Key codes for 0 to 9 are consecutive, so 48 (the code of '0') plus the offset
				// from KEYCODE_0 gives the digit; for example, KEYCODE_7 yields '7'.
				numberField.getText().insert(numberField.getSelectionStart(),Character.toString((char)((48+keycode-KeyEvent.KEYCODE_0))));
			
			}
			
			if ((dtmfListener!=null) && (keyToneMap.containsKey(viewId))) {
				keyToneMap.get(viewId);
			}
			
	}
	
	public final void loadContactNumber(Intent data) {
		
		
		try {
			// The last segment of the picked URI is used as the Phone row id. The number found has
			// every '-', '+' and space removed, so "+1 234-567" becomes "1234567".
			String id = data.getData().getLastPathSegment();
			String phone="";

			Cursor c = activity.getContentResolver().query(Phone.CONTENT_URI,null, Phone._ID + "=?", new String[]{id},null);
			int phoneIdx = c.getColumnIndex(Phone.NUMBER);
			
			if (c!=null) {
				try {
					if (c.moveToFirst()) {
						
						phone = c.getString(phoneIdx).replace("-", "").replace("+", "").replace(" ", "");
						numberField.setText("");
						numberField.append(phone);
					}
				}catch (Exception e) {
					
					// A failure while reading the row shows the warning, and the cursor is still
					// closed afterwards.
					alertBuilder = new AlertDialog.Builder(activity);
					alertBuilder.setTitle("Warning");
					alertBuilder.setMessage("No number found for selected contact");
					suggestionDialog =  alertBuilder.create();
					suggestionDialog.show();
					
				}
				c.close();
			}
		} catch (Exception e) {
			
			// Any other failure, including a null intent or URI, ends in the same warning dialog.
			alertBuilder = new AlertDialog.Builder(activity);
			alertBuilder.setTitle("Warning");
			alertBuilder.setMessage("No number found for selected contact");
			suggestionDialog =  alertBuilder.create();
			suggestionDialog.show();
			
		}
	}
	
	
	@Override
	public boolean onLongClick(View v) {
		boolean b = false;
		
		// Returning true consumes the long press, so the matching click, which would also type or
		// delete, does not follow.
		if (v==deleteButton) {
			numberField.setText("");
			b=true;
		} else if (v==zeroButton) {
			numberField.getText().insert(numberField.getSelectionStart(), "+");
			b=true;
		} 
		
		return b;
	}

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
			case R.id.dialer_button_0:
				keyPressed(KeyEvent.KEYCODE_0,v.getId());
				break;
			case R.id.dialer_button_1:
				keyPressed(KeyEvent.KEYCODE_1,v.getId());
				break;
			case R.id.dialer_button_2:
				keyPressed(KeyEvent.KEYCODE_2,v.getId());
				break;
			case R.id.dialer_button_3:
				keyPressed(KeyEvent.KEYCODE_3,v.getId());
				break;
			case R.id.dialer_button_4:
				keyPressed(KeyEvent.KEYCODE_4,v.getId());
				break;
			case R.id.dialer_button_5:
				keyPressed(KeyEvent.KEYCODE_5,v.getId());
				break;
			case R.id.dialer_button_6:
				keyPressed(KeyEvent.KEYCODE_6,v.getId());
				break;
			case R.id.dialer_button_7:
				keyPressed(KeyEvent.KEYCODE_7,v.getId());
				break;
			case R.id.dialer_button_8:
				keyPressed(KeyEvent.KEYCODE_8,v.getId());
				break;
			case R.id.dialer_button_9:
				keyPressed(KeyEvent.KEYCODE_9,v.getId());
				break;
			case R.id.dialer_button_asterisk:
				keyPressed(KeyEvent.KEYCODE_STAR,v.getId());
				break;
			case R.id.dialer_button_hash:
				keyPressed(KeyEvent.KEYCODE_POUND,v.getId());
				break;
			case R.id.dialer_button_delete:
				keyPressed(KeyEvent.KEYCODE_DEL,v.getId());
				break;
			case R.id.dialer_button_add:
				// The picker's result returns to the host activity with pickRequestCode.
				Intent  contactIntent = new Intent(Intent.ACTION_PICK,Phone.CONTENT_URI);
				activity.startActivityForResult(Intent.createChooser(contactIntent, "Contact"), pickRequestCode);
				break;
		}
		
	}

	public final void setNumber(String phone) {
		numberField.setText("");
		numberField.append(phone);
	}

	@Override
	public void onItemClick(AdapterView<?> adpView, View v, int pos, long id) {
		
		if (suggestionAdapter!=null) {
			numberField.setText("");
			// Only the text before the first newline of the chosen entry is used, with '+', '-'
			// and spaces removed. The dialog is dismissed either way.
			String phone = suggestionAdapter.getItem(pos).split("\n")[0].trim().replace("+", "").replace("-", "").replace(" ", "");
			numberField.append(phone);
		}
		
		if (suggestionDialog!=null) {
			suggestionDialog.dismiss();
		}
		
	}
	
}
