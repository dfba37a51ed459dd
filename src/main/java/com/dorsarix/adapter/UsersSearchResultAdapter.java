/*
 * Lists user search results, one row per SearchFriendsPage.UserItem, each with the nickname, a
 * circular portrait and a relation state picked from the item's type. Clicking the add button
 * marks the item as waiting (type 3), passes it to SendRequestListener and redraws. The adapter
 * also keeps a list of AsyncImageView instances that hide, show, clear and removeImageView act on;
 * only addImageView adds to it.
 */
package com.dorsarix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorsarix.R;
import com.dorsarix.bean.User;
import com.dorsarix.image.ImageOptions;
import com.dorsarix.image.ImageProcessorFactory;
import com.dorsarix.page.SearchFriendsPage;
import com.dorsarix.widget.AsyncImageView;

import java.util.ArrayList;
import java.util.List;

public class UsersSearchResultAdapter extends BaseAdapter {

    private SendRequestListener mListener;
    private LayoutInflater mInflater;
    private List<SearchFriendsPage.UserItem> mItems;
    /**
     * Starts with room for 100 entries and holds each view once, because addImageView checks
     * contains first.
     */
    private List<AsyncImageView> mImageViews = new ArrayList<AsyncImageView>(100);
    private String mActivity;
    
    private Context mContext;

    public static interface SendRequestListener {
        void sendRequest(SearchFriendsPage.UserItem item);
    }

    public UsersSearchResultAdapter(Context context, SendRequestListener listener,String activity) {
        mContext = context;
    	mListener = listener;
        mInflater = LayoutInflater.from(context);
        this.mActivity=activity;
    }

    /**
     * Keeps the caller's list itself and does not notify. Until it is called, getCount returns 0,
     * while getItem and updateItem would throw on the null list.
     */
    public void setItems(List items) {
        mItems = items;
    }

    /**
     * Changes the relation type of the item at postion and redraws; for example, type 3 turns that
     * row's add button into the waiting label.
     */
    public void updateItem(int postion, int type) {
        SearchFriendsPage.UserItem item = mItems.get(postion);
        item.setType(type);
        notifyDataSetChanged();
    }


    /**
     * Each pass removes the current first entry through removeImageView, which hides it, so the
     * loop ends once the list is empty.
     */
    public void clear(){
        while(mImageViews.size() > 0){
            removeImageView(mImageViews.get(0));
        }
        mImageViews.clear();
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

    /**
     * Hides every tracked view and then forgets them all, so a later show() has no views to walk
     * and only triggers a redraw.
     */
    public void hide() {
       for(AsyncImageView imageView:mImageViews){
            imageView.hide();
       }
       mImageViews.clear();
    }

    /**
     * notifyDataSetChanged makes getView run again, which calls show() on each visible row's
     * portrait.
     */
    public void show() {
        for(AsyncImageView imageView:mImageViews){
            imageView.show();
       }
        notifyDataSetChanged();
    }

    public void removeImageView(AsyncImageView imageView){
        if(mImageViews.contains(imageView)){
            imageView.hide();
            mImageViews.remove(imageView);
        }
    }

    void addImageView(AsyncImageView imageView){
        if(!mImageViews.contains(imageView)){
            mImageViews.add(imageView);
        }
    }

    //文本搜索结果
    private View.OnClickListener addListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SearchFriendsPage.UserItem item = (SearchFriendsPage.UserItem) v.getTag();
            // The type is set to 3 before the listener runs, so the listener already sees the item
            // as waiting, and the redraw swaps the button for the waiting label.
            item.setType(3);
            mListener.sendRequest(item);
            notifyDataSetChanged();
        }
    };

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;

        // A recycled row's portrait goes through hideNoRecycle before it is given the new user's
        // URL.
        if (convertView == null) {
            view = mInflater.inflate(R.layout.contact_item, null);
        } else {
            view = convertView;
            ((AsyncImageView)view.findViewById(R.id.userphoto)).hideNoRecycle();
        }

        SearchFriendsPage.UserItem item = mItems.get(position);
        User user = item.getUser();
        int relation = item.getType();

        ((TextView)view.findViewById(R.id.username)).setText(user.getNickname());


        // Any type other than 0, 1 or 3 leaves whatever visibilities a recycled row had before.
        if (relation == 0) {
            //显示好友图标 将加好友 等待确认  email phone 隐藏
            view.findViewById(R.id.status_friend_icon).setVisibility(View.VISIBLE);
            view.findViewById(R.id.btnadd).setVisibility(View.GONE);
            view.findViewById(R.id.waitingforresponse).setVisibility(View.GONE);
            view.findViewById(R.id.email_icon).setVisibility(View.GONE);
            view.findViewById(R.id.phone_icon).setVisibility(View.GONE);
        }else if (relation == 1) {
            //显示加好友  好友图标 等待确认  email phone 隐藏
            view.findViewById(R.id.btnadd).setVisibility(View.VISIBLE);
            view.findViewById(R.id.waitingforresponse).setVisibility(View.GONE);
            view.findViewById(R.id.status_friend_icon).setVisibility(View.GONE);
            view.findViewById(R.id.email_icon).setVisibility(View.GONE);
            view.findViewById(R.id.phone_icon).setVisibility(View.GONE);

            // The button carries its item as tag so the shared addListener knows which user was
            // clicked.
            view.findViewById(R.id.btnadd).setTag(item);
            view.findViewById(R.id.btnadd).setOnClickListener(addListener);
        }else if (relation == 3) {
            //显示等待确认  加好友 好友图标 email phone 隐藏
            view.findViewById(R.id.waitingforresponse).setVisibility(View.VISIBLE);
            view.findViewById(R.id.btnadd).setVisibility(View.GONE);
            view.findViewById(R.id.status_friend_icon).setVisibility(View.GONE);
            view.findViewById(R.id.email_icon).setVisibility(View.GONE);
            view.findViewById(R.id.phone_icon).setVisibility(View.GONE);
        }

        AsyncImageView p = (AsyncImageView)view.findViewById(R.id.userphoto);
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
