/*
 * Builds a list of recommended friends: a label row followed by one row per recommended user, or a
 * single placeholder row when there are none. At construction it reads the device's email and
 * phone contacts. setRecmdUsers then wraps each User in a pre-checked Friend, and for users with
 * open type below 3 it copies the name of a local contact whose hashed phone or email matches.
 * Every Friend starts in mFriendsAdded, and tapping a row's check moves it in or out of that
 * shared vector and reports the new size to the FriendAddedListener. The row count is only
 * recomputed in notifyDataSetChanged, so that must run after the data setters before the list
 * shows anything.
 */
package com.dorsarix.adapter;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorsarix.R;
import com.dorsarix.bean.User;
import com.dorsarix.image.ImageOptions;
import com.dorsarix.util.MD5;
import com.dorsarix.widget.AgeDateView;
import com.dorsarix.widget.AsyncImageView;

import java.util.Vector;

public class RecmdFriendsAatper extends WuliBaseAdapter {
	/**
	 * Status values stored on each Friend to record which setter created it.
	 */
	public static  final int TYPE_RECMD_FRIEND=1;
	public static  final int TYPE_SYS_FRIEND=2;
	private final int TYPE_RECMDUSER_LABEL=0;
	private final int TYPE_RECMDUSER_ITEM=1;
	/**
	 * Reported by getViewTypeCount; the list needs it to be at least the number of distinct values
	 * getItemViewType returns, here 0 and 1.
	 */
	private final int TYPE_COUNT=5;
	/**
	 * Row count cached for getCount; it stays 0 until notifyDataSetChanged recomputes it, and
	 * clear sets it back to 0.
	 */
	private int mCount=0;
	private Context mContext;
	/**
	 * mFriendsAdded holds the same Friend objects as the other two vectors, so the check handler
	 * changes a Friend's added flag and its membership there together.
	 */
	private Vector<Friend> mRecmdUsers,mSysUsers,mFriendsAdded;
	private FriendAddedListener mListener;
	private String mActivity;
	/**
	 * Loaded once in the constructor; setRecmdUsers copies names from here onto matching users.
	 */
	private Vector<Contact> mContacts;
	public RecmdFriendsAatper(Context context,String activity,FriendAddedListener listener ) {
		mContext=context;
		mActivity=activity;
		mRecmdUsers=new Vector<Friend>();
		mSysUsers=new Vector<RecmdFriendsAatper.Friend>();
		mFriendsAdded=new Vector<RecmdFriendsAatper.Friend>();
		mListener=listener;
		// Contacts are queried synchronously here, so they are already loaded when setRecmdUsers
		// needs them for matching.
		mContacts=getContacts();
	}
	/**
	 * Returns the live vector itself, so callers see later check toggles.
	 */
	public Vector<Friend> getAddedFriends(){
		return mFriendsAdded;
	}
	/**
	 * Appends rather than replaces, so calling it twice without clear adds the users again; each
	 * Friend is pre-checked and also added to mFriendsAdded.
	 */
	public void setRecmdUsers(Vector<User> users){
		if(users!=null){
			for(int i=0;i<users.size();i++){
				Friend friend=new Friend();
				friend.status=TYPE_RECMD_FRIEND;
				friend.added=true;
				friend.user=users.elementAt(i);
				//contact name first
				if(friend.user.getOpenType()<3&&mContacts!=null){
					for(Contact c:mContacts){
						String p="";
						if(c.phone!=null)
							p="P"+MD5.Md5(c.phone.toLowerCase());
						String e="";
						if(c.email!=null)
							e="E"+MD5.Md5(c.email.toLowerCase());
						if((!TextUtils.isEmpty(friend.user.getMobile())&&p.equalsIgnoreCase(friend.user.getMobile()))||
							(!TextUtils.isEmpty(friend.user.getEmail())&&e.equalsIgnoreCase(friend.user.getEmail()))){
							friend.user.setContactName(c.name);
							break;
						}
					}
				}
				mRecmdUsers.addElement(friend);
				mFriendsAdded.addElement(friend);
			}
		}
	}
	
	/**
	 * Sys users are pre-checked and counted in mFriendsAdded, but getView never draws them.
	 */
	public void setSysUsers(Vector<User> users){
		if(users!=null){
			for(int i=0;i<users.size();i++){
				Friend friend=new Friend();
				friend.user=users.elementAt(i);
				friend.added=true;
				friend.status=TYPE_SYS_FRIEND;
				mSysUsers.addElement(friend);
				mFriendsAdded.addElement(friend);
			}
		}
	}
	
