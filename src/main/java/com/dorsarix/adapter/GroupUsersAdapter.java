/*
 * Backs a list of a group's members with three row kinds: the group master on top, then users
 * awaiting approval, then approved users. addUsers sorts incoming users into those buckets.
 * notifyDataSetChanged turns the bucket sizes into section start positions and a row count, and
 * getItem and getView map a list position back to a user and a layout. Agree, reject and remove
 * buttons start a GroupUserOpTask, which on a success code moves or drops the user and calls
 * notifyDataSetChanged again. getCount is only current after notifyDataSetChanged has run.
 */
package com.dorsarix.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorsarix.R;
import com.dorsarix.WuliApplication;
import com.dorsarix.bean.Group;
import com.dorsarix.bean.User;
import com.dorsarix.event.GroupEventDispatch;
import com.dorsarix.image.ImageOptions;
import com.dorsarix.image.ImageProcessorFactory;
import com.dorsarix.network.NetworkResult;
import com.dorsarix.network.WuliNetwork;
import com.dorsarix.util.SysUtil;
import com.dorsarix.widget.AgeDateView;
import com.dorsarix.widget.AsyncImageView;
import com.dorsarix.widget.ProgressDialog;

import java.util.ArrayList;
import java.util.List;

public class GroupUsersAdapter extends WuliBaseAdapter {

	/**
	 * Group master, taken from a user with auth 1; when none was added it stays null and no row is
	 * reserved for it.
	 */
	User mUser;
	List<User> mVerifyingUsers;
	List<User> mVerifiedUsers;
	
	/**
	 * Start positions of the two sections as computed in notifyDataSetChanged; Integer.MIN_VALUE
	 * marks an empty section.
	 */
	private int mVerifyingUsersIndex;
	private int mVerifiedUsersIndex;
	/**
	 * Row total cached by notifyDataSetChanged; adding or removing users does not change it until
	 * that method runs.
	 */
	private int mCount;
	
	/**
	 * View type ids; the values 1 to 3 lie inside the 0 to 3 range that a TYPE_COUNT of 4 allows.
	 */
	private final int USER_TYPE_MASTER = 1;
	private final int USER_TYPE_VERIFYING = 2;
	private final int USER_TYPE_VERIFIED = 3;
	private final int TYPE_COUNT = 4;
	
	Context mContext;
	String mTag;
	Group mGroup;
	
	/**
	 * Toggled by the master row's edit and finish buttons, and read on every verified row bind to
	 * show or hide its delete button.
	 */
	private boolean showDelBtn;
	
	public GroupUsersAdapter(Context context, Group group, String tag) {
		mContext = context;
		mTag = tag;
		mGroup = group;
		mVerifyingUsers = new MyArrayList();
		mVerifiedUsers = new MyArrayList(); 
	}
	
	/**
	 * Users with auth 1 become the master, a later one replacing an earlier one; others go to
	 * verifying with status 2 or verified with status 1, and any other status is dropped. Users
	 * are appended without a duplicate check, and each is flagged for refresh so its row rebinds.
	 * Call notifyDataSetChanged afterwards, because the count and section starts are not updated
	 * here.
	 */
	public void addUsers(List<User> users) {
		for (User user : users) {
			user.setNeedtorefresh(true);
			if (user.getGroupUserAuth() == 1) {
				mUser = user;
			} else {
				if (user.getGroupUserStatus() == 2) {
					mVerifyingUsers.add(user);
				} else if (user.getGroupUserStatus() == 1) {
					mVerifiedUsers.add(user);
				}
			}
			
		}
	}
	
	@Override
	public int getCount() {
		return mCount;
	}

	@Override
	public Object getItem(int position) {
		// Example: a master, two verifying and three verified users give starts 1 and 3 and a
		// count of 6; position 4 fails 4 < 1+2, passes 4 < 3+3 and returns verified user 4-3=1.
		// For an empty section MIN_VALUE plus its size stays negative, so no position falls in it.
		if (position == 0 && mUser != null)
			return mUser;
		else if (position < mVerifyingUsersIndex + mVerifyingUsers.size()) {
			return mVerifyingUsers.get(position - mVerifyingUsersIndex);
		} else if (position < mVerifiedUsersIndex + mVerifiedUsers.size()) {
			return mVerifiedUsers.get(position - mVerifiedUsersIndex);
		}
		
		return null;
	}
	
