/*
 * Lists the WeiboFriendsActivity.UserItem rows with nickname, circular portrait and a relation
 * state picked from the item's type: 0 friend icon, 1 add button, 2 invite button, 3 awaiting
 * confirmation, 4 already invited. Pressing the add or invite button hands the item to
 * SendRequestListener.setRequest, marks it type 3 and redraws. Image views are tracked in
 * mImageViews, inherited from WuliBaseAdapter, which hide and show walk.
 */
package com.dorsarix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorsarix.R;
import com.dorsarix.WuliApplication;
import com.dorsarix.activity.WeiboFriendsActivity;
import com.dorsarix.bean.User;
import com.dorsarix.image.ImageOptions;
import com.dorsarix.image.ImageProcessorFactory;
import com.dorsarix.widget.AsyncImageView;

import java.util.List;

public class WeiboFriendsAdapter extends WuliBaseAdapter {

    private SendRequestListener mListener;
    private LayoutInflater mInflater;
    private List<WeiboFriendsActivity.UserItem> mItems;

    public static interface SendRequestListener {
        void setRequest(WeiboFriendsActivity.UserItem item);
    }

    private Context mContext;
    private String mActivity;

    public WeiboFriendsAdapter(Context context, SendRequestListener listener) {
        mListener = listener;
        mInflater = LayoutInflater.from(context);
        // The label is the simple class name of whatever WuliApplication.mActivateActivity holds
        // at construction time, and it prefixes the portrait cache label.
        this.mActivity = WuliApplication.mActivateActivity.getClass().getSimpleName();
        this.mContext = context;
    }

    /**
     * Keeps the caller's list itself and does not notify; getItem and updateItem throw until it is
     * set.
     */
    public void setItems(List items) {
        mItems = items;
    }

    /**
     * Sets the item's relation type and redraws; for example, type 4 turns that row's button into
     * the 已邀请 label.
     */
    public void updateItem(int postion, int type) {
        WeiboFriendsActivity.UserItem item = mItems.get(postion);
        item.setType(type);
        notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        return mItems != null ? mItems.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    public void hide() {
        // Ends only if removeImageView drops the first entry from mImageViews on each pass.
        while (mImageViews.size() > 0) {
            removeImageView(mImageViews.get(0));
        }
        mImageViews.clear();
    }

    /**
     * notifyDataSetChanged reruns getView, which shows each visible row's portrait again.
     */
    public void show() {
       for(AsyncImageView imageView:mImageViews){
    	   imageView.show();
       }
        notifyDataSetChanged();
    }

    private View.OnClickListener addListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            WeiboFriendsActivity.UserItem item = (WeiboFriendsActivity.UserItem) v.getTag();
            // The listener runs before setType(3), so it sees the item's old type, 1 or 2.
            // Afterwards both add and invite rows redraw as 待确认, not 已邀请.
            mListener.setRequest(item);
            item.setType(3);
            notifyDataSetChanged();
        }
    };

    /**
     * Row holder caching the row's child views, so recycled rows skip the findViewById lookups.
     */
    private class ViewTag {
        AsyncImageView userphoto;
        TextView username;
        Button addButton;
        TextView waitting;
        ImageView status;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ViewTag viewTag;
        if (convertView == null) {
            view = mInflater.inflate(R.layout.weibo_friend_item, null);
            viewTag = new ViewTag();
            viewTag.userphoto = (AsyncImageView) view.findViewById(R.id.userphoto);
            viewTag.username = (TextView) view.findViewById(R.id.username);
            viewTag.addButton = (Button) view.findViewById(R.id.btnadd);
            viewTag.waitting = (TextView) view.findViewById(R.id.waitingforresponse);
            viewTag.status = (ImageView) view.findViewById(R.id.status_friend_icon);
            view.setTag(viewTag);
        } else {
            view = convertView;
            viewTag = (ViewTag) view.getTag();
        }
        // The portrait is hidden before rebinding and shown again at the end, once the new URL and
        // options are set.
        viewTag.userphoto.hide();
        WeiboFriendsActivity.UserItem item = mItems.get(position);
        User user = item.getUser();
        int relation = item.getType();

        viewTag.username.setText(user.getNickname());

        // Each branch sets all three of the button, label and icon, so a recycled row cannot keep
        // another state's view; a type outside 0 to 4 leaves them as they were.
        if (relation == 0) {
            viewTag.status.setVisibility(View.VISIBLE);
            viewTag.addButton.setVisibility(View.GONE);
            viewTag.waitting.setVisibility(View.GONE);
        }else if (relation == 1) {
            viewTag.addButton.setVisibility(View.VISIBLE);
            // The text is set in both the add and invite branches because a recycled row may carry
            // the other label.
            viewTag.addButton.setText("添加");
            viewTag.waitting.setVisibility(View.GONE);
            viewTag.status.setVisibility(View.GONE);

            viewTag.addButton.setTag(item);
            viewTag.addButton.setOnClickListener(addListener);
        }else if (relation == 2) {
            viewTag.addButton.setVisibility(View.VISIBLE);
            viewTag.addButton.setText("邀请");
            viewTag.waitting.setVisibility(View.GONE);
            viewTag.status.setVisibility(View.GONE);

            // The button carries its item as tag so the shared addListener knows which user was
            // clicked.
            viewTag.addButton.setTag(item);
            viewTag.addButton.setOnClickListener(addListener);
        }else if (relation == 3) {
            viewTag.waitting.setVisibility(View.VISIBLE);
            viewTag.waitting.setText("待确认");
            viewTag.addButton.setVisibility(View.GONE);
            viewTag.status.setVisibility(View.GONE);
        }else if (relation == 4) {
            viewTag.waitting.setVisibility(View.VISIBLE);
            viewTag.waitting.setText("已邀请");
            viewTag.addButton.setVisibility(View.GONE);
            viewTag.status.setVisibility(View.GONE);

        }

        AsyncImageView p = (AsyncImageView) view.findViewById(R.id.userphoto);
        p.setUrl(user.getProfileImageUrl());
        p.setImageProcessor(ImageProcessorFactory.getSmallPortraitProcessor());
        p.setActivity(mActivity);
        p.setImageCacheLabel(mActivity + "small_picture");
        // Portrait is square at the Portrait_Size_Small dimension with a circle shape, and its
        // cache label joins mActivity and small_picture.
        int small_portrait=(int) mContext.getResources().getDimension(R.dimen.Portrait_Size_Small);
        ImageOptions options=new ImageOptions();;
        options.setWidth(small_portrait);
        options.setHeight(small_portrait);
        options.setShape("circle");
        p.setImageOptions(options);
        p.show();
        // The portrait also carries the item as its tag.
        p.setTag(item);

        return view;
    }
}
