/*
 * Shows a friend request screen for the User passed in the bundle under "friend": a cover image at
 * half the screen width in height, a portrait, the nickname, the baby name and an HTML-styled
 * invitation line. Once the views are filled, an AsyncTask reads the device address book (email
 * rows, then phone rows) off the UI thread. On completion it writes into contact_name the name of
 * the first contact whose phone or email equals the user's. Image work is keyed on PAGE_NAME, so
 * onPause, onResume and onDestory can pause, resume or cancel this page's downloads as a group.
 */
package com.dorsarix.page;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.Html;
import android.text.Spanned;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.dorsarix.R;
import com.dorsarix.activity.WuliActivity;
import com.dorsarix.bean.User;
import com.dorsarix.cache.FriendDatabase;
import com.dorsarix.image.ImageLoader;
import com.dorsarix.network.NetworkResult;
import com.dorsarix.util.SysUtil;
import com.dorsarix.util.TextUtils;
import com.dorsarix.widget.AsyncImageView;
import com.dorsarix.widget.CoverView;

import java.util.List;
import java.util.Vector;

public class FriendRequestPage extends WuliPage implements View.OnClickListener {
    private static final String TAG = "friend_request_page";
    /**
     * The %s receives the nickname inside a grey font tag, so the formatted text has to go through
     * Html.fromHtml rather than be set as plain text.
     */
    private final String TEXT_FORMAT = "添加  <font color='#999999'>%s</font> 为好友,分享你和宝宝的快乐人生";
    private CoverView mConver;
    private AsyncImageView mPortrait;
    private User mUser;
    private final Handler mHideHandler = new Handler();


