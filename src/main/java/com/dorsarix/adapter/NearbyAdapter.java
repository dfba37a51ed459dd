/*
 * Lays out a list whose first row is a Baidu map showing the current user's position and whose
 * remaining rows each show up to three nearby users in a grid of photo, nickname, distance and
 * add-friend button. getCount and getUserView share one mapping: row 0 is the map, and row n holds
 * users (n-1)*3 to (n-1)*3+2 of mUsers. The map row is built once: InitMapView creates the
 * MapView, BMapManager and MapController, then a MyLocationOverlay callback centres the map, adds
 * an OverItemT marker and reports the fix to the GetMyLoction listener. Photo views are registered
 * through addImageView so that hide, show and clear can act on all bound photos together.
 */
package com.dorsarix.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.ItemizedOverlay;
import com.baidu.mapapi.MKGeneralListener;
import com.baidu.mapapi.MapActivity;
import com.baidu.mapapi.MapController;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.MyLocationOverlay;
import com.baidu.mapapi.OverlayItem;
import com.baidu.mapapi.Projection;
import com.dorsarix.R;
import com.dorsarix.WuliApplication;
import com.dorsarix.bean.User;
import com.dorsarix.image.ImageFactory;
import com.dorsarix.image.ImageLoader;
import com.dorsarix.image.ImageOptions;
import com.dorsarix.image.ImageProcessor;
import com.dorsarix.image.ImageProcessorFactory;
import com.dorsarix.network.NetworkResult;
import com.dorsarix.network.WuliNetwork;
import com.dorsarix.page.GetMyLoction;
import com.dorsarix.util.SysUtil;
import com.dorsarix.widget.AnoHotAsyncImageView;
import com.dorsarix.widget.AsyncImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * The map row and the user rows share one MapView, one location overlay and one marker overlay,
 * all held in fields, so at most one map row is live at a time.
 */
public class NearbyAdapter extends WuliBaseAdapter{
	/**
	 * Both row types fall below TYPE_COUNT, since the list view requires each returned type to lie
	 * in 0..count-1.
	 */
	private final int TYPE_MAP = 1;
	private final int TYPE_USER = 2;   
	private final int TYPE_COUNT = 3;
	
	private Context mContext;
	/**
	 * Replaced wholesale by setUsers; an empty vector still yields one row, the map.
	 */
	private Vector<User> mUsers;
	/**
	 * Passed to each photo view as its activity label and used as the prefix of its image cache
	 * label.
	 */
	private String mActivity;
	
	
	private LinearLayout mViewMapLayout;
	private MapView mMapView;
	
	private BMapManager bMapManager;
	
	
	/**
	 * Passed to BMapManager.init; a permission error 300 on this key shows a toast.
	 */
	private String KeyString = "YOUR_BAIDU_MAP_KEY";
	
	
	private MyLocationOverlay mLocationOverlay;
	
	
	private MapController mMapController;
	private GeoPoint mGeoPoint;
	private GetMyLoction mListener;
	private OverItemT mOverItem;
	private boolean geoChanged;
	private boolean mShowImge;
	