    @Override
    public void clear() {
        // Lists are emptied in place, but mCount and the section starts keep their old values
        // until notifyDataSetChanged runs.
        mUser = null;
        mVerifiedUsers.clear();
        mVerifyingUsers.clear();
        super.clear();
    }

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public int getItemViewType(int position) {
		// The type comes from the user's own auth and status: status 2 is verifying, and any other
		// non-master user is treated as verified. getItem returns null outside every section, so
		// the position must map to a user.
		User user = (User) getItem(position);
		if (user.getGroupUserAuth() == 1) {
			return USER_TYPE_MASTER;
		} else if (user.getGroupUserStatus() == 2) {
			return USER_TYPE_VERIFYING;
		}
		
		return USER_TYPE_VERIFIED;
	}
	
	@Override
	public int getViewTypeCount() {
		return TYPE_COUNT;
	}
	
	// Recomputes the list positions: master first, then verifying users, then verified users.
	// An empty section gets Integer.MIN_VALUE as its start index.
	@Override
	public void notifyDataSetChanged() {
		int index = 0;
		if (mUser != null) {
			index++;
		}
		
		if (mVerifyingUsers.size() > 0) {
			mVerifyingUsersIndex = index;
			index += mVerifyingUsers.size(); 
		} else {
			mVerifyingUsersIndex = Integer.MIN_VALUE;
		}
		
		if (mVerifiedUsers.size() > 0) {
			mVerifiedUsersIndex = index;
			index += mVerifiedUsers.size();
		} else {
			mVerifiedUsersIndex = Integer.MIN_VALUE;
		}
		
		mCount = index;
    	// The fields are set before the super call so that views redrawn by it read the new count
    	// and starts.
    	super.notifyDataSetChanged();
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Each layout is inflated only for its own type, so a recycled convertView passed here
		// came from a row of the same type and carries a ViewTag.
		User user = (User) getItem(position);
		int type = getItemViewType(position);
		switch(type) {
			case USER_TYPE_MASTER:
				convertView = getMasterView(position, convertView, user);
				break;
			case USER_TYPE_VERIFYING:
				convertView = getVerifyingUser(position, convertView, user);
				break;
			case USER_TYPE_VERIFIED:
				convertView = getVerifiedUser(position, convertView, user);
				break;
		}
	    
	    return convertView;
	}
	
	private View getMasterView(int position, View convertView, User user) {
		
        ViewTag tag;
        if (convertView == null) {
        	convertView = LayoutInflater.from(mContext).inflate(R.layout.group_master_item, null);
        	initUserPortrait(convertView);
            tag = new ViewTag();
            convertView.setTag(tag);
        } else {
            tag = (ViewTag) convertView.getTag();
        }
        // Rebinds only when the user is flagged for refresh or the recycled row last showed
        // another user; otherwise the existing text and image stay.
        if (user.isNeedtorefresh() || tag.user != user) {
	        tag.user = user;
	        initUserInfo(user, convertView);
	        TextView countView = (TextView) convertView.findViewById(R.id.usercount);
	        // Group user type 1 gets the edit pane and one count text; any other type gets a
	        // different count text with the pane hidden.
	        if (mGroup.getUserType() == 1) {
	        	convertView.findViewById(R.id.edit_pane).setVisibility(View.VISIBLE);
	            countView.setText("您的圈子好友：" + mGroup.getUserCount() + "人");
	            final View edit = convertView.findViewById(R.id.edit);
	            final View finish = convertView.findViewById(R.id.finish);
	            // Edit and finish swap visibility and flip showDelBtn; notifyDataSetChanged then
	            // redraws the verified rows so their delete buttons appear or vanish.
	            edit.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showDelBtn = true;
						finish.setVisibility(View.VISIBLE);
						edit.setVisibility(View.GONE);
						notifyDataSetChanged();
					}
				});
	            
