/*
 * Builds menu rows from a list of hashtables keyed "type", "icon", "label" and "state". The
 * Integer "type" picks one of three row kinds: a setup label row with its own layout, or a menu
 * row with or without a state badge. getItemViewType and getViewTypeCount let the list recycle
 * only views of the same kind, and getView then fills whichever keys are present.
 */
package com.dorsarix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorsarix.R;

import java.util.Hashtable;
import java.util.List;

public class MenuAdapter extends BaseAdapter {
	
	/**
	 * Values must stay within 0 to 2, because getViewTypeCount reports 3 types.
	 */
	public static final int TYPE_LIST_ITEM_WITH_STATE_ICON = 0;
	public static final int TYPE_LIST_ITEM_WITHOUT_STATE_ICON = 1;
	public static final int TYPE_SETUP_LABEL = 2;
	
	/**
	 * For setup label rows only labelView is filled; iconView and stateView stay null.
	 */
	public class ViewHolder {
		ImageView iconView;
        TextView labelView;
        TextView stateView;
    }
	
	private Context mContext;
	private List<Hashtable<String,Object>> mItems;
	private int mSelectedIndex;
	private int mPressedIndex = -1;

    private LayoutInflater mInflater;

	/**
	 * The raw list is kept as given; each element must be a Hashtable<String,Object> whose "type"
	 * is an Integer, or the casts in getItemViewType and getView fail.
	 */
	public MenuAdapter(Context context, List items) {
		mContext = context;
		mItems = items;
		mInflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getCount() {
		return mItems.size();
	}
	
	/**
	 * Choosing a selection also clears any pressed index back to -1.
	 */
	public void setSelectedIndex(int index) {
		mSelectedIndex = index;
		mPressedIndex = -1;
	}
	
	public void setPressedIndex(int index) {
		mPressedIndex = index;
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public int getItemViewType(int position) {
		Hashtable<String,Object> item = mItems.get(position);
		// A missing "type" key gives null, and unboxing it throws a NullPointerException.
		return (Integer)item.get("type");
	}
	
	@Override
	public int getViewTypeCount() {
		return 3;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        Hashtable<String,Object> item = mItems.get(position);
        int type = (Integer)item.get("type");
        // A recycled convertView always comes from the same view type, so its holder matches the
        // layout chosen here.
        if (convertView == null) {
        	holder = new ViewHolder();
        	if (type == TYPE_SETUP_LABEL) {
        		convertView = mInflater.inflate(R.layout.menuitem_setup, null);
        		holder.labelView = (TextView)convertView.findViewById(R.id.label);
        	} else {
        		convertView = mInflater.inflate(R.layout.menuitem, null);
        		holder.iconView = (ImageView)convertView.findViewById(R.id.icon);
        		holder.labelView = (TextView)convertView.findViewById(R.id.label);
        		holder.stateView = (TextView)convertView.findViewById(R.id.state);
        	}
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        // Optional keys that are absent clear whatever the recycled view showed before.
        if (item.containsKey("icon")) {
        	holder.iconView.setImageResource(((Integer)item.get("icon")).intValue());
        } else if (holder.iconView != null) {
        	holder.iconView.setImageDrawable(null);
        }
        if (item.containsKey("label")) {
        	holder.labelView.setText(item.get("label").toString());
        } else {
        	holder.labelView.setText("");
        }
        // The badge shows only for type 0 rows with a non-empty state. An empty or missing state
        // makes it INVISIBLE, which keeps its space so labels stay aligned. Other types hide it
        // with GONE, and the null check covers setup rows, which have no stateView.
        if(type == TYPE_LIST_ITEM_WITH_STATE_ICON) {
        	if (item.containsKey("state") && !item.get("state").equals("")) {
        		holder.stateView.setVisibility(View.VISIBLE);
        		holder.stateView.setText(item.get("state").toString());
        		holder.stateView.setBackgroundResource(R.drawable.menuitem_state_bg);
        	} else {
        		holder.stateView.setVisibility(View.INVISIBLE);
        	}
		}
        else {
        	if(holder.stateView != null)
        		holder.stateView.setVisibility(View.GONE);
        }
        return convertView;
	}
}
