/*
 * Shows the safe box settings as a four-row list and acts on a tapped row by the id of its
 * MenuInfo. The adapter's getItemId returns that id, so onItemClick switches on the BOXSETTING_
 * constant and not on the row's position. Reordering the rows in onCreate therefore does not
 * change what each row does. The keyboard password is changed in a dialog that checks the old
 * password against DB before it writes the new one. The pattern row starts
 * SafeBoxSetPasswordActivity and closes this screen. The question row opens
 * SafeBoxSetQuestionandAnswerActivity over this screen, and the limit row only shows a message.
 */
package com.velvatra.safebox;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvatra.common.DB;
import com.velvatra.common.MenuInfo;
import com.velvatra.filemaster.R;

import java.util.ArrayList;

/**
 * Safe box settings: change the keyboard password, draw a new pattern, change the question and
 * answer, and how many wrong tries lock the box.
 */
public class SafeBoxSettingActivity extends SafeBoxLockedActivity implements AdapterView.OnItemClickListener {
	/**
	 * Rows in display order; the adapter reads this list directly, so it has to be filled before
	 * setAdapter is called.
	 */
	private ArrayList<MenuInfo> menuoptions = new ArrayList<MenuInfo>();
	private BaseAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, because Android rejects a window
		// feature requested after content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.safebox_setting);

		// Each MenuInfo carries its BOXSETTING_ constant as its id; onItemClick uses that id, not
		// the index in this list, to choose the action.
		menuoptions.add(new MenuInfo(MenuInfo.BOXSETTING_changekeyboardPassword, getString(R.string.box_setting_keyboardpassword), getString(R.string.box_setting_keyboardpassword_content), 0));
		menuoptions.add(new MenuInfo(MenuInfo.BOXSETTING_changegraphPassword, getString(R.string.box_setting_graphpassword), getString(R.string.box_setting_graphpassword_content), 0));
		menuoptions.add(new MenuInfo(MenuInfo.BOXSETTING_changequestionandanswer, getString(R.string.box_setting_questionandanswer), getString(R.string.box_setting_questionandanswer_content), 0));
		menuoptions.add(new MenuInfo(MenuInfo.BOXSETTING_inputpasswordmaxcount, getString(R.string.box_setting_maxcount), getString(R.string.box_setting_maxcount_content), 0));

		ListView listview = (ListView) findViewById(R.id.box_setting_listview);
		// getView inflates safebox_setting_cell only when the list gives no convertView. It sets
		// both texts every time, because a recycled cell still shows the texts of the row it held
		// before.
		adapter = new BaseAdapter() {
			public int getCount() {
				return menuoptions.size();
			}

			public Object getItem(int position) {
				return menuoptions.get(position);
			}

			public long getItemId(int position) {
				// Returning the option's id makes the id argument of onItemClick equal to the
				// row's BOXSETTING_ constant.
				return menuoptions.get(position).getId();
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null)
					convertView = LayoutInflater.from(SafeBoxSettingActivity.this).inflate(R.layout.safebox_setting_cell, parent, false);
				((TextView) convertView.findViewById(R.id.lab_title)).setText(menuoptions.get(position).title);
				((TextView) convertView.findViewById(R.id.lab_content)).setText(menuoptions.get(position).content);
				return convertView;
			}
		};
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(this);
	}

	/**
	 * Only the back button is handled; a click from any other view does nothing.
	 */
	public void onClick(View v) {
		if (v.getId() == R.id.box_btn_back)
			finish();
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The cast is needed because a switch cannot take a long; the value is always one of the
		// ids returned by getItemId above.
		switch ((int) id) {
		case MenuInfo.BOXSETTING_changekeyboardPassword:
			showchangepassworddialog();
			break;
		case MenuInfo.BOXSETTING_changegraphPassword:
			startActivity(new Intent(this, SafeBoxSetPasswordActivity.class));
			// This screen is closed after the pattern screen starts, so leaving the pattern screen
			// does not come back to the settings.
			finish();
			break;
		case MenuInfo.BOXSETTING_changequestionandanswer:
			// This screen stays open underneath. Because a question already exists, the question
			// screen only calls finish after saving, so the user returns here.
			startActivity(new Intent(this, SafeBoxSetQuestionandAnswerActivity.class));
			break;
		case MenuInfo.BOXSETTING_inputpasswordmaxcount:
			new AlertDialog.Builder(this).setTitle(getString(R.string.box_setting_maxcount))
					.setMessage(getString(R.string.box_setting_maxcount_txt)).setPositiveButton(getString(R.string.ok), null).show();
			break;
		}
	}

	/** Asks for the old keyboard password and a new one; the new one is kept only after the old one matches. */
	private void showchangepassworddialog() {
		// Inflated without a parent because the dialog holds the view. It is final so that the
		// button listener can read both fields from it.
		final View v = LayoutInflater.from(this).inflate(R.layout.safebox_changepassword_dialog, null);
		new AlertDialog.Builder(this).setTitle(getString(R.string.box_setting_keyboardpassword)).setView(v)
				.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String oldpwd = ((EditText) v.findViewById(R.id.box_oldpassword_lab)).getText().toString();
						String newpwd = ((EditText) v.findViewById(R.id.box_newpassword_lab)).getText().toString();
						// The old password is checked first, so a wrong old password is reported
						// even when the new field is empty. The old text is not trimmed, and a
						// stray space makes it fail to match. If queryPWD returns null, equals is
						// false and the error is shown.
						if (!oldpwd.equals(DB.instance().queryPWD())) {
							Toast.makeText(SafeBoxSettingActivity.this, getString(R.string.box_password_err_txt), Toast.LENGTH_SHORT).show();
						} else if (newpwd.length() == 0) {
							Toast.makeText(SafeBoxSettingActivity.this, getString(R.string.box_setting_newpassword_empty_txt), Toast.LENGTH_SHORT).show();
						} else {
							// Only reached when the old password matched and the new one is not
							// empty. The new password is not trimmed, so any spaces become part of
							// it.
							DB.instance().updataPWD(newpwd);
							Toast.makeText(SafeBoxSettingActivity.this, getString(R.string.box_setting_saved_txt), Toast.LENGTH_SHORT).show();
						}
					}
				}).setNegativeButton(getString(R.string.cancel), null).show();
	}
}