	/**
	 * Re-arms location updates for the next map bind and queues a first-fix callback that does the
	 * same centring, marker and listener work as the one in getMapView. It does nothing until the
	 * map row has been bound once, because myLocationOverlay is created there.
	 */
	public void setNeedToRefresh(boolean refresh){
        needtorefresh = refresh;
        if(myLocationOverlay!=null){
          myLocationOverlay.runOnFirstFix(new Runnable(){
          public void run() {
        	  mGeoPoint = myLocationOverlay.getMyLocation();
                  if(mListener !=null && mGeoPoint!=null){
                    mMapController.setCenter(mGeoPoint);
                    // The marker overlay is created only once, so later fixes move the centre and
                    // notify the listener but do not add a second marker.
                    if(mOverItem==null)   {
                      mOverItem = new OverItemT(marker,mContext,mUser); 
                      mMapView.getOverlays().add(mOverItem);
                    }
                    mListener.ReceiveLoction(mGeoPoint.getLatitudeE6(), mGeoPoint.getLongitudeE6());
                    geoChanged = true;
                  }                  
                }});
        }
      }
	/**
	 * Created with no looper argument, so messages run on the thread that built the adapter; each
	 * one resets the zoom to 16 and rebinds the rows.
	 */
	private Handler refreshMap =new Handler() {	
		public void handleMessage(android.os.Message msg) {
            mMapController.setZoom(16);
            notifyDataSetChanged();
  	    }
	};
	private MyLocationOverlay myLocationOverlay;  
	
	
	private boolean needtorefresh;
	private Drawable marker;
	private User mUser;
	
	
	public NearbyAdapter(Context context,String activity){
		mContext = context;
		mUsers = new Vector<User>();
		mActivity = activity;		
		// Starting true makes the first map bind enable location tracking.
		needtorefresh = true;		
		marker = mContext.getResources().getDrawable(R.drawable.da_marker_red);
	    // The bounds must be set here because OverItemT.draw reads marker.getBounds().height() to
	    // place the portrait above the point.
	    marker.setBounds(0,0,marker.getIntrinsicWidth(), marker.getIntrinsicHeight());	    
	    // Captured once; its profile image becomes the portrait on the map marker.
	    mUser = WuliApplication.getInstance().getCurrentUser();
	}
	
	/**
	 * Swaps the list reference without refreshing, so callers need to call notifyDataSetChanged
	 * afterwards.
	 */
	public void setUsers(Vector u){
		mUsers = u;
	}
	