	            finish.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showDelBtn = false;
						edit.setVisibility(View.VISIBLE);
						finish.setVisibility(View.GONE);
						notifyDataSetChanged();
					}
				});
	        } else {
	            countView.setText("该圈圈友：" + mGroup.getUserCount() + "人");
	            convertView.findViewById(R.id.edit_pane).setVisibility(View.GONE);
	        }
        }
		return convertView;
	}
	
	/**
	 * Shared by all verified rows; the row's user travels in the button tag set in
	 * getVerifiedUser. The removal runs as action 3, and only after the dialog's positive button.
	 */
	android.view.View.OnClickListener delBtnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final User user = (User) v.getTag();
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setMessage("确定要踢出圈友" + user.getNickname());
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					new GroupUserOpTask(user, 3).execute();
					dialog.dismiss();
				}
			});
			
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			builder.create().show();
		}
	};
	
	/**
	 * Action 1 approves the tagged verifying user and action 2 below rejects it, both without a
	 * confirmation dialog.
	 */
	android.view.View.OnClickListener agreeBtnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			User user = (User) v.getTag();
			new GroupUserOpTask(user, 1).execute();
		}
	};
	
	android.view.View.OnClickListener rejectBtnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			User user = (User) v.getTag();
			new GroupUserOpTask(user, 2).execute();
		}
	};
	
	private View getVerifyingUser(int position, View convertView, User user) {
		
        ViewTag tag;
        if (convertView == null) {
        	convertView = LayoutInflater.from(mContext).inflate(R.layout.group_verifyinguser_item, null);
        	initUserPortrait(convertView);
            tag = new ViewTag();
            convertView.setTag(tag);
        } else {
            tag = (ViewTag) convertView.getTag();
        }
        if (user.isNeedtorefresh() || tag.user != user) {
	        tag.user = user;
	        initUserInfo(user, convertView);
        }
        // Tags and listeners are set on every bind, outside the refresh check, so a recycled row's
        // buttons always act on the user now shown.
        convertView.findViewById(R.id.btnAgree).setTag(user);
        convertView.findViewById(R.id.btnAgree).setOnClickListener(agreeBtnClickListener);
        convertView.findViewById(R.id.btnReject).setTag(user);
        convertView.findViewById(R.id.btnReject).setOnClickListener(rejectBtnClickListener);
		return convertView;
	}
	
	private View getVerifiedUser(int position, View convertView, User user) {
		
        ViewTag tag;
        if (convertView == null) {
        	convertView = LayoutInflater.from(mContext).inflate(R.layout.group_verifieduser_item, null);
        	initUserPortrait(convertView);
            tag = new ViewTag();
            convertView.setTag(tag);
        } else {
            tag = (ViewTag) convertView.getTag();
        }
        if (user.isNeedtorefresh() || tag.user != user) {
	        tag.user = user;
	        initUserInfo(user, convertView);
        }
        
        ImageView delBtn = ((ImageView) convertView.findViewById(R.id.delBtn));
        // INVISIBLE rather than GONE keeps the button's space, so rows do not shift when edit mode
        // toggles. The tag is only updated while the button is visible, the only time it can be
        // clicked.
        if (showDelBtn) {
        	delBtn.setVisibility(View.VISIBLE);
        	delBtn.setTag(user);
        	delBtn.setOnClickListener(delBtnClickListener);
        } else {
        	delBtn.setVisibility(View.INVISIBLE);
        }
        
		return convertView;
	}
	
	/**
	 * Runs once per inflated row. The portrait is a sixth of the display width and its frame 20
	 * pixels wider; on a 720 pixel display that is 120 and 140. The same size goes to the image
	 * processor and the image options, and the cache label is mTag followed by "medium_picture".
	 */
	private void initUserPortrait(View convertView) {
		Display display = ((WindowManager) mContext.getSystemService("window")).getDefaultDisplay();
		View portrait_parent = convertView.findViewById(R.id.portrait_parent);
        ViewGroup.LayoutParams params = portrait_parent.getLayoutParams();
        params.width = display.getWidth()/6 + 20;
        params.height = params.width;
        portrait_parent.setLayoutParams(params);
        
        AsyncImageView portrait = ((AsyncImageView) convertView.findViewById(R.id.userphoto));
        params = portrait.getLayoutParams();
        params.width = display.getWidth()/6;
        params.height = params.width;
        portrait.setLayoutParams(params);
        
        portrait.setImageProcessor(ImageProcessorFactory.getActivityListImageProcessor(params.width, params.height));
        portrait.setLayoutParams(params);
        
        ImageOptions options = new ImageOptions();
        options.setWidth(params.width);
        options.setHeight(params.height);
        options.setShape("round_rect");
        portrait.setImageOptions(options);
        
        portrait.setActivity(mTag);
        portrait.setImageCacheLabel(mTag + "medium_picture");
	}
	
	private void initUserInfo(User user, View convertView) {
		// The age view is optional in these layouts. Every field is reset before filling, so a
		// recycled row keeps nothing from its previous user. Type 1 shows an age from the birthday
		// and baby name; type 2 and all other types show fixed default text.
		AgeDateView age = (AgeDateView) convertView.findViewById(R.id.age);
        if (age != null) {
        	age.setDate(0);
            age.setBabyName(null);
            age.setBirthday(0);
            if(user.getType() == 1){
                age.setDate(System.currentTimeMillis());
                age.setBirthday(user == null || user.getBirthday() == null ? 0 : user.getBirthday().getDate());
                age.setBabyName(user == null ? "" : user.getBabyName());
            } else if(user.getType() == 2){
                age.setDefaultText("怀孕中");
            } else {
            	age.setDefaultText("无宝宝");
            }
        }
        
        AsyncImageView portrait = ((AsyncImageView) convertView.findViewById(R.id.userphoto));
        portrait.hideNoRecycle();
        portrait.setUrl(user.getProfileImageUrl());
        portrait.show();
        
        TextView username = (TextView) convertView.findViewById(R.id.username);
        username.setText(user.getNickname());
        
        TextView topicCount = (TextView) convertView.findViewById(R.id.topic_count);
        topicCount.setText("圈内发帖数：" + user.getTopicCount());
        TextView replyCount = (TextView) convertView.findViewById(R.id.reply_count);
        replyCount.setText("回帖数：" + user.getReplyCount());
	}
	
	/**
	 * Runs one member operation on the group: action 1 approves, 2 rejects and 3 removes, as sent
	 * by the button listeners. Its mUser is the target user and hides the adapter's master field
	 * of the same name.
	 */
	public class GroupUserOpTask extends AsyncTask<Void, Void, NetworkResult> {
		User mUser;
		int mAction;
		ProgressDialog mProgress;
		
		public GroupUserOpTask(User user, int action) {
			mUser = user;
			mAction = action;
		}
		
		@Override
		protected void onPreExecute() {
			// onPreExecute runs on the UI thread, so the progress dialog is built and shown there
			// before the request starts.
			if (mProgress == null) {
				mProgress = new ProgressDialog(mContext);
			}
			
			mProgress.show();
		}
		
		@Override
		protected void onPostExecute(NetworkResult result) {
			mProgress.dismiss();
			// Code "0" is success and updates local state to match; "1" shows a fixed network
			// message; any other code shows the server's message. The lists change only on
			// success.
			if ("0".equals(result.getCode())) {
				SysUtil.alert(WuliApplication.mActivateActivity, result.getMessage());
				switch(mAction) {
				case 1:
					// Approval moves the user from verifying to verified and raises the group
					// count, for example from 10 to 11, before dispatching the event.
					mUser.setNeedtorefresh(true);
					mUser.setGroupUserStatus(1);
					mVerifyingUsers.remove(mUser);
					mVerifiedUsers.add(mUser);
					mGroup.setUserCount(mGroup.getUserCount() + 1);
					GroupEventDispatch.getInstance().addFriend(mGroup);
					mGroup.setNeedToRefresh(true);
					break;
				case 2:
					mVerifyingUsers.remove(mUser);
					GroupEventDispatch.getInstance().rejectRequest(mGroup);
					break;
				case 3:
					mVerifiedUsers.remove(mUser);
					mGroup.setUserCount(mGroup.getUserCount() - 1);
					GroupEventDispatch.getInstance().delFriend(mGroup);
					mGroup.setNeedToRefresh(true);
					break;
				}

				// Recomputes section starts and the count after the lists changed; without it
				// getItem would still index the old layout.
				notifyDataSetChanged();
			} else if ("1".equals(result.getCode())) {
				SysUtil.alert(WuliApplication.mActivateActivity, "网断了，和宝贝玩一会儿再来");
			} else {
				SysUtil.alert(WuliApplication.mActivateActivity, result.getMessage());
			}
		}
		
		@Override
		protected NetworkResult doInBackground(Void... params) {
			// Runs off the UI thread. It sends the current user's id, the target id, the group id
			// and the action.
			long userid = WuliApplication.getInstance().getCurrentUser().getId();
			return WuliNetwork.getInstance().groupuserop(userid, mUser.getId(), mGroup.getGroupId(), mAction, null);
		}
		
	}
	
	// List that matches users by id instead of by reference.
	private class MyArrayList extends ArrayList<User> {
		/**
		 * Both scans return on the first element whose id matches; null or anything that is not a
		 * User is never found.
		 */
		@Override
		public boolean contains(Object object) {
			if(object != null && object instanceof User) {
				User new_user = (User) object;
				for(int i = 0; i < size(); ++i) {
					User user = get(i);
					if(user.getId() == new_user.getId()) {
						return true;
					}
				}
			}
			return false;
		}

		/**
		 * Gives that element's index, or -1 when nothing matches.
		 */
		@Override
		public int indexOf(Object object) {
			if(object == null) {
				return -1;
			} else if(object instanceof User) {
				User new_user = (User) object;
				for(int i = 0; i < size(); ++i) {
					User user = get(i);
					if(user.getId() == new_user.getId()) {
						return i;
					}
				}
			}
			return -1;
		}
	}

    /**
     * Per-row record of the user last bound; the bind methods compare it by reference to skip
     * rebinds that are not needed.
     */
    private class ViewTag {
        User user;
    }
}
