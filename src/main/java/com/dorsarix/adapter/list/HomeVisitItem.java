/*
 * Shows one horizontal row of visitor portraits. getView inflates item_visit when no recycled view
 * is given, sizes its GridView to exactly one column per FastReply without stretching, and binds a
 * new VisitorsAdapter over the replies using the list adapter's activity string.
 */
package com.dorsarix.adapter.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.dorsarix.R;
import com.dorsarix.adapter.VisitorsAdapter;
import com.dorsarix.bean.FastReply;

public class HomeVisitItem extends ListItem {
	private FastReply[] mReplys;
	private RecordItem mRecordItem;
	
	public HomeVisitItem(Context context,ListAdapter adapter, FastReply[] replys,int offset, int length,RecordItem recordItem) {
		super(context,adapter , replys);
		this.mReplys = replys;
		this.mRecordItem = recordItem;
	}
	@Override
	public int getType() {
		return ListItemFactory.TYPE_VISIT;
	}

	/**
	 * Gap in pixels between portrait columns. It is also counted in the grid width.
	 */
	private int hSpacing=10;
	@Override
	public View getView(int position, View convertView) {
		if (convertView == null) {
			LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = mInflater.inflate(R.layout.item_visit, null);
		} 
		// Each call re-sizes the grid and sets a fresh VisitorsAdapter, so a recycled row always
		// shows this item's own replies.
		GridView visitors = (GridView)convertView.findViewById(R.id.visitors);
		
		visitors.setNumColumns(mReplys.length);
		int ii = mReplys.length;
        int cwidth = (int) mContext.getResources().getDimension(R.dimen.Portrait_Size_Small);
        //重设GridView宽度
        ViewGroup.LayoutParams params = visitors.getLayoutParams();
        // Gives each column one gap, so all replies fit on a single row. For example, a 40 px
        // portrait and 3 replies give (40+10)*3 = 150 px.
        params.width = (cwidth+hSpacing)*ii;
        visitors.setLayoutParams(params);
        visitors.setColumnWidth(cwidth);// 设置列表项宽
        visitors.setHorizontalSpacing(hSpacing);    // 设置列表项水平间距
        visitors.setStretchMode(GridView.NO_STRETCH);      // 设置为不拉伸
        visitors.setNumColumns(ii); // 设置列数量=列表集合数
     // 为适配器设置数据源
        visitors.setAdapter(new VisitorsAdapter(mReplys, mContext,mAdapter.getActivity()));
		return convertView;
	}
	private static android.view.View.OnClickListener mStatusClick = new android.view.View.OnClickListener() {
		@Override
		public void onClick(View v) {
			 Object obj = v.getTag();
			 if(obj != null && obj instanceof RecordItem){
				 RecordItem item =  (RecordItem)obj;
				 item.changeStatus();
			 }
		}
	};
}
