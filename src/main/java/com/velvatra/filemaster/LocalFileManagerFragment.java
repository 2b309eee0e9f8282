/*
 * Browses one kind of local content, chosen by setFragmentType: a media or document list loaded by
 * ResourceManager, the favorites list, or a folder tree under a fixed root, shown in one of four
 * list and grid views. Data flows from refreshData, through ResourceManager or a posted message,
 * to refreshFinshed, which fills arraylist, sorts it and pushes it to every adapter; folder types
 * load through getdata, which also rebuilds the path bar. A long press starts selection mode, and
 * its menus act on dir_selected_list: copy or cut into the shared ResourceManager.copy_list for a
 * later paste, move to the recycle folder, send over Wi-Fi, or encrypt into the safe box. Worker
 * threads report back through localhandler and the inherited handler, whose callbacks refresh the
 * views and close progress dialogs. setFragmentType must run before onCreateView, because the
 * menus, sort order and root path are all chosen from frag_type.
 */
package com.velvatra.filemaster;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.umeng.analytics.MobclickAgent;
import com.velvatra.adapter.ExpandableListAdapter;
import com.velvatra.adapter.GridViewAdapter;
import com.velvatra.adapter.ListViewAdapter;
import com.velvatra.adapter.MenuAdapter;
import com.velvatra.adapter.MoreMenuAdapter;
import com.velvatra.adapter.Picture_GridViewAdapter;
import com.velvatra.cloud.CloudBox;
import com.velvatra.cloud.CloudDropbox;
import com.velvatra.cloud.CloudGoogleDrive;
import com.velvatra.cloud.CloudInterface;
import com.velvatra.cloud.CloudKuaiPan;
import com.velvatra.cloud.CloudOperationListener;
import com.velvatra.cloud.CloudSkyDrive;
import com.velvatra.common.DB;
import com.velvatra.common.EncryptInputStream;
import com.velvatra.common.Filetype;
import com.velvatra.common.FragmentType;
import com.velvatra.common.HostInfo;
import com.velvatra.common.MenuInfo;
import com.velvatra.common.OFile;
import com.velvatra.common.RecycleFile;
import com.velvatra.common.ResourceManager;
import com.velvatra.common.SafeBoxFile;
import com.velvatra.common.Util;
import com.velvatra.customview.ItemLayout;
import com.velvatra.customview.RoundProgressBar;
import com.velvatra.http.FindHostCallback;
import com.velvatra.http.WifiFileTrans;
import com.velvatra.safebox.SafeBoxGuideActivity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;

/**
 * Implements FileLoadCallback so that finished media and document loads reach loadFileSuccess, and
 * FindHostCallback so that Wi-Fi host discovery reaches hostUpdate. The fragment registers itself
 * with ResourceManager in onCreateView and removes itself in onDestroy; sendFiles sets it as the
 * host callback.
 */
