/*
 * Shows the stored call log in a list filtered by a spinner, and lets the user either pick an
 * entry or select entries for deletion. Tapping a row returns that entry's number as the activity
 * result under "log-data" and finishes. A long press puts the adapter into selection mode and
 * shows the delete button. While in that mode, the options menu item checks or unchecks every row,
 * and the back key leaves selection mode before it leaves the activity. The handlers coordinate
 * through the inSelectMode flag and the selectAll label.
 */
package com.welrarel.androiddialer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.welrarel.calllog.CallLogAdapter;
import com.welrarel.calllog.CallLogDatabase;
import com.welrarel.calllog.CallLogItem;
import com.welrarel.ifoneplatinum.R;

import java.util.List;

public class CallLogActivity2 extends Activity implements View.OnClickListener,AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener , AdapterView.OnItemSelectedListener {

	private ListView callLogList;
	private CallLogAdapter callLogAdapter;
	private ImageButton deleteButton;
	private Spinner callTypeSpinner;
	private CallLogDatabase callLogStore;
	/**
	 * This string is both the options menu label and the toggle state: onOptionsItemSelected reads
	 * it to decide whether to check or uncheck all rows.
	 */
	private String selectAll = "Select all";;
	private boolean inSelectMode;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.call_log_layout2);
		overridePendingTransition(R.anim.anim_in, R.anim.anim_out);
		callLogList = (ListView) findViewById(R.id.call_log_list);
		callLogList.setOnItemClickListener(this);
		callLogAdapter = new CallLogAdapter(this,callLogList);
		callLogList.setOnItemLongClickListener(this);
		
		deleteButton = (ImageButton) findViewById(R.id.delete);
		callTypeSpinner = (Spinner) findViewById(R.id.call_type);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.call_type, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		callTypeSpinner.setAdapter(adapter);
		callTypeSpinner.setOnItemSelectedListener(this);
		callLogStore = new CallLogDatabase(this);
		
		TextView t = new TextView(this);
		t.setText("No Call Log Found");
		t.setTextSize(18f);
		t.setGravity(Gravity.CENTER | Gravity.CENTER_VERTICAL);
		
		// The text view is laid over the content and registered as the list's empty view, so the
		// list shows it only while the adapter has no rows.
		CallLogActivity2.this.addContentView(t, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		callLogList.setEmptyView(t);
		callLogList.setAdapter(callLogAdapter);
		deleteButton.setOnClickListener(this);

		// Type 1 is the same query that the spinner's "All" entry runs.
		List<CallLogItem> items = new CallLogDatabase(this).getCallsByType(1);
		callLogAdapter.addItems(items);
		
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		Intent data = new Intent();
		data.putExtra("log-data", callLogAdapter.getItem(arg2).getNumber());
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
		boolean b = false;
		
		if (callLogAdapter!=null) {
			// Selection mode is entered whichever row is pressed. Returning true consumes the
			// press, so onItemClick does not also fire.
			deleteButton.setVisibility(View.VISIBLE);
			callLogAdapter.setSelectionMode(true);
			b=true;
			inSelectMode = true;
			callLogAdapter.notifyDataSetChanged();
		}
		
		return b;
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(selectAll);
		return super.onCreateOptionsMenu(menu);
    }
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		// The menu is rebuilt each time it is prepared, so the label follows the current check
		// states. It reads "Uncheck all" only when no row is unchecked, and that includes an empty
		// list.
		menu.clear();
		boolean unchecked = false;
		

		if (callLogAdapter!=null) {
			for (int i=0;i< callLogAdapter.getCount();i++) {
				if (callLogAdapter.getItem(i).isChecked()==false) {
					selectAll = "Select all";
					unchecked = true;
					break;
				}
			}
			
			if (unchecked==false) {
				selectAll = "Uncheck all";
			}
		}
		
		menu.add(selectAll);
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		
		switch (keyCode) {
			case KeyEvent.KEYCODE_MENU:
				// The menu key release is consumed outside selection mode; in selection mode it
				// goes to the default handling.
				if (!inSelectMode) {
					return true;
				}
		}
		
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// handle item selection
		if (callLogAdapter!=null) {
			// The label decides the action and then flips to name the next one.
			if (selectAll.equals("Select all")) {
				callLogAdapter.setAllChecked(true);
				selectAll = "Uncheck all";
			} else {
				callLogAdapter.setAllChecked(false);
				selectAll = "Select all";
			}
		}
		return super.onOptionsItemSelected(item);
	}
	
	
	@Override
	public void onBackPressed() {
		// The first back press only leaves selection mode and hides the delete button; a later one
		// finishes with the exit animation.
		if ((callLogAdapter!=null) && (inSelectMode)) {
			deleteButton.setVisibility(View.INVISIBLE);
			inSelectMode = false;
			callLogAdapter.setSelectionMode(false);
			callLogAdapter.notifyDataSetChanged();
		} else {
			super.onBackPressed();
			overridePendingTransition(R.anim.anim_exit_in, R.anim.anim_exit_out);
		}
	}

	@Override
	public void onClick(View v) {
		if ((v==deleteButton)&&(callLogAdapter!=null)) {
			
			// Checked rows are deleted from the store and the adapter together. After a removal
			// the following rows shift down one place, so i-- makes the loop revisit the same
			// index. With rows 0 and 1 checked, removing row 0 moves the old row 1 to index 0, and
			// that index is then tested again.
			for (int i=0;i<callLogAdapter.getCount();i++) {
				CallLogItem item = callLogAdapter.getItem(i);
				
				if (item.isChecked()) {
					callLogStore.deleteCall(item.getId());
					callLogAdapter.remove(item);
					i--;
				}
			}
			
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
		// The prefix of the spinner label picks the query type: "All" is 1, "Voip" is 2 and
		// "Regular" is 3. Any other label leaves the list unchanged.
		if (callTypeSpinner.getSelectedItem()!=null) {
			
			String item = String.valueOf(callTypeSpinner.getSelectedItem());
			
			if (item.startsWith("All")) {
				callLogAdapter.clear();
				List<CallLogItem> listItems = new CallLogDatabase(this).getCallsByType(1);
				callLogAdapter.addItems(listItems);
				callLogAdapter.notifyDataSetChanged();
			} else if (item.startsWith("Voip")) {
				callLogAdapter.clear();
				List<CallLogItem> listItems = new CallLogDatabase(this).getCallsByType(2);
				callLogAdapter.addItems(listItems);
				callLogAdapter.notifyDataSetChanged();
			} else if (item.startsWith("Regular")) {
				callLogAdapter.clear();
				List<CallLogItem> listItems = new CallLogDatabase(this).getCallsByType(3);
				callLogAdapter.addItems(listItems);
				callLogAdapter.notifyDataSetChanged();
			}
		
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
		
	}

}
