// Stand-in for the sign-in screens of the cloud drive services (Dropbox, SkyDrive, Google Drive, Box,
// KuaiPan), which can't be had here: a plain screen that hands back keys. "Sign in" makes a key and a
// secret for the service named by the extra "service", records them for DriveClient and returns them
// with result code 1 (extras "key", "secret", "account"); Cancel returns RESULT_CANCELED.
package clouddrive;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.UUID;

public class DriveSignInActivity extends Activity {
	public static final String KEYS = "clouddrive_keys";
	public static final int RESULT_SIGNED_IN = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final String service = getIntent().getStringExtra("service");
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(24, 24, 24, 24);
		TextView title = new TextView(this);
		title.setText("Sign in to " + service);
		title.setTextSize(20);
		layout.addView(title);
		final EditText account = new EditText(this);
		account.setHint("Account");
		layout.addView(account);
		Button signIn = new Button(this);
		signIn.setId(android.R.id.button1);
		signIn.setText("Sign in");
		layout.addView(signIn);
		Button cancel = new Button(this);
		cancel.setId(android.R.id.button2);
		cancel.setText("Cancel");
		layout.addView(cancel);
		setContentView(layout);

		signIn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String key = UUID.randomUUID().toString(), secret = UUID.randomUUID().toString();
				getSharedPreferences(KEYS, Context.MODE_PRIVATE).edit()
						.putString(service, key + ":" + secret).commit();
				setResult(RESULT_SIGNED_IN, new Intent().putExtra("key", key).putExtra("secret", secret)
						.putExtra("account", account.getText().toString()));
				finish();
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}
}
