/*
 * Shows the signed-in user's phone contacts split into three groups: people who are already
 * friends, other registered users who can be sent a friend request, and plain contacts who can be
 * invited by email or SMS. On creation, RefreshContactListTask fetches the server's list of [User,
 * hashed identifier] pairs. If the address book is already cached in the static mContacts, the
 * pairs go straight to the updateList handler. Otherwise ReadContactTask reads the address book
 * first and then posts to that handler. The handler matches contacts to users, sorts each group
 * and hands the flattened list to ContactFriendsAdapter, whose buttons call back into sendRequest,
 * sendEmail and sendMessage.
 */
package com.dorsarix.activity;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.dorsarix.R;
import com.dorsarix.WuliApplication;
import com.dorsarix.adapter.ContactFriendsAdapter;
import com.dorsarix.bean.User;
import com.dorsarix.dataparser.DataParser;
import com.dorsarix.image.ImageLoader;
import com.dorsarix.network.NetworkResult;
import com.dorsarix.network.WuliNetwork;
import com.dorsarix.sort.Char;
import com.dorsarix.task.InviteFriendTask;
import com.dorsarix.util.MD5;
import com.dorsarix.util.PinYinTool;
import com.dorsarix.util.SysUtil;
import com.dorsarix.widget.ProgressDialog;

import java.text.CollationKey;
import java.text.Collator;
import java.text.RuleBasedCollator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

