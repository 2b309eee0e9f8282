/*
 * Sets the pattern lock in two passes: the first pattern drawn is held in newpassword, and the
 * second must match it. A match stores the pattern as the graph password, also stores it as the
 * keyboard password when none exists yet, and shows the success panel. A mismatch clears
 * newpassword, vibrates and starts over at the first pass. The success button then goes on to
 * question setup or to the category screen.
 */
package com.velvatra.safebox;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvatra.common.DB;
import com.velvatra.common.Util;
import com.velvatra.customview.NinePointLineView;
import com.velvatra.filemaster.R;

public class SafeBoxSetPasswordActivity extends Activity {
    private TextView box_setpasswordpro_txt;
	private NinePointLineView passwordview;
	private ImageView progress_iv;
	private RelativeLayout box_setpassword_progress_bar;
	private LinearLayout box_reset_succ_layout;
	private TextView box_setpassword_succ_txt;
	private Button btn_box_resetpassword_succ_next;
	private Vibrator mVibrator;

    /**
     * Empty during the first pass; afterwards it holds the first pattern until a match or
     * mismatch.
     */
    private String newpassword="";
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setContentView(R.layout.safebox_setpassword);
    	
    	mVibrator =(Vibrator) getApplication().getSystemService(VIBRATOR_SERVICE);
    	
    	box_setpasswordpro_txt=(TextView)this.findViewById(R.id.box_setpasswordpro_txt);
    	box_setpassword_succ_txt=(TextView)this.findViewById(R.id.box_setpassword_succ_txt);
    	btn_box_resetpassword_succ_next=(Button)this.findViewById(R.id.btn_box_resetpassword_succ_next);
    	box_setpassword_progress_bar=(RelativeLayout)this.findViewById(R.id.box_setpassword_progress_bar);
    	box_reset_succ_layout=(LinearLayout)this.findViewById(R.id.box_reset_succ_layout);
    	box_reset_succ_layout.setVisibility(View.GONE);
    	passwordview=(NinePointLineView)this.findViewById(R.id.passwordview);
		progress_iv=(ImageView)this.findViewById(R.id.box_setpassword_progress_iv);
    	passwordview.setPassWordListener(new NinePointLineView.PassWordListener() {
			
			@Override
			public void PassWord(boolean PassWord) {
			}
			
			@Override
			public void getPassWord(String password) {
				// An empty pattern on the first pass matches no branch and is ignored.
				if(newpassword.equals("")&&!password.equals("")){
					passwordview.refresh();
					box_setpasswordpro_txt.setText(getString(R.string.box_graphlock_again_txt));
					progress_iv.setBackgroundResource(R.drawable.box_setpassword_progress_bg_02);
					newpassword=password;
				}else if(!newpassword.equals("")&&newpassword.equals(password)){
					// Inserts a new pattern row the first time, otherwise overwrites the existing
					// one.
					if(DB.instance().queryGRAPHPWD()==null){
						 DB.instance().insertGRAPHPWD(password);
					 }else{
				     	 DB.instance().updataGRAPHPWD(password);
				     }
					// Without a keyboard password, the same pattern string becomes one and is
					// shown with the pattern part highlighted so the user can read it. When one
					// already exists, the text is hidden.
					if(DB.instance().queryPWD()==null){
						DB.instance().insertPWD(password);
						box_setpassword_succ_txt.setText((Util.gettextstyle((getString(R.string.box_yourkeyboardpassword)+password), password, getResources().getColor(R.color.whats_textkey_color))));
					}else{
						box_setpassword_succ_txt.setVisibility(View.GONE);
					}
					passwordview.refresh();
					box_setpasswordpro_txt.setText("");
					progress_iv.setBackgroundResource(R.drawable.box_setpassword_progress_bg_03);
					box_reset_succ_layout.setVisibility(View.VISIBLE);
					box_reset_succ_layout.setBackgroundColor(getResources().getColor(R.color.allui_bg));
					box_setpassword_progress_bar.setBackgroundColor(getResources().getColor(R.color.allui_bg));
					// Hiding the pattern view stops further input once the pattern is saved.
					passwordview.setVisibility(View.GONE);
					
					  // With no security question yet, the button label announces question setup,
					  // which matches where onClick leads.
					  if(DB.instance().queryQUESTION()==null){
						   btn_box_resetpassword_succ_next.setText(getString(R.string.box_setqa_txt));
					  }
	     			
					mVibrator.cancel();
				}else if(!newpassword.equals("")&&!newpassword.equals(password)){
					passwordview.refresh();
					newpassword="";
					box_setpasswordpro_txt.setText(getString(R.string.box_graphlock_txt));
					progress_iv.setBackgroundResource(R.drawable.box_setpassword_progress_bg_01);
					mVibrator.vibrate(500);
				}
			}
		});
    }
    
    public void onClick(View v){
    	switch (v.getId()) {
    	case R.id.btn_box_resetpassword_succ_next:
    		// Question setup comes first when no security question is stored; either way this
    		// screen finishes.
    		if(DB.instance().queryQUESTION()==null)
	    		this.startActivity(new Intent(this,SafeBoxSetQuestionandAnswerActivity.class));
	    	else
	    		this.startActivity(new Intent(this,SafeBoxCategoryActivity.class));
	        
    		this.finish();
			break;
		default:
			break;
		}
    }
}
