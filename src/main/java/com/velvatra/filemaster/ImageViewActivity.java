package com.velvatra.filemaster;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.velvatra.common.MenuInfo;
import com.velvatra.common.OFile;
import com.velvatra.common.ResourceManager;
import com.velvatra.common.Util;

/**
 * Shows the picture at extra "id" of the list in extra "data" (or, without it, of the static
 * paths the folder view fills) and swipes through the list. "issafeboxfile" marks a decrypted
 * safe-box copy: it can't be deleted or shared from here.
 */
public class ImageViewActivity extends SherlockActivity {

	public static List<OFile> paths = new ArrayList<OFile>();

	private List<OFile> list;
	private boolean isSafeBoxFile;
	private ViewPager pager;
	private ImagePagerAdapter adapter;
	// Quarter turns clockwise per picture path, kept while swiping.
	private final HashMap<String, Integer> turns = new HashMap<String, Integer>();

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_imageview);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		Intent intent = getIntent();
		Serializable data = intent.getSerializableExtra("data");
		list = new ArrayList<OFile>(data != null ? (List<OFile>) data : paths);
		isSafeBoxFile = intent.getBooleanExtra("issafeboxfile", false);
		int id = intent.getIntExtra("id", 0);
		pager = (ViewPager) findViewById(R.id.image_pager);
		adapter = new ImagePagerAdapter();
		pager.setAdapter(adapter);
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				updateTitle();
			}
		});
		if (id >= 0 && id < list.size()) {
			pager.setCurrentItem(id, false);
		}
		updateTitle();
	}

	private void updateTitle() {
		if (list.isEmpty()) {
			setTitle("");
		} else {
			int i = pager.getCurrentItem();
			setTitle(list.get(i).name + " (" + (i + 1) + "/" + list.size() + ")");
		}
	}

	private int turns(OFile f) {
		Integer t = turns.get(f.path);
		return t == null ? 0 : t;
	}

	private OFile current() {
		return list.isEmpty() ? null : list.get(pager.getCurrentItem());
	}

	// Decodes path at about screen size, turned by quarter turns clockwise; null when unreadable.
	private Bitmap decode(String path, int quarter) {
		if (!new File(path).isFile()) {
			return null;
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		if (opts.outWidth <= 0 || opts.outHeight <= 0) {
			return null;
		}
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int max = Math.max(Math.max(dm.widthPixels, dm.heightPixels), 1024);
		int sample = 1;
		while (Math.max(opts.outWidth, opts.outHeight) / sample > max) {
			sample *= 2;
		}
		opts = new BitmapFactory.Options();
		opts.inSampleSize = sample;
		Bitmap bm = BitmapFactory.decodeFile(path, opts);
		if (bm == null || quarter % 4 == 0) {
			return bm;
		}
		Matrix m = new Matrix();
		m.postRotate(90 * (quarter % 4));
		return Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
	}

	private void showPage(View page, OFile f) {
		ImageView image = (ImageView) page.findViewById(R.id.image_view);
		TextView message = (TextView) page.findViewById(R.id.image_message);
		Bitmap bm = decode(f.path, turns(f));
		image.setImageBitmap(bm);
		message.setVisibility(bm == null ? View.VISIBLE : View.GONE);
		page.setTag(f);
	}

	private class ImagePagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View page = LayoutInflater.from(ImageViewActivity.this).inflate(R.layout.imageview_page, container, false);
			showPage(page, list.get(position));
			container.addView(page);
			return page;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		// Pages whose picture left the list are rebuilt.
		@Override
		public int getItemPosition(Object object) {
			int i = list.indexOf(((View) object).getTag());
			return i == -1 ? POSITION_NONE : i;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (!isSafeBoxFile) {
			menu.add(0, MenuInfo.IMAGE_SHARE, 0, getString(R.string.share));
		}
		menu.add(0, MenuInfo.IMAGE_ROTATE_LEFT, 1, getString(R.string.image_rotate_left));
		menu.add(0, MenuInfo.IMAGE_ROTATE_RIGHT, 2, getString(R.string.image_rotate_right));
		if (!isSafeBoxFile) {
			menu.add(0, MenuInfo.IMAGE_DELETE, 3, getString(R.string.delete));
		}
		menu.add(0, MenuInfo.IMAGE_WALLPAPER, 4, getString(R.string.image_wallpaper));
		menu.add(0, MenuInfo.IMAGE_DETAILS, 5, getString(R.string.image_details));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final OFile f = current();
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		case MenuInfo.IMAGE_SHARE:
			if (f != null) {
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType(Util.getMIMEType(f.path));
				share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(f.path)));
				startActivity(Intent.createChooser(share, getString(R.string.system_share)));
			}
			return true;
		case MenuInfo.IMAGE_ROTATE_LEFT:
		case MenuInfo.IMAGE_ROTATE_RIGHT:
			if (f != null) {
				turns.put(f.path, (turns(f) + (item.getItemId() == MenuInfo.IMAGE_ROTATE_LEFT ? 3 : 1)) % 4);
				View page = pager.findViewWithTag(f);
				if (page != null) {
					showPage(page, f);
				}
			}
			return true;
		case MenuInfo.IMAGE_DELETE:
			if (f != null) {
				new AlertDialog.Builder(this).setTitle(getString(R.string.delete))
						.setMessage(getString(R.string.image_delete_confirm, f.name))
						.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								delete(f);
							}
						}).setNegativeButton(getString(R.string.cancel), null).create().show();
			}
			return true;
		case MenuInfo.IMAGE_WALLPAPER:
			if (f != null) {
				Bitmap bm = decode(f.path, turns(f));
				boolean ok = false;
				try {
					if (bm != null) {
						WallpaperManager.getInstance(this).setBitmap(bm);
						ok = true;
					}
				} catch (Exception e) {
				}
				Toast.makeText(this, getString(ok ? R.string.image_wallpaper_set : R.string.image_wallpaper_failed),
						Toast.LENGTH_SHORT).show();
			}
			return true;
		case MenuInfo.IMAGE_DETAILS:
			if (f != null) {
				showDetails(f);
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void delete(OFile f) {
		File file = new File(f.path);
		if (file.exists() && !file.delete()) {
			Toast.makeText(this, getString(R.string.image_delete_failed), Toast.LENGTH_SHORT).show();
			return;
		}
		Util.removefile(file);
		ResourceManager.data_ischanged = true;
		list.remove(f);
		adapter.notifyDataSetChanged();
		if (list.isEmpty()) {
			finish();
		} else {
			updateTitle();
		}
	}

	private void showDetails(OFile f) {
		File file = new File(f.path);
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(f.path, opts);
		String message = getString(R.string.image_details_text, file.getName(), file.getAbsolutePath(),
				Formatter.formatFileSize(this, file.length()),
				new SimpleDateFormat("yyyy-MM-dd HH:mm").format(file.lastModified()),
				opts.outWidth, opts.outHeight);
		new AlertDialog.Builder(this).setTitle(getString(R.string.image_details)).setMessage(message)
				.setPositiveButton(getString(R.string.ok), null).create().show();
	}
}
