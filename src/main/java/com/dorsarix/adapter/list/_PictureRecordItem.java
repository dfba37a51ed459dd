/*
 * Binds a picture record. On first inflation it sizes the record pane and a square picture to the
 * display width minus padding. On every binding it sets the picture's processor, size and cache,
 * hides it, and shows it again only when the adapter allows images or the image is already cached.
 * Footprint records also get a milestone icon and title, and a ViewTag on the picture remembers
 * the last bound position.
 */
package com.dorsarix.adapter.list;

import android.content.Context;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.dorsarix.R;
import com.dorsarix.bean.Milestone;
import com.dorsarix.bean._Record;
import com.dorsarix.image.AnohotImageCache;
import com.dorsarix.image.ImageOptions;
import com.dorsarix.image.ImageProcessorFactory;
import com.dorsarix.widget.AnoHotAsyncImageView;
import com.dorsarix.widget.AsyncImageView;

public class _PictureRecordItem extends PublishRecordItem {
	public _PictureRecordItem(Context context, ListAdapter adapter, _Record r, boolean recent, boolean isSelf) {
		super(context, adapter, r, recent, isSelf);
	}

	@Override
	protected boolean isPictureRecord() {
		return true;
	}

	/**
	 * Holds the position last bound to a picture view; -1 until set.
	 */
	private class ViewTag{
		int position = -1;
	}
	
	@Override
	public View getView(int position, View view) {
		ViewTag ViewTag;
		boolean needToAdd = false;
		if (view == null) {
			if (mRecord.isIsms()){
				view = createView(R.layout.picture_footprint_record);
			}
			else
				view = createView(R.layout.picture_record);
			ViewTag = new ViewTag();
			
			WindowManager wm = (WindowManager) mContext.getSystemService(mContext.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			int padding = (int) mContext.getResources().getDimension(R.dimen.record_padding);
			
			View wrapper = view.findViewById(R.id.record_pane);
			ViewGroup.LayoutParams params = wrapper.getLayoutParams();
			// Example: a 1080-pixel display with 40 pixels of padding gives a 1040-pixel pane and
			// a 1040 by 1040 picture.
			params.width = display.getWidth() - padding;
			wrapper.setLayoutParams(params);
			
			AsyncImageView imageView = (AsyncImageView) view.findViewById(R.id.picture);
			params = imageView.getLayoutParams();
			params.width = display.getWidth() - padding;
			params.height = display.getWidth() - padding;
			imageView.setLayoutParams(params);
			
			imageView.setTag(ViewTag);
			needToAdd = true;
		} else {
			AsyncImageView imageView = (AsyncImageView) view.findViewById(R.id.picture);
			// A recycled picture with no tag gets a fresh ViewTag, so the position write below has
			// a target.
			if (imageView.getTag() == null){
				ViewTag = new ViewTag();
				imageView.setTag(ViewTag);
			}
			else
				ViewTag = (ViewTag) imageView.getTag();
			
		}
		
		AsyncImageView imageView = (AsyncImageView) view.findViewById(R.id.picture);
		ViewGroup.LayoutParams params = imageView.getLayoutParams();
		// Processor and options take their size from the layout params, so they follow the square
		// set on first inflation.
		imageView.setImageProcessor(ImageProcessorFactory.getActivityImageProcessor(params.width, params.height, 0));

		ImageOptions imageOptions = new ImageOptions();
		imageOptions.setWidth(params.width);
		imageOptions.setHeight(params.height);
		imageView.setImageOptions(imageOptions);
		
		imageView.setActivity(this.mAdapter.mActivity);
		imageView.setImageCacheLabel(this.mAdapter.mActivity);
		this.mAdapter.addImageView(imageView);
		// hide is always true here, so every binding records the position and hides the picture
		// until the check at the end.
		boolean hide = true;
		if (hide){
			ViewTag.position = position;
			imageView.hide();
		}

		AnoHotAsyncImageView footprint_icon = (AnoHotAsyncImageView) view.findViewById(R.id.footprint_icon);
		if (footprint_icon != null){
			TextView text_content = (TextView) view.findViewById(R.id.knowledge);
			footprint_icon.setVisibility(View.VISIBLE);
			Milestone ms = mRecord.getMs();
			// Without a milestone, the default footprint drawable is used, no URL is set and the
			// knowledge text is hidden; with one, the icon is loaded and the milestone title is
			// shown.
			if (ms == null){
				footprint_icon.setDefaultDrawable(mContext.getResources().getDrawable(R.drawable.footprint));
				footprint_icon.setUrl(null);
				text_content.setVisibility(View.GONE);
			}else{
				if (hide)footprint_icon.hide();
				if (needToAdd)mAdapter.addImageView(footprint_icon);
				footprint_icon.setActivity(this.mAdapter.getActivity());
				footprint_icon.setDefaultDrawable(mContext.getResources().getDrawable(R.drawable.icon_footprint));
				footprint_icon.setUrl(ms.getIcon());
				footprint_icon.setActivity(mAdapter.mActivity);
				footprint_icon.setImageCacheLabel(mAdapter.mActivity+"small_picture");
				
				footprint_icon.show();
				mAdapter.addImageView(footprint_icon);

				text_content.setVisibility(View.VISIBLE);
				text_content.setText(ms.getTitle());
			}
		}
		
		imageView.setActivity(this.mAdapter.getActivity());
		String key = mRecord.getRecordImageUrl();
		imageView.setUrl(key);
		
		// The picture is shown only when the adapter's mShowImge flag is set or the cache already
		// holds an image for its URL; otherwise it stays hidden.
		if (mAdapter.mShowImge || AnohotImageCache.getInstance(mAdapter.mActivity).getImage(imageView.getUrl()) != null)imageView.show();
		
		return super.getView(position, view);
	}
}
