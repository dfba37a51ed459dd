/*
 * Shows one milestone's knowledge entry as a single list row: its title, its content text and,
 * when it has an image URL, a picture. The picture is sized once, when the row is inflated, to
 * nearly the full screen width at a 2:1 aspect. A picture that is shown is also passed to the base
 * adapter's addImageView.
 */
package com.dorsarix.adapter;

import android.content.Context;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorsarix.R;
import com.dorsarix.bean.Milestone;
import com.dorsarix.widget.Picture;

public class KnowledgeDetailAdapter extends WuliBaseAdapter {

	private Milestone mileStone;
	private Context mContext;
	private String mTag;

	public KnowledgeDetailAdapter(Context context, Milestone ms, String tag) {
		mileStone = ms;
		mContext = context;
		mTag = tag;
	}

	/**
	 * The adapter always has exactly one row, for the milestone given to the constructor.
	 */
	@Override
	public int getCount() {
		return 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(mContext);
			convertView = inflater.inflate(R.layout.knowledge_info_item, null);

			WindowManager windowManager = (WindowManager) mContext
					.getSystemService(Context.WINDOW_SERVICE);
			Display display = windowManager.getDefaultDisplay();

			Picture picture = (Picture) convertView
					.findViewById(R.id.knowledge_img);
			// set 30 offset for the edge
			int width = display.getWidth() - 30;
			// Multiplying before dividing keeps integer precision: on a 720 px screen the width is
			// 690 and the height is 320*690/640 = 345.
			int height = 320 * width / 640;
			ViewGroup.LayoutParams params = picture.getLayoutParams();
			params.width = width;
			params.height = height;

			picture.setLayoutParams(params);
		}

		// Text is rebound on every call, so a recycled view always shows the current milestone.
		TextView title = (TextView) convertView.findViewById(R.id.title);
		title.setText(mileStone.getTitle());

		TextView content = (TextView) convertView.findViewById(R.id.content);
		content.setText(mileStone.getKnowledge().getContent());

		Picture picture = (Picture) convertView
				.findViewById(R.id.knowledge_img);
		// A null URL hides the picture with GONE, so it takes no space and the content moves up.
		if (mileStone.getKnowledge().getImageUrl() != null) {
			picture.setVisibility(View.VISIBLE);
			picture.setUrl(mileStone.getKnowledge().getImageUrl());
			picture.setScaleType(ImageView.ScaleType.CENTER_CROP);
			picture.show();
			
			addImageView(picture);
		} else {
			picture.setVisibility(View.GONE);
		}

		return convertView;
	}

}