	@Override
	public int getCount() {
		return mCount;
	}
	@Override
	public Object getItem(int position) {
		// Rows are identified by position only; the Integer carries no data.
		return new Integer(position);
	}
	@Override
	public long getItemId(int position) {
		return position ;
	}
	/**
	 * Hides each image view in mImageViews, then empties the collection so a later hide skips
	 * views already hidden.
	 */
	public void hide(){
		for(AsyncImageView av:mImageViews){
			av.hide();
		}
		mImageViews.clear();
	}
	/**
	 * Unlike hide, it keeps the collection, and it ends with notifyDataSetChanged so the row count
	 * is recomputed.
	 */
	public void show(){
		for(AsyncImageView av:mImageViews){
			av.show();
		}
		notifyDataSetChanged();
	}
	@Override
	public void clear() {
		mCount=0;
		hide();
		mFriendsAdded.removeAllElements();
		mSysUsers.removeAllElements();
		mRecmdUsers.removeAllElements();
	}
	@Override
	public int getItemViewType(int position) {
		if(position==0){
			return TYPE_RECMDUSER_LABEL;
		}
		else{
			return TYPE_RECMDUSER_ITEM;
		}
	}

	@Override
	public int getViewTypeCount() {
		return TYPE_COUNT;
	}
	/**
	 * The count is one label row plus one row per recommended user, or plus one placeholder when
	 * there are none: 3 users give 4, no users give 2.
	 */
	public void notifyDataSetChanged() {
		mCount=1;
		if(mRecmdUsers.size()>0){
			mCount+=mRecmdUsers.size();
		}else{
			mCount++;
		}
		
		super.notifyDataSetChanged();
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View ret=convertView;
		int type=getItemViewType(position);
		switch(type){
		case TYPE_RECMDUSER_LABEL:
			ret=getRecmdUserLabelView(position,ret);
			break;
		case TYPE_RECMDUSER_ITEM:
			// The index is shifted past the label, so list position 1 draws mRecmdUsers element 0.
			ret=getRecmdUserItemView(position,ret,mRecmdUsers,position-1);
			break;
		}
		return ret;
	}
	private View getRecmdUserLabelView(int position, View convertView){
		View ret=convertView;
		if(ret==null){
			ret=LayoutInflater.from(mContext).inflate(R.layout.recmd_user_label, null);
		}
		return ret;
	}
	/**
	 * p is the index into users. When users is empty, the no-user layout is inflated and nothing
	 * is bound, so that row is static.
	 */
	private View getRecmdUserItemView(int position, View convertView,Vector<Friend> users,int p){
		View ret=convertView;
		if(ret==null){
			if(users.size()>0){
				ret=LayoutInflater.from(mContext).inflate(R.layout.recmd_user_item, null);
				// One-time sizing for a new view: the photo is a square one fifth of the display
				// width (a 1080-pixel display gives 216), and the row is the display width less
				// record_padding, padded by that amount on every side.
				Display display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
				int px=(int)(mContext.getResources().getDimension(R.dimen.record_padding));
				View parent=ret.findViewById(R.id.parent);
				AsyncImageView userphoto = (AsyncImageView) ret.findViewById(R.id.userphoto);
				ViewGroup.LayoutParams lp = userphoto.getLayoutParams();
				lp.width = (display.getWidth()/5);
				lp.height = lp.width;
				userphoto.setLayoutParams(lp);
				userphoto.setActivity(mActivity);
				userphoto.setImageCacheLabel(mActivity + "medium_picture");
				new ImageOptions();
				ImageOptions options = new ImageOptions();
				options.setWidth(lp.width);
				options.setHeight(lp.height);
				options.setShape("rect");
				userphoto.setImageOptions(options);
				lp=parent.getLayoutParams();
				lp.width=display.getWidth()-px;
				parent.setLayoutParams(lp);
				parent.setPadding(px, px, px, px);
			}else{
				ret=LayoutInflater.from(mContext).inflate(R.layout.recmd_nouser_item, null);
			}
		}
		// Binding runs for new and recycled views alike, so every field below is set each time to
		// overwrite what a recycled row showed.
		if(users.size()>0){
			View parent=ret.findViewById(R.id.parent);
			AsyncImageView userphoto = (AsyncImageView) ret.findViewById(R.id.userphoto);
			// The photo is hidden before its URL changes and shown again afterwards, then passed
			// to addImageView.
			userphoto.hide();
			final int pos=p;
			final Friend friend=users.elementAt(pos);
			User user = friend.user;
			userphoto.setUrl(user.getProfileImageUrl());
			userphoto.setActivity(mActivity);
			userphoto.show();
			addImageView(userphoto);
			TextView contactname = (TextView) ret.findViewById(R.id.truename);
			ImageView type_icon = (ImageView) ret.findViewById(R.id.type_icon);
			// Open types below 3 are the ones matched against contacts in setRecmdUsers, so they
			// show the contact name; other types show the weibo name.
			if(user.getOpenType()<3){
				contactname.setText(user.getContactName());
				type_icon.setBackgroundResource(R.drawable.contact_icon);
			}else{
				contactname.setText(user.getWeiboName());
				type_icon.setBackgroundResource(R.drawable.search_weibo_icon);
			}
			TextView name = ( TextView ) ret.findViewById(R.id.username);
			name.setText(user.getNickname());
			
			AgeDateView age = (AgeDateView)ret.findViewById(R.id.age);
			// Age fields are reset first because a recycled row may still carry another user's
			// values. Type 1 shows an age computed from the birthday plus a baby name; type 2 and
			// all other types get a fixed default text.
			if(age!=null){
				age.setDate(0);
				age.setBabyName(null);
				age.setBirthday(0);
				if ( user.getType() ==  1  ){
					age.setDate(System.currentTimeMillis());
					age.setBirthday(user == null || user.getBirthday() == null ? 0 : user.getBirthday().getDate());
					age.setBabyName(user == null ? "" : user.getBabyName());
				}else if ( user.getType() ==  2 ){
					age.setDefaultText("怀孕中");
				}else{
					age.setDefaultText("无宝宝");
				}
			}
			// The check's selected state mirrors friend.added, and its listener is replaced on
			// every bind so it always refers to this row's Friend.
			ret.findViewById(R.id.check).setSelected(friend.added);
			ret.findViewById(R.id.check).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(friend.added){
						friend.added=false;
					}else{
						friend.added=true;
					}
					if(friend.added){
						mFriendsAdded.addElement(friend);
					}else{
						mFriendsAdded.removeElement(friend);
					}
					mListener.update(mFriendsAdded.size());
					notifyDataSetChanged();
				}
			});
			// The background depends on the row's place in the group: a single user gets the
			// single-card background; with three users, index 0 gets the top, index 2 the bottom
			// and index 1 the middle background.
			if(users.size()==1){
				parent.setBackgroundResource(R.drawable.activity_record_bg);
			}else if(pos==0){
				parent.setBackgroundResource(R.drawable.record_bg);
			}else if(pos==users.size()-1){
				parent.setBackgroundResource(R.drawable.record_bottom_bg);
			}else{
				parent.setBackgroundResource(R.drawable.picture_bg);
			}
		}
		return ret;
	}
	public interface FriendAddedListener{
		public void update(int num);
	}
	/**
	 * Shared by the data vectors and the click handlers; status is TYPE_RECMD_FRIEND or
	 * TYPE_SYS_FRIEND, and added is the check state.
	 */
	public class Friend{
		User user;
		public User getUser() {
			return user;
		}
		int status;
		public int getStatus() {
			return status;
		}
		boolean added;
	}
	/**
	 * Each instance holds either a phone or an email, never both, because every query row builds
	 * its own Contact.
	 */
	private class Contact{
		String name,phone,email;
		public Contact(String n,String p,String e) {
			name=n;
			phone=p;
			email=e;
		}
		
	}
	/**
	 * Reads every email row, then every phone row, from the contacts provider into separate
	 * Contact entries. A null cursor just skips that half, and each cursor is closed after its
	 * loop.
	 */
	private Vector<Contact> getContacts() {
    	Vector<Contact> contacts=new Vector<RecmdFriendsAatper.Contact>();
		// email
		String[] emailProjection = {
				ContactsContract.CommonDataKinds.Email.DISPLAY_NAME, // 联系人名字
				ContactsContract.CommonDataKinds.Email.DATA1 // 邮箱地址
		};
		Cursor mEmailCursor = mContext.getContentResolver().query(
				ContactsContract.CommonDataKinds.Email.CONTENT_URI,
				emailProjection, null, null, null);
		if ( mEmailCursor != null) {
			for (int i = 0; i < mEmailCursor.getCount(); i++) {
				mEmailCursor.moveToPosition(i);
				// 取得联系人名字
				int nameFieldColumnIndex = mEmailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DISPLAY_NAME);
				String name = mEmailCursor.getString(nameFieldColumnIndex);
				// 取得邮箱地址
				int phoneColumnIndex = mEmailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA1);
				String email = mEmailCursor.getString(phoneColumnIndex);
				Contact c=new Contact(name, null, email);
				if(!contacts.contains(c)){
					contacts.add(c);
				}
				
			}
			mEmailCursor.close();
		}
		// phone
		String[] phoneProjection = {
				ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, // 联系人名字
				ContactsContract.CommonDataKinds.Phone.NUMBER // 电话号码
		};
		Cursor mPhoneCursor = mContext.getContentResolver().query(
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				phoneProjection, null, null, null);
		if ( mPhoneCursor != null) {
			for (int i = 0; i < mPhoneCursor.getCount(); i++) {
				mPhoneCursor.moveToPosition(i);
				// 取得联系人名字
				int nameFieldColumnIndex = mPhoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
				String name = mPhoneCursor.getString(nameFieldColumnIndex);
				// 取得电话号码
				int phoneColumnIndex = mPhoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
				String phone = mPhoneCursor.getString(phoneColumnIndex);
				Contact c=new Contact(name, phone, null);
				if(!contacts.contains(c)){
					contacts.add(c);
				}
			}
			mPhoneCursor.close();
		}
		return contacts;
    }
}
