/*
 * Feeds a list in which each row shows two records side by side: row n draws records 2n and 2n+1
 * from the shared Vector, so there are half as many rows as records, rounded up. getView keeps a
 * ViewTag on each row view and rebinds a half only when its record changed or was flagged for
 * refresh, and only while mShowImge is true; notifyDataSetChanged always sets it to true. hide()
 * hides the tracked image views and flags every record, so the next bind redraws all of them. A
 * fast-reply tap updates the record at once and sends the request through ViewTask. Portrait and
 * cell taps open other screens through the application's active activity.
 */
package com.dorsarix.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorsarix.R;
import com.dorsarix.WuliApplication;
import com.dorsarix.activity.WuliActivity;
import com.dorsarix.bean.User;
import com.dorsarix.bean._Record;
import com.dorsarix.image.ImageOptions;
import com.dorsarix.image.ImageProcessorFactory;
import com.dorsarix.network.NetworkResult;
import com.dorsarix.network.WuliNetwork;
import com.dorsarix.util.SysUtil;
import com.dorsarix.widget.AnoHotAsyncImageView;
import com.dorsarix.widget.AsyncImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class AnoHotAdapter extends BaseAdapter {

  private Context mContext;
  /**
   * Records in display order. Row n reads indexes 2n and 2n+1, so the order here sets the pairing.
   */
  private Vector<_Record> mRecords;

  private int mItemWidth;
  private int mItemHeight;
  /**
   * Gates binding in getView. While false, a changed half is hidden but not filled in.
   */
  private boolean mShowImge;
  private String mActivity;
  /**
   * Image views that hide() will hide. addImageView skips duplicates, and hide() empties the list.
   */
  private List<AsyncImageView> mImageViews = new ArrayList<AsyncImageView>(100);

  /**
   * Handles taps on either cell's fast-reply icon, whose tag is the record bound by initLeftView
   * or initRightView.
   */
  View.OnClickListener fastReplyclickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {

      boolean hasLogin = WuliApplication.getInstance().getCurrentUser() != null;
      _Record record = (_Record) v.getTag();
      if (hasLogin) {
        // One fast reply per record: the flag set just below makes later taps do nothing.
        if (!record.isFastReplied()) {
          // The request runs in the background, but the counters change right away without waiting
          // for it. A failed request only leads to an alert in onPostExecute.
          new ViewTask((_Record) v.getTag(), 2).execute();
          record.setFastReplied(true);
          record.setmFastreplysCount(record.getFastreplysCount() + 1);
          record.setExpCount(record.getExpCount() + 1);
          // getView rebinds a cell that still shows the same record only when it is flagged.
          record.setNeedToRefresh(true);
          AnoHotAdapter.this.notifyDataSetChanged();
        }
      } else {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage(mContext.getResources().getString(R.string.login_notice2));
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        });
        builder.create().show();
      }
    }
  };

  /**
   * Handles taps on a portrait, whose tag is the User that initLeftView or initRightView stored.
   */
  View.OnClickListener mPortraitClickListener = new View.OnClickListener() {

    @Override
    public void onClick(View v) {
      boolean hasLogin = WuliApplication.getInstance().getCurrentUser() != null;

      User user = (User) v.getTag();

      if (hasLogin) {
        User my = WuliApplication.getInstance().getCurrentUser();
        // The user's own portrait or a friend's goes to switchActivity(3) with the user under
        // "user". Anyone else goes to switchActivity(4) under "friend".
        if (my.getId() == user.getId() || WuliApplication.getInstance().getCurrentUser().isFriend(user.getId())) {
          Intent intent = WuliApplication.getInstance().switchActivity(3);
          Bundle mBundle = new Bundle();
          mBundle.putSerializable("user", user);
          intent.putExtras(mBundle);
          WuliApplication.mActivateActivity.startActivity(intent);
          WuliApplication.mActivateActivity.overridePendingTransition(R.anim.right_in, R.anim.no_anim);

        } else {
          Intent intent = WuliApplication.getInstance().switchActivity(4);
          Bundle mBundle = new Bundle();
          mBundle.putSerializable("friend", user);
          intent.putExtras(mBundle);
          WuliApplication.mActivateActivity.startActivity(intent);
          WuliApplication.mActivateActivity.overridePendingTransition(R.anim.right_in, R.anim.no_anim);
        }

      } else {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage(mContext.getResources().getString(R.string.login_notice1));
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        });
        builder.create().show();
      }

    }
  };

  /**
   * mRecords starts as an empty Vector, so getCount, getView and clear work before any records
   * arrive.
   */
  public AnoHotAdapter(Context context, String activity) {
    this.mContext = context;
    this.mActivity = activity;
    WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();

    this.mItemWidth = display.getWidth() / 2;
    this.mItemHeight = display.getHeight() / 2;

    mRecords = new Vector<_Record>();
  }

  /**
   * Appends each element with a cast. An element that is not a _Record throws ClassCastException
   * partway through, and the elements before it stay added.
   */
  public void addRecords(Vector records) {
    for (int i = 0; i < records.size(); i++) {
      this.mRecords.addElement((_Record) records.elementAt(i));
    }
  }

  /**
   * Keeps the caller's Vector itself, so later changes the caller makes to it show up here.
   */
  public void setRecords(Vector records) {
    this.mRecords = records;
  }

  @Override
  public int getCount() {
    // Rounds up. For example, 5 records give 5/2+1 = 3 rows, and the last row holds only record 4.
    // 4 records give 2 rows. A null list gives 0.
    int size = 0;
    if (mRecords != null) {
      if (mRecords.size() % 2 == 0)
        size = mRecords.size() / 2;
      else
        size = mRecords.size() / 2 + 1;
    }
    return size;

  }

  @Override
  public Object getItem(int position) {
    // Returns the row index boxed, not a record.
    return new Integer(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  void addImageView(AsyncImageView imageView) {
    if (!mImageViews.contains(imageView)) {
      mImageViews.add(imageView);
    }
  }

  void removeImageView(AnoHotAsyncImageView imageView) {
    if (mImageViews.contains(imageView)) {
      mImageViews.remove(imageView);
    }
  }

  public void clear() {
    mRecords.removeAllElements();
    hide();
    mImageViews.clear();
  }

  /**
   * Flagging each record makes getView rebind it even when the recycled row already holds the same
   * record. Those views stay hidden until the next bind.
   */
  public void hide() {
    for (AsyncImageView imageView : mImageViews) {
      imageView.hide();
    }
    for (int i = 0; mRecords != null && i < mRecords.size(); i++) {
      mRecords.get(i).setNeedToRefresh(true);
    }
    mImageViews.clear();// clear

  }

  /**
   * Goes through the overridden notifyDataSetChanged, so it also turns mShowImge back on.
   */
  public void show() {
    notifyDataSetChanged();
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // For example, position 2 draws records 4 (left) and 5 (right).
    int leftIndex = position * 2;
    int rightIndex = position * 2 + 1;
    ViewTag viewTag;

    // A new row gets a ViewTag that sizes its cells once in init. A recycled row brings its
    // ViewTag back as its tag.
    if (convertView == null) {
      convertView = LayoutInflater.from(mContext).inflate(R.layout.anohot_list_item, null);
      viewTag = new ViewTag();
      viewTag.init(convertView);

    } else {
      viewTag = (ViewTag) convertView.getTag();
    }

    // The left index is always in range, because getCount rounds up.
    _Record record = mRecords.elementAt(leftIndex);
    // Rebinds on the refresh flag, on an empty slot, or on a different record by equals. Otherwise
    // the row keeps the images it already shows.
    if (record.isNeedToRefresh() || viewTag.leftRecord == null || !viewTag.leftRecord.equals(record)) {
      viewTag.hideLeft();
      // With images off, the record keeps its refresh flag, so it is rebound once mShowImge is
      // true again.
      if (mShowImge) {
        record.setNeedToRefresh(false);
        viewTag.leftRecord = record;
        viewTag.initLeftView(record);
      }
    }

    if (rightIndex < mRecords.size()) {
      _Record rightRecord = mRecords.elementAt(rightIndex);
      // A recycled row that was the odd last row may still have its right cell invisible, so it is
      // shown again.
      if (!viewTag.mRecordRight.isShown()) {
        viewTag.mRecordRight.setVisibility(View.VISIBLE);
      }

      if (rightRecord.isNeedToRefresh() || viewTag.rightRecord == null || !viewTag.rightRecord.equals(rightRecord)) {
        viewTag.hideRight();
        if (mShowImge) {
          rightRecord.setNeedToRefresh(false);
          viewTag.rightRecord = rightRecord;
          viewTag.initRightView(rightRecord);
        }
      }
    } else {
      // Only the last row of an odd-sized list gets here. INVISIBLE keeps the empty cell's space,
      // so the left cell keeps its width.
      if (mRecords.size() % 2 != 0) {
        viewTag.mRecordRight.setVisibility(View.INVISIBLE);
      }
    }

    convertView.setTag(viewTag);

    return convertView;
  }

  /**
   * When false, getView leaves changed halves empty. Any notifyDataSetChanged call sets it back to
   * true.
   */
  public void setIsShowImge(boolean show) {
    this.mShowImge = show;
  }

  @Override
  public void notifyDataSetChanged() {
    mShowImge = true;
    super.notifyDataSetChanged();
  }

  /**
   * Sends one fast reply in the background. The user id and active activity are taken when the
   * task is built, and -1 is used when nobody is logged in.
   */
  public class ViewTask extends AsyncTask<Void, Void, NetworkResult> {
    _Record record;
    int exp;
    long userId;
    WuliActivity activity;

    public ViewTask(_Record record, int exp) {
      this.record = record;
      this.exp = exp;
      User curUser = WuliApplication.getInstance().getCurrentUser();
      this.userId = curUser == null ? -1L : curUser.getId();
      this.activity = WuliApplication.mActivateActivity;
    }

    @Override
    protected NetworkResult doInBackground(Void... params) {

      // Uses the id and exp captured in the constructor. The fast-reply listener always passes exp
      // 2.
      return WuliNetwork.getInstance().fastreply(userId, record.getRecordID(), exp, null);
    }

    @Override
    protected void onPostExecute(NetworkResult result) {
      // Catches every Throwable, so a null result or a missing activity is only logged.
      try {
        // Code "0" needs no feedback. Other codes alert only if the activity captured at
        // construction is not paused.
        if (!"0".equals(result.getCode())) {

          if (activity.isPaused())
            return;
          // Code "1" gets a fixed message. Other codes show the server message, or an empty string
          // when it is null.
          if ("1".equals(result.getCode())) {
            SysUtil.alert(activity, "网断了，和宝贝玩一会儿再来");
          } else {
            SysUtil.alert(activity, result.getMessage() != null ? result.getMessage() : "");
          }

        }
      } catch (Throwable e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Holder for one row. leftRecord and rightRecord remember what each half shows, so getView can
   * skip rebinding unchanged halves.
   */
  private class ViewTag {
    _Record leftRecord;
    _Record rightRecord;
    ViewGroup mRecordLeft;
    ViewGroup mRecordRight;

    private void init(View convertView) {

      mRecordLeft = (ViewGroup) convertView.findViewById(R.id.record_left);
      mRecordRight = (ViewGroup) convertView.findViewById(R.id.record_right);

      ViewGroup.LayoutParams params;
      Display display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      int padding = (int) mContext.getResources().getDimension(R.dimen.record_padding);

      // Two cells share the screen width less one padding. For example, a width of 1080 and a
      // padding of 20 give cells 530 wide. The height adds the small portrait size and a third of
      // the padding (6).
      int itemWidth = (display.getWidth() - padding) / 2;
      int itemHeight = itemWidth + (int) mContext.getResources().getDimension(R.dimen.Portrait_Size_Small) + padding / 3;

      // AsyncImageView follows
      params = mRecordLeft.getLayoutParams();
      params.width = itemWidth;
      params.height = itemHeight;
      mRecordLeft.setLayoutParams(params);

      AnoHotAsyncImageView picture = (AnoHotAsyncImageView) mRecordLeft.findViewById(R.id.record_img_left);
      View pictureParent = (View) mRecordLeft.findViewById(R.id.leftpicture_parent);
      params = picture.getLayoutParams();
      // The picture is square and 4 px narrower than the cell. Its parent, sized below, is square
      // at full cell width.
      params.width = itemWidth - 4;
      params.height = params.width;

      picture.setLayoutParams(params);
      picture.setActivity(mActivity);
      // The processor and ImageOptions get the same size as the view, so images are prepared at
      // display size with rounded corners.
      picture.setImageProcessor(ImageProcessorFactory.getAnoHotImageProcessor(params.width, params.height));
      ImageOptions options = new ImageOptions();
      options.setWidth(params.width);
      options.setHeight(params.height);
      options.setShape("round_rect");
      picture.setImageOptions(options);

      params = pictureParent.getLayoutParams();
      params.width = itemWidth;
      params.height = params.width;
      pictureParent.setLayoutParams(params);

      params = mRecordRight.getLayoutParams();
      params.width = itemWidth;
      params.height = itemHeight;
      mRecordRight.setLayoutParams(params);

      picture = (AnoHotAsyncImageView) mRecordRight.findViewById(R.id.record_img_right);
      pictureParent = (View) mRecordRight.findViewById(R.id.rightpicture_parent);
      params = picture.getLayoutParams();
      params.width = itemWidth - 4;
      params.height = params.width;

      picture.setLayoutParams(params);
      picture.setActivity(mActivity);
      picture.setImageProcessor(ImageProcessorFactory.getAnoHotImageProcessor(params.width, params.height));
      options = new ImageOptions();
      options.setWidth(params.width);
      options.setHeight(params.height);
      options.setShape("round_rect");
      picture.setImageOptions(options);

      params = pictureParent.getLayoutParams();
      params.width = itemWidth;
      params.height = params.width;
      pictureParent.setLayoutParams(params);

      // ProfileAsyncImageewFollows
      AnoHotAsyncImageView portrait = (AnoHotAsyncImageView) mRecordLeft.findViewById(R.id.leftPortrait);
      // Portraits use the same Portrait_Size_Small dimension that went into the cell height, with
      // a circle shape.
      portrait.setActivity(mActivity);
      portrait.setImageCacheLabel(mActivity + "small_picture");
      portrait.setImageProcessor(ImageProcessorFactory.getSmallPortraitProcessor());

      int portraitSize = (int) mContext.getResources().getDimension(R.dimen.Portrait_Size_Small);
      ImageOptions options1 = new ImageOptions();
      options1.setWidth(portraitSize);
      options1.setHeight(portraitSize);
      options1.setShape("circle");
      portrait.setImageOptions(options1);

      portrait = (AnoHotAsyncImageView) mRecordRight.findViewById(R.id.rightPortrait);
      portrait.setActivity(mActivity);
      portrait.setImageCacheLabel(mActivity + "small_picture");
      portrait.setImageProcessor(ImageProcessorFactory.getSmallPortraitProcessor());
      ImageOptions options2 = new ImageOptions();
      options2.setWidth(portraitSize);
      options2.setHeight(portraitSize);
      options2.setShape("circle");
      portrait.setImageOptions(options2);
    }

    /**
     * Called before rebinding the left cell, so stale images do not stay visible while new ones
     * load.
     */
    private void hideLeft() {

      AnoHotAsyncImageView picture = (AnoHotAsyncImageView) mRecordLeft.findViewById(R.id.leftPortrait);
      picture.hideNoRecycle();

      picture = (AnoHotAsyncImageView) mRecordLeft.findViewById(R.id.record_img_left);
      picture.hideNoRecycle();

    }

    private void hideRight() {

      AnoHotAsyncImageView picture = (AnoHotAsyncImageView) mRecordRight.findViewById(R.id.rightPortrait);
      picture.hideNoRecycle();

      picture = (AnoHotAsyncImageView) mRecordRight.findViewById(R.id.record_img_right);
      picture.hideNoRecycle();

    }

    private void hide() {
    }

    /**
     * Fills the left cell from the record. The cache label set here replaces the one from init,
     * and the picture is shown only after the other fields are set.
     */
    private void initLeftView(final _Record record) {

      AnoHotAsyncImageView picture = (AnoHotAsyncImageView) mRecordLeft.findViewById(R.id.record_img_left);
      picture.setUrl(record.getRecordImageUrl());
      picture.setActivity(mActivity);
      picture.setImageCacheLabel(mActivity + "medium_picture");
      final AnoHotAsyncImageView profileImage = (AnoHotAsyncImageView) mRecordLeft.findViewById(R.id.leftPortrait);
      profileImage.hideNoRecycle();
      profileImage.setActivity(mActivity);
      profileImage.setImageCacheLabel(mActivity + "circle");
      profileImage.setImageProcessor(ImageProcessorFactory.getSmallPortraitProcessor());
      profileImage.setUrl(record.getUser().getProfileImageUrl());
      profileImage.show();
      // Stores the User for mPortraitClickListener to read back.
      profileImage.setTag(record.getUser());
      profileImage.setOnClickListener(mPortraitClickListener);

      // Registers the left portrait, so the adapter's hide() can reach it.
      addImageView(profileImage);

      TextView duration = (TextView) mRecordLeft.findViewById(R.id.duration_left);
      if (record.isAudioRecord()) {
        duration.setVisibility(View.VISIBLE);
        // Shows the duration followed by a double quote, so 12 shows as 12".
        duration.setText(record.getDuration() + "\"");
      } else {
        duration.setVisibility(View.GONE);
      }

      TextView content = (TextView) mRecordLeft.findViewById(R.id.leftContent);
      if (record.getRecordContent() != null) {
        content.setVisibility(View.VISIBLE);
        // Shown as nickname, colon, content. Null content hides the view.
        content.setText(record.getNickname() + ":" + record.getRecordContent());
      } else {
        content.setVisibility(View.GONE);
      }

      // The count shown is the exp count, which the fast-reply listener increments.
      int count = record.getExpCount();
      ImageView fastreply_icon = (ImageView) mRecordLeft.findViewById(R.id.leftFastreply_icon);
      // Stores the record for fastReplyclickListener. The icon drawable follows the fastReplied
      // flag.
      fastreply_icon.setTag(record);
      fastreply_icon.setOnClickListener(fastReplyclickListener);
      if (record.isFastReplied()) {
        fastreply_icon.setImageResource(R.drawable.fastreply_icon);
      } else {
        fastreply_icon.setImageResource(R.drawable.fastreply_icon_);
      }
      TextView countTV = (TextView) mRecordLeft.findViewById(R.id.leftCount);
      countTV.setText(String.valueOf(count));

      picture.show();

      // The listener holds this record, so each rebind replaces it with a new one. A tap opens
      // switchActivity(10) with the record under "record".
      mRecordLeft.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          Intent intent = WuliApplication.getInstance().switchActivity(10);
          Bundle bundle = new Bundle();
          bundle.putSerializable("record", record);
          intent.putExtras(bundle);
          WuliApplication.mActivateActivity.startActivity(intent);
          WuliApplication.mActivateActivity.overridePendingTransition(R.anim.right_in, R.anim.no_anim);
        }
      });

    }

    /**
     * Mirrors initLeftView for the right cell, with the right-hand view ids.
     */
    private void initRightView(final _Record record) {

      AnoHotAsyncImageView picture = (AnoHotAsyncImageView) mRecordRight.findViewById(R.id.record_img_right);
      picture.setUrl(record.getRecordImageUrl());
      picture.setActivity(mActivity);
      picture.setImageCacheLabel(mActivity + "medium_picture");
      AnoHotAsyncImageView profileImage = (AnoHotAsyncImageView) mRecordRight.findViewById(R.id.rightPortrait);
      profileImage.hideNoRecycle();
      profileImage.setActivity(mActivity);
      profileImage.setImageCacheLabel(mActivity + "circle");
      profileImage.setImageProcessor(ImageProcessorFactory.getSmallPortraitProcessor());
      profileImage.setUrl(record.getUser().getProfileImageUrl());
      profileImage.setTag(record.getUser());
      profileImage.show();
      profileImage.setOnClickListener(mPortraitClickListener);
      addImageView(profileImage);

      TextView duration = (TextView) mRecordRight.findViewById(R.id.duration_right);
      if (record.isAudioRecord()) {
        duration.setVisibility(View.VISIBLE);
        duration.setText(record.getDuration() + "\"");
      } else {
        duration.setVisibility(View.GONE);
      }

      TextView content = (TextView) mRecordRight.findViewById(R.id.rightContent);
      if (record.getRecordContent() != null) {
        content.setVisibility(View.VISIBLE);
        content.setText(record.getNickname() + ":" + record.getRecordContent());
      } else {
        content.setVisibility(View.GONE);
      }

      int count = record.getExpCount();
      ImageView fastreply_icon = (ImageView) mRecordRight.findViewById(R.id.rightFastreply_icon);
      fastreply_icon.setTag(record);
      fastreply_icon.setOnClickListener(fastReplyclickListener);
      if (record.isFastReplied()) {
        fastreply_icon.setImageResource(R.drawable.fastreply_icon);
      } else {
        fastreply_icon.setImageResource(R.drawable.fastreply_icon_);
      }
      TextView countTV = (TextView) mRecordRight.findViewById(R.id.rightCount);
      countTV.setText(String.valueOf(count));

      picture.show();
      mRecordRight.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          Intent intent = WuliApplication.getInstance().switchActivity(10);
          Bundle bundle = new Bundle();
          bundle.putSerializable("record", record);
          intent.putExtras(bundle);
          WuliApplication.mActivateActivity.startActivity(intent);
          WuliApplication.mActivateActivity.overridePendingTransition(R.anim.right_in, R.anim.no_anim);
        }
      });

    }
  }

}
