/*
 * Page with no behaviour of its own: its onCreate passes all four arguments unchanged to WuliPage.
 */
package com.dorsarix.page;

import android.os.Bundle;

import com.dorsarix.activity.WuliActivity;

public class FriendsPage extends WuliPage {
    @Override
    public void onCreate(WuliActivity activity, Bundle bundle, WuliPageGroup.PageGroupListener pageGroupListener, WuliPage.PageRefreshListener pageRefreshListener) {
        super.onCreate(activity, bundle, pageGroupListener, pageRefreshListener);
    }
}
