/*
 * Keeps an ordered list of dialing rules, each a DuopathRule with a type code and a value, stored
 * as one shared-preferences string. Type 54 is a pause in seconds, 53 a wait, 52 a number and 51 a
 * pin. Rules are read into the list on create and again on every resume, where the list view is
 * refilled, and the whole list is written back on pause. The add button opens a dialog of rule
 * kinds handled by RuleItemClickListener. onRuleTypeSelected then either appends a rule at once or
 * asks for its value in a dialog handled by RuleValueListener.
 */
package com.welrarel.androiddialer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.welrarel.calllog.DuopathRule;
import com.welrarel.ifoneplatinum.R;

import java.util.ArrayList;
import java.util.List;

public class DuopathRulesActivity extends Activity implements View.OnClickListener{

	private ListView rulesList;
	private ArrayAdapter<String> rulesAdapter;
	/**
	 * This preference key holds the encoded rules; onPause writes it and loadRules parses it.
	 */
	private final String storageKey = "voilloduorules";
	AlertDialog addRuleDialog;
	ImageView addButton;
	AlertDialog inputDialog;
	private List<DuopathRule> rules;
	
	static void addNewRule(DuopathRulesActivity activity, DuopathRule rule) {
		activity.addRule(rule);
	}
	
	// Pause and number rules ask for a value first; the other types are added directly.
	static void onRuleTypeSelected(DuopathRulesActivity activity, short type, String title) {
		if ((activity.inputDialog!=null)&&(activity.inputDialog.isShowing())) {
			activity.inputDialog.dismiss();
		}
		
		// Only pause and number rules carry a value, so the other types are stored with 0 and
		// added at once.
		if ((type!=54)&&(type!=52)) {
			DuopathRule rule = new DuopathRule();
			rule.setType(type);
			rule.setValue(0);
			activity.addRule(rule);
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			View dialog = activity.getLayoutInflater().inflate(R.layout.edit_input_layout, null);
			builder.setView(dialog);
			EditText input = (EditText) dialog.findViewById(R.id.input_box);
			builder.setTitle(title);
			
			if (type==54) {
				input.setHint("Pause interval in seconds.");
			} else if (type==52) {
				input.setHint("Dtmf number");
			}
			
			builder.setNeutralButton("Okay", new RuleValueListener(activity, input, type));
			activity.inputDialog = builder.create();
			activity.inputDialog.show();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.duopath_rules_list);
		addButton = (ImageView) findViewById(R.id.add);
		addButton.setOnClickListener(this);
		
		rules = new ArrayList<DuopathRule>();
		loadRules();
		rulesList = (ListView) findViewById(android.R.id.list);
		
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reloading here replaces the in-memory list with the saved one, which onPause wrote just
		// before. The adapter is created here, so addRule works only after the first resume.
		loadRules();
		List<String> ruleStrings = new ArrayList<String>();
		DuopathRule r;
		for (int i=0;i<rules.size();i++) {
			r  =rules.get(i);
			if(r.getType()==54) {
				ruleStrings.add(Integer.toString(r.getValue())+" Sec Pause");
			} else if (r.getType()==52) {
				ruleStrings.add(Integer.toString(r.getValue()));
			} else if (r.getType()==53) {
				ruleStrings.add("Wait");
			} else if (r.getType()==51) {
				ruleStrings.add("Pin");
			}
		}
		
		rulesAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,ruleStrings);
		rulesList.setAdapter(rulesAdapter);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Each rule is written followed by '|'. A pause is one comma per started two seconds, a
		// wait is ';', a number is its digits and a pin is 'p'. Rules pause 4, number 12 and pin
		// encode as ",,|12|p|". A 5-second pause writes three commas, since j takes the values 0,
		// 2 and 4.
		String rulesString="";
		SharedPreferences pref =getSharedPreferences("com.welrarel.dialer.pref",MODE_PRIVATE);
		
		DuopathRule r;
		for (int i=0;i<rules.size();i++) {
			r = rules.get(i);
			
			if (r.getType()==54) {
				for (int j=0;j<r.getValue();j+=2) {
					rulesString+=",";
				}
			} else if (r.getType()==53) {
				rulesString+=";";
			} else if (r.getType()==52) {
				rulesString+=r.getValue();
			} else if (r.getType()==51) {
				rulesString+="p";
			}
			
			rulesString+="|";
		}
		
		pref.edit().putString(storageKey, rulesString).commit();
		
	}
	
	/**
	 * Rejects digit-led segments that do not fit in an int, such as "99999999999", for which
	 * parseInt would throw.
	 */
	private static boolean isInteger(String s) {
	    boolean isValidInteger = false;
	    try
	    {
	       Integer.parseInt(s);

	       // s is a valid integer

	       isValidInteger = true;
	    }
	    catch (NumberFormatException ex)
	    {
	       // s is not an integer
	    }

	    return isValidInteger;
	}
	
	private void loadRules() {
		
		SharedPreferences pref = getSharedPreferences("com.welrarel.dialer.pref",MODE_PRIVATE);
		String rulesString = pref.getString(storageKey, "");
		DuopathRule r;
		rules.clear();;
		
		// split takes a regex, so the bar is escaped. An empty stored string yields one empty
		// piece, which the check below skips.
		String[] rs = rulesString.split("\\|");
		
		for (int i=0;i<rs.length;i++){
			
			if (!rs[i].isEmpty()) {
				
				r =new DuopathRule();
				
				if (rs[i].charAt(0)==',') {
					r.setType(54);
					// Each comma counts as two seconds, so three commas load as a 6-second pause.
					r.setValue(rs[i].length()*2);
				} else if (rs[i].charAt(0)=='p') {
					r = new DuopathRule();
					r.setType(51);
					r.setValue(0);
				} else if (rs[i].charAt(0)==';') {
					r = new DuopathRule();
					r.setType(53);
					r.setValue(0);
				} else if ((rs[i].charAt(0)>='0')&&(rs[i].charAt(0)<='9')) {
					
					if (isInteger((rs[i]))) {
						r =new DuopathRule();
						r.setType(52);
						r.setValue(Integer.parseInt(rs[i]));
					}
				}
			
				rules.add(r);
			}
		}

	}
	
	/**
	 * The rule goes both into the list that onPause persists and into the displayed adapter.
	 */
	private void addRule(DuopathRule rule) {
		rules.add(rule);
		
		String ruleString=null;
		
		if (rule.getType()==54) {
			ruleString = Integer.toString(rule.getValue())+" Sec Pause";
		} else if (rule.getType()==52) {
			ruleString = Integer.toString(rule.getValue())+" Dtmf";
		} else if (rule.getType()==53) {
			ruleString = "Wait";
		} else if (rule.getType()==51) {
			ruleString = "Pin";
		}
		
		rulesAdapter.add(ruleString);
		rulesAdapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		
		if (v==addButton) {
			
			// A dialog still showing from an earlier press is dismissed, so dialogs do not stack.
			if (addRuleDialog!=null) {
				if (addRuleDialog.isShowing()) {
					addRuleDialog.dismiss();
				}
			}
			
			String[] items = {"Add Pause","Add Wait","Add Number","Pin"};
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			LayoutInflater inflater = getLayoutInflater();
			View dialog = inflater.inflate(R.layout.dialog_list_layout, null);
			builder.setView(dialog);
			
			builder.setTitle("Add Rules");
			ListView dialogListView = (ListView) dialog.findViewById(R.id.listView1);
			dialogListView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,items));
			dialogListView.setOnItemClickListener(new RuleItemClickListener(this));
			addRuleDialog = builder.create();
			addRuleDialog.show();
		}
		
	}
	
}
