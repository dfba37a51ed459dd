/*
 * Offers the login choices and starts the matching login or registration screen for a result with
 * LOGIN_REQUEST. Each button picks an intent from WuliApplication.switchActivity; the two
 * open-platform buttons also record loginType. Closing or pressing back slides the screen out
 * upward, and the static instance field exposes the live activity to other code.
 */
package com.dorsarix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.dorsarix.R;
import com.dorsarix.WuliApplication;

public class LoginTypeActivity extends WuliActivity implements View.OnClickListener{
	public static LoginTypeActivity instance;
	public static final int LOGIN_REQUEST = 1000;
	private int loginType; //4代表android qzone 3代表新浪微博
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Overwritten by every new instance and cleared in onDestroy.
		instance = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.logintype_activity_layout);
		
		
		findViewById(R.id.weibo_account).setOnClickListener(this);
		findViewById(R.id.QZone_account).setOnClickListener(this);
		findViewById(R.id.wuli_account).setOnClickListener(this);	
		findViewById(R.id.register).setOnClickListener(this);
		findViewById(R.id.btn_close).setOnClickListener(this);
		
	}
	@Override
	protected void onDestroy() {
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.no_anim, R.anim.top_out);
	}

	@Override
	public void onClick(View v) {
		Intent intent =null;
		
		switch(v.getId()){
		case R.id.btn_close:
			// Uses the same top-out animation as onBackPressed so both exits look alike.
			finish();
			overridePendingTransition(R.anim.no_anim, R.anim.top_out);
			break;
		case R.id.weibo_account:
			 intent = WuliApplication.getInstance().switchActivity(9);
			 loginType = 3;
			 break;
		case R.id.QZone_account:
			 intent = WuliApplication.getInstance().switchActivity(8);
			 loginType = 4;
			 break;
		case R.id.wuli_account:
			 intent = WuliApplication.getInstance().switchActivity(6);
			 break;
	    case R.id.register:
	    	 intent = WuliApplication.getInstance().switchActivity(2);
	    	 break;
		}
		 // Unknown ids leave intent null, so nothing is started.
		 if(intent!=null){
			 startActivityForResult(intent, LOGIN_REQUEST);
			 overridePendingTransition(R.anim.right_in, R.anim.left_out);
		 }
		 
	}

}
