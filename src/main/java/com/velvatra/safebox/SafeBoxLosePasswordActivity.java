/*
 * Resets a forgotten safe-box password by asking the stored security question. A correct answer
 * clears the error time, sets the count back to 9 and opens SafeBoxSetPasswordActivity. A wrong
 * answer vibrates and clears the field. The first miss records the current time and sets the count
 * to 9, and each later miss takes one off it. When the count reaches 0 the user is sent back to
 * SafeBoxPassWordActivity in a new, cleared task. The answer field's hint shows how many tries
 * remain.
 */
package com.velvatra.safebox;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.velvatra.common.DB;
import com.velvatra.filemaster.R;

import java.util.Date;

public class SafeBoxLosePasswordActivity extends Activity {

	private EditText reset_answer_lab = null;
	private TextView reset_question_txt = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.safebox_losepassword);

		reset_answer_lab = (EditText) findViewById(R.id.box_resetpassword_answer_lab);
		reset_question_txt = (TextView) findViewById(R.id.box_resetpassword_question_txt);

		reset_answer_lab.clearFocus();
		// The question text comes from the database; the answer is read back only when checked.
		reset_question_txt.setText(DB.instance().queryQUESTION());

		reset_question_txt.requestFocus();
 
		// Sets the soft input mode to always visible, so the keyboard opens with the screen.
		openKeyboard();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_box_resetpassword_next:
			checkresetinfo();
			break;
		}
	}

	private void checkresetinfo() {
		String resetanwser_String = reset_answer_lab.getText().toString();

		// Exact, case-sensitive comparison with no trimming, so a trailing space counts as wrong.
		if (resetanwser_String.equals(DB.instance().queryANSWER())) {// 答案正确

			// Resetting both values means the next run of wrong answers starts again from the
			// first-miss branch.
			DB.instance().updataERRTIME(0);
			DB.instance().updataERRCOUNT(9);

			closeKeyboard();
			startActivity(new Intent(this, SafeBoxSetPasswordActivity.class));
			finish();

		} else {

			// 震动
			Vibrator vibrator = (Vibrator) getApplication().getSystemService(Service.VIBRATOR_SERVICE);
			vibrator.vibrate(500);

			reset_answer_lab.setText("");

			// An error time of 0 marks that no wrong answer has been given since the last reset.
			if (DB.instance().queryERRTIME() == 0) {// 第一次---获取当前系统时间

				Date curDate = new Date(System.currentTimeMillis());
				long errtime = curDate.getTime();

				DB.instance().updataERRTIME(errtime);

				// A count of -1 means no row exists yet, so it is inserted instead of updated.
				if (DB.instance().queryERRCOUNT() == -1) {
					DB.instance().insertERRCOUNT(9);
				} else {
					DB.instance().updataERRCOUNT(9);
				}

				int errcount = DB.instance().queryERRCOUNT();

				reset_answer_lab.setHint(String.format(getString(R.string.box_resetpassword_anwser_wrong_count_hinttxt), errcount));

			} else if (DB.instance().queryERRTIME() > 0) {// 之后---剩余次数减一

				int errcount = DB.instance().queryERRCOUNT();

				// The guard keeps the stored count from going below 0.
				if (errcount > 0) {
					errcount--;
					DB.instance().updataERRCOUNT(errcount);
				}

				// Trace: the first miss sets 9 without subtracting, misses two to ten bring it
				// down to 0, so the tenth wrong answer leaves this screen.
				if (DB.instance().queryERRCOUNT() == 0) {
					closeKeyboard();
					Intent intent = new Intent();
					intent.setClass(this, SafeBoxPassWordActivity.class);
					// New-task plus clear-task empties the back stack, so back cannot return to
					// this screen.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
					finish();
				} else {
					reset_answer_lab.setHint(String.format(getString(R.string.box_resetpassword_anwser_wrong_count_hinttxt), errcount));
				}

			} else {
				// Reached only when the stored error time is negative; the hint then leaves out
				// the count.
				reset_answer_lab.setHint(getString(R.string.box_resetpassword_anwser_wrong_hinttxt));
			}

		}
	}

	private void openKeyboard() {
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);// 显示输入法窗口
	}

	private void closeKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// The window token is taken from the focused view, so nothing is hidden when no view has
		// focus.
		if (getCurrentFocus() != null)
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}
}
