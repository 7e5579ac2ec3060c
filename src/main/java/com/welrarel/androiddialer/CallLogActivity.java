/*
 * Shows the stored call-log rows and returns a chosen number to the activity that opened it.
 * onCreate links the list to a CallLogAdapter with an empty-list placeholder and fills it on a
 * CallLogLoadThread given a UI-thread Handler. A tap returns the row's number; a long press enters
 * selection mode, where the menu checks or unchecks every row and the delete button removes the
 * checked rows from the database and the adapter. selectionMode and selectAllLabel carry that
 * state between the menu, the back key and delete.
 */
package com.welrarel.androiddialer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.welrarel.calllog.CallLogAdapter;
import com.welrarel.calllog.CallLogDatabase;
import com.welrarel.calllog.CallLogItem;
import com.welrarel.ifoneplatinum.R;

public class CallLogActivity extends Activity implements OnClickListener,
		OnItemClickListener, OnItemLongClickListener {
	private ListView callLogList;
	CallLogAdapter logAdapter;
	private ImageButton deleteButton;
	private CallLogDatabase callLogStore;
	/**
	 * Text of the one menu item; onOptionsItemSelected reads it to decide whether to check or
	 * uncheck all rows.
	 */
	private String selectAllLabel = "Select all";
	private boolean selectionMode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.call_log_layout);
		overridePendingTransition(R.anim.anim_in, R.anim.anim_out);
		this.callLogList = (ListView) this.findViewById(R.id.call_log_list);
		this.callLogList.setOnItemClickListener(this);
		this.logAdapter = new CallLogAdapter(this, callLogList);
		this.callLogList.setOnItemLongClickListener(this);
		this.deleteButton = (ImageButton) this.findViewById(R.id.delete);
		this.callLogStore = new CallLogDatabase(this);
		// Set as the list's empty view, so it shows only while the adapter has no rows.
		TextView placeholder = new TextView(this);
		placeholder.setText("No Call Log Found");
		placeholder.setTextSize(18);
		placeholder.setGravity(Gravity.CENTER);
		this.addContentView(placeholder, new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		this.callLogList.setEmptyView(placeholder);
		callLogList.setAdapter(this.logAdapter);
		deleteButton.setOnClickListener(this);
		Handler mHandler = new Handler();
		CallLogLoadThread loadLogs = new CallLogLoadThread(this, mHandler);
		loadLogs.start();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent();
		// The caller receives the tapped row's number under "log-data" with RESULT_OK.
		intent.putExtra("log-data", this.logAdapter.getItem(position).getNumber());
		this.setResult(Activity.RESULT_OK, intent);
		finish();
		overridePendingTransition(R.anim.anim_exit_in, R.anim.anim_exit_out);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Any long press enters selection mode wherever it lands; this code checks no row.
		boolean done = true;
		if (this.logAdapter != null) {
			deleteButton.setVisibility(View.VISIBLE);
			this.logAdapter.setSelectionMode(true);
			selectionMode = true;
			this.logAdapter.notifyDataSetChanged();
		} else {
			done = false;
		}
		return done;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(selectAllLabel);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * The menu is rebuilt each time it opens. The label becomes "Uncheck all" only when no row is
	 * unchecked, which includes an empty list, since the loop then never runs and done stays true.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean done = true;
		menu.clear();
		if (this.logAdapter != null) {
			for (int i = 0; i < this.logAdapter.getCount(); i++) {
				if (!this.logAdapter.getItem(i).isChecked()) {
					selectAllLabel = "Select all";
					done = false;
					break;
				}
			}
			if (done) {
				selectAllLabel = "Uncheck all";
			}
		}
		menu.add(selectAllLabel);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean done = true;
		// Outside selection mode the menu key is consumed here and skips the default handling.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (this.selectionMode) {
				done = super.onKeyUp(keyCode, event);
			}
		} else {
			done = super.onKeyUp(keyCode, event);
		}
		return done;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (this.logAdapter != null) {
			if (selectAllLabel.equals("Select all")) {
				this.logAdapter.setAllChecked(true);
				selectAllLabel = "Uncheck all";
			} else {
				this.logAdapter.setAllChecked(false);
				selectAllLabel = "Select all";
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		if (this.logAdapter != null) {
			if (this.selectionMode) {
			    deleteButton.setVisibility(View.INVISIBLE);
				selectionMode = false;
				this.logAdapter.setSelectionMode(false);
				this.logAdapter.notifyDataSetChanged();
			} else {
				super.onBackPressed();
				overridePendingTransition(R.anim.anim_exit_in,
						R.anim.anim_exit_out);
			}
		} else {
			super.onBackPressed();
			overridePendingTransition(R.anim.anim_exit_in, R.anim.anim_exit_out);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == this.deleteButton) {
			if (this.logAdapter != null) {
				for (int i = 0; i < this.logAdapter.getCount(); i++) {
					CallLogItem item = this.logAdapter.getItem(i);
					if (item.isChecked()) {
						this.callLogStore.deleteCall(item.getId());
						this.logAdapter.remove(item);
						// Removing a row shifts the next one into index i, so i is stepped back.
						// Example with rows A, B, C where A and B are checked: A goes and i
						// returns to 0, B goes and i returns to 0, then C is kept.
						i--;
					}
				}
			}
		}
	}
}