public class ContactFriendsActivity extends WuliActivity implements AdapterView.OnItemClickListener,
		View.OnClickListener, ContactFriendsAdapter.SendRequestListener {
	
	
	private ListView mUsersList;
	private ContactFriendsAdapter mAdapter;
	private List<UserItem> mUsers;
	/**
	 * Footer holding the no-contacts message; it is attached only while the list is empty.
	 */
	View recmdResultFooter;
	/**
	 * Address-book cache shared by every instance of this activity; it is filled by
	 * ReadContactTask and kept until deleteContacts() sets it back to null, so reopening the
	 * screen skips the address-book read.
	 */
	public static Vector<Contact> mContacts;
	/**
	 * mCurUserIndex picks the entry onActivityResult marks as waiting; nothing shown here assigns
	 * it, so it stays 0 unless set elsewhere.
	 */
	private int mCurUserIndex, mSize;
	public static int RESULT_CODE_OK = 4001;
	private final Handler mHideHandler = new Handler();
	
	/**
	 * Orders users by nickname with the Chinese-locale collator; the handler uses it to sort each
	 * of the three groups separately, so groups are never mixed by sorting.
	 */
	public class AlphabetComparator implements Comparator<User> 
	{
	   private RuleBasedCollator collator = (RuleBasedCollator) Collator.getInstance(Locale.CHINA);

	   public int compare(User user1, User user2) {
	      CollationKey c1 = collator.getCollationKey(user1.getNickname() == null ? "" : user1.getNickname());
	      CollationKey c2 = collator.getCollationKey(user2.getNickname() == null ? "" : user2.getNickname());
	      return collator.compare(c1.getSourceString(), c2.getSourceString());
	   }
	}
		
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.contact_layout);
		
		findViewById(R.id.back).setOnClickListener(this);
		
		// The footer text is set once here and reused for every empty state, both after matching
		// and after network failures.
		recmdResultFooter = LayoutInflater.from(this).inflate(R.layout.recmd_user_footer, null);
		((TextView) recmdResultFooter.findViewById(R.id.result)).setText("你暂时没有联系人好友");
		mUsersList = (ListView) findViewById(R.id.list);
		
		// The current user must already be set on the application, since its id is read here and
		// again when matching.
		RefreshContactListTask task = new RefreshContactListTask(WuliApplication.getInstance().getCurrentUser().getId());
		task.execute();
		
		// The footer is added before setAdapter and removed right after, so the list wraps the
		// adapter in a form that allows the footer to be added again later without error.
		mUsersList.addFooterView(recmdResultFooter);
		mAdapter = new ContactFriendsAdapter(this, this);
		mUsersList.setAdapter(mAdapter);
		mUsersList.removeFooterView(recmdResultFooter);
		mUsersList.setDividerHeight(0);
		mUsersList.setDivider(null);
		
	}
	
	@Override
	protected void onResume() {
		// Image loading is keyed by ACTIVITY_TAG, so resume, pause and finish each address only
		// this screen's pending loads.
		ImageLoader.getInstance().setCurrentActivity(ACTIVITY_TAG);
		mHideHandler.removeCallbacksAndMessages(null);
		if(mAdapter != null) {
			mAdapter.show();
			mAdapter.notifyDataSetChanged();
		}
		
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		ImageLoader.getInstance().pause(ACTIVITY_TAG);
		if(mAdapter != null) {
			// Hiding is delayed by 500 ms so the adapter's content is still visible while the
			// screen leaves; onResume shows it again.
			mHideHandler.postDelayed(new Runnable() {
				public void run() {
					mAdapter.hide();
				}
			}, 500);
		}
		
		super.onPause();
	}
	
	
	@Override
	public void finish() {
		ImageLoader.getInstance().cancel(ACTIVITY_TAG);
		if(mAdapter != null) {
			// The adapter is cleared 500 ms later rather than at once, so the exit animation still
			// draws the rows.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					mAdapter.clear();
				}
			}, 500);
		}
		super.finish();
		
		overridePendingTransition(R.anim.left_in, R.anim.right_out);
	}
	
	
	/**
	 * Puts each user into friends or wuliUsers and leaves out the signed-in user entirely.
	 */
	private void filterSearchFriends(List<User> users, List<User> friends, List<User> wuliUsers){
		long myid = WuliApplication.getInstance().getCurrentUser().getId();
		for(int i=0; i<users.size(); i++) {
			User user = users.get(i);
			
			if(user.isFriend(myid)) {
				friends.add(user);
			}else if(user.getId() != myid) {
				wuliUsers.add(user);
			}
		}
	}
	
	/**
	 * Matches each contact against the server list by building the keys "P" + MD5(lowercase phone)
	 * and "E" + MD5(lowercase email) and comparing them case-insensitively with the pair's
	 * identifier. A match becomes a friend or a user who can be requested, labelled with the
	 * contact's own name. An unmatched contact becomes a placeholder User in others.
	 */
	private void filterContactFriends(List<Object[]> allUsers, List<User> friends, List<User> wuliUsers, List<User> others, Vector<Contact> contacts){
		
		long myid = WuliApplication.getInstance().getCurrentUser().getId();
		for (int i = 0; i < contacts.size(); i++) {
			Contact contact = contacts.elementAt(i);
			boolean flag = false;
			
			for (int j = 0; j < allUsers.size(); j++){
				Object[] objs = allUsers.get(j);
				User user = (User) objs[0];
				String sid = objs[1].toString();
				
				String cphone = "";
				if(contact.phone != null) {
					cphone = "P"+MD5.Md5(contact.phone.toLowerCase());
				}
				
				String cemail = "";
				if(contact.email != null ) {
					cemail = "E"+MD5.Md5(contact.email.toLowerCase());
				}
				
				// The first matching pair ends the search for this contact. That pair is removed,
				// so one server entry can match at most one contact. A match on the signed-in user
				// adds nothing but still sets flag, which keeps the user's own contact card out of
				// others.
				if(cphone.equalsIgnoreCase(sid) || cemail.equalsIgnoreCase(sid)) {
					if(user.isFriend(myid)) {
						user.setContactName(contact.name.name);
						friends.add(user);
					}else if(user.getId() != myid) {
						user.setContactName(contact.name.name);
						wuliUsers.add(user);
					}
					flag = true;
					allUsers.remove(j);
					break;
				}
			}
			
			if(!flag) {
				User cUser = new User();
				// Placeholder ids count down from the size of others before the add: the first
				// unmatched contact gets 0, the second -1, the third -2.
				cUser.setId(others.size() * -1);
				cUser.setNickname(contact.name.name);
				cUser.setEmail(contact.email);
				cUser.setMobile(contact.phone);
				others.add(cUser);
			}
		}
	}
	
	/**
	 * Orders users by nickname using Name, which compares character by character through
	 * Char.compareTo.
	 */
	public class ContactComparator implements Comparator<User> 
	{
	   public int compare(User user1, User user2) {
			Name name1 = new Name(user1.getNickname());
			Name name2 = new Name(user2.getNickname());
	      return Name.compareTo(name1, name2);
	   }
	}
	
	
	/**
	 * Name classifies its characters lazily and caches them in chars; charCount is how many
	 * leading characters have been classified so far.
	 */
	private static class Name {
		private Char[] chars;
		private int length;
		private int charCount;
		private String name;
		
		public Name(String name) {
			this.name = name;
			// A null name is treated as length 0, so charAt always returns null and getFistChar
			// returns 0.
			length = (name == null) ? 0 : name.length();
			chars = new Char[length];
			charCount = 0;
		}
		public char getFistChar() {
			Char c = charAt(0);
			return (c != null) ? c.toChar() : 0;
		}
		/**
		 * Classifies every character up to index on first access and returns the cached Char
		 * afterwards; an index at or past the end returns null.
		 */
		public Char charAt(int index) {
			if (index < length) {
				while (index >= charCount) {
					char c = name.charAt(charCount);
					int type = Char.TYPE_ASCII;
					Object o = null;
					// Codes 0–255 count as ASCII here. Higher codes are Chinese when PinYinTool
					// returns a non-empty pinyin and UNKNOWN otherwise.
					if ((c >= 0) && (c <= 255)) {
						type = Char.TYPE_ASCII;
						o = Character.valueOf(c);
					} else {
						String pinyin = PinYinTool.getPingyinStr(c);
						if ((pinyin != null) && !pinyin.equals("")) {
							type = Char.TYPE_CHINESE;
							o = pinyin;
						} else {
							type = Char.TYPE_UNKNOWN;
							o = Character.valueOf(c);
						}
					}
					Char cc = new Char(type, o);
					chars[charCount] = cc;
					charCount++;
				}
				return chars[index];
			} else return null;
		}
		/**
		 * Compares over the shorter name's length and then by length, so a prefix sorts first. Two
		 * empty names compare equal.
		 */
		public static int compareTo(Name name1, Name name2) {
			if (name1.length != 0 || name2.length != 0) {
				int minCount = name1.length;
				if (minCount > name2.length) minCount = name2.length;
				for (int i=0; i<minCount; i++) {
					Char c1 = name1.charAt(i);
					Char c2 = name2.charAt(i);
					int temp = Char.compareTo(c1, c2);
					if (temp != 0) return temp;
				}
				return name1.length - name2.length;
			} else return 0;
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}
	
	
	/**
	 * Runs on the thread that created the activity, which lets background tasks post results here
	 * to rebuild the list. msg.obj must be a mutable List of [User, identifier] pairs, because
	 * matching removes entries from it, and mContacts must be non-null.
	 */
	private Handler updateList = new Handler(){
		public void handleMessage(Message msg) {
			((TextView) findViewById(R.id.title)).setText("联系人");
			
			List<Object[]> allUsers = (List<Object[]>) msg.obj;
			List<User> friends, wuliUsers, others;
			friends = new ArrayList<User>();
			wuliUsers = new ArrayList<User>();
			others = new ArrayList<User>();
			
			filterContactFriends(allUsers, friends, wuliUsers, others, mContacts);
			
			AlphabetComparator cfc = new AlphabetComparator();
			Collections.sort(friends, cfc);
			Collections.sort(wuliUsers, cfc);
			Collections.sort(others, cfc);
			
			// Friends come first, then other users, then plain contacts. Each row's type tells the
			// adapter which action to offer.
			mUsers = new ArrayList<ContactFriendsActivity.UserItem>();
			int i;
			for(i=0; i<friends.size(); i++) {
				UserItem cUser = new UserItem(friends.get(i));
				cUser.setType(UserItem.TYPE_MY_FRIEND);
				mUsers.add(cUser);
			}
			
			for(i=0; i<wuliUsers.size(); i++) {
				UserItem cUser = new UserItem(wuliUsers.get(i));
				cUser.setType(UserItem.TYPE_WULI_USER);
				mUsers.add(cUser);
			}
			
			for(i=0; i<others.size(); i++) {
				UserItem cUser = new UserItem(others.get(i));
				cUser.setType(UserItem.TYPE_CONTACT_USER);
				mUsers.add(cUser);
			}
			
			
			// The footer is removed before the empty check so repeated updates never attach it
			// twice.
			mUsersList.removeFooterView(recmdResultFooter);

			if(mUsers.size() == 0) {
				mUsersList.addFooterView(recmdResultFooter);
			}
			
			// Dividers are turned on only once real data arrives; onCreate leaves them off while
			// the list is loading.
			mUsersList.setDividerHeight(2);
			mUsersList.setDivider(getResources().getDrawable(R.drawable.xian));
			
			mAdapter.setItems(mUsers);
			mAdapter.notifyDataSetChanged();
		}
	};
	
	
	/**
	 * Reads the address book off the main thread, then posts the server pairs to updateList. The
	 * progress dialog it receives from RefreshContactListTask is dismissed here.
	 */
	private class ReadContactTask extends AsyncTask<Void, Void, Vector> {
		private Object[][] objs;
		private Dialog progress;
		private ReadContactTask(Object[][] objs, Dialog progress){
			this.objs = objs;
			this.progress = progress;
		}
		@Override
		protected Vector doInBackground(Void... params) {
			Vector contacts = null;
			try {
				// Any failure while reading is swallowed and yields null, which dismisses the
				// dialog and shows the empty footer.
				contacts = ContactFriendsActivity.this._getContacts();
			} catch (Throwable e) {
			}
			return contacts;
		}

		@Override
		protected void onPostExecute(Vector result) {
			if(progress != null){
				progress.dismiss();
				progress = null;
			}
			
			if(result != null) {
				// The cache is set before the message is posted, because the handler reads
				// mContacts.
				mContacts = result;
				//update list
				List<Object[]> users = new ArrayList<Object[]>();
				for(int i=0; i<objs.length; i++){
					users.add(objs[i]);
				}
				
				Message msg = new Message();
				msg.obj = users;
				updateList.sendMessage(msg);
			} else {
				mUsersList.addFooterView(recmdResultFooter);
			}
		}
	}
	
	
	/**
	 * Queries every contact and then runs one query for its mobile-type numbers and one for its
	 * emails. When a contact has several, the last row wins. A failure inside one contact is
	 * caught, so that contact is skipped and the loop goes on.
	 */
	private Vector<Contact> _getContacts(){
		Vector<Contact> result = new Vector<Contact>();
		
		Cursor cursor = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
		while(cursor.moveToNext()) {
			try {
				String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
				String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
				String hasPhone = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)); 
				String email = null;
				String phone = null;
				// The phone query runs only when the contact reports at least one phone number.
				if (Integer.parseInt(hasPhone) > 0)  
				{
					Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId + " AND " + ContactsContract.CommonDataKinds.Phone.TYPE + "=" + ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, null, null);  
					while (phones.moveToNext())  
					{  
						phone = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));   
					}
					phones.close();
				}
		
				// 取得联系人的EMAIL信息
				Cursor emails = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID
				                   + " = " + contactId, null, null);
				while (emails.moveToNext())
				{
					email = emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA)); 
				}
				emails.close();
				
				result.add(new Contact(new Name(name), phone, email));
			} catch(Throwable e) {
				e.printStackTrace();
			}
		}
		cursor.close();
		
		return result;
	}
	
	/**
	 * Builds contacts from two flat queries over all email rows and all phone rows, so each entry
	 * carries either an email or a phone, never both.
	 */
	private Vector<Contact> getContacts(){
		Vector<Contact> result = new Vector<Contact>();
		
        String[] projection = { ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.CommonDataKinds.Email.DATA };
        Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, projection, null, null,null);
        for (int i=0; i<cursor.getCount(); i++) {
            cursor.moveToPosition(i);

            // 取得聯絡人名字
            int nameFieldColumnIndex = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
            String name = cursor.getString(nameFieldColumnIndex);

            // 取得聯絡人EMAIL位址
            int phoneColumnIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
            String email = cursor.getString(phoneColumnIndex);
            Contact c = new Contact(new Name(name), null, email);
            if(!result.contains(c))
            	result.add(c);
        }


        projection = new String[] { ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER };


        cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, null,null, null);
        for (int i=0; i<cursor.getCount(); i++) {
            cursor.moveToPosition(i);

            // 取得聯絡人名字
            int nameFieldColumnIndex = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
            String name = cursor.getString(nameFieldColumnIndex);

            // 取得聯絡人電話號碼
            int phoneColumnIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            String phone = cursor.getString(phoneColumnIndex);
            Contact c = new Contact(new Name(name), phone, null);
            if(!result.contains(c))
            	result.add(c);
            
            
        }
        
		return result;
	}
	
	
	/**
	 * Fetches the server pairs for mUserid. onPreExecute shows a modal progress dialog, and
	 * onPostExecute either finishes the list or passes the dialog on to ReadContactTask.
	 */
	private class RefreshContactListTask extends AsyncTask<Void, Void, NetworkResult> {
		private long mUserid;
		public RefreshContactListTask(long userid) {
			mUserid = userid;
		}
		
		private Dialog progress;
		protected void onPreExecute() {
			if(progress == null){
				progress = new ProgressDialog(ContactFriendsActivity.this);
				progress.setCancelable(false);
			}
			progress.show();
		};
		
		@Override
		protected NetworkResult doInBackground(Void... params) {
			return WuliNetwork.getInstance().contactinfo(mUserid, null);
		}
		
		
		@Override
		protected void onPostExecute(NetworkResult result) {
			boolean readContact = false;
			// Code "0" is success. Code "1" shows a network-failure alert. Any other code shows
			// the server's message, or an empty alert when there is none.
			if ("0".equals(result.getCode())) {
				Object[][] objs = DataParser.parserContactInfo((JSONObject) result.getData());
				if(objs != null) {
					if(mContacts != null) {
						//update list
						List<Object[]> users = new ArrayList<Object[]>();
						for(int i=0; i<objs.length; i++){
							users.add(objs[i]);
						}
						
						Message msg = new Message();
						msg.obj = users;
						updateList.sendMessage(msg);
						
					}else {
						// the contact reader dismisses the progress dialog when done
						readContact = true;
						try
						{
							new ReadContactTask(objs, progress).execute();
						} catch (Throwable e)
						{
							// If the reader could not be started, the flag is reset so the dialog
							// is dismissed below instead of staying open.
							readContact = false;
							e.printStackTrace();
						}
					}
					
				}
				else {
					// Success with nothing to parse shows the empty footer without an alert.
					mUsersList.addFooterView(recmdResultFooter);
				}
			} else if("1".equals(result.getCode())) {
				
				mUsersList.addFooterView(recmdResultFooter);
				SysUtil.alert(ContactFriendsActivity.this, "网断了，和宝贝玩一会儿再来");
			} else {
				
				mUsersList.addFooterView(recmdResultFooter);
				SysUtil.alert(ContactFriendsActivity.this, result.getMessage() != null ? result.getMessage() : "");
			}
			
			
			// The dialog is dismissed here only when ReadContactTask has not taken it over.
			if(!readContact && progress != null) {
				progress.dismiss();
				progress = null;
			}
		}
		
	}
	
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		default:
			break;
		}

	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result of RESULT_CODE_OK marks the entry at mCurUserIndex as waiting; mUsers must
		// already have been built by the handler.
		if(resultCode == RESULT_CODE_OK) {
			mUsers.get(mCurUserIndex).setType(UserItem.TYPE_WAITTING);
			mAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void sendRequest(UserItem item) {
		new FriendRequestTask(item.getUser().getId()).execute();
	}
	/**
	 * Sends a friend request from the current user to mFriendid. The success alert is always
	 * shown, but failure alerts are skipped while the activity is paused.
	 */
	private class FriendRequestTask extends AsyncTask<Void, Void, NetworkResult> {
		long mFriendid;
		public FriendRequestTask(long friendid) {
			mFriendid = friendid;
		}

		@Override
		protected NetworkResult doInBackground(Void... params) {
			long myid = WuliApplication.getInstance().getCurrentUser().getId();
			return WuliNetwork.getInstance().addFriend(myid, mFriendid, null);
		}

		@Override
		protected void onPostExecute(NetworkResult result) {
			if ("0".equals(result.getCode())) {
				
				SysUtil.alert(ContactFriendsActivity.this, "好友请求发出去啦");
				
			} else if("1".equals(result.getCode())) {
				if(!isPaused()) SysUtil.alert(ContactFriendsActivity.this, "网断了，和宝贝玩一会儿再来");
			} else {
				if(!isPaused()) SysUtil.alert(ContactFriendsActivity.this, result.getMessage() != null ? result.getMessage() : "");
			}
		}
	}
	
	/**
	 * Records the email invite with InviteFriendTask, then opens a chooser for an HTML email. The
	 * user must have an email address.
	 */
	@Override
	public void sendEmail(UserItem item) {
		User user = item.getUser();
		InviteFriendTask task = new InviteFriendTask(WuliApplication.getInstance().getCurrentUser().getId(), "email", null, null, user.getEmail());
		task.execute();
		
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);  
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{user.getEmail()}); 
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, WuliApplication.getInstance().getCurrentUser().getNickname() + "邀请你加入唔哩");

		String name = user.getEmail();
		int pos = name.indexOf("@");
		if(pos != -1){
			name = name.substring(0, pos);
		}
		
		StringBuilder email_body = new StringBuilder();
		email_body.append("<html><body><p>");
		email_body.append("hi,亲爱的");
		email_body.append(name);
		email_body.append("</p><p>最近发现了一个很棒的软件《唔哩宝宝空间》，关注宝宝长牙、第一次叫妈妈、每个成长瞬间。赶快下载安装，和我一起唔哩吧。</p>");
		email_body.append("<p>我的唔哩号");
		email_body.append("    ");
		email_body.append(WuliApplication.getInstance().getCurrentUser().getNickname());
		email_body.append("</p>");
		email_body.append("<p>赶紧下载试试吧</p>");
		email_body.append("<p>访问http://www.download.example直接下载。</p>");
		email_body.append("</body></html>");
		
		emailIntent.setType("text/html");
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(email_body.toString()));  
		startActivity(Intent.createChooser(emailIntent, "sendEmail......"));  
	}
	
	/**
	 * Records the SMS invite, then opens the messaging app addressed to the user's mobile number
	 * with the invitation text already filled in.
	 */
	@Override
	public void sendMessage(UserItem item) {
		User user = item.getUser();
		InviteFriendTask task = new InviteFriendTask(WuliApplication.getInstance().getCurrentUser().getId(), "sms", null, null, user.getMobile());
		task.execute();
		
		 Uri smsToUri = Uri.parse("smsto://"+user.getMobile());  
		 Intent mIntent = new Intent(android.content.Intent.ACTION_SENDTO, smsToUri);  
		 mIntent.putExtra("sms_body", "最近发现了一个很棒的软件《唔哩宝宝空间》，关注宝宝长牙、第一次叫妈妈、每个成长瞬间，推荐你也试一下，点击http://www.download.example下载，安装后记得加我好友哦，我的唔哩号是" + WuliApplication.getInstance().getCurrentUser().getNickname()); 
		 startActivity(mIntent);
	}
	
	
	/**
	 * A list row. mType starts as TYPE_MY_FRIEND (0) until setType is called; the handler sets it
	 * from the row's group, and onActivityResult changes it to TYPE_WAITTING.
	 */
	public static class UserItem {
		final public static int TYPE_MY_FRIEND = 0;
		final public static int TYPE_WULI_USER = 1;
		final public static int TYPE_CONTACT_USER = 2;
		final public static int TYPE_WAITTING = 3;
		int mType;
		User mUser;
		public UserItem(User user) {
			mUser = user;
		}
		public User getUser() {
			return mUser;
		}
		public void setType(int type){
			mType = type;
		}
		public int getType(){
			return mType;
		}
	}
	
	
	
	/**
	 * One address-book entry. Either phone or email may be null, and the matching skips a null
	 * one.
	 */
	private static class Contact {
		Name name;
		String phone;
		String email;
		public Contact(Name name, String phone, String email) {
			this.name = name;
			this.phone = phone;
			this.email = email;
		}
	}

	/**
	 * Drops the shared cache so the next list refresh rereads the address book.
	 */
	public static void deleteContacts() {
		mContacts = null;
	}
}
