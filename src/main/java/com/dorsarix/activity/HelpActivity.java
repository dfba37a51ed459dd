/*
 * Shows the help pages full screen through a ViewFlow backed by a HelpAdapter; its enter action
 * opens one screen when a current user is set and another otherwise, and then always closes help.
 */
package com.dorsarix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.dorsarix.R;
import com.dorsarix.WuliApplication;
import com.dorsarix.adapter.HelpAdapter;
import com.dorsarix.widget.ViewFlow;

public class HelpActivity extends WuliActivity {

	private ViewFlow mViewFlow;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		// The title feature has to be requested before setContentView, which is why it comes
		// first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.help);
		
		mViewFlow = (ViewFlow)findViewById(R.id.viewFlow);
		mViewFlow.setAdapter(new HelpAdapter(this) {
			@Override
			protected void onEnterClick() {
				Intent intent;
				if (WuliApplication.getInstance().getCurrentUser() != null) {
					intent = WuliApplication.getInstance().switchActivity(5);
				} else {
					intent = WuliApplication.getInstance().switchActivity(1);
				}
				// When no intent is returned nothing starts, but help still closes.
				if (intent != null) {
					HelpActivity.this.startActivity(intent);
				}
				HelpActivity.this.finish();
			}
		});
		
	}
}
