/*
 * Two-level picker over the area data. It first lists provinces, a province tap swaps in that
 * province's cities, and a city tap returns the city as the result and closes. mProvince records
 * which level is showing, and back (hardware key or title button) climbs from cities to provinces
 * before leaving. showAreas sorts a copy with PinyinComparator, and AreaAdapter shows a letter
 * header wherever the initial changes. Areas come from the application cache when present,
 * otherwise from GetAreasTask, whose success callback fills the list.
 */
package com.dorsarix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dorsarix.R;
import com.dorsarix.WuliApplication;
import com.dorsarix.bean.Areas;
import com.dorsarix.bean.area.Area;
import com.dorsarix.bean.area.City;
import com.dorsarix.bean.area.Province;
import com.dorsarix.task.GetAreasTask;
import com.dorsarix.util.PingYinUtil;
import com.dorsarix.util.PinyinComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 选择城市页面：先按拼音列出省份，选省份后列出它的城市，选中的城市以"city"返回。
 */
public class SelectProvinceActivity extends WuliActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener, GetAreasTask.GetAreasListener {
	public static final String SELECTED_CITY = "city";

	private TextView mTitleView;
	private AreaAdapter mAdapter;
	/**
	 * 正在显示城市时为所在省份，显示省份时为null
	 */
	private Province mProvince;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_province_layout);

		findViewById(R.id.back).setOnClickListener(this);
		mTitleView = (TextView) findViewById(R.id.title);
		ListView listView = (ListView) findViewById(R.id.provinces);
		mAdapter = new AreaAdapter();
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(this);

		Areas areas = WuliApplication.getInstance().getAreas();
		if (areas != null) {
			success(areas);
		} else {
			// The task reports back through success, which shows the provinces.
			new GetAreasTask(this).execute();
		}
	}

	@Override
	public void success(Areas areas) {
		showAreas(areas.getProvices());
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.left_in, R.anim.right_out);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.back) {
			onBackPressed();
		}
	}

	/**
	 * 在城市列表时返回省份列表
	 */
	@Override
	public void onBackPressed() {
		if (mProvince != null) {
			mProvince = null;
			mTitleView.setText(R.string.location_title);
			// Rebuilds the province list from the application's areas.
			success(WuliApplication.getInstance().getAreas());
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Area area = mAdapter.getItem(position);
		// Province rows drill down. Any other row is cast to City and returned, so a list shown
		// here holds only provinces or cities.
		if (area instanceof Province) {
			mProvince = (Province) area;
			mTitleView.setText(mProvince.getAreaName());
			showAreas(mProvince.getCities());
		} else {
			Intent data = new Intent();
			data.putExtra(SELECTED_CITY, (City) area);
			setResult(RESULT_OK, data);
			finish();
		}
	}

	@SuppressWarnings("unchecked")
	private void showAreas(List<? extends Area> areas) {
		// Sorting a copy leaves the order of the source list untouched.
		List<Area> sorted = new ArrayList<Area>(areas);
		Collections.sort(sorted, new PinyinComparator());
		// The list is replaced as a whole; the adapter field is accessed directly.
		mAdapter.mAreas = sorted;
		mAdapter.notifyDataSetChanged();
	}

	private static String getCatalog(Area area) {
		String pinyin = PingYinUtil.getPingYin(area.getPinyin());
		// Takes the first letter in upper case. For example, a converted string "beijing" gives
		// "B"; an empty string gives an empty header.
		return pinyin.length() > 0 ? pinyin.substring(0, 1).toUpperCase() : "";
	}

	/**
	 * 每一项前面显示拼音首字母，与上一项相同时不显示
	 */
	private class AreaAdapter extends BaseAdapter {
		List<Area> mAreas = new ArrayList<Area>();

		@Override
		public int getCount() {
			return mAreas.size();
		}

		@Override
		public Area getItem(int position) {
			return mAreas.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// A view is inflated only when there is none to recycle.
				convertView = LayoutInflater.from(SelectProvinceActivity.this).inflate(R.layout.province_item, null);
			}
			Area area = getItem(position);
			String catalog = getCatalog(area);
			TextView catalogView = (TextView) convertView.findViewById(R.id.province_item_catalog);
			// A header shows on the first row or when the initial differs from the row above. For
			// example, initials B, B, C show B, nothing, C. Both branches set visibility because
			// views are reused.
			if (position == 0 || !catalog.equals(getCatalog(getItem(position - 1)))) {
				catalogView.setText(catalog);
				catalogView.setVisibility(View.VISIBLE);
			} else {
				catalogView.setVisibility(View.GONE);
			}
			((TextView) convertView.findViewById(R.id.name)).setText(area.getAreaName());
			return convertView;
		}
	}
}
