/*
 * The caller sets the two static fields before starting the activity. onCreate copies them once,
 * reads the whole file into data and decodes it as UTF-8. Each encoding menu item decodes the same
 * bytes again, so switching charsets never rereads the file.
 */
package com.velvatra.filemaster;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.velvatra.common.MenuInfo;

/**
 * Shows the text of the file at txt_path under txt_title; the encoding menu reads it again in
 * another charset.
 */
public class TxtActivity extends SherlockActivity {

	/**
	 * Read only in onCreate, so changing them later has no effect on an open viewer; a null path
	 * shows the missing-file note.
	 */
	public static String txt_path = null;
	public static String txt_title = null;

	// Menu ids with their charsets and labels; TXT_CODE_OTHER reads bytes as Latin-1.
	private static final int[] CODES = { MenuInfo.TXT_CODE_UTF8, MenuInfo.TXT_CODE_UNICODE,
			MenuInfo.TXT_CODE_GBK, MenuInfo.TXT_CODE_ASCII, MenuInfo.TXT_CODE_GB2312,
			MenuInfo.TXT_CODE_HZ, MenuInfo.TXT_CODE_BIG5, MenuInfo.TXT_CODE_ISO_2022_CN,
			MenuInfo.TXT_CODE_EUC_TW, MenuInfo.TXT_CODE_OTHER };
	/**
	 * Index i of CODES, CHARSETS and LABELS describes the same menu item, so the three arrays must
	 * keep the same length and order.
	 */
	private static final String[] CHARSETS = { "UTF-8", "UTF-16", "GBK", "US-ASCII", "GB2312",
			"HZ", "Big5", "ISO-2022-CN", "x-EUC-TW", "ISO-8859-1" };
	/**
	 * A null label is replaced by the localized txt_code_other string, both in the menu and in the
	 * unsupported-charset toast.
	 */
	private static final String[] LABELS = { "UTF-8", "Unicode", "GBK", "ASCII", "GB2312",
			"HZ", "BIG5", "ISO-2022-CN", "EUC-TW", null };

	private TextView content;
	/**
	 * Stays null when the file is missing or unreadable; the encoding items then do nothing.
	 */
	private byte[] data = null;
	private String path;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_txt);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		path = txt_path;
		setTitle(txt_title != null ? txt_title : "");
		content = (TextView) findViewById(R.id.txt_content);
		File file = path == null ? null : new File(path);
		if (file == null || !file.isFile()) {
			content.setText(getString(R.string.txt_file_missing));
			return;
		}
		try {
			data = readAll(file);
			show("UTF-8");
		} catch (IOException e) {
			data = null;
			content.setText(getString(R.string.txt_read_failed));
		}
	}

	private static byte[] readAll(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			// The capacity is only a starting size, capped at 1 << 20 = 1048576 bytes so a huge
			// length does not preallocate; larger files still grow the buffer, and a length over
			// the int range is capped before the cast.
			ByteArrayOutputStream out = new ByteArrayOutputStream((int) Math.min(file.length(), 1 << 20));
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	private void show(String charset) {
		// new String with a Charset replaces byte sequences it cannot decode instead of throwing,
		// so a wrong choice shows replacement characters.
		content.setText(new String(data, Charset.forName(charset)));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		SubMenu sub = menu.addSubMenu(getString(R.string.txt_encoding));
		for (int i = 0; i < CODES.length; i++) {
			// The order value i keeps the items in array order.
			sub.add(0, CODES[i], i, LABELS[i] != null ? LABELS[i] : getString(R.string.txt_code_other));
		}
		sub.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			finish();
			return true;
		}
		for (int i = 0; i < CODES.length; i++) {
			if (CODES[i] == id) {
				if (data == null) {
					return true;
				}
				// Charset.forName would throw for a charset this runtime lacks, so this check
				// turns that case into a toast naming the label.
				if (Charset.isSupported(CHARSETS[i])) {
					show(CHARSETS[i]);
				} else {
					Toast.makeText(this, getString(R.string.txt_code_unsupported, LABELS[i]),
							Toast.LENGTH_SHORT).show();
				}
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}
}
