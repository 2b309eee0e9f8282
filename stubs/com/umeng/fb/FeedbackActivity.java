// Stand-in for the feedback SDK's screen, where the user writes to the program's maker. The feedback
// server can't be had here: "Send" appends the written text to the file FILE in the app's files folder,
// which stands for that server, and closes the screen; an empty field sends nothing.
package com.umeng.fb;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class FeedbackActivity extends Activity {
	public static final String FILE = "feedback.txt";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(24, 24, 24, 24);
		final EditText message = new EditText(this);
		message.setId(android.R.id.edit);
		message.setHint("Feedback");
		layout.addView(message);
		Button send = new Button(this);
		send.setId(android.R.id.button1);
		send.setText("Send");
		layout.addView(send);
		setContentView(layout);

		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String text = message.getText().toString();
				if (text.trim().length() == 0)
					return;
				try {
					FileWriter out = new FileWriter(new File(getFilesDir(), FILE), true);
					out.write(text + "\n");
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				finish();
			}
		});
	}
}
