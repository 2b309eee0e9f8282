/*
 * Base fragment for the file-browsing screens. It gives them shared dialogs for delete, rename,
 * compress, unzip, create, properties, sort, view mode, share and hotspot creation, plus empty
 * hook methods that subclasses override. Slow work such as deleting, zipping, unzipping, renaming
 * a folder or scanning a folder runs on a new Thread. Results come back to the UI thread through
 * the one `handler`, which maps each message code to a hook or to a view update. State is shared
 * through fields: the scan thread fills the folder counters, the progress fields feed the progress
 * dialog, and `decompression` holds the running compressor so a cancel button can flag it. Most
 * file operations take two lists: `list`, the files chosen, and `arraylist`, the list on screen,
 * which is edited only for entries that changed before a success message is sent.
 */
package com.velvatra.filemaster;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.umeng.analytics.MobclickAgent;
import com.velvatra.common.ApCreateListener;
import com.velvatra.common.Filetype;
import com.velvatra.common.FragmentType;
import com.velvatra.common.MenuInfo;
import com.velvatra.common.ResourceManager;
import com.velvatra.common.Util;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses override the empty hooks (refreshFinshed, delete_succ, zip_succ and the rest), and
 * the dialogs in this class reach them only through `handler` messages.
 */
public class CommonFragment extends Fragment{
    
    //加载完毕默认刷新
    protected void refreshFinshed() {};
    //翻页调用
    protected void onPageSelected() {};
    
    public void refreshWhenHideChange(){} ;
    public void refreshWhenThumbChange(){} ;
    
    //跳转到某一个路径
    public void jumpToPath(String filePath){};
    
    /**
     * startWaiting looks for root_layout under this view; while it is null, no spinner is shown.
     */
    protected View rootView;
    
    /**
     * TYPE_SDCARD is one of the types that get the category-list option in showviewdialog.
     */
    protected int frag_type=FragmentType.TYPE_SDCARD;
    //当前路径下文件夹的数目
    protected int foldernum=0;
    //当前路径下文件的数目
    protected int filenum=0;
    //当前路径下文件的总的大小(总字节)
    protected long foldersize=0;
    //当前路径下文件的总的大小(用KB,MB,GB表示的)
    protected String folderlength="0B";
    // the folder count that may add into the counters above; an older one ends at its next entry
    protected volatile Thread readFileThread=null;
    
    /**
     * sortdialog and showviewdialog are kept in fields so their button listeners can dismiss them.
     * loadingdialog is set by startLoading and cleared by stopLoading.
     */
    protected Dialog loadingdialog,sortdialog,showviewdialog,deletedialog,unzipdialog;
    protected PopupWindow pop_rename,pop_createap,pop_attribute,pop_showview,pop_create;
    /**
     * Each showattribute call rebinds this field, so READFILE_SUCC writes folder totals into the
     * most recently opened properties dialog.
     */
    protected TextView file_size;//pop_attribute中
    /**
     * Set by showLoadingDialog and cleared by stopLoadingDialog or by its own cancel button.
     */
    protected Dialog pop_loading;//后台加载弹出框
    
    /**
     * Empties the menu, so an override that calls this first begins with no items.
     */
    public void onCreateOptionMenu(Menu menu) {
        menu.clear();
    }
    
    protected void topmenu_control(int index) {};
    
    protected void loadingUI() {};
    
