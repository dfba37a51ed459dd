/*
 * Activity that closes itself as soon as it is created, showing nothing.
 */
package com.dorsarix.activity;

import android.os.Bundle;

public class DownloadActivity extends WuliActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
