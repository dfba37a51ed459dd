/*
 * Describes a page to create: its class, the extras handed to its onCreate, and a slot position
 * that is set only by the constructor and has no accessor.
 */
package com.dorsarix.page;

import android.os.Bundle;

public class PageIntent {
	private Class<?> cls;
	private Bundle extras;
	int position;
	
	public PageIntent(int position,Class<?> cls,Bundle bundle){
		this.position = position;
		this.cls = cls;
		this.extras = bundle;
	}
	
	public void setCls(Class<?> cls) {
		this.cls = cls;
	}
	public Class<?> getCls() {
		return cls;
	}
	public void setExtras(Bundle extras) {
		this.extras = extras;
	}
	public Bundle getExtras() {
		return extras;
	}
}