    //等待显示
    private ProgressBar waitingProgress = null;
    /**
     * Each call builds a new dialog and overwrites the field, so stopLoading can only dismiss the
     * latest one. The back key can cancel it, but a touch outside cannot.
     */
    protected void startLoading(){
        loadingdialog =new Dialog(getActivity(),R.style.theme_dialog_alert);
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.loadingdialog_layout, null);
        loadingdialog.setContentView(view);
        loadingdialog.setCancelable(true);
        loadingdialog.setCanceledOnTouchOutside(false);
        loadingdialog.show();
    }
    
    /**
     * Any error from dismiss is swallowed. Nulling the field makes a second call do nothing.
     */
    protected void stopLoading(){
        try {
            if (loadingdialog != null) {
                loadingdialog.dismiss();
                loadingdialog = null;
            }
        } catch (Exception e) {
        }
    }
    
    
    /**
     * The compressor of the zip or unzip job now running. A worker thread sets it, and the cancel
     * button on the UI thread reads it to set zipIsCancel. Each worker nulls it when it ends.
     */
    private ZipCompressor decompression = null;
    /**
     * Title label of the zip waiting dialog, written by message 1001 with the path being
     * processed. It is nulled on cancel and stop so late 1001 messages change nothing.
     */
    private TextView progress_txt = null;
    /**
     * The dialog's single button is labelled cancel. Pressing it flags the running compressor to
     * stop and closes the dialog; the worker thread then decides which result message to send.
     */
    protected void showLoadingDialog(String msg) {
        LayoutInflater picinflater = getActivity().getLayoutInflater();
        View view = picinflater.inflate(R.layout.dialog_zipwaiting,(ViewGroup) getActivity().findViewById(R.id.dialog));
        progress_txt = (TextView)view.findViewById(R.id.title_txt);
        progress_txt.setText(msg);
        pop_loading = new AlertDialog.Builder(getActivity())
        .setView(view)
        .setPositiveButton(getString(R.string.cancel),
            new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // When no compressor is set yet or any more, pressing the button only closes the
                // dialog.
                if(decompression != null){
                    progress_txt = null;
                    decompression.zipIsCancel = true;
                }
                pop_loading.dismiss();
                pop_loading = null;
                dialog.dismiss();
            }
        }).create();
        pop_loading.setCanceledOnTouchOutside(false);
        pop_loading.show();
        
    }
    /**
     * progress_txt is cleared before the dismiss, so 1001 messages still queued after closing find
     * no label to write to.
     */
    protected void stopLoadingDialog(){
        try{
            if (pop_loading != null) {
                progress_txt = null;
                pop_loading.dismiss();
                pop_loading = null;
            }
        }catch (Exception e){
            
        }
    }
    
    /**
     * Creates the ProgressBar once, centred with RelativeLayout rules, so root_layout is expected
     * to be a RelativeLayout. Later calls only make the same bar visible again. A failed cast or a
     * detached fragment ends up in the empty catch.
     */
    public void startWaiting() {
        try {
            if (rootView != null) {
                ViewGroup root = (ViewGroup) rootView.findViewById(R.id.root_layout);
                if (root != null) {
                    if (waitingProgress == null) {
                        waitingProgress = new ProgressBar(getActivity());
                        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        param.addRule(RelativeLayout.CENTER_IN_PARENT);
                        waitingProgress.setLayoutParams(param);
                        root.addView(waitingProgress);
                    }
                    waitingProgress.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Hides the bar instead of removing it, so the next startWaiting reuses it. Nothing happens
     * when the fragment has no view or the bar was never created.
     */
    public void stopWaiting() {
        try {
            View view = getView();
            if (view != null) {
                ViewGroup root = (ViewGroup) rootView.findViewById(R.id.root_layout);
                if (root != null && waitingProgress != null) {
                    waitingProgress.setVisibility(View.INVISIBLE);
                }
            }
        } catch (Exception e) {
        }
    }
    
    protected void drawlayout() {
    }
    
    public void setFragmentType(int fragType) {
            this.frag_type = fragType;
    }
    
    /**
     * State of the progress dialog. Code that changes currentLength, totalLength or detail_message
     * then sends PROGRESS_UPDATE or PROGRESS_DETAIL_UPDATE, and the handler copies the values into
     * these views on its own thread.
     */
    ProgressBar mProgress = null;
    TextView lab_detail=null,lab_message=null;
    AlertDialog mDownloadDialog = null;
    int progress = 0;
    long totalLength = 0 ;
    double currentLength = 0;
    int totalCount = 0;
    String detail_message = null;
    /**
     * Keeps the bar and both labels in fields for the handler to update. A touch outside does not
     * close the dialog; stopProgressDialog closes it.
     */
    protected void startProgressDialog(String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        final LayoutInflater inflater = LayoutInflater.from(getActivity());
        View v = inflater.inflate(R.layout.softupdate_progress, null);
        mProgress = (ProgressBar) v.findViewById(R.id.update_progress);
        lab_detail = (TextView)v.findViewById(R.id.detail);
        lab_message = (TextView)v.findViewById(R.id.message);
        builder.setView(v);
        mDownloadDialog = builder.create();
        mDownloadDialog.setCanceledOnTouchOutside(false);
        mDownloadDialog.show();
    }
    /**
     * `handler` switches on these codes. They must stay distinct from each other and from 1001,
     * which the handler also uses, for the file now being processed.
     */
    protected final int  LOAD_FILE_SUCC = 1,DELETE_SUCC = 2,ZIP_SUCC= 3,ZIP_FAILED = 4,Paste_SUCC = 5,
            RENAME_SUCC = 6,READFILE_SUCC = 7,CREATE_SUCC = 8,PROGRESS_DETAIL_UPDATE = 9,PROGRESS_UPDATE = 10,
            PASTE_FAILED = 11,UNZIP_SUCC = 12,UNZIP_FAILED = 15;
    
    /**
     * A Handler built with no arguments is bound to the looper of the thread that builds the
     * fragment, so this switch runs on that thread. Worker threads only send messages to it or
     * post to it.
     */
    protected Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                    case LOAD_FILE_SUCC:
                            refreshFinshed();
                            break;
                    case DELETE_SUCC:
                    delete_succ();
                            break;
                    case ZIP_SUCC:
                            zip_succ();
                            break;
                    case ZIP_FAILED:
                            zip_failed();
                            break;
                    case Paste_SUCC:
                            paste_succ();
                            break;
                    case RENAME_SUCC:
                        rename_succ();
                    break;
                    case READFILE_SUCC:
                        // Needs showattribute to have set file_size first. The string resource
                        // receives the formatted size, the folder count and the file count, in
                        // that order.
                        file_size.setText(String.format(getString(R.string.foldrinfo), folderlength, foldernum, filenum));
                    break;
                    case CREATE_SUCC:
                        create_succ();
                    break;
                    case PROGRESS_DETAIL_UPDATE:
                        if(detail_message != null){
                            lab_detail.setText(detail_message);
                        }
                    break;
                    case PROGRESS_UPDATE:
                        // For example, currentLength 2560 and totalLength 10240 show "2560/10240"
                        // and set progress to 25. When totalLength is 0, the label stays as it was
                        // and the bar gets the last progress value, so no division by zero
                        // happens.
                        if(totalLength != 0){
                            lab_message.setText((long)currentLength+"/"+totalLength);
                            progress = (int)((currentLength/(double)totalLength)*100);
                        }
                        mProgress.setProgress(progress);
                    break;
                    case PASTE_FAILED:
                        paste_fail();
                    break;
                    case UNZIP_SUCC:
                        unzip_succ();
                    break;
                    case UNZIP_FAILED:
                        unzip_failed();
                    break;
                    //压缩/解压过程中显示当前处理的文件
                    case 1001:
                        // msg.obj holds the path as a String. After cancel or stop, progress_txt
                        // is null and the message is dropped.
                        if(progress_txt != null){
                            String filepath = (String)msg.obj;
                            progress_txt.setText(filepath);
                        }
                        break;
                    default:
                        break;
            }
        }
    };
    
    /**
     * Empty hooks reached through the handler messages above. Each subclass overrides the ones it
     * needs to update its screen.
     */
    protected void unzip_failed(){};
    protected void unzip_succ() {};
    protected void zip_failed() {};
    protected void zip_succ() {};
    protected void paste_succ() {};
    protected void delete_succ() {};
    //刷新界面
    protected void refresh() {};
    protected void rename_succ(){};
    protected void create_succ(){};
    protected void paste_fail(){};
    
    
    /**
     * Before startProgressDialog has run, mDownloadDialog is null; the resulting exception is
     * caught and ignored.
     */
    protected void stopProgressDialog() {
        try {
            mDownloadDialog.dismiss();
        } catch (Exception ex) {
        }
    }

    //调整布局宽度
    protected void makelayout(LinearLayout layout, int length) {
            // The width is in pixels and the height fills the parent. Any earlier layout params on
            // the view are replaced.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(length, LinearLayout.LayoutParams.FILL_PARENT);
            layout.setLayoutParams(params);
    }


    //调用系统分享文件
    protected void call_system_share(List<File> list) {
        // Builds ACTION_SEND for a single file and ACTION_SEND_MULTIPLE for more. If any entry is
        // a folder, the method returns and nothing is shared. It expects at least one file, since
        // the single-file branch reads uris.get(0).
        String action = "";//为了检索合适的应用程序
        String mimeType = "";//为了检索合适的应用程序
        ArrayList<Uri> uris = new ArrayList<Uri>();
        File file;
        for (int i = 0; i < list.size(); i++) {
            file = list.get(i);
            if(file.isDirectory()){
                return;
            }
            // Overwritten on each pass, but it is read only when exactly one file was given, so it
            // is that file's type.
            mimeType = Util.getMIMEType(file.getAbsolutePath());
            Uri u = Uri.fromFile(file);
            uris.add(u);
        }
        action = uris.size() > 1 ? Intent.ACTION_SEND_MULTIPLE
                : Intent.ACTION_SEND;
        Intent intent = new Intent(action);
        if(action.equals(Intent.ACTION_SEND_MULTIPLE)){
            intent.setType("*/*");
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }else{
            intent.setType(mimeType);
            intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        }
        startActivity(Intent.createChooser(intent, getActivity().getResources().getString(R.string.system_share)));
    }
    
    //删除文件
    protected void showdeletedialog(final List<File> list,final List<File> arraylist) {
        // An empty selection returns before any dialog appears. One entry shows its name and
        // modified time, and several show only their count. OK deletes on a worker thread behind
        // the loading dialog.
        if(list.size()==0) return;
        String message = null;
        // The format uses the default locale and time zone. format() accepts the long from
        // lastModified as milliseconds since the epoch.
        SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        if(list.size()==1){
            File file = list.get(0);
            String time = date.format(file.lastModified());
            if(file.isDirectory()){
                message = getString(R.string.folder)+"：  "+file.getName()+"\n"+"\n"+getString(R.string.modifytime)+"  "+time;
            }else{  
                message = getString(R.string.file)+"：  "+file.getName()+"\n"+"\n"+getString(R.string.modifytime)+"  "+time;
            }
        }else{
            message = String.format(getString(R.string.makesuredelete), list.size());
        }
        Dialog dialog = new AlertDialog.Builder(getActivity())
        .setTitle(getString(R.string.delete))
        .setMessage(message)
        .setPositiveButton(getString(R.string.ok),new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startLoading();
                new Thread(){
                    public void run() {
                        final List<File> deleted = new ArrayList<File>();
                        for (int i = 0; i < list.size(); i++) {
                            // Success is judged by exists() after the delete and not by any return
                            // value, so an entry that could not be removed stays in the list shown
                            // on screen.
                            if(list.get(i).isDirectory()){
                                Util.deleteFileOrDirectory(list.get(i).getAbsolutePath());
                            }else{
                                Util.removefile(list.get(i));
                                list.get(i).delete();
                            }
                            if(!list.get(i).exists()){
                                deleted.add(list.get(i));
                            }
                        }
                        // The files that are gone leave the shown list before the selection is
                        // cleared, on the UI thread that draws that list. File equality is by
                        // path, so removeAll matches the same paths.
                        handler.post(new Runnable() {
                            public void run() {
                                arraylist.removeAll(deleted);
                                list.clear();
                                // Sent through the queue, so delete_succ runs after this Runnable
                                // returns. list has been cleared even if some entries were not
                                // deleted.
                                handler.sendEmptyMessage(DELETE_SUCC);
                            }
                        });
                    };
                }.start();
            }
        })
        .setNegativeButton(getString(R.string.cancel),new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        })
        .create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
    
    //提示错误对话框
    protected void showErrorDialog(String error){
        // Any failure ends in the empty catch, including getString on a fragment that is no longer
        // attached.
        try{
            Dialog dialog = new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.error)).setMessage(error)
            .setPositiveButton(getString(R.string.ok),new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            })
            .create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }catch (Exception e) {
            
        }
    }
    
    /*
     * 压缩
     */
    protected void compress(final String zipname,final List<File> list,final List<File> arraylist){
        // The analytics event is recorded even when the list is empty; in that case only the
        // loading dialog is stopped and no archive is written.
        MobclickAgent.onEvent(getActivity(), "ZIP_COUNT");
        if(list.size() == 0){
            stopLoading();
        }else{
            showLoadingDialog(getString(R.string.ziping));
            new Thread(){
                public void run() {
                    // The compressor is given `handler` so it can report progress, including 1001
                    // messages for the waiting dialog.
                    decompression = new ZipCompressor();
                    decompression.handleProgress = handler;
                    // The archive goes next to the first selected entry. For example,
                    // [/sdcard/a/x.txt] with zipname "x" gives /sdcard/a/x.zip.
                    String parentpath = list.get(0).getParent();
                    final File file = new File(parentpath+"/"+zipname+".zip");
                    try {
                        decompression.zip(list,file);
                        // Success needs both an existing output file and no cancel. A cancelled or
                        // missing archive is deleted and reported as ZIP_FAILED.
                        if(file.exists() && !decompression.zipIsCancel){
                            decompression = null;
                            Util.addfile(file);
                            // File equality is by path, so when an existing archive is
                            // overwritten, the old entry is removed first and the list keeps one
                            // entry for that path.
                            if(arraylist.contains(file)){
                                arraylist.remove(file);
                            }
                            arraylist.add(file);
                            handler.sendEmptyMessage(ZIP_SUCC);
                        }else{
                            file.delete();
                            decompression = null;
                            handler.sendEmptyMessage(ZIP_FAILED);
                        }
                    } catch (IOException e) {
                        // An IOException deletes any partial archive and reports ZIP_FAILED.
                        file.delete();
                        decompression = null;
                        handler.sendEmptyMessage(ZIP_FAILED);
                        e.printStackTrace();
                    }
                };
            }.start();
        }
    }
    
    
    /*
     * 展开提示对话框
     */
    protected void showunzipdialog(final File file,final List<File> arraylist) {
        // After OK, a zip file gets the waiting dialog with a cancel button and a rar file gets
        // the plain loading dialog. A file of neither type leads to no work. arraylist is handed
        // to the compressor in both cases.
        Dialog dialog = new AlertDialog.Builder(getActivity())
        .setTitle(getString(R.string.unzip))
        .setMessage((getString(R.string.makesureunzip))+"(" + file.getName() + ")")
        .setPositiveButton(getString(R.string.ok),
            new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,
                    int which) {
                MobclickAgent.onEvent(getActivity(), "UNZIP_COUNT");
                if(Filetype.isZipType(file)){
                    showLoadingDialog(getString(R.string.unziping));
                    new Thread(){
                        public void run() {
                            decompression = new ZipCompressor();
                            decompression.handleProgress = handler;
                            try {
                                decompression.unzipFile(file.getAbsolutePath(),arraylist);
                                // A zip job that was cancelled reports UNZIP_FAILED even if
                                // unzipFile returned normally. Any exception reports UNZIP_FAILED
                                // as well.
                                if(decompression.zipIsCancel){
                                    decompression = null;
                                    handler.sendEmptyMessage(UNZIP_FAILED);
                                }else{
                                    decompression = null;
                                    handler.sendEmptyMessage(UNZIP_SUCC);
                                }
                            } catch (Exception e) {
                                decompression = null;
                                e.printStackTrace();
                                handler.sendEmptyMessage(UNZIP_FAILED);
                            }
                        };
                    }.start();
                }else if(Filetype.isRarType(file)){
                    startLoading();
                    new Thread(){
                        public void run() {
                            decompression = new ZipCompressor();
                            decompression.handleProgress = handler;
                            try {
                                // Rar content is written to the archive's own folder, given with a
                                // trailing slash.
                                boolean succ = decompression.unrarFiles(file.getAbsolutePath(),file.getParent()+"/",arraylist);
                                // Needs a true result from unrarFiles and no cancel flag; anything
                                // else reports UNZIP_FAILED.
                                if(succ && !decompression.zipIsCancel){
                                    decompression = null;
                                    handler.sendEmptyMessage(UNZIP_SUCC);
                                }else{
                                    decompression = null;
                                    handler.sendEmptyMessage(UNZIP_FAILED);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                decompression = null;
                                handler.sendEmptyMessage(UNZIP_FAILED);
                            }
                        };
                    }.start();
                }
            }
        })
        .setNegativeButton(getString(R.string.cancel),
            new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,
                    int which) {
                dialog.dismiss();
            }
        }).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
    
    /*
     * 重命名
     */
    protected void renamedialog(final List<File>list,final List<File> arraylist) {
        // Only the first entry is renamed, so the list must hold at least one file. The field
        // opens filled with the current name and the cursor at its end.
        final File file = list.get(0);
        LayoutInflater picinflater = getActivity().getLayoutInflater();
        View layout = picinflater.inflate(R.layout.dialog_rename, (ViewGroup) getActivity().findViewById(R.id.dialog));
        final EditText name_txt = (EditText) layout.findViewById(R.id.name_txt);
        name_txt.setText(file.getName());
        name_txt.setSelection(file.getName().length());
        Dialog dialog = new AlertDialog.Builder(getActivity())
        .setTitle(getString(R.string.rename)+"："   )
        .setView(layout)
        .setPositiveButton(getString(R.string.ok),new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String filename = name_txt.getText().toString();
                // The typed text is used as is. For example, /sdcard/a/b.txt with "c.txt" gives
                // /sdcard/a/c.txt.
                final String newpath = file.getParent()+"/"+filename;
                // A name that another file or folder holds is refused, since renameTo would
                // replace what holds it.
                if(new File(newpath).exists() && !new File(newpath).equals(file)){
                    Toast.makeText(getActivity(), getString(R.string.file_exsited), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Folders are renamed on a worker thread; plain files are renamed directly on the
                // UI thread. The list changes on the UI thread, and only after a rename that worked.
                if(file.isDirectory()){
                    new Thread(){
                      public void run() {
                          // Only the folder's direct plain-file children go through
                          // Util.removefile, not deeper levels. This happens before renameTo is
                          // tried.
                          File[] files = file.listFiles();
                          if(files != null && files.length > 0){
                              for (int i = 0; i < files.length; i++) {
                                  if(!files[i].isDirectory()){
                                      Util.removefile(files[i]);
                                  }
                              }
                          }
                          final File newfile = new File(newpath);
                          // Kept in a final local so the Runnable posted to the UI thread can read
                          // the result.
                          final boolean renamed = file.renameTo(newfile);
                          handler.post(new Runnable() {
                              public void run() {
                                  // On failure a toast is shown and arraylist is left as it was.
                                  if(!renamed){
                                      Toast.makeText(getActivity(), getString(R.string.cannotwrite), Toast.LENGTH_SHORT).show();
                                      return;
                                  }
                                  arraylist.remove(file);
                                  arraylist.add(newfile);
                                  handler.sendEmptyMessage(RENAME_SUCC);
                              }
                          });
                      };
                    }.start();
                }else{
                    // removefile runs under the old path and addfile under the new one, once
                    // renameTo has worked.
                    File newfile = new File(newpath);
                    if(!file.renameTo(newfile)){
                        Toast.makeText(getActivity(), getString(R.string.cannotwrite), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Util.removefile(file);
                    Util.addfile(newfile);
                    arraylist.remove(file);
                    arraylist.add(newfile);
                    handler.sendEmptyMessage(RENAME_SUCC);
                }
            }
        })
        .setNegativeButton(getString(R.string.cancel),new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
    
    /*
     * 压缩对话框
     */
    protected void compressdialog(File parent_file ,final List<File>list,final List<File> arraylist) {
        // A single file suggests its name without the last extension: "photo.jpg" gives "photo",
        // "a.tar.gz" gives "a.tar", "README" stays, and ".nomedia" gives an empty name. Several
        // files suggest the name of parent_file.
        final File parentfile = parent_file;
        LayoutInflater picinflater = getActivity().getLayoutInflater();
        View layout = picinflater.inflate(R.layout.dialog_rename, (ViewGroup) getActivity().findViewById(R.id.dialog));
        final EditText name_txt = (EditText) layout.findViewById(R.id.name_txt);
        if(list.size()==1){
            String name = list.get(0).getName();
            int index = name.lastIndexOf('.');
            if(index != -1){
                name = name.substring(0,index);
            }
            name_txt.setText(name);
            name_txt.setSelection(name.length());
        }else{
            name_txt.setText(parent_file.getName());
            name_txt.setSelection(parent_file.getName().length());
        }
        Dialog dialog = new AlertDialog.Builder(getActivity())
        .setTitle(getString(R.string.zipfile_name)+":")
        .setView(layout)
        .setPositiveButton(getString(R.string.ok),
            new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String filename = name_txt.getText().toString();
                String newpath= null;
                // An archive already at this path brings up makesuredialog before anything is
                // written; otherwise compress starts at once.
                newpath = parentfile.getAbsolutePath()+"/"+filename+".zip";
                File file = new File(newpath);
                if (file.exists()) {
                    makesuredialog(filename,list,arraylist);
                } else {
                    compress(filename,list,arraylist);
                }
            }
        })
        .setNegativeButton(getString(R.string.cancel),
            new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }

        }).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
    
    /*
     * 压缩重复,提示对话框
     */
    protected void makesuredialog(final String filename,final List<File> list,final List<File> arraylist) {
        // OK calls compress with the same name and lists. Cancel leaves the existing archive
        // untouched.
        Dialog dialog = new AlertDialog.Builder(getActivity())
        .setMessage(getString(R.string.fileexist_makesurecover)+"?")
        .setPositiveButton(getString(R.string.ok),
            new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                    compress(filename, list, arraylist);
            }
        })
        .setNegativeButton(getString(R.string.cancel),
            new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
    
    /*
     * 属性
     */
    protected void showattribute(File file) {
        LayoutInflater picinflater = getActivity().getLayoutInflater();
        View attrwindow = picinflater.inflate(R.layout.dialog_fileproperty,(ViewGroup) getActivity().findViewById(R.id.dialog));
        TextView file_name = (TextView) attrwindow.findViewById(R.id.file_name);
        TextView file_path = (TextView) attrwindow.findViewById(R.id.file_path);
        // Set before readFilemessage starts, so READFILE_SUCC writes into this dialog's label. A
        // folder's size fills in while the scan runs; a file's size is set once from length().
        file_size = (TextView) attrwindow.findViewById(R.id.file_size);
        TextView file_time = (TextView) attrwindow.findViewById(R.id.file_time);
        if(file.isDirectory()){
            file_name.setText(file.getName() + "   ("+getString(R.string.folder)+")");
            readFilemessage(file.getAbsolutePath());
        }else{
            file_name.setText(file.getName());
            file_size.setText(Util.getdata(file.length()));
        }
        file_path.setText(file.getAbsolutePath());
        
        SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String time = date.format(file.lastModified());
        file_time.setText(time);
        
        Dialog dialog = new AlertDialog.Builder(getActivity())
        .setTitle(getString(R.string.fileproperty)+"："   )
        .setView(attrwindow)
        .setPositiveButton(getString(R.string.ok),
            new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }

        }).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
    
    
    /**
     * The counters are shared fields that are reset and then grown on a worker thread. A new scan
     * ends the one still running and waits for it before the reset, so two never add into the same
     * totals.
     */
    protected void readFilemessage(final String path) {
        // The running scan is captured before the field is replaced, so the new thread waits on
        // exactly that thread.
        final Thread previous=readFileThread;
        readFileThread=new Thread(){
            public void run() {
                try{
                    // The old scan sees that readFileThread has changed at its next entry and
                    // returns. join waits for that before the shared counters are reset. An
                    // interrupt is ignored, and the reset goes ahead.
                    if(previous != null)
                        previous.join();
                }catch(InterruptedException e){
                }
                foldernum=0;
                filenum=0;
                foldersize=0;
                folderlength="0B";
                // Sent right after the reset, so the dialog shows zero totals before any entry is
                // counted.
                handler.sendEmptyMessage(READFILE_SUCC);
                File file = new File(path);
                // listFiles returns null for a path that cannot be listed, and getFilemessage
                // treats null as no entries.
                File[] files = file.listFiles();
                getFilemessage(files);
            };
        };
        readFileThread.start();
    }
    /**
     * Walks depth first. Each folder adds to foldernum and is descended; each file adds to filenum
     * and foldersize, and folderlength is recomputed after it. A message after every entry keeps
     * the dialog updating. For example, sub/ with files of 1000 and 24 bytes plus a.txt of 2048
     * gives 1 folder, 3 files and 3072 bytes. Recursion depth equals the nesting depth.
     */
    protected void getFilemessage(File[] files) {
        if(files != null && files.length > 0){
            for (int i = 0; i < files.length; i++) {
                // Every level of the recursion checks this on each entry, so once a newer scan
                // takes over, the whole walk unwinds.
                if(Thread.currentThread() != readFileThread){
                    return;
                }
                if(files[i].isDirectory()){
                    foldernum++;
                    getFilemessage(files[i].listFiles());
                }else{
                    filenum++;
                    foldersize = foldersize + files[i].length();
                    folderlength = Util.getdata(foldersize);
                }
                handler.sendEmptyMessage(READFILE_SUCC);
            }
        }
    }
    
    /*
     * 显示视图方式
     * view_mode: 501列表, 502网格, 503分类列表, 504图片
     */
    protected void showviewdialog(int frag_type){
       // The layout depends on the frag_type argument, not on the field. Each button highlights
       // the current global view mode, and a click stores the new mode, calls switchViewType and
       // closes the dialog.
       LayoutInflater inflater = getActivity().getLayoutInflater();
       View window;
        // These fragment types get the category-list button (SHOWVIEW_LISTFORSORT); TYPE_PICTURE
        // gets the picture button (SHOWVIEW_PICTURE) instead. Both look up btn_showview_picture in
        // their own layouts.
        if(frag_type == FragmentType.TYPE_SDCARD || frag_type == FragmentType.TYPE_ROOTDIR || 
                frag_type == FragmentType.TYPE_INBOX || frag_type == FragmentType.TYPE_SDCARD01 ||
                frag_type == FragmentType.TYPE_FAVORITE){
            window = inflater.inflate(R.layout.dialog_showview, (ViewGroup)getActivity().findViewById(R.id.dialog));
            final Button btn_showview_listforsort = (Button) window.findViewById(R.id.btn_showview_picture);
            if(ResourceManager.view_mode == MenuInfo.SHOWVIEW_LISTFORSORT){
                btn_showview_listforsort.setBackgroundResource(R.drawable.window_choosing);
            }
            btn_showview_listforsort.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ResourceManager.view_mode = MenuInfo.SHOWVIEW_LISTFORSORT;
                    switchViewType();
                    showviewdialog.dismiss();
                }
            });
        }else if(frag_type == FragmentType.TYPE_PICTURE){
            window = inflater.inflate(R.layout.dialog_showview_picture, (ViewGroup)getActivity().findViewById(R.id.dialog));
            final Button btn_showview_picture = (Button) window
                    .findViewById(R.id.btn_showview_picture);
            if(ResourceManager.view_mode == MenuInfo.SHOWVIEW_PICTURE){
                btn_showview_picture.setBackgroundResource(R.drawable.window_choosing);
            }
            btn_showview_picture.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ResourceManager.view_mode = MenuInfo.SHOWVIEW_PICTURE;
                    switchViewType();
                    showviewdialog.dismiss();
                }
            });
        }else{
            // Every other fragment type gets this layout, which offers only list and grid.
            window = inflater.inflate(R.layout.dialog_showview_tow, (ViewGroup)getActivity().findViewById(R.id.dialog));
        }
        
        final Button btn_showview_list = (Button) window
                .findViewById(R.id.btn_showview_list);
        if(ResourceManager.view_mode == MenuInfo.SHOWVIEW_LIST){
            btn_showview_list.setBackgroundResource(R.drawable.window_choosing);
        }
        btn_showview_list.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ResourceManager.view_mode = MenuInfo.SHOWVIEW_LIST;
                switchViewType();
                showviewdialog.dismiss();
            }
        });
        
        final Button btn_showview_grid = (Button) window
                .findViewById(R.id.btn_showview_grid);
        if(ResourceManager.view_mode == MenuInfo.SHOWVIEW_GRID){
            btn_showview_grid.setBackgroundResource(R.drawable.window_choosing);
        }
        btn_showview_grid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ResourceManager.view_mode = MenuInfo.SHOWVIEW_GRID;
                switchViewType();
                showviewdialog.dismiss();
            }
        });
        // Assigned before show(), so the listeners that read this field at click time always find
        // the dialog that holds them.
        showviewdialog =  new AlertDialog.Builder(getActivity())
        .setTitle(getString(R.string.showview))
        .setView(window).create();
        showviewdialog.setCanceledOnTouchOutside(false);
        showviewdialog.show();
    }
    
    protected void switchViewType() {};

    /*
     * 主菜单排序
     * 401/402名称, 403/404类型, 405/406大小, 407/408日期 (升序/降序)
     */
    protected void showsortdialog(int cursorttype){
        // Each of the eight buttons passes its sort constant to updata_sortview and closes the
        // dialog. The button matching cursorttype is highlighted; a value matching none highlights
        // nothing.
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View window = inflater.inflate(R.layout.dialog_sort, (ViewGroup) getActivity().findViewById(R.id.dialog));
        final Button btn_name_up = (Button) window.findViewById(R.id.btn_name_up);
        btn_name_up.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
              updata_sortview(MenuInfo.SORT_NAME_UP);
              sortdialog.dismiss();
          }
        });

        final Button btn_name_down = (Button) window
              .findViewById(R.id.btn_name_down);
        btn_name_down.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
              updata_sortview(MenuInfo.SORT_NAME_DOWN);
              sortdialog.dismiss();
          }
        });

        final Button btn_type_up = (Button) window.findViewById(R.id.btn_type_up);
        btn_type_up.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
              updata_sortview(MenuInfo.SORT_TYPE_UP);
              sortdialog.dismiss();
          }
        });

        final Button btn_type_down = (Button) window.findViewById(R.id.btn_type_down);
        btn_type_down.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
              updata_sortview(MenuInfo.SORT_TYPE_DOWN);
              sortdialog.dismiss();
          }
        });

        final Button btn_size_up = (Button) window.findViewById(R.id.btn_size_up);
        btn_size_up.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
              updata_sortview(MenuInfo.SORT_SIZE_UP);
              sortdialog.dismiss();
          }
        });

        final Button btn_size_down = (Button) window.findViewById(R.id.btn_size_down);
        btn_size_down.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            updata_sortview(MenuInfo.SORT_SIZE_DOWN);
              sortdialog.dismiss();
          }
        });

        final Button btn_date_up = (Button) window.findViewById(R.id.btn_date_up);
        btn_date_up.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            updata_sortview(MenuInfo.SORT_DATE_UP);
            sortdialog.dismiss();
          }
        });

        final Button btn_date_down = (Button) window.findViewById(R.id.btn_date_down);
        btn_date_down.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            updata_sortview(MenuInfo.SORT_DATE_DOWN);
            sortdialog.dismiss();
          }
        });
        switch (cursorttype) {
            case MenuInfo.SORT_NAME_UP:
                btn_name_up.setBackgroundResource(R.drawable.window_choosing);
                break;
            case MenuInfo.SORT_NAME_DOWN:
                btn_name_down.setBackgroundResource(R.drawable.window_choosing);
                break;
            case MenuInfo.SORT_TYPE_UP:
                btn_type_up.setBackgroundResource(R.drawable.window_choosing);
                break;
            case MenuInfo.SORT_TYPE_DOWN:
                btn_type_down.setBackgroundResource(R.drawable.window_choosing);
                break;
            case MenuInfo.SORT_SIZE_UP:
                btn_size_up.setBackgroundResource(R.drawable.window_choosing);
                break;
            case MenuInfo.SORT_SIZE_DOWN:
                btn_size_down.setBackgroundResource(R.drawable.window_choosing);
                break;
            case MenuInfo.SORT_DATE_UP:
                btn_date_up.setBackgroundResource(R.drawable.window_choosing);
                break;
            case MenuInfo.SORT_DATE_DOWN:
                btn_date_down.setBackgroundResource(R.drawable.window_choosing);
                break;

        }
        // Assigned before show(), so the button listeners see this dialog when they dismiss it.
        sortdialog =  new AlertDialog.Builder(getActivity())
        .setTitle(getString(R.string.sort))
        .setView(window).create();
        sortdialog.setCanceledOnTouchOutside(false);
        sortdialog.show();
    }
    
    protected void updata_sortview(int sortType){};
    
    /*
     * 新建文件夹或者txt文件
     */
    protected void showcreatedialog(final String foldertype,final String path,final List<File> list) {
        // A folder is created only when foldertype equals the createnewfolder string plus the
        // full-width colon; any other title creates a text file.
        LayoutInflater picinflater = getActivity().getLayoutInflater();
        View layout = picinflater.inflate(R.layout.dialog_rename, (ViewGroup) getActivity().findViewById(R.id.dialog));
        final EditText name_txt = (EditText) layout.findViewById(R.id.name_txt);
        Dialog dialog = new AlertDialog.Builder(getActivity())
        .setTitle(foldertype)
        .setView(layout)
        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String filename = null;
                if(foldertype.equals((getString(R.string.createnewfolder)+"："))){
                    // The trailing slash is removed when File normalises the path, so "docs" gives
                    // path/docs. An empty name resolves to path itself, which exists, so the
                    // folder_exsited toast is shown.
                    filename = name_txt.getText().toString()+"/";
                    File file = new File(path+"/"+filename );
                    if(!file.exists()){
                        // mkdir creates only the last level. On failure a toast is shown and
                        // neither the list nor the handler is touched.
                        if(!file.mkdir()){
                            Toast.makeText(getActivity(), getString(R.string.cannotwrite), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        list.add(file);
                        Util.addfile(file);
                        handler.sendEmptyMessage(CREATE_SUCC);
                    }else{
                        Toast.makeText(getActivity(), getString(R.string.folder_exsited), Toast.LENGTH_SHORT).show();
                    }
                }else{
                    // The .txt extension is always added, so "notes" gives path/notes.txt and an
                    // empty name gives path/.txt.
                    filename = name_txt.getText().toString() + ".txt";
                    File file = new File(path + "/" + filename);
                    if(!file.exists()){
                        try {
                            // The boolean result is not read; only an IOException leads to the
                            // cannotwrite toast.
                            file.createNewFile();
                            Util.addfile(file);
                            list.add(file);
                            handler.sendEmptyMessage(CREATE_SUCC);
                        } catch (IOException e) {
                            e.printStackTrace();
                            Toast.makeText(getActivity(), getString(R.string.cannotwrite), Toast.LENGTH_SHORT).show();
                        }
                    }else{
                        Toast.makeText(getActivity(), getString(R.string.txt_exsited), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }).setNegativeButton(getString(R.string.cancel),
            new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /*
     * 所有没有可用网络状态下的处理
     */
    protected void creatNoWiFiDialog() {
        // Offers three choices: start a hotspot, open the system Wi-Fi settings with request code
        // 0, or cancel.
        Dialog dialog = new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.no_connect)).setMessage(getString(R.string.no_wifi_when_send_message))
                .setPositiveButton(getString(R.string.create_ap),new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        createapdialog();
                        dialog.dismiss();
                    }
                }).setNeutralButton(getString(R.string.join_network),new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        startActivityForResult(new Intent( Settings.ACTION_WIFI_SETTINGS),0);
                        dialog.dismiss();
                    }
                }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }   
                }).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();  
    }
    

    /*
     * 创建热点
     */
    protected void createapdialog() {
        // The loading dialog stays up until the listener answers. Both callbacks switch to the UI
        // thread before touching dialogs or starting an activity.
        startLoading();
        String ap_name = "FileMaster_" + ResourceManager.localName;
        Util.setWifiApEnabled(ap_name, "", new ApCreateListener() {
            @Override
            public void onSuccss() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        stopLoading();
                        // The loading dialog is stopped before the success screen opens. On error,
                        // the error dialog is shown and then the loading dialog is stopped.
                        getActivity().startActivity(new Intent(getActivity(),CreateApSuccActivity.class));
                    }
                });
            }

            @Override
            public void onError() {
                getActivity().runOnUiThread(new Runnable() {
                    //创建热点失败
                    @Override
                    public void run() {
                        showErrorDialog(getString(R.string.create_ap_failed));
                        stopLoading();
                    }
                });

            }
            
        });
    }
    
    public boolean onBackPressed() {
        // The base class always returns false; subclasses override this to give their own answer.
        return false;
    }
}
