/*
 * Unlock screen for the safe box. The user either draws a pattern on a NinePointLineView or types
 * a keyboard password, and each is checked against the value stored in DB. Wrong tries from both
 * modes share one counter kept in DB as ERRCOUNT and ERRTIME: passworerr updates it, while
 * islocked and onResume read it. Starting from a cleared counter, the tenth wrong try locks out
 * every entry until one day after the first wrong try. A right entry runs passwordright, which
 * resets the counter, plays the split animation and then leaves the screen. Timer callbacks reach
 * the views only through handler.
 */
package com.velvatra.safebox;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.format.DateFormat;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velvatra.common.DB;
import com.velvatra.common.MenuInfo;
import com.velvatra.customview.NinePointLineView;
import com.velvatra.filemaster.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class SafeBoxPassWordActivity extends Activity {
	private RelativeLayout box_graphlock_layout;
	private RelativeLayout box_keyboardlock_layout;
	private EditText box_keyboardpassword_lab;
	private RelativeLayout box_password_layout;
	private ImageView box_locktype_iv;
	private ImageView box_lock_icon;
	private LinearLayout box_password_bg_layout;
	private ImageView box_password_bg1;
	private ImageView box_password_bg2;
	private TextView box_lostgraphpassword_txt;
	private TextView title_txt;
	private CheckBox box_showpassword_check;
	private TextView box_lostkeyboardpassword_txt;
	private NinePointLineView passwordview;
	private Vibrator mVibrator;
	/**
	 * Kept in a field so the dialog's own button can dismiss it; each showlockeddialog call
	 * replaces it with a new dialog.
	 */
	private AlertDialog mBoxLockedDialog = null;
	/**
	 * Set by graphpassworderr_Anim and stopped by handler after a wrong pattern; null until the
	 * first wrong pattern.
	 */
	private AnimationDrawable animationDrawable = null;
	/**
	 * When true, a right entry only finishes this screen instead of opening another one, and back
	 * clears the whole task.
	 */
	private boolean isAppOnFromBack=false;
	/**
	 * Makes onResume finish the screen at once; onBackPressed sets it on the fresh instance it
	 * launches.
	 */
	private boolean AUTOFINISH=false;
	/**
	 * Either "GRAPHLOCK" or "KEYBOARDLOCK", swapped by the change-lock button; the screen starts
	 * in pattern mode.
	 */
	private String LockType="GRAPHLOCK";
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setContentView(R.layout.safebox_password);
    	
    	// With no stored pattern there is nothing to check against, so the user is sent to pattern
    	// setup.
    	if(DB.instance().queryGRAPHPWD()==null){
    		this.startActivity(new Intent(this,SafeBoxSetPasswordActivity.class));
    		this.finish();
    	}
    	
    	// A stored time of -2 is replaced by time 0 and count 9, the same cleared state that
    	// passwordright writes.
    	if(DB.instance().queryERRTIME()==-2){
    		DB.instance().insertERRTIME(0l);
    		DB.instance().updataERRCOUNT(9);
    	}
    	
    	Intent intent=this.getIntent();
    	isAppOnFromBack=intent.getBooleanExtra("isAppOnFromBack", false);
    	AUTOFINISH=intent.getBooleanExtra("AUTOFINISH", false);
    	
    	mVibrator =(Vibrator) getApplication().getSystemService(VIBRATOR_SERVICE);
    	
    	box_keyboardlock_layout=(RelativeLayout)this.findViewById(R.id.box_keyboardlock_layout);
    	box_keyboardpassword_lab=(EditText)this.findViewById(R.id.box_keyboardpassword_lab);
    	// Pattern mode shows first, so the typed-password panel starts hidden.
    	box_keyboardlock_layout.setVisibility(View.GONE);
		box_graphlock_layout=(RelativeLayout)this.findViewById(R.id.box_graphlock_layout);
    	box_password_layout=(RelativeLayout)this.findViewById(R.id.box_password_layout);
    	box_password_bg_layout=(LinearLayout)this.findViewById(R.id.box_password_bg_layout);
    	box_password_bg_layout.setBackgroundColor(getResources().getColor(R.color.allui_bg));
    	box_password_bg1=(ImageView)this.findViewById(R.id.box_password_bg1);
    	box_password_bg2=(ImageView)this.findViewById(R.id.box_password_bg2);
    	box_locktype_iv=(ImageView)this.findViewById(R.id.box_locktype_iv);
    	box_lock_icon=(ImageView)this.findViewById(R.id.box_lock_icon);
    	title_txt=(TextView)this.findViewById(R.id.title_txt);
    	box_lostgraphpassword_txt=(TextView)this.findViewById(R.id.box_lostgraphpassword_txt);
    	box_lostgraphpassword_txt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SafeBoxPassWordActivity.this.startActivity(new Intent(SafeBoxPassWordActivity.this,SafeBoxLosePasswordActivity.class));
				SafeBoxPassWordActivity.this.finish();
			}
		});
    	
    	box_lostkeyboardpassword_txt=(TextView)this.findViewById(R.id.box_lostkeyboardpassword_txt);
    	box_lostkeyboardpassword_txt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SafeBoxPassWordActivity.this.startActivity(new Intent(SafeBoxPassWordActivity.this,SafeBoxLosePasswordActivity.class));
				SafeBoxPassWordActivity.this.finish();
			}
		});
    	
    	box_showpassword_check=(CheckBox)this.findViewById(R.id.box_showpassword_check);
    	box_showpassword_check.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Checked shows the typed characters in plain text; unchecked masks them again.
				if(isChecked){
					box_keyboardpassword_lab.setTransformationMethod(HideReturnsTransformationMethod.getInstance());  
				}else{
					box_keyboardpassword_lab.setTransformationMethod(PasswordTransformationMethod.getInstance()); 
				}
			}
    	});
    	
    	DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
    	passwordview=(NinePointLineView)this.findViewById(R.id.passwordview);
		// The view gets the stored pattern and reports only a match or a mismatch through
		// PassWord(boolean).
		passwordview.intpassword(DB.instance().queryGRAPHPWD());
    	passwordview.initview(dm.widthPixels, dm.heightPixels);
    	passwordview.setPassWordListener(new NinePointLineView.PassWordListener() {
			
			@Override
			public void PassWord(boolean PassWord) {
				// The lock is checked before correctness, so even a right pattern is refused while
				// locked; the drawn pattern is cleared at once.
				if(islocked()){
					showlockeddialog();
					handler.sendEmptyMessage(KEY_ERR);
				}else if(PassWord){
					mVibrator.cancel();
					box_password_layout.setVisibility(View.GONE);
		    		passwordright();
				}else{
					startVibrato();
					passworerr();
					graphpassworderr_Anim();
					// TimerTask runs off the UI thread, so the reset goes through handler; the
					// 1200 ms delay leaves the wrong pattern and the icon animation on screen
					// first.
					final Timer timer=new Timer();
					TimerTask task=new TimerTask() {
						
						@Override
						public void run() {
							handler.sendEmptyMessage(KEY_ERR);
							timer.cancel();
						}
					};
					timer.schedule(task, 1200);
				}
			}
			
			@Override
			public void getPassWord(String password) {
			}
		});
    	
    	// Fills the category grid.
    	init_bg();
    }
    
    /**
     * Lays out five category cells (image, audio, video, document, all files) in
     * box_category_gridview.
     */
    private void init_bg(){
    	final ArrayList<MenuInfo> menuoptions=new ArrayList<MenuInfo>();
        
        menuoptions.add(new MenuInfo(MenuInfo.BOXCATE_IMAGE, getString(R.string.image), R.drawable.boxcate_image));
		menuoptions.add(new MenuInfo(MenuInfo.BOXCATE_MUSIC, getString(R.string.audio), R.drawable.boxcate_music));
		menuoptions.add(new MenuInfo(MenuInfo.BOXCATE_VIDEO, getString(R.string.video), R.drawable.boxcate_video));
		menuoptions.add(new MenuInfo(MenuInfo.BOXCATE_DOCUMENT, getString(R.string.document), R.drawable.boxcate_document));
		menuoptions.add(new MenuInfo(MenuInfo.BOXCATE_ALL, getString(R.string.allfiles), R.drawable.boxcate_all));

	    final DisplayMetrics dm2 = getResources().getDisplayMetrics();
	    GridView box_category_gridview=(GridView)this.findViewById(R.id.box_category_gridview);
	    box_category_gridview.setAdapter(new BaseAdapter() {
			
			@Override
				public int getCount() {
					return menuoptions.size();
				}

				@Override
				public Object getItem(int position) {
					return null;
				}

				@Override
				public long getItemId(int position) {
					return menuoptions.get(position).getId();
				}

				@Override
				public View getView(int position, View convertview, ViewGroup parent) {
					View cellView=LayoutInflater.from(SafeBoxPassWordActivity.this).inflate(R.layout.safebox_category_cell, null);
					ImageView box_category_img=(ImageView)cellView.findViewById(R.id.box_category_img);
					TextView box_category_lab=(TextView)cellView.findViewById(R.id.box_category_lab);
					// Each cell is half the screen wide and 3/8 of the width plus 30 px tall; for
					// a width of 1080 px that gives 540 by 435 px.
					AbsListView.LayoutParams params=new AbsListView.LayoutParams(dm2.widthPixels/2, (dm2.widthPixels*3/8)+30);
			        cellView.setLayoutParams(params);
			        cellView.setBackgroundResource(R.drawable.safebox_listview_selector);
			        MenuInfo info=menuoptions.get(position);
			        box_category_img.setBackgroundResource(info.iconResId);
			        box_category_lab.setText(info.title);
			        
					return cellView;
				}
			});
    }
    
    public void startVibrato(){
		// Pattern read as wait, buzz, wait, buzz: 100 ms off, 500 ms on, 100 ms off, 500 ms on; -1
		// plays it once.
		mVibrator.vibrate(new long[]{100,500,100,500},-1);
    }
    
    /**
     * Slides bg1 up and bg2 down by half the parent's height over 500 ms, so the background opens
     * from the middle.
     */
    public void startAnim(){
    	box_password_bg_layout.setBackgroundColor(getResources().getColor(R.color.nullcolor));
    	
    	AnimationSet animup=new AnimationSet(true);
    	TranslateAnimation mytranslateanimup0 = new TranslateAnimation(
    			Animation.RELATIVE_TO_SELF,0.0f, Animation.RELATIVE_TO_SELF,0.0f,    
    			Animation.RELATIVE_TO_SELF,0.0f, Animation.RELATIVE_TO_PARENT,-0.5f);
    	mytranslateanimup0.setDuration( 500);    
    	animup.addAnimation(mytranslateanimup0);
    	// Setting GONE before the animation starts keeps the image hidden once the slide ends.
    	box_password_bg1.setVisibility(View.GONE);
    	box_password_bg1.startAnimation(animup);
    	
    	AnimationSet animdn=new AnimationSet(true);
    	TranslateAnimation mytranslateanimdn0 = new TranslateAnimation(
    			Animation.RELATIVE_TO_SELF,0.0f, Animation.RELATIVE_TO_SELF,0.0f,    
    			Animation.RELATIVE_TO_SELF,0.0f, Animation.RELATIVE_TO_PARENT,0.5f);
    	mytranslateanimdn0.setDuration( 500);    
    	animdn.addAnimation(mytranslateanimdn0);
    	box_password_bg2.setVisibility(View.GONE);
    	box_password_bg2.startAnimation(animdn);
    }
    
    /**
     * Handles the two buttons: checking the typed password and switching between pattern and typed
     * mode.
     */
    public void onClick(View v){
    	switch (v.getId()) {
		case R.id.box_btn_intobox:
			String key=box_keyboardpassword_lab.getText().toString();
			if(islocked()){
				showlockeddialog();
			}else if(key.equals(DB.instance().queryPWD())){
				closeKeyboard();
				mVibrator.cancel();
				box_password_layout.setVisibility(View.GONE);
	    		passwordright();
			}else{
				startVibrato();
				passworerr();
				// After a wrong try the field is emptied and refocused so the next try starts
				// clean.
				box_keyboardpassword_lab.setText("");
				box_keyboardpassword_lab.requestFocus();
			}
			break;
		case R.id.box_btn_changelock:
			if(LockType=="GRAPHLOCK"){
				LockType="KEYBOARDLOCK";
				InputMethodManager imm=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				// Brings up the soft keyboard for the typed-password field.
				imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				box_keyboardlock_layout.setVisibility(View.VISIBLE);
				box_graphlock_layout.setVisibility(View.GONE);
				title_txt.setText(getString(R.string.box_keyboardlock));
				// The icon shows the mode the button switches to, not the current one.
				box_locktype_iv.setBackgroundResource(R.drawable.box_graphlock);
				box_keyboardpassword_lab.requestFocus();
			}else if(LockType=="KEYBOARDLOCK"){
				LockType="GRAPHLOCK";
				closeKeyboard();
				box_keyboardlock_layout.setVisibility(View.GONE);
				box_graphlock_layout.setVisibility(View.VISIBLE);
				title_txt.setText(getString(R.string.box_graphlock));
				box_locktype_iv.setBackgroundResource(R.drawable.box_keyboardlock);
			}
			break;

		default:
			break;
		}
    }
    
    /**
     * Runs after either kind of right entry and leaves this screen.
     */
    private void passwordright(){
    	startAnim();
    	final Timer timer=new Timer();
    	TimerTask task=new TimerTask() {
			
			@Override
			public void run() {
				// A first-time user with no security question goes to question setup; otherwise
				// the category screen opens. When the screen was opened from the background,
				// neither starts.
				if(!isAppOnFromBack){
		    		if(DB.instance().queryQUESTION()==null)
		    			SafeBoxPassWordActivity.this.startActivity(new Intent(SafeBoxPassWordActivity.this,SafeBoxSetQuestionandAnswerActivity.class));
		    		else
		    			SafeBoxPassWordActivity.this.startActivity(new Intent(SafeBoxPassWordActivity.this,SafeBoxCategoryActivity.class));
		    	}
		    	SafeBoxPassWordActivity.this.finish();
		    	timer.cancel();
			}
		};
		// 500 ms matches the duration of the split animation.
		timer.schedule(task, 500);
    	// The counter is cleared right away, before the delayed task runs.
    	DB.instance().updataERRTIME(0l);
    	DB.instance().updataERRCOUNT(9);
    }
    
    /** Whether the wrong tries used up the count less than a day ago: no password opens the box then. */
    private boolean islocked(){
    	// For example, with ERRTIME 1,000,000 ms and count 0, the box stays locked until
    	// 87,400,000 ms.
    	return DB.instance().queryERRCOUNT()==0&&System.currentTimeMillis()<DB.instance().queryERRTIME()+86400000l;
    }
    
    /**
     * Counts a wrong try of either kind and tells the user how many tries remain.
     */
    private void passworerr(){
		// The first wrong try stamps the current time and sets the count to 9 without lowering it.
		// A count of -1 means no row exists yet, so it is inserted.
		if(DB.instance().queryERRTIME()==0l){
			Date curDate = new Date(System.currentTimeMillis());
			long errtime=curDate.getTime();
			DB.instance().updataERRTIME(errtime);
			if(DB.instance().queryERRCOUNT()==-1)
				DB.instance().insertERRCOUNT(9);
			else
				DB.instance().updataERRCOUNT(9);
			int errcount=DB.instance().queryERRCOUNT();
			
			Toast.makeText(this, String.format(getString(R.string.box_password_err_count_txt),errcount), Toast.LENGTH_SHORT).show();
			
		}else if(DB.instance().queryERRTIME()>0l){
			// Each later wrong try lowers the count by one: 8 on the second try, down to 0 on the
			// tenth, which locks the box. ERRTIME keeps the time of the first try.
			int errcount=DB.instance().queryERRCOUNT();
			if(errcount>0){
				errcount--;
				DB.instance().updataERRCOUNT(errcount);
			}
			
			if(DB.instance().queryERRCOUNT()==0){
				showlockeddialog();
			}else{
				Toast.makeText(this, String.format(getString(R.string.box_password_err_count_txt),errcount), Toast.LENGTH_SHORT).show();
			}
			
		}else{
			// A negative stored time only shows the plain error message and leaves the counter
			// unchanged.
			Toast.makeText(this, getString(R.string.box_password_err_txt), Toast.LENGTH_SHORT).show();
		}
    }
    
    private void graphpassworderr_Anim(){
    	// Assumes the lock icon's drawable is an AnimationDrawable; it is started again on each
    	// wrong pattern.
    	animationDrawable=(AnimationDrawable)box_lock_icon.getDrawable();
    	animationDrawable.start();
    }
    
    protected final int KEY_ERR=0;
    
    /**
     * Created on the thread that builds the activity, so handleMessage runs there even when a
     * TimerTask sends the message.
     */
    protected  Handler handler=new Handler(){
    	@Override
    	public void handleMessage(Message msg){
    		super.handleMessage(msg);
 		   switch (msg.what){
 		   case KEY_ERR:
 			  // Clears the drawn pattern so the user can draw again.
 			  passwordview.refresh();
 			  if(animationDrawable!=null)
 				  animationDrawable.stop();
 			   break;
 		   default:
	 			   break;
 		   }
 	   }
    }; 
    
    @Override
    public void onResume() {
    	super.onResume();
    	// finish does not return early, so the lock check below still runs.
    	if(AUTOFINISH)
    		this.finish();
    	
    	// A finished count with a stamped time shows the locked dialog while the day is not over.
    	// Once it has passed, the counter is cleared so the user gets ten fresh tries.
    	if(DB.instance().queryERRTIME()>0l&&DB.instance().queryERRCOUNT()==0){
    		long time=DB.instance().queryERRTIME();
    		Date curDate = new Date(System.currentTimeMillis());
			long curtime=curDate.getTime();
			if(curtime<time+86400000l){
				showlockeddialog();
			}else{
				DB.instance().insertERRTIME(0l);
				DB.instance().updataERRCOUNT(9);
			}
    	}
    }
    
    @Override
    public void onBackPressed() {
    	// When the screen was opened from the background, back launches a fresh copy with
    	// AUTOFINISH in a cleared task. That copy closes itself in onResume, which empties the
    	// task.
    	if(isAppOnFromBack){
			Intent intent = new Intent();
			intent.setClass(SafeBoxPassWordActivity.this, SafeBoxPassWordActivity.class);
			intent.putExtra("AUTOFINISH", true);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
				
			this.finish();
		}else{
			super.onBackPressed();
		}
    }
    
    private void closeKeyboard(){
    	InputMethodManager imm=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
    	// With no focused view there is no window token to hide the keyboard from, so nothing is
    	// done.
    	if (getCurrentFocus()!=null)
    		imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
    }
    
    /**
     * Shows when the lock ends: ERRTIME plus 24 hours, formatted with kk, a 1–24 hour field. The
     * dialog's button closes the dialog and this screen.
     */
    protected void showlockeddialog(){
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View v=LayoutInflater.from(this).inflate(R.layout.safebox_locked_dialog, null);
		    	
		TextView box_lockedtime_txt=(TextView)v.findViewById(R.id.box_lockedtime_txt);
		
		String unlocktime=DateFormat.format("yyyy-MM-dd kk:mm:ss", DB.instance().queryERRTIME()+86400000l).toString();
		
		box_lockedtime_txt.setText(unlocktime);
				
			Button btn_box_setqa_next=(Button) v.findViewById(R.id.btn_box_setqa_next);
			
			btn_box_setqa_next.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mBoxLockedDialog.dismiss();
					SafeBoxPassWordActivity.this.finish();
				}
			});
			
			builder.setView(v);
		    mBoxLockedDialog=builder.create();
		    // Touching outside does not close the dialog, so its button is the only way out.
		    mBoxLockedDialog.setCanceledOnTouchOutside(false);
		    mBoxLockedDialog.show();
    }
}