    @Override
    public void onCreate(WuliActivity activity, Bundle bundle,
            WuliPageGroup.PageGroupListener pageGroupListener,
            WuliPage.PageRefreshListener pageRefreshListener) {
        super.onCreate(activity, bundle, pageGroupListener, pageRefreshListener);
        // PAGE_NAME must be set before any ImageLoader or image view call below, because all of
        // them register their work under this name.
        PAGE_NAME = TAG;
        setContentView(R.layout.friend_request_layout);
        ImageLoader.getInstance().setCurrentActivity(PAGE_NAME);

        // The cover and portrait URLs below fall back to null when the bundle carries no user.
        mUser = (User)bundle.getSerializable("friend");

        Display display = ((WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        mConver = (CoverView) findViewById(R.id.conver);
        // Gives the cover a 2:1 box: on a display 1080 pixels wide it becomes 1080 by 540, and
        // setHeightRange receives the same two numbers.
        ViewGroup.LayoutParams params = mConver.getLayoutParams();
        params.width = display.getWidth();
        params.height = display.getWidth() / 2;
        mConver.setLayoutParams(params);
        mConver.setHeightRange(display.getWidth(), display.getWidth() / 2);
        mConver.setActivity(PAGE_NAME);
        mConver.setUrl(mUser == null ? null : mUser.getCoverImageUrl());
        mConver.show();

        mPortrait = (AsyncImageView) findViewById(R.id.portrait);
        mPortrait.setActivity(PAGE_NAME);
        mPortrait.setUrl(mUser == null ? null : mUser.getProfileImageUrl());
        mPortrait.show();

        if (mUser == null)
            return;
        TextView textView = (TextView)findViewById(R.id.description);
        String txtstr = String.format(TEXT_FORMAT, android.text.TextUtils.htmlEncode(mUser.getNickname()));
        Spanned spt = Html.fromHtml(txtstr);
        textView.setText(spt);

        textView = (TextView)findViewById(R.id.title);
        textView.setText(mUser.getNickname());

        textView = (TextView)findViewById(R.id.babyname);
        textView.setText(mUser.getBabyName() != null ? mUser.getBabyName() : "无宝宝");

        List<User> users = FriendDatabase.getFriendRecordDatabase().getFriends();
        int count = 0;
        for(int i = 0; users != null && i < users.size(); i ++)
        {
        	if(mUser.isFriend(users.get(i).getId()))
        		count ++ ;
        }

        // The lookup only fills contact_name, so the rest of the page is already populated before
        // it finishes.
        new AsyncLoadPageTask().execute();
        
    }

    @Override
    public void onPause() {
        // Downloads are paused at once, but the views are hidden 500 ms after this method returns,
        // on the looper of the calling thread.
        ImageLoader.getInstance().pause(PAGE_NAME);
        mHideHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mConver.hide();
                mPortrait.hide();
            }
        }, 500);
        super.onPause();
    }

    @Override
    public void onResume() {
        // Re-registers this page as current before the views show again, so their image requests
        // are attributed to it.
        ImageLoader.getInstance().setCurrentActivity(PAGE_NAME);
        mHideHandler.removeCallbacksAndMessages(null);
        mConver.show();
        mPortrait.show();
        super.onResume();
    }

    @Override
    public void onDestory() {
        // Cancels rather than pauses, which drops this page's pending downloads instead of holding
        // them for a later resume.
        ImageLoader.getInstance().cancel(PAGE_NAME);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mConver.hide();
                mPortrait.hide();
            }
        }, 500);
        super.onDestory();
    }

	@Override
	public void onClick(View view) {
	}

    /**
     * doInBackground always wraps the contact list in a NetworkResult with code "0" and an empty
     * message.
     */
    private class AsyncLoadPageTask extends AsyncTask<Void, Void, NetworkResult> {
        @Override
        protected NetworkResult doInBackground(Void... params) {
        	Vector<Contact>  results = getContacts();
            return new NetworkResult("0", "", results);
        }

        @Override
        protected void onPostExecute(NetworkResult result) {
            try {
                // Each contact is tested by phone first, then by email. Every Contact from
                // getContacts carries only one of the two, so it can match only through the field
                // it has. Comparison is exact String.equals, so any difference in spacing or
                // prefix prevents a match. The loop stops at the first hit; with no hit,
                // contact_name keeps whatever text the layout gives it.
                if ("0".equals(result.getCode())) {
                    Vector<Contact> contacts = (Vector<Contact>) result.getData();
                    TextView email = (TextView)findViewById(R.id.weibo_name);
                    TextView contact_name = (TextView)findViewById(R.id.contact_name);
                    for(int i = 0; i < contacts.size(); i ++)
                    {
                    	Contact contact = contacts.elementAt(i);
                    	if(!TextUtils.isEmpty(mUser.getMobile()) && mUser.getMobile().equals(contact.phone))
                    	{
                    		contact_name.setText(contact.name);
                    		break;
                    	}else if(!TextUtils.isEmpty(mUser.getEmail()) && mUser.getEmail().equals(contact.email))
                    	{
                    		contact_name.setText(contact.name);
                    		break;
                    	}
                    }
                    
                } else if (showing) {
                    // Code "1" gets a fixed network message; any other non-zero code shows the
                    // server message, or an empty string when it is null.
                    if ("1".equals(result.getCode())) {
                        SysUtil.alert(mActivity, "网断了，和宝贝玩一会儿再来");
                    } else {
                        SysUtil.alert(mActivity, result.getMessage() != null ? result.getMessage() : "");
                    }
                }
            } catch (Throwable e) {
                // Any failure here, including a cast failure on the result data, is printed and
                // otherwise ignored.
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs on the task's background thread and needs permission to read contacts. It makes two
     * ContactsContract queries, emails first and then phone numbers, and reads every row by
     * absolute position from 0 to count minus 1. Each row becomes a Contact holding the display
     * name and either the email or the number, never both.
     */
    private Vector<Contact> getContacts()
    {
    	Vector<Contact> result = new Vector<Contact>();
        // 查询联系人邮箱
    	String[] projection = { 
    		ContactsContract.CommonDataKinds.Email.DISPLAY_NAME,  
    		ContactsContract.CommonDataKinds.Email.DATA  
    		}; 
    	 Cursor cursor =mActivity.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,projection, null, null,null);  	
    	int NameFieldColumnIndex;  
        int PhoneColumnIndex;   
            
        for (int i = 0; i < cursor.getCount(); i++) {  
  
        cursor.moveToPosition(i);  
         // 取得联系人名字  
           NameFieldColumnIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DISPLAY_NAME);  
           String name = cursor.getString(NameFieldColumnIndex);  
 
           
         // 取得邮箱  
            PhoneColumnIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);  
            String email = cursor.getString(PhoneColumnIndex);  
            Contact c = new Contact(name, null, email);
            if(!result.contains(c))
            	result.add(c);
            
        }  
        
        
        
      cursor.close();
      // Phone.DATA holds the number exactly as stored in the address book, with no normalising
      // applied.
      String[] project1 = { 
		ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,  
		ContactsContract.CommonDataKinds.Phone.DATA  
		}; 
	 cursor =mActivity.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,project1, null, null,null);  	
	
    for (int i = 0; i < cursor.getCount(); i++) {  
  
    cursor.moveToPosition(i);  
     // 取得联系人名字  
       NameFieldColumnIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);  
       String name = cursor.getString(NameFieldColumnIndex);  
       
     // 取得电话号码  
        PhoneColumnIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA);  
       String phoneNum = cursor.getString(PhoneColumnIndex);  
       Contact c = new Contact(name, phoneNum, null);
       if(!result.contains(c))
       		result.add(c);
       
    }  
    cursor.close();
    return result;
    }
    /**
     * Plain holder. For objects built by getContacts, exactly one of phone and email is non-null.
     */
    private class Contact
    {
    	public String name;
    	public String phone;
    	public String email;
    	public Contact(String n, String p, String e)
    	{
    		name = n;
    		phone = p;
    		email = e;
    	}
    }
}