@SuppressLint("HandlerLeak")
public class LocalFileManagerFragment extends CommonFragment implements
		ResourceManager.FileLoadCallback, FindHostCallback {
	/**
	 * Path bar scroller. It stays null until initview_pathlayout runs from changeCurPath, which
	 * only folder types reach, so most uses check it for null first.
	 */
	private HorizontalScrollView hs;
	/**
	 * Parent pager, which must be set through setViewPager before the path bar is built. The path
	 * bar asks it not to intercept touches while a finger is down.
	 */
	private ViewPager ViewPager_parent;
	private ItemLayout addview_layout;
	private MenuAdapter menuadapter;
	private MoreMenuAdapter moreadapter;
	/**
	 * Stop flag for the safe-box worker. It is true while idle and is set false just before the
	 * worker starts. The dialog's cancel button and ADD_BOX_SUCC set it true again. The worker
	 * checks it before each selected item, and changeFileToBox checks it before each buffer.
	 */
	private boolean isthreadcanceled = true;
	/**
	 * Receiver for the media scan, registered by showrefreshdialog. It is unregistered when the
	 * scan finishes, or in onDestroy if it is still set.
	 */
	protected ScanSdFilesReceiver scanReceiver = null;

	protected File currentDir = null; // 当前文件夹路径指向
	protected String root_path = ""; // 浏览最顶级路径指向
	private int curViewType = MenuInfo.SHOWVIEW_INIT; // 当前浏览视图模式，用于切换视图模式
	private int curSortType = MenuInfo.SORT_NAME_UP; // 当前排序方式，用于排序
	private String jumpPath = null; // 跳转路径，用于收藏定位到目录或文件
	private List<String> paths_list = new ArrayList<String>(); // 路径布局中用于存储当前路径信息
	public List<File> arraylist = new ArrayList<File>(); // 主数据列表，用于显示所有文件夹和文件列表
	/**
	 * Values have the form "position/top". For example, "12/-35" means row 12 was first, with its
	 * top 35 px above the list edge. getdata splits the value on '/' and passes both numbers to
	 * setSelectionFromTop.
	 */
	private HashMap<File, String> toTops = new HashMap<File, String>(); // 路径与文件所浏览位置对照

	protected GridView grid_dir_menu; // 目录菜单
	protected ListView more_dir_menu; // 更多按钮弹出菜单列表
	public int cur_sort_mode;
	/**
	 * Message code that delayHandler posts to itself so that folder and favorites loads finish in
	 * a later message.
	 */
	private final int MSG_LOAD_DATA = 1234;
	/**
	 * Handles the five-button bar shown in selection mode. Each position maps to a MENU_ id
	 * through menuadapter.getItemId, and every action works on dir_selected_list.
	 */
	public AdapterView.OnItemClickListener grid_dir_menuItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			int curitem = (int) menuadapter.getItemId(position);
			switch (curitem) {
			case MenuInfo.MENU_COPY: // 复制
				// copy_list is static and shared by every fragment. A new copy replaces anything
				// still waiting to be pasted, and any folder fragment can paste it.
				ResourceManager.copy_list.clear();
				for (int i = 0; i < dir_selected_list.size(); i++) {
					// Each OFile records its source as FROM_LOCAL, so the paste handler takes the
					// local worker path for the whole list.
					OFile file = new OFile(dir_selected_list.get(i));
					file.FromWhere = OFile.FROM_LOCAL;
					file.operationType = OFile.OPERATION_COPY;
					ResourceManager.copy_list.add(file);
				}

				Toast.makeText(
						getActivity(),
						getResources().getString(R.string.copyorcut_succ),
						Toast.LENGTH_SHORT).show();
				// The paste bar is shown with the new count before cancel_select empties the
				// selection.
				init_paste_info();
				cancel_select();
				break;
			case MenuInfo.MENU_CUT: // 剪切
				// A null currentDir, as in favorites and media types, passes this check; only a
				// folder known to be read-only is refused.
				if (currentDir != null && !currentDir.canWrite()) {
					Toast.makeText(
							getActivity(),
							getResources().getString(R.string.cannotwrite),
							Toast.LENGTH_SHORT).show();
				} else {
					// The toast is shown before copy_list is filled, but both happen in the same
					// call, so the order has no visible effect.
					Toast.makeText(
							getActivity(),
							getResources().getString(
									R.string.copyorcut_succ),
							Toast.LENGTH_SHORT).show();
					ResourceManager.copy_list.clear();
					for (int i = 0; i < dir_selected_list.size(); i++) {
						OFile file = new OFile(dir_selected_list.get(i));
						file.FromWhere = OFile.FROM_LOCAL;
						file.operationType = OFile.OPERATION_CUT;
						ResourceManager.copy_list.add(file);
					}
					init_paste_info();
					cancel_select();
				}
				break;
			case MenuInfo.MENU_SEND: // 发送
				sendFiles();
				break;
			case MenuInfo.MENU_DELETE: // 删除
				if (currentDir != null && !currentDir.canWrite()) {
					Toast.makeText(
							getActivity(),
							getResources().getString(R.string.cannotwrite),
							Toast.LENGTH_SHORT).show();
					return;
				}
				// The stored purchase flag defaults to 0. With 0, the selection goes to the
				// confirm dialog in showdeletedialog. Any other value moves the files to the
				// recycle folder instead.
				SharedPreferences shared = getActivity()
						.getSharedPreferences("KEY_PURCHASED",
								Context.MODE_PRIVATE);
				int isPurchased = shared.getInt("KEY_PURCHASED", 0);
				if (isPurchased == 0) {
					showdeletedialog(dir_selected_list, arraylist);
				} else {
					// Every type the fragment sets in the shown code is listed here. An unlisted
					// type falls to default and nothing is deleted.
					switch (frag_type) {
					case FragmentType.TYPE_PICTURE:
					case FragmentType.TYPE_VIDEO:
					case FragmentType.TYPE_MUSIC:
					case FragmentType.TYPE_DOCUMENT:
					case FragmentType.TYPE_SDCARD:
					case FragmentType.TYPE_SDCARD01:
					case FragmentType.TYPE_FAVORITE:
					case FragmentType.TYPE_ROOTDIR:
					case FragmentType.TYPE_INBOX:
						// recycle_list is cleared first so that only the current selection is
						// recycled.
						ResourceManager.recycle_list.clear();
						
						for (int i = 0; i < dir_selected_list.size(); i++) {
							OFile file = new OFile(dir_selected_list.get(i));
							file.FromWhere = OFile.FROM_LOCAL;
							// operationType OPERATION_CUT makes recycleLocal delete each source after copying
							// it into the recycle folder.
							file.operationType = OFile.OPERATION_CUT;
							ResourceManager.recycle_list.add(file);
						}
					
						// Every entry was given FromWhere FROM_LOCAL just above, so this only guards
						// against an empty selection.
						if (ResourceManager.recycle_list.size() > 0
								&& ResourceManager.recycle_list.get(0).FromWhere == OFile.FROM_LOCAL) {
							// startWaiting shows the busy view. The RECYCLE_SUCC case in
							// localhandler closes it once the worker has emptied recycle_list.
							startWaiting();
							recycleLocal();
						} 

						break;
					default:
						break;
					}

				}
				break;
			case MenuInfo.MENU_MORE: // 更多
				// Toggles the pop-up menu. Visibility is set before the animation starts, so
				// pop_down plays on a view that is already marked GONE.
				if (more_dir_menu.isShown()) {
					Animation animation = AnimationUtils.loadAnimation(
							getActivity(), R.anim.pop_down);
					more_dir_menu.setVisibility(View.GONE);
					more_dir_menu.startAnimation(animation);
				} else {
					Animation animation = AnimationUtils.loadAnimation(
							getActivity(), R.anim.pop_up);
					more_dir_menu.setVisibility(View.VISIBLE);
					more_dir_menu.startAnimation(animation);
				}
				break;
			}
		}
	};
	/**
	 * Handles the pop-up menu list. Its items depend on fragment type and selection state (see
	 * initview_menulayout). The purchase flag is read once, at the top, for the items that need
	 * it.
	 */
	public AdapterView.OnItemClickListener more_dir_menuItemClickListener = new AdapterView.OnItemClickListener() {

		@SuppressLint("InflateParams")
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			SharedPreferences shared = getActivity().getSharedPreferences(
					"KEY_PURCHASED", Context.MODE_PRIVATE);
			int isPurchased = shared.getInt("KEY_PURCHASED", 0);
			int curitem = (int) moreadapter.getItemId(position);
			switch (curitem) {
			case MenuInfo.MENU_ZIP: { // 压缩
				SharedPreferences userShared = PreferenceManager
						.getDefaultSharedPreferences(getActivity()
								.getApplicationContext());
				// The old-user flag defaults to true. The guide screen therefore appears only when
				// nothing is purchased and the flag was saved as false.
				boolean isOlduser = userShared.getBoolean("KEY_OLDUSER", true);
				if (isPurchased == 0 && !isOlduser) {
					Intent intent = new Intent(getActivity(),
							SafeBoxGuideActivity.class);
					startActivity(intent);
					getActivity().overridePendingTransition(
							android.R.anim.fade_in, android.R.anim.fade_out);
				} else {
					if (currentDir != null && !currentDir.canWrite()) {
						Toast.makeText(
								getActivity(),
								getResources().getString(R.string.cannotwrite),
								Toast.LENGTH_SHORT).show();
						return;
					}
					// Compression works on the whole selection and writes into currentDir.
					// zip_succ or zip_failed report the result.
					compressdialog(currentDir, dir_selected_list, arraylist);
				}
				break;
			}
			case MenuInfo.MENU_SELECTALL: // 全选
				// Selecting all switches to the array that holds MENU_UNSELECTALL, the same array
				// click shows when the selected count reaches arraylist.size().
				dir_selected_list.clear();
				dir_selected_list.addAll(arraylist);
				moreadapter.updateMenus(more_menuoptions_multi_unselectall);
				updateUI();
				break;
			case MenuInfo.MENU_UNSELECTALL: // 取消全选
				cancel_select();
				break;
			case MenuInfo.MENU_RENAME: // 重命名
				if (currentDir != null && !currentDir.canWrite()) {
					Toast.makeText(
							getActivity(),
							getResources().getString(R.string.cannotwrite),
							Toast.LENGTH_SHORT).show();
					return;
				}
				// cancel_select runs right after renamedialog returns, not when the rename
				// finishes; rename_succ refreshes the list later.
				renamedialog(dir_selected_list, arraylist);
				cancel_select();
				break;
			case MenuInfo.MENU_PROPERTY: // 属性
				if (dir_selected_list.size() > 0) {
					// Only the first selected entry is described, even in a multi-selection.
					showattribute(dir_selected_list.get(0));
				}
				break;
			case MenuInfo.MENU_OPEN: // 打开
				if (dir_selected_list.size() > 0
						&& dir_selected_list.get(0).isDirectory()) {
					// Favorites have no folder of their own, so a favorite folder opens through
					// HomeActivity.jumpToPath. Other types open the folder in place. A file is
					// handed to the system with a MIME type taken from its name.
					if (frag_type == FragmentType.TYPE_FAVORITE) {
						HomeActivity activity = (HomeActivity) getActivity();
						activity.jumpToPath(dir_selected_list.get(0)
								.getAbsolutePath());
					} else {
						File file = dir_selected_list.get(0);
						getdata(file.getAbsolutePath());
						currentDir = file;
					}
				} else {
					try {
						Intent it = new Intent(Intent.ACTION_VIEW);
						it.setDataAndType(
								Uri.fromFile(dir_selected_list.get(0)),
								Util.getMIMEType((dir_selected_list.get(0)
										.getName())));
						startActivity(it);
						cancel_select();
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
						Toast.makeText(getActivity(),
								getString(R.string.nowaytoopen),
								Toast.LENGTH_LONG).show();
					}
				}
				break;
			case MenuInfo.MENU_OPEN_PARENTDIR: // 打开所在位置
				if (dir_selected_list.size() > 0) {
					// HomeActivity.jumpToPath receives the file's own path. A folder fragment's
					// jumpToPath opens the parent folder when that path is not a directory.
					HomeActivity activity = (HomeActivity) getActivity();
					activity.jumpToPath(dir_selected_list.get(0)
							.getAbsolutePath());
				}
				break;
			case MenuInfo.MENU_INTOFAVORITE: // 加入收藏
				for (File file : dir_selected_list) {
					// contains relies on File.equals, which compares paths, so a file already in
					// favorites is not added twice.
					if (!ResourceManager.favorite_list.contains(file))
						ResourceManager.favorite_list.add(file);
				}
				cancel_select();
				Toast.makeText(getActivity(),
						getString(R.string.intofavoritesucc), Toast.LENGTH_SHORT)
						.show();
				break;
			case MenuInfo.MENU_CANCELFAVORITE: // 取消收藏
				// The entries are removed from both the shared favorites list and the visible
				// list, so the change shows without a reload. onDestroy writes the shared list to
				// preferences.
				ResourceManager.favorite_list.removeAll(dir_selected_list);
				arraylist.removeAll(dir_selected_list);
				adapter_notify();
				cancel_select();
				break;
			case MenuInfo.MENU_SHARE: // 分享
				// A single folder in the selection cancels the whole share, and no file is shared.
				for (int i = 0; i < dir_selected_list.size(); i++) {
					if (dir_selected_list.get(i).isDirectory()) {
						Toast.makeText(getActivity(),
								getString(R.string.cannotshare),
								Toast.LENGTH_SHORT).show();
						return;
					}
				}
				call_system_share(dir_selected_list);
				cancel_select();
				break;

			case MenuInfo.MENU_MOVETOBOX: // 移入保险箱
				// Needs a nonzero purchase flag; otherwise the guide screen opens. The total size
				// is summed first so that ADD_BOX_UPDATE can turn bytes written into a percentage.
				// If getFileSize throws, the total keeps what was summed before the failure.
				if (isPurchased == 0) {
					Intent intent = new Intent(getActivity(),
							SafeBoxGuideActivity.class);
					startActivity(intent);
					getActivity().overridePendingTransition(
							android.R.anim.fade_in, android.R.anim.fade_out);
				} else {
					if (dir_selected_list.isEmpty()) {
						Toast.makeText(getActivity(),
								getString(R.string.no_file_selected),
								Toast.LENGTH_SHORT).show();
						return;
					}
					isthreadcanceled = false;
					totalLength = 0;
					currentLength = 0;
					try {
						for (int i = 0; i < dir_selected_list.size(); i++) {
							totalLength = totalLength
									+ getFileSize(dir_selected_list.get(i));
						}
					} catch (Exception e) {

					}
					// The dialog sets RoundProgress and lab_message, which ADD_BOX_UPDATE writes
					// to, so it must be created before the worker can post updates.
					startmovetosafeboxLoading(getString(R.string.box_adding));
					new File(ResourceManager.BOX_PATH).mkdirs();
					// The worker encrypts each selected item in order and skips the remaining
					// items once isthreadcanceled is set. Finishing the loop, cancelled or not,
					// posts ADD_BOX_SUCC; any exception posts ADD_BOX_FAILED.
					new Thread() {
						public void run() {
							try {
								for (int i = 0; i < dir_selected_list.size(); i++) {
									if (!isthreadcanceled) {
										File file = dir_selected_list.get(i);
										// An empty parent path marks a top-level entry in the box
										// records.
										changeFileToBox(file, "");
									}
								}
								localhandler
										.sendEmptyMessage(ADD_BOX_SUCC);

							} catch (Exception e) {
								e.printStackTrace();
								localhandler
										.sendEmptyMessage(ADD_BOX_FAILED);
							}
						};
					}.start();
				}
			}
		}
	};

	/**
	 * Remembers where the list view stopped in each folder, so that getdata can return the user to
	 * the same row when the folder is opened again.
	 */
	public AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Any change of scroll state closes the pop-up menu.
			more_dir_menu.setVisibility(View.GONE);
			if (scrollState == SCROLL_STATE_IDLE) {
				int firstVisiblePos = dir_listview.getFirstVisiblePosition();
				View v = dir_listview.getChildAt(0);
				// With no visible child the offset falls back to 0.
				int top = (v == null) ? 0 : v.getTop();
				// The key is currentDir, so for favorites and media types, where it is null, all
				// positions share one null key.
				toTops.put(currentDir, firstVisiblePos + "/" + top);
			}
		}

		@Override
		public void onScroll(AbsListView absListView, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

		}
	};

	/**
	 * Returns false, so the expandable list still runs its own child-click handling after the file
	 * is handled.
	 */
	public ExpandableListView.OnChildClickListener childClickListener = new ExpandableListView.OnChildClickListener() {
		@Override
		public boolean onChildClick(ExpandableListView parent, View v,
				int groupPosition, int childPosition, long id) {
			File file = expandableadapter.getChild(groupPosition,
					childPosition);
			click(file);
			return false;
		}
	};

	public AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			File file = arraylist.get(position);
			click(file);
		}
	};
	/**
	 * Rows of the expandable list carry their group and child indexes as view tags under the two
	 * view ids. A child index of -1 marks a group header, which consumes the press without
	 * selecting anything. In selection mode the listener returns false, so the long press falls
	 * through to normal handling.
	 */
	private AdapterView.OnItemLongClickListener expandlongListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View v,
				int position, long id) {
			if (!dir_isselected) {
				int groupId = (Integer) (v.getTag(R.id.dir_expandablelistview));
				int childId = (Integer) (v.getTag(R.id.dir_gridview));
				if (childId != -1) {
					File file = expandableadapter.getChild(groupId, childId);
					longclick(file);
				}
				return true;
			}
			return false;
		}
	};
	/**
	 * Positions index arraylist directly, which matches the list, grid and picture grid adapters
	 * that read the same list.
	 */
	public AdapterView.OnItemLongClickListener longListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			if (!dir_isselected) {
				File file = arraylist.get(position);
				longclick(file);
				return true;
			}
			return false;
		}
	};

	protected LinearLayout pasteLayout;
	protected LinearLayout clearLayout;
	protected TextView paste_textview;

	protected ListView dir_listview; // 目录内容列表
	protected GridView dir_gridview; // 目录内容网格
	protected GridView picture_gridview; // 图片网格
	protected ExpandableListView dir_expandablelistview; // 目录内容可展开列表
	protected RelativeLayout pastinfo_layout; // 副本信息（拷贝或剪切后出现）
	protected LinearLayout empty_layout; // 空视图提示

	protected GridViewAdapter gridadapter; // 网格视图适配器
	protected ListViewAdapter listadapter; // 列表视图适配器
	private ExpandableListAdapter expandableadapter; // 可展开列表视图适配器
	private Picture_GridViewAdapter picture_adapter; // 图片网格视图适配器

	protected MenuInfo[] menuoptions; // 操作菜单数据
	protected MenuInfo[] more_menuoptions_single; // 文件操作菜单数据(单选)
	protected MenuInfo[] more_menuoptions_multi_unselectall; // 文件操作菜单数据(多选状态未全选)
	protected MenuInfo[] more_menuoptions_multi_selectall; // 文件操作菜单数据(多选状态全选)

	public List<File> dir_selected_list = new ArrayList<File>(); // 已选择文件列表
	public boolean dir_isselected = false; // 已选择状态标记
	/**
	 * Run flag for the SMB copy loop. pasteFromSMB sets it true when it starts. The dialog's
	 * cancel listener and paste_fail set it false, which stops the loop after the current buffer.
	 */
	private boolean isrunning=false;

	// 移动到保险箱进度条
	private RoundProgressBar RoundProgress = null;
	/**
	 * Built once in onCreateView and shown by sendFiles.
	 */
	private Dialog dialog_select_server = null;
	private WifiListAdapter listAdapter = null;
	private LinearLayout waiting_layout = null;
	/**
	 * Snapshot of the WifiFileTrans.hostArray values, refilled by sendFiles and hostUpdate. Row
	 * positions in the picker index into it.
	 */
	private ArrayList<HostInfo> hostList = new ArrayList<HostInfo>();
	/**
	 * Hosts ticked in the picker. A row tap or a checkbox tap toggles a host, and the list is
	 * cleared after a send or a cancel. contains and remove rely on HostInfo equality.
	 */
	private ArrayList<HostInfo> selectHosts = new ArrayList<HostInfo>();

	/**
	 * Message codes for localhandler. The safe-box and recycle workers post them from background
	 * threads, so the view work runs on the handler's thread.
	 */
	protected final int ADD_BOX_UPDATE = 0;
	protected final int ADD_BOX_SUCC = 1;
	protected final int ADD_BOX_FAILED = 2;
	protected final int RECYCLE_SUCC = 3;

	protected Handler localhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case ADD_BOX_UPDATE:
				// A zero total skips the percentage and leaves progress at its old value. Example:
				// 1024 of 4096 bytes written gives (1024 / 4096.0) * 100 = 25, shown as "25%".
				if (totalLength != 0) {
					progress = (int) ((currentLength / (double) totalLength) * 100);
					lab_message.setText(progress + "%");
				}
				RoundProgress.setProgress(progress);
				break;
			case ADD_BOX_SUCC:
				// Items moved before a failure have already been deleted from disk, so the list
				// goes through clear_noexistdata in both the success and the failure case.
				Util.clear_noexistdata(arraylist);
				updateUI();
				cancel_select();
				isthreadcanceled = true;
				stopmovetosafeboxLoading();
				break;
			case ADD_BOX_FAILED:
				Util.clear_noexistdata(arraylist);
				updateUI();
				stopmovetosafeboxLoading();
				cancel_select();
				showErrorDialog(getString(R.string.box_addboxfailed_txt));
				break;
			case RECYCLE_SUCC:
				// update(true) reloads the folder, or re-notifies the adapters, and closes the
				// loading dialogs. stopWaiting is still called because recycling started with
				// startWaiting.
				LocalFileManagerFragment.this.update(true);
				LocalFileManagerFragment.this.cancel_select();
				LocalFileManagerFragment.this.stopWaiting();
				Toast.makeText(getActivity(), getString(R.string.intorecyclebin), Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	@Override
	public void setFragmentType(int type) {
		// Each browse type gets its own root. TYPE_FAVORITE (favorites) has no folder, so currentDir
		// stays null.
		frag_type = type;
		// External storage roots come from ResourceManager.ExternalStoragepaths: index 0 for the
		// first card and index 1 for the second. Media and document types leave currentDir and
		// root_path unchanged.
		if (frag_type == FragmentType.TYPE_SDCARD) {
			root_path = ResourceManager.ExternalStoragepaths.get(0);
			currentDir = new File(root_path);
		} else if (frag_type == FragmentType.TYPE_SDCARD01) {
			root_path = ResourceManager.ExternalStoragepaths.get(1);
			currentDir = new File(root_path);
		} else if (frag_type == FragmentType.TYPE_FAVORITE) {
			currentDir = null;
		} else if (frag_type == FragmentType.TYPE_ROOTDIR) {
			root_path = "/";
			currentDir = new File(root_path);
		}else if (frag_type == FragmentType.TYPE_INBOX) {
			root_path = ResourceManager.DOWNLOAD_PATH;
			currentDir = new File(root_path);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Views are built in a fixed order: content views, then the paste bar, whose init reads hs
		// while it is still null, then the menus, which depend on frag_type, then sort and view
		// mode. Data is requested only after all of these exist.
		rootView = inflater.inflate(R.layout.local_file, container, false);
		initview_mainlayout(rootView);
		initview_pastelayout(rootView);
		initview_menulayout(rootView);
		switchSortType();
		switchViewType();

		// The callback is registered before loading, so a TYPE_DOCUMENT load that is not finished yet
		// still reaches loadFileSuccess later.
		ResourceManager.instance().addCallbackObject(this);
		// Other types always load. A document list that is not loaded yet is started later by
		// onPageSelected.
		if ((frag_type == FragmentType.TYPE_DOCUMENT && ResourceManager
				.instance().isDocumentLoaded())
				|| frag_type != FragmentType.TYPE_DOCUMENT) {
			refreshData(false);
		}

		// The server picker is built once here and reused for every send. Its rows are backed by
		// hostList and selectHosts.
		listAdapter = new WifiListAdapter();
		View window = inflater.inflate(R.layout.dialog_selectserver, null);
		ListView listView = (ListView) window.findViewById(R.id.server_list);
		waiting_layout = (LinearLayout) window
				.findViewById(R.id.waiting_layout);

		listView.setAdapter(listAdapter);
		dialog_select_server = new AlertDialog.Builder(getActivity())
				.setTitle(getString(R.string.serverlist)).setView(window)
				.setPositiveButton(getString(R.string.sendto),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog_select_server.dismiss();
								if (selectHosts == null || selectHosts.size() <= 0) {
									Toast.makeText(
											getActivity(),
											getString(R.string.no_person_selected),
											Toast.LENGTH_SHORT).show();
									return;
								}
								
								// Records the transfer as an analytics event before the hosts are
								// handed over.
								MobclickAgent.onEvent(getActivity(), "TRANS_COUNT");
								// FileTransferActivity opens only when wifiTrans.selectHost
								// accepts the chosen hosts. The host choice and the file selection
								// are cleared either way.
								if (ResourceManager.wifiTrans.selectHost(selectHosts)) {
									getActivity().startActivityForResult(
											new Intent(getActivity(),
													FileTransferActivity.class),
											ResourceManager.JUMP_REQUEST_CODE);
								}
								selectHosts.clear();
								cancel_select();
							}
						})
				.setNegativeButton(getString(R.string.cancel),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								selectHosts.clear();
								dialog_select_server.dismiss();
							}
						}).create();
		// Outside touches do not dismiss the picker, so a stray tap does not lose the ticked
		// hosts.
		dialog_select_server.setCanceledOnTouchOutside(false);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A row tap toggles the host the same way the row's checkbox does, then redraws
				// the checkboxes.
				HostInfo hostInfo = hostList.get(position);
				if (selectHosts.contains(hostInfo)) {
					selectHosts.remove(hostInfo);
				} else {
					selectHosts.add(hostInfo);
				}

				listAdapter.notifyDataSetChanged();
			}
		});

		return rootView;
	}

	@Override
	public void onDestroy() {
		// Favorites are written to the "favorite" preferences after the old entries are cleared,
		// keyed by list index, so removed favorites do not linger. For example, two favorites are
		// saved under "0" and "1".
		if (frag_type == FragmentType.TYPE_FAVORITE) {
			SharedPreferences favoritepreference = getActivity()
					.getSharedPreferences("favorite", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = favoritepreference.edit();
			editor.clear();
			for (int i = 0; i < ResourceManager.favorite_list.size(); i++) {
				editor.putString("" + i, ResourceManager.favorite_list.get(i)
						.getAbsolutePath());
			}
			editor.commit();
		}
		// Unregisters a scan receiver that never saw the scan finish.
		if (scanReceiver != null) {
			getActivity().unregisterReceiver(scanReceiver);
			scanReceiver = null;
		}
		// Removes this fragment from ResourceManager's callbacks, so later loads no longer call
		// loadFileSuccess here.
		ResourceManager.instance().delCallbackObject(this);
		super.onDestroy();
	}

	public void setViewPager(ViewPager mViewPager) {
		ViewPager_parent = mViewPager;
	}

	@SuppressLint("ClickableViewAccessibility")
	private void initview_pathlayout(View view) {
		// Called from changeCurPath after every folder change, so the listeners below are bound
		// again each time.
		hs = (HorizontalScrollView) view.findViewById(R.id.hs);
		addview_layout = (ItemLayout) view.findViewById(R.id.addview_layout);
		addview_layout.initViewPager(ViewPager_parent);
		hs.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The pager is held off only while the finger is down, which lets the bar scroll
				// sideways without flipping pages.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					ViewPager_parent.requestDisallowInterceptTouchEvent(true);
					break;
				case MotionEvent.ACTION_UP:
					ViewPager_parent.requestDisallowInterceptTouchEvent(false);
					break;
				}

				return false;
			}
		});

		// The paste bar and the path bar share the same space, so only one of them is visible at a
		// time.
		if (pastinfo_layout.isShown()) {
			hs.setVisibility(View.GONE);
		} else {
			hs.setVisibility(View.VISIBLE);
		}
		addview_layout.updatalayout(paths_list);
		addview_layout.setItemClickListener(new ItemLayout.ItemClickListener() {

			@Override
			public void ItemClick(View v, int position) {
				// A click rebuilds the path from the type's root plus crumbs 1 to position,
				// because crumb 0 is the root label. Example: TYPE_SDCARD with root "/r" and
				// crumbs ["label ", "DCIM", "Camera"]; a click on position 1 gives "/r/DCIM".
				String path = "";
				switch (frag_type) {
				case FragmentType.TYPE_SDCARD:
					path = ResourceManager.ExternalStoragepaths.get(0);
					break;
				case FragmentType.TYPE_SDCARD01:
					path = ResourceManager.ExternalStoragepaths.get(1);
					break;
				case FragmentType.TYPE_ROOTDIR:
					path = "";
					break;
				case FragmentType.TYPE_INBOX:
					path = ResourceManager.DOWNLOAD_PATH;
					break;
				}
				// Example for TYPE_ROOTDIR with crumbs [label, "storage", "emulated"]: position 2
				// gives "" + "/storage" + "/emulated" = "/storage/emulated".
				for (int i = 1; i < position + 1; i++) {
					path = path + "/" + paths_list.get(i);
				}
				// For TYPE_ROOTDIR the root is "", so a click on the first crumb would give an empty
				// path and is mapped to "/".
				if (frag_type == FragmentType.TYPE_ROOTDIR
						&& path.equals("")) {
					path = "/";
				}
				getdata(path);
				currentDir = new File(path);
			}
		});
		// Scrolls the bar so the deepest crumb is in view.
		scrolltoend();
	}

	private void initview_mainlayout(View view) {
		// All four content views are set up at once, and switchViewType later shows one of them.
		// Each adapter is given this fragment. The image loader pauses loading while the user
		// drags but not during a fling.
		empty_layout = (LinearLayout) view.findViewById(R.id.empty_layout);

		dir_gridview = (GridView) view.findViewById(R.id.dir_gridview);
		gridadapter = new GridViewAdapter(getActivity(), this);
		dir_gridview.setAdapter(gridadapter);
		dir_gridview.setOnItemClickListener(clickListener);
		dir_gridview.setOnItemLongClickListener(longListener);
		dir_gridview.setOnScrollListener(new PauseOnScrollListener(ImageLoader
				.getInstance(), true, false));

		dir_listview = (ListView) view.findViewById(R.id.dir_listview);
		listadapter = new ListViewAdapter(getActivity(), this);
		dir_listview.setAdapter(listadapter);
		dir_listview.setOnItemClickListener(clickListener);
		dir_listview.setOnItemLongClickListener(longListener);
		// Only the list view also gets scrollListener, so scroll positions are remembered in list
		// mode alone.
		dir_listview.setOnScrollListener(new PauseOnScrollListener(ImageLoader
				.getInstance(), true, false, scrollListener));

		dir_expandablelistview = (ExpandableListView) view
				.findViewById(R.id.dir_expandablelistview);
		expandableadapter = new ExpandableListAdapter(getActivity(), this);
		dir_expandablelistview.setGroupIndicator(null);
		dir_expandablelistview.setAdapter(expandableadapter);
		// The expandable list reports group and child indexes instead of flat positions, so it
		// uses its own child and long-click listeners.
		dir_expandablelistview.setOnChildClickListener(childClickListener);
		dir_expandablelistview.setOnItemLongClickListener(expandlongListener);
		dir_expandablelistview
				.setOnScrollListener(new PauseOnScrollListener(ImageLoader
						.getInstance(), true, false));

		picture_gridview = (GridView) view.findViewById(R.id.album_grideview);
		picture_adapter = new Picture_GridViewAdapter(getActivity(), this);
		picture_gridview.setAdapter(picture_adapter);
		picture_gridview.setOnItemClickListener(clickListener);
		picture_gridview.setOnItemLongClickListener(longListener);
		picture_gridview.setOnScrollListener(new PauseOnScrollListener(
				ImageLoader.getInstance(), true, false));
	}

	private void initview_pastelayout(View view) {
		pastinfo_layout = (RelativeLayout) view
				.findViewById(R.id.pastinfo_layout);
		paste_textview = (TextView) view.findViewById(R.id.paste_textview);

		clearLayout = (LinearLayout) view.findViewById(R.id.clearLayout);
		// Clearing drops the shared copy list for every fragment, not just this one.
		clearLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ResourceManager.copy_list.clear();
				pastinfo_layout.setVisibility(View.GONE);
				hs.setVisibility(View.VISIBLE);
			}
		});

		pasteLayout = (LinearLayout) view.findViewById(R.id.pasteLayout);
		pasteLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Pasting needs a writable target folder, and an empty copy list is ignored.
				if (currentDir != null && !currentDir.canWrite()) {
					Toast.makeText(
							getActivity(),
							getResources().getString(R.string.cannotwrite),
							Toast.LENGTH_SHORT).show();
					return;
				} else {
					if (ResourceManager.copy_list.size() <= 0) {
						return;
					}
					// totalCount keeps the starting size so that pasteRemote can show "n/total" as
					// entries are removed. The first entry's source decides the path for the whole
					// list: a local list is copied on a worker, while a remote list, whose entries
					// must all be files, is downloaded one entry at a time.
					totalCount = ResourceManager.copy_list.size();
					if (ResourceManager.copy_list.get(0).FromWhere == OFile.FROM_LOCAL) {
						startWaiting();
						pasteLocal();
					} else {
						for (int i = 0; i < totalCount; i++) {
							if (ResourceManager.copy_list.get(i).isDirectory) {
								Toast.makeText(getActivity(),
										getString(R.string.no_support_folder),
										Toast.LENGTH_SHORT).show();
								return;
							}
						}
						startProgressDialog(getString(R.string.pasting));
						pasteRemote();
					}
				}
			}
		});

		init_paste_info();
	}

	private void initview_menulayout(View view) {
		// The bottom bar always has these five buttons, one per grid column.
		menuoptions = new MenuInfo[5];
		menuoptions[0] = new MenuInfo(MenuInfo.MENU_COPY, getActivity()
				.getResources().getString(R.string.copy),
				R.drawable.moremenu_copy);
		menuoptions[1] = new MenuInfo(MenuInfo.MENU_CUT, getActivity()
				.getResources().getString(R.string.shear),
				R.drawable.moremenu_cut);
		menuoptions[2] = new MenuInfo(MenuInfo.MENU_SEND, getActivity()
				.getResources().getString(R.string.sendto), R.drawable.send);
		menuoptions[3] = new MenuInfo(MenuInfo.MENU_DELETE, getActivity()
				.getResources().getString(R.string.delete),
				R.drawable.moremenu_delete);
		menuoptions[4] = new MenuInfo(MenuInfo.MENU_MORE, getActivity()
				.getResources().getString(R.string.more),
				R.drawable.moremenu_more);

		grid_dir_menu = (GridView) view.findViewById(R.id.grid_dir_menu);
		grid_dir_menu.setNumColumns(menuoptions.length);
		menuadapter = new MenuAdapter(getActivity(), menuoptions);
		grid_dir_menu.setAdapter(menuadapter);
		grid_dir_menu.setVisibility(View.GONE);

		grid_dir_menu.setOnItemClickListener(grid_dir_menuItemClickListener);

		// Folder types get rename, zip and add-to-favorites. Favorites swap in cancel-favorite and
		// drop rename and zip. Media and document types add open-parent-folder. In every
		// single-select array, index 1 is MENU_OPEN, because click and longclick overwrite that
		// slot to switch its label between open folder and open with.
		if (frag_type == FragmentType.TYPE_SDCARD
				|| frag_type == FragmentType.TYPE_SDCARD01
				|| frag_type == FragmentType.TYPE_ROOTDIR
				|| frag_type == FragmentType.TYPE_INBOX) {
			// 浏览状态下单选更多操作菜单
			more_menuoptions_single = new MenuInfo[8];
			more_menuoptions_single[0] = new MenuInfo(MenuInfo.MENU_MOVETOBOX,
					getActivity().getResources()
							.getString(R.string.movetobox),
					R.drawable.moremenu_movetobox);
			more_menuoptions_single[1] = new MenuInfo(MenuInfo.MENU_OPEN,
					getActivity().getResources()
							.getString(R.string.openstyle),
					R.drawable.moremenu_open);
			more_menuoptions_single[2] = new MenuInfo(MenuInfo.MENU_SELECTALL,
					getActivity().getResources()
							.getString(R.string.selectall),
					R.drawable.moremenu_selectall);
			more_menuoptions_single[3] = new MenuInfo(MenuInfo.MENU_SHARE,
					getActivity().getResources().getString(R.string.share),
					R.drawable.moremenu_share);
			more_menuoptions_single[4] = new MenuInfo(MenuInfo.MENU_RENAME,
					getActivity().getResources().getString(R.string.rename),
					R.drawable.moremenu_rename);
			more_menuoptions_single[5] = new MenuInfo(MenuInfo.MENU_ZIP,
					getActivity().getResources()
							.getString(R.string.zip),
					R.drawable.moremenu_zip);
			more_menuoptions_single[6] = new MenuInfo(MenuInfo.MENU_PROPERTY,
					getActivity().getResources().getString(
							R.string.attribute),
					R.drawable.moremenu_property);
			more_menuoptions_single[7] = new MenuInfo(
					MenuInfo.MENU_INTOFAVORITE, getActivity().getResources()
							.getString(R.string.intofavorite),
					R.drawable.moremenu_intofavorite);


			// click shows this array when every item is selected, so it carries MENU_UNSELECTALL.
			more_menuoptions_multi_unselectall = new MenuInfo[5];
			more_menuoptions_multi_unselectall[0] = new MenuInfo(
					MenuInfo.MENU_MOVETOBOX, getActivity().getResources()
							.getString(R.string.movetobox),
					R.drawable.moremenu_movetobox);
			more_menuoptions_multi_unselectall[1] = new MenuInfo(
					MenuInfo.MENU_UNSELECTALL, getActivity().getResources()
							.getString(R.string.cancelselectall),
					R.drawable.moremenu_unselectall);
			more_menuoptions_multi_unselectall[2] = new MenuInfo(
					MenuInfo.MENU_SHARE, getActivity().getResources().getString(
							R.string.share), R.drawable.moremenu_share);
			more_menuoptions_multi_unselectall[3] = new MenuInfo(
					MenuInfo.MENU_ZIP, getActivity().getResources()
							.getString(R.string.zip),
					R.drawable.moremenu_zip);
			more_menuoptions_multi_unselectall[4] = new MenuInfo(
					MenuInfo.MENU_INTOFAVORITE, getActivity().getResources()
							.getString(R.string.intofavorite),
					R.drawable.moremenu_intofavorite);

			// click shows this array while only some items of a multi-selection are selected, so
			// it carries MENU_SELECTALL.
			more_menuoptions_multi_selectall = new MenuInfo[5];
			more_menuoptions_multi_selectall[0] = new MenuInfo(
					MenuInfo.MENU_MOVETOBOX, getActivity().getResources()
							.getString(R.string.movetobox),
					R.drawable.moremenu_movetobox);
			more_menuoptions_multi_selectall[1] = new MenuInfo(
					MenuInfo.MENU_SELECTALL, getActivity().getResources()
							.getString(R.string.selectall),
					R.drawable.moremenu_selectall);
			more_menuoptions_multi_selectall[2] = new MenuInfo(MenuInfo.MENU_SHARE,
					getActivity().getResources().getString(R.string.share),
					R.drawable.moremenu_share);
			more_menuoptions_multi_selectall[3] = new MenuInfo(
					MenuInfo.MENU_ZIP, getActivity().getResources()
							.getString(R.string.zip),
					R.drawable.moremenu_zip);
			more_menuoptions_multi_selectall[4] = new MenuInfo(
					MenuInfo.MENU_INTOFAVORITE, getActivity().getResources()
							.getString(R.string.intofavorite),
					R.drawable.moremenu_intofavorite);
		} else if (frag_type == FragmentType.TYPE_FAVORITE) {
			// 收藏
			more_menuoptions_single = new MenuInfo[6];
			more_menuoptions_single[0] = new MenuInfo(MenuInfo.MENU_MOVETOBOX,
					getActivity().getResources()
							.getString(R.string.movetobox),
					R.drawable.moremenu_movetobox);
			more_menuoptions_single[1] = new MenuInfo(MenuInfo.MENU_OPEN,
					getActivity().getResources()
							.getString(R.string.openstyle),
					R.drawable.moremenu_open);
			more_menuoptions_single[2] = new MenuInfo(MenuInfo.MENU_SELECTALL,
					getActivity().getResources()
							.getString(R.string.selectall),
					R.drawable.moremenu_selectall);
			more_menuoptions_single[3] = new MenuInfo(MenuInfo.MENU_SHARE,
					getActivity().getResources().getString(R.string.share),
					R.drawable.moremenu_share);
			more_menuoptions_single[4] = new MenuInfo(MenuInfo.MENU_PROPERTY,
					getActivity().getResources().getString(
							R.string.attribute),
					R.drawable.moremenu_property);
			more_menuoptions_single[5] = new MenuInfo(MenuInfo.MENU_CANCELFAVORITE,
					getActivity().getResources().getString(
							R.string.cancelfavorite),
					R.drawable.moremenu_cancelfavorite);

			more_menuoptions_multi_unselectall = new MenuInfo[4];
			more_menuoptions_multi_unselectall[0] = new MenuInfo(
					MenuInfo.MENU_MOVETOBOX, getActivity().getResources()
							.getString(R.string.movetobox),
					R.drawable.moremenu_movetobox);
			more_menuoptions_multi_unselectall[1] = new MenuInfo(
					MenuInfo.MENU_UNSELECTALL, getActivity().getResources()
							.getString(R.string.cancelselectall),
					R.drawable.moremenu_unselectall);
			more_menuoptions_multi_unselectall[2] = new MenuInfo(
					MenuInfo.MENU_SHARE, getActivity().getResources().getString(
							R.string.share), R.drawable.moremenu_share);
			more_menuoptions_multi_unselectall[3] = new MenuInfo(
					MenuInfo.MENU_CANCELFAVORITE, getActivity().getResources()
							.getString(R.string.cancelfavorite),
					R.drawable.moremenu_cancelfavorite);

			more_menuoptions_multi_selectall = new MenuInfo[4];
			more_menuoptions_multi_selectall[0] = new MenuInfo(
					MenuInfo.MENU_MOVETOBOX, getActivity().getResources()
							.getString(R.string.movetobox),
					R.drawable.moremenu_movetobox);
			more_menuoptions_multi_selectall[1] = new MenuInfo(
					MenuInfo.MENU_SELECTALL, getActivity().getResources()
							.getString(R.string.selectall),
					R.drawable.moremenu_selectall);
			more_menuoptions_multi_selectall[2] = new MenuInfo(
					MenuInfo.MENU_SHARE, getActivity().getResources().getString(
							R.string.share), R.drawable.moremenu_share);
			more_menuoptions_multi_selectall[3] = new MenuInfo(
					MenuInfo.MENU_CANCELFAVORITE, getActivity().getResources()
							.getString(R.string.cancelfavorite),
					R.drawable.moremenu_cancelfavorite);

		} else {
			// 其他
			more_menuoptions_single = new MenuInfo[7];
			more_menuoptions_single[0] = new MenuInfo(MenuInfo.MENU_MOVETOBOX,
					getActivity().getResources()
							.getString(R.string.movetobox),
					R.drawable.moremenu_movetobox);
			more_menuoptions_single[1] = new MenuInfo(MenuInfo.MENU_OPEN,
					getActivity().getResources()
							.getString(R.string.openstyle),
					R.drawable.moremenu_open);
			more_menuoptions_single[2] = new MenuInfo(MenuInfo.MENU_SELECTALL,
					getActivity().getResources()
							.getString(R.string.selectall),
					R.drawable.moremenu_selectall);
			more_menuoptions_single[3] = new MenuInfo(MenuInfo.MENU_SHARE,
					getActivity().getResources().getString(R.string.share),
					R.drawable.moremenu_share);
			more_menuoptions_single[4] = new MenuInfo(MenuInfo.MENU_PROPERTY,
					getActivity().getResources().getString(
							R.string.attribute),
					R.drawable.moremenu_property);
			more_menuoptions_single[5] = new MenuInfo(
					MenuInfo.MENU_OPEN_PARENTDIR, getActivity().getResources()
							.getString(R.string.intofileparent),
					R.drawable.moremenu_file_position);
			more_menuoptions_single[6] = new MenuInfo(MenuInfo.MENU_INTOFAVORITE,
					getActivity().getResources().getString(
							R.string.intofavorite),
					R.drawable.moremenu_intofavorite);
			more_menuoptions_multi_unselectall = new MenuInfo[4];
			more_menuoptions_multi_unselectall[0] = new MenuInfo(
					MenuInfo.MENU_MOVETOBOX, getActivity().getResources()
							.getString(R.string.movetobox),
					R.drawable.moremenu_movetobox);
			more_menuoptions_multi_unselectall[1] = new MenuInfo(
					MenuInfo.MENU_UNSELECTALL, getActivity().getResources()
							.getString(R.string.cancelselectall),
					R.drawable.moremenu_unselectall);
			more_menuoptions_multi_unselectall[2] = new MenuInfo(
					MenuInfo.MENU_SHARE, getActivity().getResources().getString(
							R.string.share), R.drawable.moremenu_share);
			more_menuoptions_multi_unselectall[3] = new MenuInfo(
					MenuInfo.MENU_INTOFAVORITE, getActivity().getResources()
							.getString(R.string.intofavorite),
					R.drawable.moremenu_intofavorite);

			more_menuoptions_multi_selectall = new MenuInfo[4];
			more_menuoptions_multi_selectall[0] = new MenuInfo(
					MenuInfo.MENU_MOVETOBOX, getActivity().getResources()
							.getString(R.string.movetobox),
					R.drawable.moremenu_movetobox);
			more_menuoptions_multi_selectall[1] = new MenuInfo(
					MenuInfo.MENU_SELECTALL, getActivity().getResources()
							.getString(R.string.selectall),
					R.drawable.moremenu_selectall);
			more_menuoptions_multi_selectall[2] = new MenuInfo(
					MenuInfo.MENU_SHARE, getActivity().getResources().getString(
							R.string.share), R.drawable.moremenu_share);
			more_menuoptions_multi_selectall[3] = new MenuInfo(
					MenuInfo.MENU_INTOFAVORITE, getActivity().getResources()
							.getString(R.string.intofavorite),
					R.drawable.moremenu_intofavorite);
		}

		// The pop-up starts with the single-select array; click and longclick swap arrays as the
		// selection changes.
		more_dir_menu = (ListView) view.findViewById(R.id.more_dir_menu);
		moreadapter = new MoreMenuAdapter(getActivity(),
				more_menuoptions_single);
		more_dir_menu.setAdapter(moreadapter);
		more_dir_menu.setVisibility(View.GONE);

		more_dir_menu.setOnItemClickListener(more_dir_menuItemClickListener);

	}

	/**
	 * 获取数据集并设置适配器
	 */
	protected void refreshData(boolean forceReload) {
		startWaiting();

		// Media and document types only ask ResourceManager to load here. arraylist is filled when
		// loadFileSuccess runs refreshFinshed for the matching type, and forceReload is passed on
		// to the loader. Folder and favorites types post MSG_LOAD_DATA with no delay, so
		// refreshFinshed runs in a later message, after the current call, such as onCreateView,
		// has returned.
		switch (frag_type) {
		case FragmentType.TYPE_PICTURE:
			ResourceManager.instance().getPicturefile(getActivity(),
					forceReload);
			break;
		case FragmentType.TYPE_VIDEO:
			ResourceManager.instance().getVideofile(getActivity(), forceReload);
			break;
		case FragmentType.TYPE_MUSIC:
			ResourceManager.instance().getMusicfile(getActivity(), forceReload);
			break;
		case FragmentType.TYPE_DOCUMENT:
			ResourceManager.instance().readFile(forceReload,false);
			break;
		case FragmentType.TYPE_SDCARD:
		case FragmentType.TYPE_SDCARD01:
		case FragmentType.TYPE_FAVORITE:
		case FragmentType.TYPE_ROOTDIR:
		case FragmentType.TYPE_INBOX:
			delayHandler.sendEmptyMessageDelayed(MSG_LOAD_DATA, 0);
			break;
		}
	}

	/**
	 * Created on the thread that constructs the fragment; its only job is to run refreshFinshed
	 * for MSG_LOAD_DATA.
	 */
	private final Handler delayHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_LOAD_DATA:
				refreshFinshed();
				break;
			}
		};
	};

	@Override
	protected void refreshFinshed() {
		// Pairs with the startWaiting call in refreshData.
		stopWaiting();
		arraylist.clear();

		// Media, document and favorites types copy their shared list. Folder types instead reload
		// a folder through jumpToPath or changeCurPath, which refill arraylist themselves.
		switch (frag_type) {
		case FragmentType.TYPE_PICTURE:
			arraylist.addAll(ResourceManager.picture_list);
			break;
		case FragmentType.TYPE_VIDEO:
			arraylist.addAll(ResourceManager.video_list);
			break;
		case FragmentType.TYPE_MUSIC:
			arraylist.addAll(ResourceManager.music_list);
			break;
		case FragmentType.TYPE_DOCUMENT:
			arraylist.addAll(ResourceManager.document_list);
			break;
		case FragmentType.TYPE_SDCARD:
		case FragmentType.TYPE_SDCARD01:
		case FragmentType.TYPE_ROOTDIR:
		case FragmentType.TYPE_INBOX:
			// A pending jumpPath takes priority over currentDir and is cleared after one use.
			if (jumpPath != null && jumpPath.length() > 0) {
				jumpToPath(jumpPath);
				jumpPath = null;
			} else if (currentDir != null) {
				changeCurPath(currentDir.getAbsolutePath());
			}
			break;
		case FragmentType.TYPE_FAVORITE:
			arraylist.addAll(ResourceManager.favorite_list);
			break;
		}

		Util.clear_noexistdata(arraylist);
		// Sorting by curSortType keeps the chosen order across reloads.
		sortFiles(curSortType);
		updateUI();
	}

	/**
	 * 当显示隐藏改变
	 * 
	 * @see CommonFragment#refreshWhenHideChange()
	 */
	@Override
	public void refreshWhenHideChange() {
		// Only folder and favorites types reload here, with forceReload true. getdata applies
		// displayHideFile on every folder load.
		if (frag_type == FragmentType.TYPE_SDCARD
				|| frag_type == FragmentType.TYPE_SDCARD01
				|| frag_type == FragmentType.TYPE_FAVORITE
				|| frag_type == FragmentType.TYPE_ROOTDIR
				|| frag_type == FragmentType.TYPE_INBOX) {
			refreshData(true);
		}
	}

	/**
	 * 当缩略图显示状态改变
	 * 
	 * @see com.velvatra.filemaster.CommonFragment#refreshWhenThumbChange()
	 */
	@Override
	public void refreshWhenThumbChange() {
		adapter_notify();
	}

	/**
	 * 刷新各个子视图
	 */
	protected void updateUI() {
		// Pushes arraylist to all four adapters, shown or not, so switching the view mode needs no
		// reload. Unlike adapter_notify, it leaves the empty view alone.
		listadapter.updata();
		gridadapter.updata();
		expandableadapter.changedata(arraylist);
		expandableadapter.notifyDataSetChanged();
		picture_adapter.updata();
	}

	/*****************************************************************
	 * 部分作用于文件本地化管理的方法
	 *****************************************************************/

	// 切换当前路径并刷新路径栏
	private void changeCurPath(String path) {
		// Only folder types have a path bar. For them, this sets currentDir, reloads its contents
		// and rebuilds the bar. Other types are left untouched.
		if (frag_type == FragmentType.TYPE_SDCARD
				|| frag_type == FragmentType.TYPE_SDCARD01
				|| frag_type == FragmentType.TYPE_ROOTDIR
				|| frag_type == FragmentType.TYPE_INBOX) {
			currentDir = new File(path);
			getdata(currentDir.getAbsolutePath());
			initview_pathlayout(rootView);
		}
	}

	// 移动到回收站
	protected void recycleLocal(){
		// Works through recycle_list on a worker thread, always taking entry 0 and removing it
		// once handled, so the loop ends when the list is empty. Each item is copied into
		// RECYCLE_PATH and deleted at its source for a cut. A RecycleFile that pairs the entry
		// with its new path is then stored through DB.addRecycle.
		new Thread(){
			public void run() {
				while (ResourceManager.recycle_list.size() > 0) {
					OFile oFile = ResourceManager.recycle_list.get(0);
					File srcFile = new File(oFile.path);
				
					if (!(new File(ResourceManager.RECYCLE_PATH).exists())) {
						new File(ResourceManager.RECYCLE_PATH).mkdirs();
					}
					String newpathString = ResourceManager.RECYCLE_PATH + "/" + srcFile.getName();
					// A name already present in the recycle folder gets a yyyyMMddHHmm time stamp
					// and an underscore in front. For example, "a.txt" becomes twelve digits, then
					// "_", then "a.txt".
					if (new File(newpathString).exists()){
						SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");
						String nowtime = sdf.format(System.currentTimeMillis());
						newpathString = ResourceManager.RECYCLE_PATH + "/" + nowtime +"_"+ srcFile.getName();
					}
					// Folders are copied whole with copyFolder and, for a cut, deleted with
					// deleteFileOrDirectory. Single files use copyFile, then removefile and
					// delete.
					if (srcFile.isDirectory()) {
						Util.copyFolder(srcFile.getAbsolutePath(), newpathString);
						if (oFile.operationType == OFile.OPERATION_CUT) {
							Util.deleteFileOrDirectory(srcFile.getAbsolutePath());
						}
					} else {
						Util.copyFile(srcFile.getAbsolutePath(), newpathString);
						if (oFile.operationType == OFile.OPERATION_CUT) {
							Util.removefile(srcFile);
							srcFile.delete();
						}
					}
					//添加记录到数据库
					RecycleFile Rfile = new RecycleFile(oFile,newpathString);
					DB.instance().addRecycle(Rfile);
					// The list swaps the source for its recycled copy. RECYCLE_SUCC then reloads
					// the folder through update(true), which replaces these edits.
					File newFile = new File(newpathString);
					if (arraylist.contains(newFile)) {
						arraylist.remove(newFile);
					}
					arraylist.remove(srcFile);
					arraylist.add(newFile);
					if (ResourceManager.recycle_list.size() > 0) {
						ResourceManager.recycle_list.remove(0);
					}
				}
				localhandler.sendEmptyMessage(RECYCLE_SUCC);
			};
		}.start();
	}
	
	// 移动剪切
	protected void pasteLocal() {
		// Empties copy_list on a worker, entry 0 first, copying each item into currentDir under
		// its own name. When the list is empty, it posts Paste_SUCC to the inherited handler.
		new Thread() {
			public void run() {
				while (ResourceManager.copy_list.size() > 0) {
					OFile oFile = ResourceManager.copy_list.get(0);
					File srcFile = new File(oFile.path);
					// When the source is already listed, the paste targets its own folder. Nothing
					// is copied; the entry is removed here and re-added below under the same path.
					if (arraylist.contains(srcFile)) {
						arraylist.remove(srcFile);
					} else {
						if (srcFile.isDirectory()) {
							Util.copyFolder(
									srcFile.getAbsolutePath(),
									currentDir.getAbsolutePath() + "/"
											+ srcFile.getName());
							// operationType OPERATION_CUT marks a cut, so the source is deleted only after the
							// copy has run.
							if (oFile.operationType == OFile.OPERATION_CUT) {
								Util.deleteFileOrDirectory(srcFile
										.getAbsolutePath());
							}
						} else {
							Util.copyFile(
									srcFile.getAbsolutePath(),
									currentDir.getAbsolutePath() + "/"
											+ srcFile.getName());
							if (oFile.operationType == OFile.OPERATION_CUT) {
								Util.removefile(srcFile);
								srcFile.delete();
							}
						}
					}
					// newFile is added whether or not a copy was made. Any older entry with that
					// path is removed first, so the list holds it only once.
					File newFile = new File(currentDir.getAbsolutePath() + "/"
							+ srcFile.getName());
					if (arraylist.contains(newFile)) {
						arraylist.remove(newFile);
					}
					arraylist.add(newFile);
					if (ResourceManager.copy_list.size() > 0) {
						ResourceManager.copy_list.remove(0);
					}
				}
				handler.sendEmptyMessage(Paste_SUCC);
			};
		}.start();
	}

	// 远程或者切换路径带入的拷贝
	private void pasteRemote() {
		// Starts the copy of entry 0 only. pasteFromSMB or pasteFromCloud removes each finished
		// entry and calls back here for the next one, until copy_list is empty.
		if (ResourceManager.copy_list.size() == 0) {
			return;
		}
		final OFile oFile = ResourceManager.copy_list.get(0);
		totalLength = oFile.length;
		currentLength = 0;
		// Example: totalCount 3 with 3 entries left gives "1/3"; after one entry is removed, 2
		// left gives "2/3".
		detail_message = getString(R.string.pasting_file)
				+ (totalCount - ResourceManager.copy_list.size() + 1) + "/"
				+ totalCount;
		handler.sendEmptyMessage(PROGRESS_DETAIL_UPDATE);
		// FromWhere picks the source. FROM_SMB is read through jcifs SmbFile on its own thread, 1 to 5 go
		// to the matching cloud class, and any other value stops with an error.
		if (oFile.FromWhere == OFile.FROM_SMB) {
			// 来自SMB
			new Thread() {
				public void run() {
					pasteFromSMB(oFile);
				}
			}.start();
		} else if (oFile.FromWhere == OFile.FROM_DROPBOX) {
			pasteFromCloud(CloudDropbox.instance(getActivity()), oFile);
		} else if (oFile.FromWhere == OFile.FROM_SKYDRIVE) {
			pasteFromCloud(CloudSkyDrive.instance(getActivity()), oFile);
		} else if (oFile.FromWhere == OFile.FROM_KUAIPAN) {
			pasteFromCloud(CloudKuaiPan.instance(getActivity()), oFile);
		} else if (oFile.FromWhere == OFile.FROM_GDRIVE) {
			pasteFromCloud(CloudGoogleDrive.instance(getActivity()), oFile);
		} else if (oFile.FromWhere == OFile.FROM_BOX) {
			pasteFromCloud(CloudBox.instance(getActivity()), oFile);
		} else {
			// An unknown source leaves copy_list as it is, so the paste bar keeps showing the
			// count.
			init_paste_info();
			stopProgressDialog();
			showErrorDialog(getString(R.string.unkown_error));
		}
		// The listener on the progress dialog held in mDownloadDialog is replaced for each entry.
		// Cancelling therefore acts on the source of the entry in progress: SMB stops through
		// isrunning, cloud sources through cancelCurrentOP. Each known source also drops the rest
		// of copy_list.
		mDownloadDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (oFile.FromWhere == OFile.FROM_SMB) {
					isrunning = false;
					ResourceManager.copy_list.clear();
					pastinfo_layout.setVisibility(View.GONE);
					hs.setVisibility(View.VISIBLE);
					Toast.makeText(getActivity(),getString(R.string.cancelcontrol),Toast.LENGTH_SHORT).show();
				} else if (oFile.FromWhere == OFile.FROM_DROPBOX) {
					CloudDropbox.instance(getActivity()).cancelCurrentOP();
					ResourceManager.copy_list.clear();
					pastinfo_layout.setVisibility(View.GONE);
					hs.setVisibility(View.VISIBLE);
					Toast.makeText(getActivity(),getString(R.string.cancelcontrol),Toast.LENGTH_SHORT).show();
				} else if (oFile.FromWhere == OFile.FROM_SKYDRIVE) {
					CloudSkyDrive.instance(getActivity()).cancelCurrentOP();
					ResourceManager.copy_list.clear();
					pastinfo_layout.setVisibility(View.GONE);
					hs.setVisibility(View.VISIBLE);
					Toast.makeText(getActivity(),getString(R.string.cancelcontrol),Toast.LENGTH_SHORT).show();
				} else if (oFile.FromWhere == OFile.FROM_KUAIPAN) {
					CloudKuaiPan.instance(getActivity()).cancelCurrentOP();
					ResourceManager.copy_list.clear();
					pastinfo_layout.setVisibility(View.GONE);
					hs.setVisibility(View.VISIBLE);
					Toast.makeText(getActivity(),getString(R.string.cancelcontrol),Toast.LENGTH_SHORT).show();
				} else if (oFile.FromWhere == OFile.FROM_GDRIVE) {
					CloudGoogleDrive.instance(getActivity()).cancelCurrentOP();
					ResourceManager.copy_list.clear();
					pastinfo_layout.setVisibility(View.GONE);
					hs.setVisibility(View.VISIBLE);
					Toast.makeText(getActivity(),getString(R.string.cancelcontrol),Toast.LENGTH_SHORT).show();
				} else if (oFile.FromWhere == OFile.FROM_BOX) {
					CloudBox.instance(getActivity()).cancelCurrentOP();
					ResourceManager.copy_list.clear();
					pastinfo_layout.setVisibility(View.GONE);
					hs.setVisibility(View.VISIBLE);
					Toast.makeText(getActivity(),getString(R.string.cancelcontrol),Toast.LENGTH_SHORT).show();
				}
			}
		});
		
	}

	// SMB拷贝
	private void pasteFromSMB(OFile oFile) {
		// Streams one SMB file into the current folder with 1024-byte reads, on the worker started
		// by pasteRemote. Each chunk is added to currentLength, and PROGRESS_UPDATE is posted
		// after every write.
		isrunning = true;
		MobclickAgent.onEvent(getActivity(), "SMB_DOWNLOAD");
		SmbFile fromFile = null;
		InputStream in = null;
		OutputStream out = null;
		try {
			// localTargetPath throws before any stream is opened if the name would leave the
			// current folder. The catch below then posts PASTE_FAILED.
			String targetPath = localTargetPath(oFile.name);
			fromFile = new SmbFile(oFile.path);
			in = new BufferedInputStream(new SmbFileInputStream(fromFile));
			out = new FileOutputStream(targetPath);
			byte[] buffer = new byte[1024];
			int len = in.read(buffer);
			
			while (len != -1) {
				// A cancel stops the loop after the current buffer, and the check below then skips
				// removing the entry or continuing.
				if(!isrunning){
					break;
				}
				out.write(buffer, 0, len);
				currentLength = currentLength + len;
				handler.sendEmptyMessage(PROGRESS_UPDATE);
				len = in.read(buffer);
			}
			in.close();
			out.close();
			
			// Only a run that was not cancelled pops the entry, lists the new file, deletes the
			// source on a cut (operationType OPERATION_CUT), and goes on to the next entry.
			if (isrunning) {
				if (ResourceManager.copy_list.size() > 0) {
					ResourceManager.copy_list.remove(0);
				}
				arraylist.add(new File(targetPath));
				if (oFile.operationType == OFile.OPERATION_CUT) {
					fromFile.delete();
				}
				if (ResourceManager.copy_list.size() == 0) {
					handler.sendEmptyMessage(Paste_SUCC);
				} else {
					// This call runs on the worker thread, so the next SMB entry starts another
					// new worker from here.
					pasteRemote();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// A failed read or write leaves the streams open above, so they are closed here.
			try {
				if (in != null)
					in.close();
				if (out != null)
					out.close();
			} catch (IOException e1) {
			}
			handler.sendEmptyMessage(PASTE_FAILED);
		}
	}

	// 来自云盘拷贝
	private void pasteFromCloud(final CloudInterface cloudInterface,final OFile oFile) {
		// Downloads one cloud entry to the current folder. On completion the listener removes the
		// entry, deletes the remote copy for a cut, and then either posts Paste_SUCC or moves on
		// to the next entry. A rejected target name fails before any download starts.
		final String targetPath;
		try {
			targetPath = localTargetPath(oFile.name);
		} catch (IOException e) {
			e.printStackTrace();
			handler.sendEmptyMessage(PASTE_FAILED);
			return;
		}
		cloudInterface.downloadFile(oFile.path, targetPath, new CloudOperationListener() {

			@Override
			public void onComplete() {
				if (ResourceManager.copy_list.size() > 0) {
					ResourceManager.copy_list.remove(0);

				}
				arraylist.add(new File(targetPath));
				if (oFile.operationType == OFile.OPERATION_CUT) {
					// For a cut, the next entry waits until the remote delete completes. A failed
					// delete posts PASTE_FAILED even though the local copy was made.
					cloudInterface.deleteFile(oFile.path,
							new CloudOperationListener() {

								@Override
								public void onComplete() {
									if (ResourceManager.copy_list.size() == 0) {
										handler.sendEmptyMessage(Paste_SUCC);
									} else {
										pasteRemote();
									}
								}

								@Override
								public void onError() {
									handler.sendEmptyMessage(PASTE_FAILED);
								}
							});
				} else {
					if (ResourceManager.copy_list.size() == 0) {
						handler.sendEmptyMessage(Paste_SUCC);
					} else {
						pasteRemote();
					}
				}
			}

			@Override
			public void onError() {
				handler.sendEmptyMessage(PASTE_FAILED);
			}

			@Override
			public void onProgress(long finish, long total) {
				// Cloud progress reports the downloaded byte count directly, whereas the SMB loop
				// adds up chunk sizes.
				currentLength = finish;
				handler.sendEmptyMessage(PROGRESS_UPDATE);
			}
		});
	}

	// 目标文件路径，须位于当前文件夹内
	private String localTargetPath(String name) throws IOException {
		// Both paths are canonical, so "..", "." and symbolic links are resolved before the prefix
		// test. The separator is appended so that a sibling such as "/d/abc" does not pass for
		// base "/d/ab". Example: base "/d" and name "../x" resolve to "/x", which does not start
		// with "/d/", so IOException is thrown. An empty name resolves to "/d" itself and is also
		// refused.
		File base = currentDir.getCanonicalFile();
		File target = new File(base, name).getCanonicalFile();
		String basePath = base.getPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		if (!target.getPath().startsWith(basePath)) {
			throw new IOException("Invalid file name: " + name);
		}
		// The returned path is built from the absolute folder path, not the canonical one, with
		// the name appended as given.
		return currentDir.getAbsolutePath() + "/" + name;
	}

	/**
	 * 获取文件大小
	 * 
	 * @param f
	 * @return
	 * @throws Exception
	 */
	public long getFileSize(File f) throws Exception {
		// Adds up file lengths recursively; a folder's own entry length is not counted. Example: a
		// folder holding a 10-byte file and a subfolder with a 5-byte file gives 15.
		long size = 0;
		if (f.isFile()) {
			size = f.length();
		} else {
			File flist[] = f.listFiles();
			for (int i = 0; i < flist.length; i++) {
				if (flist[i].isDirectory()) {
					size = size + getFileSize(flist[i]);
				} else {
					size = size + flist[i].length();
				}
			}
		}
		return size;
	}

	// 选择
	private void click(File file) {
		// Tap handler shared by every content view. In selection mode it toggles the file and
		// picks the pop-up menu from the new count; otherwise it opens the file or folder.
		if (dir_isselected) {
			// 已处于多选状态
			if (dir_selected_list.contains(file)) {
				dir_selected_list.remove(file);
			} else {
				dir_selected_list.add(file);
			}
			// When everything is selected, the array holding MENU_UNSELECTALL (cancel select all)
			// is shown. A partial multi-selection gets the array holding MENU_SELECTALL.
			if (dir_selected_list.size() == arraylist.size()) {
				moreadapter.updateMenus(more_menuoptions_multi_unselectall);
			} else {
				// Example with 4 items listed: going from 2 selected to 1 shows the single-select
				// menu, with index 1 relabelled for a folder or a file, and dropping to 0 leaves
				// selection mode. If only one item is listed, selecting it matches
				// arraylist.size() first, so it gets the MENU_UNSELECTALL array instead of the
				// single-select one.
				if (dir_selected_list.size() == 1) {
					if (dir_selected_list.get(0).isDirectory()) {
						more_menuoptions_single[1] = new MenuInfo(
								MenuInfo.MENU_OPEN, getActivity()
										.getResources().getString(
												R.string.openfolder),
								R.drawable.moremenu_open);
					} else {
						more_menuoptions_single[1] = new MenuInfo(
								MenuInfo.MENU_OPEN, getActivity()
										.getResources().getString(
												R.string.openstyle),
								R.drawable.moremenu_open);
					}
					moreadapter.updateMenus(more_menuoptions_single);
				} else {
					if (dir_selected_list.size() == 0) {
						cancel_select();
					} else {
						moreadapter.updateMenus(more_menuoptions_multi_selectall);
					}
				}
				
			}
			updateUI();
		} else {
			// 未处于多选状态
			if (file.isDirectory()) {
				// Favorites have no folder to browse, so a favorite folder opens through
				// HomeActivity.jumpToPath. Other types open the folder in place.
				if (frag_type == FragmentType.TYPE_FAVORITE) {
					HomeActivity activity = (HomeActivity) getActivity();
					activity.jumpToPath(file.getAbsolutePath());
				} else {
					getdata(file.getAbsolutePath());
					currentDir = file;
				}
			} else {
				// Text and XML files open in TxtActivity, which reads its path and title from the
				// static fields set just before it starts.
				if (Filetype.isTxtType(file) || Filetype.isXmlType(file)) {
					TxtActivity.txt_path = file.getAbsolutePath();
					TxtActivity.txt_title = file.getName();
					startActivity(new Intent(getActivity(), TxtActivity.class));
				} else if (Filetype.isPhotoType(file)) {
					List<OFile> pathArray = new ArrayList<OFile>();
					// Only the pictures in arraylist that getlocalpicturefilepath picks are handed
					// to the viewer.
					pathArray.addAll(Util.getlocalpicturefilepath(arraylist));
					// paths is replaced, not added to. The id given is this file's index in the
					// new list, or 0 when it is not found.
					ImageViewActivity.paths.clear();
					ImageViewActivity.paths.addAll(pathArray);
					Intent intent = new Intent();
					intent.setClass(getActivity(), ImageViewActivity.class);
					intent.putExtra("id", indexOfArray(file, pathArray));
					getActivity().startActivity(intent);
				} else if (Filetype.isZipType(file) || Filetype.isRarType(file)) {
					// Archives open the unzip dialog, unless the purchase flag is 0 and the
					// old-user flag was saved as false; in that case the guide screen opens.
					SharedPreferences shared = PreferenceManager
							.getDefaultSharedPreferences(getActivity()
									.getApplicationContext());
					boolean isOlduser = shared.getBoolean("KEY_OLDUSER", true);

					SharedPreferences shared2 = getActivity()
							.getSharedPreferences("KEY_PURCHASED",
									Context.MODE_PRIVATE);
					int isPurchased = shared2.getInt("KEY_PURCHASED", 0);
					if (isPurchased == 0 && !isOlduser) {
						Intent intent = new Intent(getActivity(),
								SafeBoxGuideActivity.class);
						startActivity(intent);
						getActivity().overridePendingTransition(
								android.R.anim.fade_in, android.R.anim.fade_out);
					} else {
						showunzipdialog(file, arraylist);
					}
				} else {
					// Any other file goes to the system with a MIME type taken from its name. If
					// no app can handle it, a long toast is shown.
					try {
						Intent it = new Intent(Intent.ACTION_VIEW);
						it.setDataAndType(Uri.fromFile(file),
								Util.getMIMEType(file.getName()));
						startActivity(it);
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
						Toast.makeText(getActivity(),
								getString(R.string.nowaytoopen),
								Toast.LENGTH_LONG).show();
					}
				}
			}
		}

	}

	private void longclick(File file) {
		// Outside selection mode, this enters it with only this file selected, shows the bottom
		// bar and hides the path bar. Inside selection mode it behaves like a tap. dir_isselected
		// is set true in both cases.
		if (!dir_isselected) {
			// 未处于多选状态
			if (file.isDirectory()) {
				more_menuoptions_single[1] = new MenuInfo(MenuInfo.MENU_OPEN,
						getActivity().getResources().getString(
								R.string.openfolder), R.drawable.moremenu_open);
			} else {
				more_menuoptions_single[1] = new MenuInfo(MenuInfo.MENU_OPEN,
						getActivity().getResources().getString(
								R.string.openstyle), R.drawable.moremenu_open);
			}
			moreadapter.updateMenus(more_menuoptions_single);
			grid_dir_menu.setVisibility(View.VISIBLE);
			if (hs != null) {
				hs.setVisibility(View.GONE);
			}
			dir_selected_list.clear();
			dir_selected_list.add(file);
		} else {
			// 已处于多选状态
			click(file);
		}
		dir_isselected = true;
		updateUI();
	}

	/*****************************************************************
	 * 系统功能按钮
	 *****************************************************************/
	@Override
	protected void topmenu_control(int num) {
		switch (num) {
		case MenuInfo.TOPMENU_SORT:// 排序
			showsortdialog(curSortType);
			break;
		case MenuInfo.TOPMENU_REFRESH:// 刷新
			// Picture, music and video lists offer a choice between reloading and a full media
			// scan. Other types simply reload with forceReload true.
			if (frag_type == FragmentType.TYPE_PICTURE 
					|| frag_type == FragmentType.TYPE_MUSIC
					|| frag_type == FragmentType.TYPE_VIDEO ) {
				showrefreshdialog();
			} else {
				refreshData(true);
			}
			break;
		case MenuInfo.TOPMENU_CREATE:// 新建
			// Creating needs a writable folder and is refused for favorites.
			if (currentDir != null && !currentDir.canWrite()) {
				Toast.makeText(
						getActivity(),
						getResources().getString(R.string.cannotwrite),
						Toast.LENGTH_SHORT).show();
			} else {
				if (frag_type == FragmentType.TYPE_FAVORITE) {
					Toast.makeText(
							getActivity(),
							getResources().getString(
									R.string.notsupportcreate),
							Toast.LENGTH_SHORT).show();
				} else {
					createnewdialog();
				}
			}
			break;
		}
	}

	private void showrefreshdialog() {
		new AlertDialog.Builder(getActivity())
				.setTitle(getString(R.string.refresh))
				.setItems(
						new String[] { getString(R.string.only_refreshUI),
								getString(R.string.scansdisk) },
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case 0:
									refreshData(true);
									break;
								case 1:
									// The receiver listens for scanner start and finish events on
									// "file" data URIs. It is registered before the broadcast is
									// sent, so it is already listening when the scan starts.
									IntentFilter intentFilter = new IntentFilter(
											Intent.ACTION_MEDIA_SCANNER_STARTED);
									intentFilter
											.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
									intentFilter.addDataScheme("file");
									scanReceiver = new ScanSdFilesReceiver();
									getActivity().registerReceiver(
											scanReceiver, intentFilter);
									getActivity()
											.sendBroadcast(
													new Intent(
															Intent.ACTION_MEDIA_MOUNTED,
															Uri.parse("file://"
																	+ Environment
																			.getExternalStorageDirectory())));
									break;
								}
							}
						}).show();

	}

	protected void showScanDoneDialog(String message) {
		try {
			// OK reloads with forceReload true, and cancel keeps the current list. Any exception
			// while building or showing the dialog is ignored.
			Dialog dialog = new AlertDialog.Builder(getActivity())
					.setMessage(message)
					.setPositiveButton(getString(R.string.ok),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									refreshData(true);
								}
							})
					.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).create();
			dialog.setCanceledOnTouchOutside(false);

			dialog.show();
		} catch (Exception e) {

		}
	}

	/**
	 * 创建List文件夹(文件)
	 */
	private void createnewdialog() {
		// Option 0 creates a folder and option 1 a text file. Both go through createnew to
		// showcreatedialog for currentDir.
		final String[] options = new String[] { getString(R.string.createnewfolder),
				getString(R.string.createnewtxt) };
		Dialog dialog = new AlertDialog.Builder(getActivity())
				.setTitle(getString(R.string.operation))
				.setItems(options, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							createnew(MenuInfo.TOPMENU_CREATENEWFOLDER);
						} else {
							createnew(MenuInfo.TOPMENU_CREATENEWTXT);
						}
					}
				}).create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/*****************************************************************
	 * 排序
	 *****************************************************************/
	@Override
	protected void updata_sortview(int sort_type) {
		// Uses the same mapping as sortFiles, but also stores the choice in curSortType so later
		// loads keep it, and refreshes the adapters and the empty view.
		curSortType = sort_type;
		switch (sort_type) {
		case MenuInfo.SORT_NAME_UP:
			FileComparator.upnameSort(arraylist);
			break;
		case MenuInfo.SORT_NAME_DOWN:
			FileComparator.downnameSort(arraylist);
			break;
		case MenuInfo.SORT_TYPE_UP:
			FileComparator.uptypeSort(arraylist);
			break;
		case MenuInfo.SORT_TYPE_DOWN:
			FileComparator.downtypeSort(arraylist);
			break;
		case MenuInfo.SORT_SIZE_UP:
			FileComparator.upsizeSort(arraylist);
			break;
		case MenuInfo.SORT_SIZE_DOWN:
			FileComparator.downsizeSort(arraylist);
			break;
		case MenuInfo.SORT_DATE_UP:
			FileComparator.downdateSort(arraylist);
			break;
		case MenuInfo.SORT_DATE_DOWN:
			FileComparator.updateSort(arraylist);
			break;
		}
		adapter_notify();
	}

	/*****************************************************************
	 * 副线程进度条事件回调
	 *****************************************************************/
	@Override
	protected void delete_succ() {
		// Runs when a delete finishes. init_paste_info re-checks the paste bar, update(true)
		// reloads and closes the loading dialog, and the selection is cleared.
		init_paste_info();
		update(true);
		cancel_select();
	}

	@Override
	protected void zip_failed() {
		// Reloads through update(true), which also closes the loading dialog, before the failure
		// toast.
		update(true);
		Toast.makeText(getActivity(),
				getActivity().getResources().getString(R.string.zip_failed),
				Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void zip_succ() {
		// Zip, unzip, rename and create all end in add_updata, which refreshes the views and
		// closes whichever progress UI is open.
		add_updata();
	}

	@Override
	protected void unzip_succ() {
		add_updata();
	}

	@Override
	protected void unzip_failed() {
		// Only the loading dialog is closed; the list is not reloaded.
		stopLoadingDialog();
		Toast.makeText(getActivity(),
				getActivity().getResources().getString(R.string.unzip_failed),
				Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void paste_succ() {
		// Clears the shared copy list and swaps the paste bar for the path bar. The toast is
		// skipped when the fragment is no longer attached, because getResources needs an activity.
		ResourceManager.copy_list.clear();
		pastinfo_layout.setVisibility(View.GONE);
		hs.setVisibility(View.VISIBLE);
		if (isAdded()) {
			Toast.makeText(getActivity(),
					getResources().getString(R.string.paste_succ),
					Toast.LENGTH_SHORT).show();
		}
		add_updata();
	}

	@Override
	protected void paste_fail() {
		// Clearing isrunning stops an SMB loop that is still reading. copy_list keeps the failed
		// entry and every entry after it.
		isrunning = false;
		stopWaiting();
		stopProgressDialog();
		showErrorDialog(getString(R.string.paste_failed));
	}

	@Override
	protected void rename_succ() {
		add_updata();
	}

	@Override
	protected void create_succ() {
		add_updata();
	}

	/**
	 * 添加内容后刷新各个子视图，定位到列表底部
	 */
	private void add_updata() {
		// Runs after any operation that adds items. The scroll is posted 1 ms later, so it runs in
		// a later message after this method returns. The method then closes every kind of progress
		// UI, whichever one was open.
		cancel_select();
		adapter_notify();
		(new Handler()).postDelayed(new Runnable() {
			public void run() {
				dir_listview.setSelection(dir_listview.getBottom());
				dir_gridview.setSelection(dir_gridview.getBottom());
			}
		}, 1);
		stopLoadingDialog();
		stopProgressDialog();
		stopLoading();
		stopWaiting();
	}

	protected void createnew(int type) {
		// Both options show the creation dialog for currentDir and arraylist; they differ only in
		// the title string.
		switch (type) {
		case MenuInfo.TOPMENU_CREATENEWFOLDER:
			showcreatedialog(getString(R.string.createnewfolder) + "\uff1a",
					currentDir.getAbsolutePath(), arraylist);
			break;
		case MenuInfo.TOPMENU_CREATENEWTXT:
			showcreatedialog(getString(R.string.createnewtxt) + "\uff1a",
					currentDir.getAbsolutePath(), arraylist);
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// data_ischanged is a static flag that is reset here, so only the first fragment to resume
		// after a change reloads its data.
		if (ResourceManager.data_ischanged) {
			refreshData(false);
			ResourceManager.data_ischanged = false;
		}
	}

	/*****************************************************************
	 * 基础方法
	 *****************************************************************/
	/**
	 * 刷新各个子视图
	 */
	private void update(boolean isZipOp) {
		// Folder types reload currentDir from disk; other types only re-notify the adapters with
		// the current list. isZipOp picks which progress UI to close: the loading dialog and
		// loading view, or the waiting view.
		if (frag_type == FragmentType.TYPE_SDCARD
				|| frag_type == FragmentType.TYPE_SDCARD01
				|| frag_type == FragmentType.TYPE_ROOTDIR
				|| frag_type == FragmentType.TYPE_INBOX) {
			getdata(currentDir.getAbsolutePath());
		} else {
			adapter_notify();
		}
		if (isZipOp) {
			stopLoadingDialog();
			stopLoading();
		} else {
			stopWaiting();
		}
	}

	/**
	 * 刷新各个子视图
	 */
	private void adapter_notify() {
		// Same refresh as updateUI, plus the empty view, which shows when arraylist is empty.
		expandableadapter.changedata(arraylist);
		expandableadapter.notifyDataSetChanged();
		listadapter.updata();
		gridadapter.updata();
		picture_adapter.updata();
		if (arraylist.size() > 0) {
			empty_layout.setVisibility(View.GONE);
		} else {
			empty_layout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 获取当前路径下文件列表数据，并初始化路径栏
	 * 
	 * @param path
	 *            当前路径
	 */
	private void getdata(String path) {
		// Loads one folder into arraylist, rebuilds the breadcrumb list and restores the scroll
		// position saved for that folder. The selection is cancelled first, even when the path is
		// null or missing and nothing else changes.
		cancel_select();
		if (path == null) {
			return;
		}
		File curfile = new File(path);
		if (!curfile.exists()) {
			return;
		}
		File[] files = curfile.listFiles();
		arraylist.clear();
		paths_list.clear();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				// Names starting with "." are hidden unless displayHideFile is set.
				if (ResourceManager.instance().displayHideFile
						|| (!files[i].getName().substring(0, 1).equals("."))) {
					if (files[i].exists())
						arraylist.add(files[i]);
				}
			}
		}
		// 初始化路径栏数据
		if (frag_type == FragmentType.TYPE_ROOTDIR) {
			String[] paths = path.split("/");
			paths_list.add(getString(R.string.phone_memory));
			for (int i = 1; i < paths.length; i++) {
				paths_list.add(paths[i]);
			}
		} else if (frag_type == FragmentType.TYPE_SDCARD) {
			// The card root is replaced by its label plus a space, so the first split piece holds
			// the label. Example: with root "/r", the path "/r/x" becomes "label /x", which splits
			// into ["label ", "x"].
			String[] paths = path.replace(ResourceManager.ExternalStoragepaths.get(0), 
					getString(R.string.sdcard)+" ").split("/");
			for (int i = 0; i < paths.length; i++) {
				paths_list.add(paths[i]);
			}
		} else if (frag_type == FragmentType.TYPE_SDCARD01) {

			String[] paths = path.replace(ResourceManager.ExternalStoragepaths.get(1), 
					getString(R.string.sdcard01)+" ").split("/");
			for (int i = 0; i < paths.length; i++) {
				paths_list.add(paths[i]);
			}
		}else if (frag_type == FragmentType.TYPE_INBOX) {
			// Same as for the cards, but the label has no trailing space.
			String[] paths = path.replace(ResourceManager.DOWNLOAD_PATH, 
					getString(R.string.inbox)).split("/");
			for (int i = 0; i < paths.length; i++) {
				paths_list.add(paths[i]);
			}
		}
		
		// The bar exists only after initview_pathlayout has run. Until then, paths_list is simply
		// kept for that method to read.
		if(addview_layout != null && hs != null){
			addview_layout.updatalayout(paths_list);
			scrolltoend();
		}
		
		// Sorting uses the stored curSortType, so a folder change keeps the chosen order.
		sortFiles(curSortType);
		updateUI();

		if (arraylist.size() == 0) {
			empty_layout.setVisibility(View.VISIBLE);
		} else {
			empty_layout.setVisibility(View.GONE);
		}

		// A "position/top" pair saved by scrollListener restores the list view; otherwise it goes
		// back to the top.
		if (toTops.get(curfile) != null) {
			String[] state = toTops.get(curfile).split("/");
			dir_listview.setSelectionFromTop(Integer.valueOf(state[0]),
					Integer.valueOf(state[1]));
		} else {
			dir_listview.setSelection(0);
		}
	}

	/**
	 * 显示副本信息栏并初始化副本信息
	 */
	protected void init_paste_info() {
		// The paste bar appears only in folder types that have something in copy_list. It shows
		// the count, for example "(3)" for three entries, and hides the path bar; otherwise the
		// path bar returns. The null checks cover calls made before the views exist.
		if (ResourceManager.copy_list.size() > 0
				&& (frag_type == FragmentType.TYPE_SDCARD
						|| frag_type == FragmentType.TYPE_SDCARD01
						|| frag_type == FragmentType.TYPE_INBOX
						|| frag_type == FragmentType.TYPE_ROOTDIR)) {
			if (pastinfo_layout != null) {
				paste_textview.setText(getResources().getString(R.string.paste)
						+ "(" + ResourceManager.copy_list.size() + ")");
				pastinfo_layout.setVisibility(View.VISIBLE);
			}
			if (hs != null) {
				hs.setVisibility(View.GONE);
			}
		} else {
			if (pastinfo_layout != null) {
				pastinfo_layout.setVisibility(View.GONE);
			}
			if (hs != null) {
				hs.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * 取消选择，复原菜单
	 */
	private void cancel_select() {
		// Leaves selection mode: hides both menus, brings back the path bar unless the paste bar
		// is showing, clears the selection and refreshes every adapter.
		grid_dir_menu.setVisibility(View.GONE);
		more_dir_menu.setVisibility(View.GONE);
		if (hs != null) {
			if (pastinfo_layout.isShown()) {
				hs.setVisibility(View.GONE);
			} else {
				hs.setVisibility(View.VISIBLE);
			}
		}
		dir_isselected = false;
		dir_selected_list.clear();
		updateUI();
	}

	protected void switchSortType() {
		if (frag_type == FragmentType.TYPE_SDCARD
				|| frag_type == FragmentType.TYPE_SDCARD01
				|| frag_type == FragmentType.TYPE_FAVORITE
				|| frag_type == FragmentType.TYPE_ROOTDIR) {
			// Folder and favorites types start sorted by SORT_NAME_UP. Every other type, TYPE_INBOX
			// included, starts with SORT_DATE_DOWN.
			curSortType = MenuInfo.SORT_NAME_UP;
		} else {
			curSortType = MenuInfo.SORT_DATE_DOWN;
		}
	}

	@Override
	protected void switchViewType() {
		// Acts only when ResourceManager.view_mode differs from the last mode applied. curViewType
		// starts at SHOWVIEW_INIT, so the first call applies any other mode. All four views are
		// hidden, then one is shown.
		if (curViewType != ResourceManager.view_mode) {
			curViewType = ResourceManager.view_mode;
			if (dir_gridview == null || dir_listview == null
					|| dir_expandablelistview == null
					|| picture_gridview == null) {
				return;
			}
			dir_gridview.setVisibility(View.GONE);
			dir_listview.setVisibility(View.GONE);
			dir_expandablelistview.setVisibility(View.GONE);
			picture_gridview.setVisibility(View.GONE);
			switch (curViewType) {
			case MenuInfo.SHOWVIEW_LIST: // 列表
				dir_listview.setVisibility(View.VISIBLE);
				break;
			case MenuInfo.SHOWVIEW_GRID: // 网格
				dir_gridview.setVisibility(View.VISIBLE);
				break;
			case MenuInfo.SHOWVIEW_LISTFORSORT: // 可展开列表
				// The expandable view is used only for folder and favorites types, and the picture
				// grid only for TYPE_PICTURE. Other types fall back to the plain list.
				if (frag_type == FragmentType.TYPE_SDCARD
						|| frag_type == FragmentType.TYPE_SDCARD01
						|| frag_type == FragmentType.TYPE_FAVORITE
						|| frag_type == FragmentType.TYPE_ROOTDIR
						|| frag_type == FragmentType.TYPE_INBOX) {
					dir_expandablelistview.setVisibility(View.VISIBLE);
				} else {
					dir_listview.setVisibility(View.VISIBLE);

				}
				break;
			case MenuInfo.SHOWVIEW_PICTURE: // 图片网格
				if (frag_type == FragmentType.TYPE_PICTURE) {
					picture_gridview.setVisibility(View.VISIBLE);
				} else {
					dir_listview.setVisibility(View.VISIBLE);
				}
				break;
			}
		}

	}

	@Override
	public void jumpToPath(String path) {
		// Favorites and media types ignore the call. Before the views exist (dir_gridview is
		// null), the path is kept in jumpPath, and refreshFinshed opens it after the first load. A
		// file path opens its parent folder.
		if (frag_type == FragmentType.TYPE_ROOTDIR
				|| frag_type == FragmentType.TYPE_SDCARD
				|| frag_type == FragmentType.TYPE_SDCARD01
				|| frag_type == FragmentType.TYPE_INBOX) {
			if (dir_gridview == null) {
				jumpPath = path;
			} else {
				File file = new File(path);
				if (file.isDirectory()) {
					changeCurPath(path);
				} else {
					changeCurPath(file.getParent());
				}
			}
		}
	}

	protected void sortFiles(int sort_type) {
		// Sorts arraylist in place for the given type, without storing the choice or touching the
		// adapters; callers refresh afterwards.
		switch (sort_type) {
		case MenuInfo.SORT_NAME_UP:
			FileComparator.upnameSort(arraylist);
			break;
		case MenuInfo.SORT_NAME_DOWN:
			FileComparator.downnameSort(arraylist);
			break;
		case MenuInfo.SORT_TYPE_UP:
			FileComparator.uptypeSort(arraylist);
			break;
		case MenuInfo.SORT_TYPE_DOWN:
			FileComparator.downtypeSort(arraylist);
			break;
		case MenuInfo.SORT_SIZE_UP:
			FileComparator.upsizeSort(arraylist);
			break;
		case MenuInfo.SORT_SIZE_DOWN:
			FileComparator.downsizeSort(arraylist);
			break;
		case MenuInfo.SORT_DATE_UP:
			FileComparator.downdateSort(arraylist);
			break;
		case MenuInfo.SORT_DATE_DOWN:
			FileComparator.updateSort(arraylist);
			break;
		}
	}

	@Override
	public boolean onBackPressed() {
		// Returns true when this fragment used the press: leaving selection mode or going up one
		// folder. Lists without folders, and a folder already at root_path, return false so the
		// caller handles back. Example: with root "/r", a press at "/r/a" opens "/r", and the next
		// press returns false.
		if (dir_isselected) {
			cancel_select();
			return true;
		} else {
			if (frag_type == FragmentType.TYPE_PICTURE
					|| frag_type == FragmentType.TYPE_VIDEO
					|| frag_type == FragmentType.TYPE_MUSIC
					|| frag_type == FragmentType.TYPE_DOCUMENT
					|| frag_type == FragmentType.TYPE_FAVORITE) {
				return false;
			} else if (currentDir.equals(new File(root_path))) {
				return false;
			} else if (currentDir.getParent() != null) {
				getdata(currentDir.getParent());
				currentDir = new File(currentDir.getParent());
				return true;
			} else {
				return false;
			}
		}
	}

	@Override
	protected void onPageSelected() {
		// Catches up on changes made while another page was shown. Documents load if not yet
		// loaded. Favorites reload if the shared list differs, since List.equals compares elements
		// in order. Folder types re-check the paste bar and reload once if any listed file has
		// gone.
		if (frag_type == FragmentType.TYPE_DOCUMENT
				&& !ResourceManager.instance().isDocumentLoaded()) {
			refreshData(false);
		}
		if (frag_type == FragmentType.TYPE_FAVORITE
				&& !arraylist.equals(ResourceManager.favorite_list)) {
			refreshData(false);
		}
		if (frag_type == FragmentType.TYPE_SDCARD
				|| frag_type == FragmentType.TYPE_SDCARD01
				|| frag_type == FragmentType.TYPE_INBOX
				|| frag_type == FragmentType.TYPE_ROOTDIR) {
			init_paste_info();
			for (File file : arraylist) {
				if (!file.exists()) {
					refreshData(false);
					return;
				}
			}
		}
	}

	@Override
	public void loadFileSuccess(int fileType) {
		// Each finished load triggers a refresh only when the load kind matches this fragment's
		// type; other results are ignored.
		if (fileType == ResourceManager.LOAD_PICTURE_SUCC
				&& frag_type == FragmentType.TYPE_PICTURE) {
			refreshFinshed();
		}
		if (fileType == ResourceManager.LOAD_VIDEO_SUCC
				&& frag_type == FragmentType.TYPE_VIDEO) {
			refreshFinshed();
		}
		if (fileType == ResourceManager.LOAD_MUSIC_SUCC
				&& frag_type == FragmentType.TYPE_MUSIC) {
			refreshFinshed();
		}
		if (fileType == ResourceManager.LOAD_DOCUMENT_SUCC
				&& frag_type == FragmentType.TYPE_DOCUMENT) {
			refreshFinshed();
		}
	}

	private int indexOfArray(File file, List<OFile> files) {
		// Matches on absolute path against OFile.path. A miss returns 0, so the viewer starts at
		// the first picture.
		for (int i = 0; i < files.size(); i++) {
			if (file.getAbsolutePath().equals(files.get(i).path)) {
				return i;
			}
		}
		return 0;
	}

	private void scrolltoend() {
		(new Handler()).postDelayed(new Runnable() {
			public void run() {
				hs.scrollTo(20000, 0);
			}
		}, 100);
	}

	/*****************************************************************
	 * Wifi传输
	 *****************************************************************/
	public void sendFiles() {
		// A non-empty local IP marks Wi-Fi as connected and starts listening for host broadcasts;
		// otherwise the stored flag decides. The selection is then passed to wifiTrans.sendFile,
		// and a false result shows the empty-file toast and stops. On success, this fragment
		// becomes the host callback, and the picker opens on the hosts known so far, with the
		// waiting view shown while none are known.
		String locIp = Util.getHostIp();
		if (locIp.length() > 0) {
			ResourceManager.is_wifi_connected = true;
			ResourceManager.wifiTrans.recvBroadcast();
		}

		if (!ResourceManager.is_wifi_connected) {
			creatNoWiFiDialog();
		} else if (dir_selected_list.size() > 0
				&& ResourceManager.is_wifi_connected) {

			boolean success = ResourceManager.wifiTrans.sendFile(dir_selected_list,false);
			if (!success) {
				Toast.makeText(getActivity(),
						getString(R.string.empty_file_folder),
						Toast.LENGTH_SHORT).show();
				return;
			}
			ResourceManager.wifiTrans.findHostCallback = this;
			hostList.clear();
			hostList.addAll(WifiFileTrans.hostArray.values());
			if (hostList.size() > 0) {
				waiting_layout.setVisibility(View.GONE);
			} else {
				waiting_layout.setVisibility(View.VISIBLE);
			}
			dialog_select_server.show();
			listAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void hostUpdate() {
		// Refills hostList from the shared host table each time discovery reports a change, and
		// toggles the waiting view on the count.
		hostList.clear();
		hostList.addAll(WifiFileTrans.hostArray.values());
		if (hostList.size() > 0) {
			waiting_layout.setVisibility(View.GONE);
		} else {
			waiting_layout.setVisibility(View.VISIBLE);
		}
		listAdapter.notifyDataSetChanged();
	}

	/**
	 * Adapter over hostList for the picker. getItem and getItemId return fixed values; the click
	 * handlers read hostList by position instead.
	 */
	private class WifiListAdapter extends BaseAdapter {
		private LayoutInflater inflater = LayoutInflater
				.from(getActivity());

		public WifiListAdapter() {

		}

		@Override
		public int getCount() {
			return hostList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// Each call inflates a fresh row. The checkbox carries its position as a tag and
			// toggles selectHosts the same way a row tap does.
			HostInfo host = hostList.get(position);
			View view = inflater.inflate(R.layout.server_cell, null);
			TextView lab_server = (TextView) view.findViewById(R.id.lab_server);
			TextView lab_ip = (TextView) view.findViewById(R.id.lab_ip);
			ImageView server_image = (ImageView) view
					.findViewById(R.id.server_img);
			CheckBox select_check = (CheckBox) view
					.findViewById(R.id.select_check);

			if (selectHosts.contains(host)) {
				select_check.setChecked(true);
			} else {
				select_check.setChecked(false);
			}
			lab_server.setText(host.device);
			lab_ip.setText(host.ip);

			// A deviceType of "ios", in any letter case, picks one icon; any other value gets the
			// other.
			if (host.deviceType.equalsIgnoreCase("ios")) {
				server_image.setImageResource(R.drawable.transport_apple);
			} else {
				server_image.setImageResource(R.drawable.transport_android);
			}
			select_check.setTag(position);
			select_check.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					HostInfo hostInfo = hostList.get((Integer) v.getTag());
					if (selectHosts.contains(hostInfo)) {
						selectHosts.remove(hostInfo);
					} else {
						selectHosts.add(hostInfo);
					}
					listAdapter.notifyDataSetChanged();
				}
			});
			return view;
		}
	}

	/**
	 * 加密文件或文件夹并移入保险箱
	 * 
	 * @throws Exception
	 */
	@SuppressWarnings("resource")
	private void changeFileToBox(File file, String parentPath) throws Exception {
		// Encrypts one file, or a whole folder tree, into BOX_PATH and removes the original. Each
		// entry is stored under the MD5 of its absolute path and recorded with DB.addBox, with
		// parentPath linking children to their folder. File I/O exceptions are rethrown, so the
		// worker posts ADD_BOX_FAILED.
		if (file == null)
			return;
		SafeBoxFile boxFile = new SafeBoxFile();
		String name = Util.md5(file.getAbsolutePath());
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			// A folder that cannot be listed stays where it is, with no record.
			if (files == null)
				return;
			// Children are handled before the folder itself, so the folder record (TYPE_DIR) is
			// written and the folder removed only after its contents.
			for (int i = files.length - 1; i >= 0; i--) {
				changeFileToBox(files[i], file.getAbsolutePath());
			}
			boxFile.name = name;
			boxFile.path = file.getAbsolutePath();
			boxFile.parentpath = parentPath;
			boxFile.type = SafeBoxFile.TYPE_DIR;
			DB.instance().addBox(boxFile);
			// The folder record is written, then the folder removed. A folder whose children were
			// all moved is empty by now.
			Util.removefile(file);
			file.delete();
		} else {
			// The box copy is written through EncryptInputStream with 1024-byte reads. Each chunk
			// is added to currentLength, and ADD_BOX_UPDATE is posted after every write.
			String newFilePath = ResourceManager.BOX_PATH + "/" + name;
			try {
				FileInputStream in = new FileInputStream(file.getAbsolutePath());
				EncryptInputStream encryptIn = new EncryptInputStream(in);
				FileOutputStream out = null;
				try {
					out = new FileOutputStream(newFilePath);
					byte[] buff = new byte[1024];
					int len = encryptIn.read(buff);
					while (len != -1) {
						if (isthreadcanceled) {
							break;
						}
						out.write(buff, 0, len);
						currentLength = currentLength + len;
						localhandler.sendEmptyMessage(ADD_BOX_UPDATE);

						len = encryptIn.read(buff);
					}
				} finally {
					// The finally block closes both input streams and the output, whether the copy
					// finished, was cancelled or failed.
					in.close();
					encryptIn.close();
					if (out != null)
						out.close();
				}
				// Only a copy that was not cancelled is recorded and has its original deleted. A
				// cancelled copy has its partial box file removed, leaving the original in place.
				if (!isthreadcanceled) {
					boxFile.name = name;
					boxFile.path = file.getAbsolutePath();
					boxFile.parentpath = parentPath;
					boxFile.filesize = file.length();
					boxFile.type = SafeBoxFile.TYPE_FILE;
					// Videos and photos store a thumbnail. A photo without one has a thumbnail
					// decoded and saved under the same MD5 name, then read back; a failure there
					// is only logged. APK files store their icon instead.
					if (Filetype.isVideoType(file) || Filetype.isPhotoType(file)) {
						Bitmap icon = Util.getThumb(file.getAbsolutePath());
						if (icon == null && Filetype.isPhotoType(file)) {
							try {
								Bitmap bitmap = Util.decodeFile(file, 60);
								Util.saveBitmap(bitmap, Util.md5(file.getAbsolutePath()));
								icon = Util.getThumb(file.getAbsolutePath());
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						boxFile.thumb = icon;
					} else if (Filetype.isApkType(file)) {
						Drawable icon = Util.loadApkFileIcon(getActivity(),
								file.getAbsolutePath());
						boxFile.thumb = Util.drawableToBitmap(icon);
					}
					DB.instance().addBox(boxFile);
					Util.removefile(file);
					file.delete();
				} else {
					if (new File(newFilePath).exists()) {
						new File(newFilePath).delete();
					}

				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				throw e;
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
		}
	}

	protected void startmovetosafeboxLoading(String message) {
		// Builds the progress dialog for the box worker and stores it in mDownloadDialog. Back and
		// outside touches cannot close it, so before the worker ends the cancel button, which sets
		// isthreadcanceled, is the only way out.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		View v = LayoutInflater.from(getActivity()).inflate(
				R.layout.safebox_loading_progress, null);
		RoundProgress = (RoundProgressBar) v
				.findViewById(R.id.update_progress);
		lab_message = (TextView) v.findViewById(R.id.message);
		TextView title_txt = (TextView) v.findViewById(R.id.title_txt);
		Button btn_cancel = (Button) v.findViewById(R.id.btn_box_pro_cancel);
		title_txt.setText(message);
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isthreadcanceled = true;
				mDownloadDialog.dismiss();
			}
		});
		builder.setView(v);
		mDownloadDialog = builder.create();
		mDownloadDialog.setCancelable(false); // 设置触摸屏幕和点击back键时不消失
		mDownloadDialog.setCanceledOnTouchOutside(false);
		mDownloadDialog.show();
	}

	protected void stopmovetosafeboxLoading() {
		// Any exception from dismissing the dialog is ignored.
		try {
			mDownloadDialog.dismiss();
		} catch (Exception e) {
		}
	}
	
	/**
	 * Shows a toast when the media scanner starts. When the scan finishes, it offers a reload and
	 * unregisters itself, so each registration handles one scan.
	 */
	private class ScanSdFilesReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Intent.ACTION_MEDIA_SCANNER_STARTED.equals(action)) {
				Toast.makeText(getActivity(),
						getString(R.string.startscan), Toast.LENGTH_SHORT)
						.show();
			}
			if (Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(action)) {
				showScanDoneDialog(getString(R.string.scanover_makesureupdataUI)+"?");
				getActivity().unregisterReceiver(scanReceiver);
				scanReceiver = null;
			}
		}
	}

}
