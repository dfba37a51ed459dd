/*
 * Shows a fixed list of menu entries in a ListView and logs the index of the tapped row without
 * acting on it.
 */
package com.dorsarix.page;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.dorsarix.R;
import com.dorsarix.activity.WuliActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class TMenuPage extends WuliPage implements AdapterView.OnItemClickListener{
	/**
	 * Array order is row order, so the position passed to onItemClick indexes this array.
	 */
	private final String[] menuNameArray = 
		{"买入委托", "卖出委托", "委托撤单", "委托查询", "成交查询", "资金查询", 
		 "持股查询", "配号查询", "资金流水", "银证转账", "退出交易"};
	
	@Override
	public void onCreate(WuliActivity activity,Bundle bundle,WuliPageGroup.PageGroupListener listener,PageRefreshListener refreshListener) {
		super.onCreate(activity,bundle, listener,refreshListener);
		setContentView(R.layout.tmenu_page);
		
		ListView list = (ListView)findViewById(R.id.list);
		
		// Each row is a one-key map; SimpleAdapter binds the "itemText" value to R.id.item_text in
		// item_list_light.
		ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
		for(int i = 0; i < menuNameArray.length; i++){
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("itemText", menuNameArray[i]);
			
			data.add(map);
		}
		SimpleAdapter simperAdapter = new SimpleAdapter(mActivity, data,
				R.layout.item_list_light, new String[] { "itemText" },
				new int[] { R.id.item_text });
		list.setAdapter(simperAdapter);
		list.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Only prints the zero-based index, e.g. 0 for the first entry; no other action is taken.
		System.out.println("position:"+position);
		
	}
	
}
