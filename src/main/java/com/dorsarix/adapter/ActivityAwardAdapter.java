/*
 * Lists activity award entries, one row per ActivityAward, each showing the winner's portrait,
 * nickname, experience count and award text. Rows are sized against the default display width when
 * first inflated and are rebound from their award on every getView. The friend list is read once
 * from FriendDatabase in the constructor and used by mPortraitClickListener. That listener reads
 * the User stored as the portrait's tag and starts one of two screens, depending on whether that
 * user is the current user or a friend. setAwards replaces the data without notifying the list, so
 * callers refresh it themselves.
 */
package com.dorsarix.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.dorsarix.R;
import com.dorsarix.WuliApplication;
import com.dorsarix.bean.ActivityAward;
import com.dorsarix.bean.User;
import com.dorsarix.cache.FriendDatabase;
import com.dorsarix.widget.AsyncImageView;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class ActivityAwardAdapter extends WuliBaseAdapter{

    /**
     * Starts empty and is replaced wholesale by setAwards; getItem indexes it directly, so
     * positions must be below its size.
     */
    private Vector<ActivityAward> mAwards;
    private Context mContext;
    private String mActivity;
    /**
     * Read once in the constructor and searched linearly by getFriend.
     */
    private List<User> friends;

    
    View.OnClickListener mPortraitClickListener = new View.OnClickListener() {
        
        /* (non-Javadoc)
         * @see android.view.View.OnClickListener#onClick(android.view.View)
         */
        @Override
        public void onClick(View v) {
            
            // The tag is the User set in getView, so this cast relies on setTag(user) having run
            // for the clicked portrait.
            User user = (User)v.getTag();
            
            User my = WuliApplication.getInstance().getCurrentUser();
            
            // The current user's own portrait or a friend's goes to switchActivity(3); anyone else
            // goes to switchActivity(26), with the user passed under the key friend.
            if(my.getId() == user.getId() || WuliApplication.getInstance().getCurrentUser().isFriend(user.getId())){
                // The stored friend record is preferred; when no friend matches, as for the
                // current user when not listed as a friend, the tapped user is passed instead and
                // needtorefresh is set to true.
                User friend = getFriend(user.getId());
                
                Intent intent = WuliApplication.getInstance().switchActivity(3);
                Bundle mBundle = new Bundle();
                mBundle.putSerializable("user", friend != null ? friend : user);
                if(friend == null)
                    mBundle.putBoolean("needtorefresh", true);
                
                
                intent.putExtras(mBundle);
                
                WuliApplication.mActivateActivity.startActivity(intent);
                WuliApplication.mActivateActivity.overridePendingTransition(R.anim.right_in, R.anim.no_anim);
            }else{
                
                Intent intent = WuliApplication.getInstance().switchActivity(26);
                Bundle mBundle = new Bundle();
                mBundle.putSerializable("friend", user);
                intent.putExtras(mBundle);
                
                WuliApplication.mActivateActivity.startActivity(intent);
                WuliApplication.mActivateActivity.overridePendingTransition(R.anim.right_in, R.anim.no_anim);
            }

        }
    };
    


    public ActivityAwardAdapter(Context context,String act){
        mContext = context;
        mActivity = act;
        mAwards = new Vector<ActivityAward>();
        
        friends = FriendDatabase.getFriendRecordDatabase().getFriends();
        
    }
    
    
    
    /**
     * A null argument is ignored and the previous awards are kept; the given vector is stored as
     * the list's data.
     */
    public void setAwards(Vector<ActivityAward> awards){
        if(awards!=null)
            mAwards = awards;
    }
    
    
    
    
    /* (non-Javadoc)
     * @see android.widget.Adapter#getCount()
     */
    @Override
    public int getCount() {
        return mAwards.size();
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    public Object getItem(int position) {
        return mAwards.get(position);
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getItemId(int)
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Every row reports view type 1, so all rows share one recycling pool.
        return 2;
    }

    
    @Override
    public int getItemViewType(int position) {
        return 1;
    }
    
    User getFriend(long uid){
        User friend = null;

        // Returns the first friend whose id equals uid, or null when none matches or the list is
        // empty.
        for(Iterator<User> iter = friends.iterator(); iter.hasNext();){
            friend = iter.next();
            if(friend.getId() == uid){
                return friend;
            }
        }
        
        return null;
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup list) {
        ActivityAward award = (ActivityAward)getItem(position);
        
        if(convertView == null){
            convertView = LayoutInflater.from(mContext).inflate(R.layout.activity_award_item, null);
            
            // Sizing runs only for new rows; the portrait is a square a fifth of the display
            // width, e.g. 720 px gives 144 by 144.
            Display display = ((WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            int padding = (int)mContext.getResources().getDimension(R.dimen.record_padding);
            
            View parent = convertView.findViewById(R.id.parent);
            AsyncImageView userphoto = (AsyncImageView) convertView.findViewById(R.id.userphoto);
            
            ViewGroup.LayoutParams params = userphoto.getLayoutParams();
            params.width = display.getWidth() / 5;
            params.height = params.width;
            userphoto.setLayoutParams(params);
            
            params = parent.getLayoutParams();
            params.width = display.getWidth() - padding;
            parent.setLayoutParams(params);
            
            // Padding is halved, then halved again for the left side; e.g. a 20 px dimension gives
            // a row width of display width minus 20, with padding of 5 on the left and 10 on the
            // top, right and bottom.
            padding = padding / 2;
            parent.setPadding(padding / 2, padding, padding, padding);
        }
        
        
        AsyncImageView userphoto = (AsyncImageView) convertView.findViewById(R.id.userphoto);
        User user = award.getUser();
        // Hiding before setUrl and showing after it rebinds a recycled portrait to the new user's
        // image, and addImageView then registers it with the base adapter.
        userphoto.hide();
        userphoto.setUrl(user.getProfileImageUrl());
        userphoto.setActivity(mActivity);
        userphoto.show();
        userphoto.setOnClickListener(mPortraitClickListener);
        // The tag must be the row's user so the shared click listener knows which user was tapped.
        userphoto.setTag(user);
        addImageView(userphoto);

        TextView username = (TextView) convertView.findViewById(R.id.username);
        username.setText(user.getNickname());
        
        TextView exp_count = (TextView) convertView.findViewById(R.id.exp_count);
        exp_count.setText(String.valueOf(award.getExpCount()));
        
        TextView award_text = (TextView) convertView.findViewById(R.id.award);
        award_text.setText(award.getAward());
        
        return convertView;
    }



}
