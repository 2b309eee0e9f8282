package com.velvatra.safebox;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.velvatra.common.DB;
import com.velvatra.filemaster.R;

/**
 * Keeps the question and answer that let a lost password be reset. On first use it goes on to the
 * categories; when it changes an existing question it returns to where it came from.
 */
public class SafeBoxSetQuestionandAnswerActivity extends Activity {
	private EditText box_setqa_question_lab;
	private EditText box_setqa_answer_lab;
	private boolean firstuse;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.safebox_setqa);

		box_setqa_question_lab = (EditText) findViewById(R.id.box_setqa_question_lab);
		box_setqa_answer_lab = (EditText) findViewById(R.id.box_setqa_answer_lab);
		firstuse = DB.instance().queryQUESTION() == null;
		if (!firstuse)
			box_setqa_question_lab.setText(DB.instance().queryQUESTION());
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_box_setqa_next:
			String question = box_setqa_question_lab.getText().toString().trim();
			String answer = box_setqa_answer_lab.getText().toString();
			if (question.length() == 0 || answer.length() == 0) {
				Toast.makeText(this, getString(R.string.box_setqa_empty_txt), Toast.LENGTH_SHORT).show();
				return;
			}
			DB.instance().insertQUESTION(question, answer);
			if (firstuse)
				startActivity(new Intent(this, SafeBoxCategoryActivity.class));
			finish();
			break;
		default:
			break;
		}
	}
}