	public void setGeoPoint(GeoPoint geo){
		mGeoPoint = geo;
		// Setting a new point triggers a rebind, which runs getMapView again for row 0.
		geoChanged = true;
		this.notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		// One map row plus one row per started group of three users, e.g. 6 users give 6/3+1 = 3
		// rows and 7 users give 7/3+2 = 4 rows, the last one holding only user 6.
		int length = 0;
		if(mUsers.size()==0){ 
			length = 1;
		}else{
			if(mUsers.size()%3 ==0){
				length  = mUsers.size()/3 + 1;
			}else{
				length  = mUsers.size()/3 + 2;
			}
		}
		return length;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public int getViewTypeCount(){
		return TYPE_COUNT;
	}
	
	@Override
	public void addImageView(AsyncImageView view) {
		// The contains check keeps a recycled photo view from being registered twice when its row
		// is rebound.
		if (!(mImageViews.contains(view)))
			mImageViews.add(view);
	}
	public void removeImageView(AnoHotAsyncImageView view) {
		if (mImageViews.contains(view)) {
			mImageViews.remove(view);
		}
	}
	
	/**
	 * 列表清除。如果只是前台退出，请用hide
	 */
	@Override
	public void clear() {
		// Photos are hidden before the map manager is destroyed, and mMapView is nulled last so
		// that the next map bind makes InitMapView build a new map and manager.
		mUsers.removeAllElements();
		hide();
		mImageViews.clear();
		if(bMapManager!=null){
            bMapManager.destroy();
            bMapManager=null;
        }
		if(mViewMapLayout!=null){
          mViewMapLayout.removeAllViews();
        }
        mMapView=null;
	}

	/**
	 * 图片隐藏不加载
	 */
	public void hide() {
		for (AsyncImageView imageView : mImageViews) {
			imageView.hide();
		}
		// The list is emptied after hiding, so a later show only reaches views registered again
		// during a bind.
		mImageViews.clear();
	}

	/**
	 * 显示图片
	 */
	public void show() {
		mShowImge = true;
		for (AsyncImageView imageView : mImageViews) {
			// Views with a null or empty URL are skipped, so empty slots never start a load.
			if ((imageView.getUrl() != null)
					&& (!(imageView.getUrl().equals("")))) {
				imageView.show();
			}
		}
		this.notifyDataSetChanged();
	}
	public void setIsShowImage(boolean flag){
		mShowImge = flag;
	}
	
	
	@Override
	public void notifyDataSetChanged(){
		// Every refresh turns image display back on, so a false value from setIsShowImage lasts
		// only until the next notifyDataSetChanged.
		mShowImge = true;
		super.notifyDataSetChanged();
	}
	
	@Override
	public int getItemViewType( int position ){
		if(position == 0){
			return TYPE_MAP;
		}else{
			return TYPE_USER;
		}
	}
	
	@Override
	public View getView(int position, View convertView,
			ViewGroup parent) {
		// Row 0 always gets the map view and every other row gets a user view; the default branch
		// returns convertView unchanged.
		int iType = getItemViewType(position);
		
		switch (iType) {
        case TYPE_MAP:
        	convertView = getMapView(position, convertView);
        	break;
        case TYPE_USER:
        	convertView = getUserView(position, convertView);
        	break;
        default:
        	break;
		}
		return convertView;
	}
	
	private View getMapView(int position, View convertView) {
		// Work is done only when a new row is inflated, as it also is after clear() dropped the map;
		// otherwise a recycled map row keeps its MapView, overlay and callbacks as they are.
		if(convertView==null || mMapView==null){
			convertView = LayoutInflater.from(mContext).inflate(R.layout.nearby_map_item, null);
			needtorefresh = true;
			
			Display display = ((WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			int screenWidth = display.getWidth();
			// The map keeps a 2:1 shape, e.g. a 720 px wide screen gives a 720 by 360 map.
			int screenHeight = screenWidth*320/640;
			
			// Must run before mMapView is added and before setZoom, because it creates mMapView
			// and mMapController.
			InitMapView(convertView);
			
			mViewMapLayout = (LinearLayout)convertView.findViewById(R.id.ViewMapLayout);
	    	mViewMapLayout.addView(mMapView,new ViewGroup.LayoutParams(screenWidth,screenHeight));
	    	mViewMapLayout.setPadding(0,0,0,15);
	    	
	    	
	    	mMapController.setZoom(16);	    	
	    	myLocationOverlay = new MyLocationOverlay(mContext,mMapView);
	    	// The callback waits for the first location fix; without a listener or a fix it leaves
	    	// the map and marker untouched.
	    	myLocationOverlay.runOnFirstFix(new Runnable(){
	    		public void run(){
	    			mGeoPoint = myLocationOverlay.getMyLocation();
	    			if(mListener !=null && mGeoPoint!=null){
	    				mMapController.setCenter(mGeoPoint);	    				 
	    				if(mOverItem==null) {
	    					mOverItem = new OverItemT(marker,mContext,mUser);	    					
	    					mMapView.getOverlays().add(mOverItem);
	    				}	 
        				mListener.ReceiveLoction(mGeoPoint.getLatitudeE6(), mGeoPoint.getLongitudeE6());
        				geoChanged = true;
        			}
	    		}
	    	});		    	
		}
		
		
		// Location is enabled on the first bind and then only after setNeedToRefresh(true), not on
		// every rebind.
		if(needtorefresh){
			myLocationOverlay.enableMyLocation();
			needtorefresh=false;
		}
		
		geoChanged = false;
		
		return convertView;
    }
	
	private void InitMapView(View view) {
		 // The null guard keeps a rebind from creating a second map or manager; clear resets
		 // mMapView to allow a fresh one.
		 if (mMapView == null) {
	           mMapView = new MapView(mContext){
		    		// Returning true without calling super consumes every touch, so the map cannot
		    		// be panned inside the list.
		    		public boolean onTouchEvent(MotionEvent e) {
		    		return true;
		    	};
		       };   
		       bMapManager = new BMapManager(mContext);		   
		       bMapManager.init(KeyString, new MKGeneralListener(){		     
			     public void onGetNetworkState(int iError) {
			     }
			     public void onGetPermissionState(int iError) {
			    	 // 300: key 校验失败
			    	 if (iError == 300) {
			    		 Toast.makeText(mContext, "输入的key有错，请核实！！", Toast.LENGTH_LONG).show();
			    	 }
			     }
		     });		     
		     ((MapActivity)mContext).initMapActivity(bMapManager);
			 bMapManager.start();
			 mMapView.setBackgroundResource(R.drawable.background);
			 mMapView.setBuiltInZoomControls(false);
			 mMapView.setDoubleClickZooming(false);
	       	 mMapController = mMapView.getController(); 
		} 
	}

	private View getUserView(int position, View convertView) {
		ViewTag tag;
		// A new row is configured once: all three photos get the same square size, rect shape,
		// cache label and processor, and the three column containers are kept in a ViewTag for
		// reuse.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.nearby_user_item, null);
			tag = new ViewTag();
			tag.left = convertView.findViewById(R.id.left_parent);
			tag.center = convertView.findViewById(R.id.center_parent);
			tag.right = convertView.findViewById(R.id.right_parent);

			Display display = ((WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			
			// 左侧
			AnoHotAsyncImageView leftuserphoto = (AnoHotAsyncImageView) tag.left.findViewById(R.id.leftuserphoto);
			leftuserphoto.setActivity(mActivity);
			leftuserphoto.setImageCacheLabel(mActivity + "medium_picture");
			// 设置头像框大小
			ViewGroup.LayoutParams params = leftuserphoto.getLayoutParams();
			// The photo side is a third of the screen width less 20, e.g. 720 / 3 - 20 = 220 px.
			params.width = display.getWidth() / 3 - 20;
			params.height = params.width; // 正方形
			leftuserphoto.setLayoutParams(params);
			ImageOptions options = new ImageOptions();
			options.setWidth(params.width);
			options.setHeight(params.height);
			// 设置头像形状
			options.setShape("rect");
			leftuserphoto.setImageOptions(options);
			// 设置对应的处理器
			ImageProcessor processor = ImageProcessorFactory.getActivityImageProcessor(params.width, params.height, 0);
			leftuserphoto.setImageProcessor(processor);

			// 中间
			AnoHotAsyncImageView centeruserphoto = (AnoHotAsyncImageView) tag.center.findViewById(R.id.centeruserphoto);
			centeruserphoto.setActivity(mActivity);
			centeruserphoto.setImageCacheLabel(mActivity + "medium_picture");
			// 设置头像框大小
			params = centeruserphoto.getLayoutParams();
			params.width = display.getWidth() / 3 - 20;
			params.height = params.width; // 正方形
			centeruserphoto.setLayoutParams(params);
			options = new ImageOptions();
			options.setWidth(params.width);
			options.setHeight(params.height);
			
			// 设置头像形状
			options.setShape("rect");
			centeruserphoto.setImageOptions(options);
			// 设置对应的处理器
			processor = ImageProcessorFactory.getActivityImageProcessor(params.width, params.height, 0);
			centeruserphoto.setImageProcessor(processor);

			// 右侧
			AnoHotAsyncImageView rightuserphoto = (AnoHotAsyncImageView) tag.right.findViewById(R.id.rightuserphoto);
			rightuserphoto.setActivity(mActivity);
			rightuserphoto.setImageCacheLabel(mActivity + "medium_picture");
			// 设置头像框大小
			params = rightuserphoto.getLayoutParams();
			params.width = display.getWidth() / 3 - 20;
			params.height = params.width; // 正方形
			rightuserphoto.setLayoutParams(params);
			options = new ImageOptions();
			options.setWidth(params.width);
			options.setHeight(params.height);
			// 设置头像形状
			options.setShape("rect");
			rightuserphoto.setImageOptions(options);
			// 设置对应的处理器
			processor = ImageProcessorFactory.getActivityImageProcessor(params.width, params.height, 0);
			rightuserphoto.setImageProcessor(processor);

			convertView.setTag(tag);
		} else {
			tag = (ViewTag) convertView.getTag();
		}

		// Row 1 starts at user 0, row 3 at user 6; the left slot is always filled, because
		// getCount creates a row only when at least one user falls in it.
		int position1 = (position - 1) * 3;

		User myself = WuliApplication.getInstance().getCurrentUser();

		User user1 = mUsers.elementAt(position1++);
		AnoHotAsyncImageView leftuserphoto = (AnoHotAsyncImageView) tag.left.findViewById(R.id.leftuserphoto);
		TextView name = (TextView) tag.left.findViewById(R.id.leftusername);
		TextView distance =(TextView) tag.left.findViewById(R.id.leftdistance);
		Button btnAdd = (Button) tag.left.findViewById(R.id.leftbtnAdd);
		
		name.setText(user1.getNickname());
		distance.setText(formatDistance(user1.getDistance()));
		// The add button is made invisible rather than gone for friends, so every cell keeps the
		// same layout.
		if(myself != null && myself.isFriend(user1.getId())){
			btnAdd.setVisibility(View.INVISIBLE);
		}else{
			btnAdd.setVisibility(View.VISIBLE);
		}
		btnAdd.setTag(user1);
		btnAdd.setOnClickListener(onClickListener);
		leftuserphoto.setOnClickListener(mPortraitClickListener);
		leftuserphoto.setTag(user1);
		// The old image is dropped before the new URL is set, so a recycled row does not briefly
		// show the previous user's photo.
		leftuserphoto.hideNoRecycle();
		leftuserphoto.setUrl(user1.getProfileImageUrl());
		leftuserphoto.show();
		addImageView(leftuserphoto);

		// Center and right are filled only while users remain; otherwise they are made invisible,
		// keeping the left cell at one third of the width.
		if (position1 < mUsers.size()) {
			user1 = mUsers.elementAt(position1++);
			tag.center.setVisibility(View.VISIBLE);
			TextView centername = (TextView) tag.center.findViewById(R.id.centerusername);
			TextView centerdistance = (TextView) tag.center.findViewById(R.id.centerdistance);
			btnAdd = (Button) tag.center.findViewById(R.id.centerbtnAdd);
			
			if(myself != null && myself.isFriend(user1.getId())){
				btnAdd.setVisibility(View.INVISIBLE);
			}else{
				btnAdd.setVisibility(View.VISIBLE);
			}
			btnAdd.setTag(user1);
			btnAdd.setOnClickListener(onClickListener);
			
			AnoHotAsyncImageView centeruserphoto = (AnoHotAsyncImageView) tag.center.findViewById(R.id.centeruserphoto);
			centeruserphoto.setOnClickListener(mPortraitClickListener);
			centeruserphoto.setTag(user1);
			centeruserphoto.hideNoRecycle();
			
			
			centername.setText(user1.getNickname());
			centerdistance.setText(formatDistance(user1.getDistance()));
			
			centeruserphoto.setUrl(user1.getProfileImageUrl());
			centeruserphoto.show();
			addImageView(centeruserphoto);	
			
			if (position1 < mUsers.size()) {
				user1 = mUsers.elementAt(position1++);
				tag.right.setVisibility(View.VISIBLE);
				TextView rightname = (TextView) tag.right.findViewById(R.id.rightusername);
				TextView rightdistance = (TextView) tag.right.findViewById(R.id.rightdistance);
				btnAdd = (Button) tag.right.findViewById(R.id.rightbtnAdd);
				
				rightname.setText(user1.getNickname());
				rightdistance.setText(formatDistance(user1.getDistance()));
				
				if(myself != null && myself.isFriend(user1.getId())){
					btnAdd.setVisibility(View.INVISIBLE);
				}else{
					btnAdd.setVisibility(View.VISIBLE);
				}
				btnAdd.setTag(user1);
				btnAdd.setOnClickListener(onClickListener);
				
				AnoHotAsyncImageView rightuserphoto = (AnoHotAsyncImageView) tag.right.findViewById(R.id.rightuserphoto);
				rightuserphoto.setOnClickListener(mPortraitClickListener);
				rightuserphoto.setTag(user1);
				rightuserphoto.hideNoRecycle();
				rightuserphoto.setUrl(user1.getProfileImageUrl());
				rightuserphoto.show();
				addImageView(rightuserphoto);
			} else {
				tag.right.setVisibility(View.INVISIBLE);
			}
		} else {
			tag.center.setVisibility(View.INVISIBLE);
			tag.right.setVisibility(View.INVISIBLE);
		}

		return convertView;
	}
	
	View.OnClickListener mPortraitClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Without a current user, the tap only shows a login notice dialog.
			boolean flag = WuliApplication.getInstance().getCurrentUser() == null ? false: true;
			User user = (User)v.getTag();
			if(flag) {
				User my = WuliApplication.getInstance().getCurrentUser();
				//如果是自己或自己的好友那么直接显示用户的详细信息
				if(my.getId() == user.getId() || WuliApplication.getInstance().getCurrentUser().isFriend(user.getId())){
					Intent intent = WuliApplication.getInstance().switchActivity(3);
					Bundle mBundle = new Bundle();  
					mBundle.putSerializable("user", user); 
					intent.putExtras(mBundle);
					WuliApplication.mActivateActivity.startActivity(intent);
					WuliApplication.mActivateActivity.overridePendingTransition(R.anim.right_in, R.anim.left_out);
				}else{
					Intent intent = WuliApplication.getInstance().switchActivity(26);
					Bundle mBundle = new Bundle();  
					mBundle.putSerializable("friend", user); 
					intent.putExtras(mBundle);
					WuliApplication.mActivateActivity.startActivity(intent);
					WuliApplication.mActivateActivity.overridePendingTransition(R.anim.right_in, R.anim.left_out);
				}
		    } else{
		    	AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setMessage(mContext.getResources().getString(R.string.login_notice1));
				builder.setPositiveButton("确定", new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();
		    }
		}
	};

	/**
	 * Holds the three column containers of a user row; the child views are looked up again on each
	 * bind.
	 */
	private class ViewTag {
		View left;
		View center;
		View right;
	}
	
	
	
	
	private class FriendRequestTask extends AsyncTask<Void, Void, NetworkResult> {
		long mFriendid;
    	public FriendRequestTask(long friendid){
    		mFriendid =friendid;
    	}
		protected NetworkResult doInBackground(Void... params) {
			// Runs off the main thread, using the current user's id as the requester.
			long myid = WuliApplication.getInstance().getCurrentUser().getId();
			return WuliNetwork.getInstance().addFriend(myid, mFriendid, null);
		}
		protected void onPostExecute(NetworkResult networkResult) {
			// Code "0" and code "1" have fixed messages; any other code shows the server message,
			// or an empty alert when it is null.
			if ("0".equals(networkResult.getCode())) {
	    		SysUtil.alert(mContext, "好友请求发出去啦");
	    		
	    	} else if ("1".equals(networkResult.getCode())) {  
	    		SysUtil.alert(mContext, "网断了，和宝贝玩一会儿再来");
	    	} else {
	    		SysUtil.alert(mContext, networkResult.getMessage() != null ? networkResult.getMessage() : "");
	    	}
		}
	}
	//GeoList 至少有一个点  
	class OverItemT extends ItemizedOverlay<OverlayItem> {  
		/**
		 * Holds a single item created in the constructor from the outer mGeoPoint as it is at that
		 * moment.
		 */
		private List<OverlayItem> GeoList = new ArrayList<OverlayItem>();   
		private Drawable marker;  
		private Context mContext;   
		private Bitmap mPortrait;   
		private Bitmap mPortraitDefault;  
		private Bitmap mPortraitBorder;  
		private int marker_offset_y;  
		private int market_portrait_offset_y;
		public OverItemT(Drawable marker, Context context, User user){    
			super(boundCenterBottom(marker));   
			this.marker=marker;
			mContext = context;    
			// The item snippet "point1" is the text that onTap shows in a toast.
			GeoList.add(new OverlayItem(mGeoPoint,"",	"point1")); 
	        mPortraitDefault = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.portrait_xiao);
	        mPortraitBorder = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.portrait_xiao_border);
	        marker_offset_y = (int)mContext.getResources().getDimension(R.dimen.marker_offset_y);
	        market_portrait_offset_y = (int)mContext.getResources().getDimension(R.dimen.marker_portrait_offset_y);
	        populate(); // createItem(int) 方法构造item。一旦有了数据，在调用其它方法前，首先调用这个方法   
	        if(user.getProfileImageUrl()!=null){
				// The portrait loads asynchronously; until it arrives, draw shows the bundled
				// default portrait.
				ImageLoader.getInstance().asyncLoadImage(user.getProfileImageUrl(),new ImageLoader.ImageLoaderListener() {
					@Override
					public void onSuccess(String pActivity, String pImageUrl,Bitmap pBitmap, Object pExtraObject,
							boolean pIsInstantLoad) {
						Bitmap tempBitmap = pBitmap;
						ImageProcessor imageprocess = ImageProcessorFactory.getSmallPortraitProcessor();
						try {
							Bitmap b = imageprocess.process(tempBitmap);
					    	// The processor may return a new bitmap, in which case the source
					    	// bitmap is recycled; if processing throws, mPortrait keeps its
					    	// previous value.
					    	if(b != tempBitmap){
					    		ImageFactory.recycle(tempBitmap);
					    	}
					    	tempBitmap = b;
					    	 mPortrait = b;
					    	 // The loader calls back on its own thread; refreshMap rebinds the rows on the adapter's.
					    	 refreshMap.sendEmptyMessage(0);
						} catch (Throwable e) {
							return;
						}
					}
					@Override
					public void onSuccess(String pActivity, String pImageUrl,String pFilename, Object pExtraObject) {}
					@Override
					public void onError(String pActivity, String pImageUrl,Object pExtraObject) {	}	
					@Override
					public void onCancel(String pActivity, String pImageUrl,Object pExtraObject) {}
				},null);
			}
		}  
	
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {  
			super.draw(canvas, mapView, shadow);   
			boundCenterBottom(marker);
			Projection projection = mapView.getProjection();
			// Items are drawn from the last to the first, each with a border and a portrait
			// centred horizontally on the item's screen point and raised by the marker height.
			for (int index = size() - 1; index >= 0; index--) {     
				//遍历MapOverlayItems  
				OverlayItem overLayItem = getItem(index); //得到给定索引的item 
				overLayItem.getTitle();   
				//把经纬度变换到相对于MapView左上角的屏幕像素坐标  
				Point point = projection.toPixels(overLayItem.getPoint(), null);   
				Paint mPaint = new Paint();  
				mPaint.setColor(Color.BLACK);  
				// The border and the default portrait share marker_offset_y, while a loaded
				// portrait uses market_portrait_offset_y.
				canvas.drawBitmap(mPortraitBorder,point.x-mPortraitBorder.getWidth()/2, point.y-marker.getBounds().height()+marker_offset_y,mPaint);
				if(mPortrait!=null){
					canvas.drawBitmap(mPortrait,point.x-mPortrait.getWidth()/2, point.y-marker.getBounds().height()+market_portrait_offset_y,mPaint);
				}else{
					canvas.drawBitmap(mPortraitDefault,point.x-mPortraitDefault.getWidth()/2, point.y-marker.getBounds().height()+marker_offset_y,mPaint);
				}
			}  
		}     
		/**
		 * Recycles all three bitmaps; it runs from finalize, so draw must not be called
		 * afterwards.
		 */
		private void clear(){
			if(mPortrait!=null)
				ImageFactory.recycle(mPortrait);
			if(mPortraitDefault!=null)
				mPortraitDefault.recycle();
			if(mPortraitBorder!=null)
				mPortraitBorder.recycle();
		}
		
		protected void finalize() throws Throwable {
			clear();
			super.finalize();
		}
		
		@Override  
		protected OverlayItem createItem(int i) {   
			return GeoList.get(i); 
		}    
		@Override  public int size() {   
			return GeoList.size();  
		}  
	
		@Override
	    protected boolean onTap(int i)     //处理当点击事件
		{     
			// Focuses the tapped item and consumes the tap.
			setFocus(GeoList.get(i));
			Toast.makeText(mContext, GeoList.get(i).getSnippet(), Toast.LENGTH_SHORT).show();
			return true;
		}    
		public boolean onTap(GeoPoint p, MapView mapView)    {     
			return super.onTap(p, mapView);
		}    
	}  
	public void setListener(GetMyLoction oper){
		mListener = oper;
	}
	
	/**
	 * Metres below 1000 are shown as-is, e.g. 850 gives "850m"; larger values use integer
	 * division, so 2500 gives "2km".
	 */
	private String formatDistance(int distance){
		return distance<1000?distance+"m":distance/1000+"km";
	}
	
	View.OnClickListener onClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// The User comes from the button tag set in getUserView; each tap starts a new friend
			// request task.
			User user = (User)v.getTag();
	    	new FriendRequestTask(user.getId()).execute();
		}
	};
}
