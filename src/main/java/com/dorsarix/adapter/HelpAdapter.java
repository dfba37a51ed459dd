/*
 * Feeds four fixed help images to an adapter view, one per position. Only the last page shows the
 * enter button. Its click reaches onClick through the button's position tag and calls
 * onEnterClick, which a subclass supplies.
 */
package com.dorsarix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.dorsarix.R;

public abstract class HelpAdapter extends BaseAdapter implements View.OnClickListener{
    private Context mContext;
    private int[] mImages = new int[] { R.drawable.help1, R.drawable.help2, R.drawable.help3, R.drawable.help4 };

    public HelpAdapter(Context context) {
        mContext = context;
    }
    
	@Override
	public int getCount() {
		return mImages.length;
	}

	@Override
	public Object getItem(int position) {
		// Returns the drawable resource id rather than a view; getItemId is always 0.
		return mImages[position];
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public void onClick(View v) {
	    // The tag is the position set in getView, and only the last position ever gets this
	    // listener, so the check confirms the last page.
	    int tag = (Integer) v.getTag();
	    if(tag == mImages.length - 1){
	        onEnterClick();
	    }
	}

	protected abstract void onEnterClick();

    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    if(convertView == null){
	        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        convertView = inflater.inflate(R.layout.item_help, null);
	    }
	    
        ImageView imageView = (ImageView) convertView.findViewById(R.id.pic);
        imageView.setBackgroundResource(mImages[position]);
        
        View btn = convertView.findViewById(R.id.enter);
        // On recycled views the button is hidden on every other page, so a listener left over from
        // the last page cannot be clicked there.
        if(position == mImages.length - 1){
            btn.setVisibility(View.VISIBLE);
            btn.setTag(position);
            btn.setOnClickListener(this);
        }else{
            btn.setVisibility(View.GONE);
        }
        
        return convertView;
	}

}
