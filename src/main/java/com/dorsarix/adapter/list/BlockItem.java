/*
 * Groups the footprints of one MilestoneBlock into RecordItems and shows them to the list as a
 * flattened run of rows. Each item added, in the constructor or through addTempFootprint, also
 * maps its footprint ID to the block index in the FootprintListAdapter's mRecords or mMilestones
 * map, and remove drops that entry again. Row counts are cached, so notifyDataSetChanged must run
 * after any change before getSubItemsCount and getSubItem reflect it.
 */
package com.dorsarix.adapter.list;

import android.content.Context;
import android.view.View;

import com.dorsarix.bean.Footprint;
import com.dorsarix.bean.Milestone;
import com.dorsarix.bean.MilestoneBlock;
import com.dorsarix.bean._Record;

import java.util.ArrayList;
import java.util.List;

public class BlockItem extends ListItem implements GroupListItem {

	MilestoneBlock mBlock;
	FootprintListAdapter mFootprintAdapter;

	List<RecordItem> mItems;

	/**
	 * Flattened row count set by notifyDataSetChanged; it stays 0 until that first runs.
	 */
	private int mCount = 0;

	public BlockItem(Context context, ListAdapter adapter, MilestoneBlock block,
			List<Footprint> milestones) {
		super(context, adapter, block);

		mBlock = block;
		// The adapter must be a FootprintListAdapter, because the ID maps live there; any other
		// adapter fails this cast.
		mFootprintAdapter = (FootprintListAdapter) adapter;

		mItems = new ArrayList<RecordItem>(milestones.size());
		for (Footprint obj : milestones) {
			RecordItem item = createFootprintItem(obj);
			// Footprints for which no item can be built are skipped and are not entered in the
			// maps.
			if (item != null) {
				mItems.add(item);

				if (obj instanceof _Record) {
					mFootprintAdapter.mRecords
							.put(obj.getID(), mBlock.getIndex());
				} else {
					mFootprintAdapter.mMilestones.put(obj.getID(),
							mBlock.getIndex());
				}
			}
		}
	}

	public boolean hasMilestone() {
		for (RecordItem item : mItems) {
			// True when any item was built from a bare Milestone, since createFootprintItem gives
			// a null record only to those.
			if (item.mRecord == null) {
				return true;
			}
		}
		return false;
	}

	public void clear() {
		for (RecordItem item : mItems) {
			item.clear();
		}
		mItems.clear();
		mBlock = null;
	}

	private RecordItem createFootprintItem(Footprint footprint) {
		RecordItem item = null;
		if (footprint instanceof _Record) {
			_Record r = (_Record) footprint;
			// Record type 2 becomes a PictureFootprintItem and type 1 a WordFootprintItem around the
			// record's milestone; any other type, or a missing milestone, yields null.
			if (r.getRecordType() == 2) {
				if (r.getMs() != null) {
					item = new PictureFootprintItem(mContext, mAdapter, r.getMs(), r,
							false);
				}
			} else if (r.getRecordType() == 1) {
				if (r.getMs() != null)
					item = new WordFootprintItem(mContext, mAdapter, r.getMs(), r,
							false);
			}
		} else if (footprint instanceof Milestone) {
			item = new FootprintItem(mContext, mAdapter,
					(Milestone) footprint, null, false);
		}
		return item;
	}

	public void addTempFootprint(Footprint footprint) {
		int index = -1;
		RecordItem item = null;
		// Finds the first item whose time is not later than the new footprint's, so the new item
		// goes before it and a newest-first order holds. For example, times 30, 20, 10 with a new
		// 25 give index 1 and the order 30, 25, 20, 10. If no item qualifies, the new one is
		// appended.
		for (int i = 0; i < mItems.size(); i++) {
			item = mItems.get(i);
			if (item.mRecord != null) {
				if (footprint.getTime() >= item.mRecord.getTime()) {
					index = i;
					break;
				}
			} else if (item instanceof FootprintItem) {
				FootprintItem fItem = (FootprintItem) item;
				if (footprint.getTime() >= fItem.mMilestone.getTime()) {
					index = i;
					break;
				}
			}
		}

		item = createFootprintItem(footprint);
		if (item != null) {
			if (index == -1) {
				mItems.add(item);
			} else {
				mItems.add(index, item);
			}

			if (footprint instanceof _Record) {
				mFootprintAdapter.mRecords.put(footprint.getID(),
						mBlock.getIndex());
			} else {
				mFootprintAdapter.mMilestones.put(footprint.getID(),
						mBlock.getIndex());
			}
		}
	}

	public boolean remove(List<Footprint> footprints) {
		boolean temp = false;
		for (Footprint footprint : footprints) {
			if (remove(footprint)) {
				temp = true;
			}
		}

		return temp;
	}

	public boolean remove(Footprint footprint) {
		int index = -1;
		RecordItem item = null;
		// Only the first match is removed: records match by record ID, and milestones match by the
		// FootprintItem's milestone ID.
		for (int i = 0; i < mItems.size(); i++) {
			item = mItems.get(i);

			if (footprint instanceof _Record) {
				if (item.mRecord != null) {
					_Record record = (_Record) footprint;
					if (record.getID() == item.mRecord.getID()) {
						index = i;
						break;
					}
				}
			} else if (footprint instanceof Milestone) {
				if (item instanceof FootprintItem) {
					FootprintItem fItem = (FootprintItem) item;
					if (footprint.getID() == fItem.mMilestone.getID()) {
						index = i;
						break;
					}
				}
			}
		}

		if (index == -1) {
			return false;
		} else {
			mItems.remove(index);
			if (footprint instanceof _Record) {
				mFootprintAdapter.mRecords.remove(footprint.getID());
			} else {
				mFootprintAdapter.mMilestones.remove(footprint.getID());
			}

			return true;
		}
	}

	@Override
	public void notifyDataSetChanged() {
		// Counts rows as the list shows them: a nested group adds one row for a shown header plus
		// its own sub-item count, and any other item adds one row.
		int count = 0;
		for (ListItem item : mItems) {
			if (item instanceof GroupListItem) {
				GroupListItem group = (GroupListItem) item;
				group.notifyDataSetChanged();
				if (group.showGroupHeader()) {
					count++;
				}
				count += ((GroupListItem) item).getSubItemsCount();
			} else {
				count++;
			}
		}

		mCount = count;
	}

	@Override
	public int getSubItemsCount() {
		return mCount;
	}

	@Override
	public boolean showGroupHeader() {
		return false;
	}

	@Override
	public ListItem getSubItem(int index) {
		ListItem item = null;

		// Walks the same layout that notifyDataSetChanged counted. For example, with a plain item
		// followed by a group that has a header and two sub-items, index 0 is the plain item, 1 is
		// the group header, and 2 and 3 map to the group's sub-items 0 and 1; an index past the
		// end returns null.
		int count = 0;
		for (int i = 0; i < mItems.size(); i++) {
			item = mItems.get(i);

			if (item instanceof GroupListItem) {
				GroupListItem group = (GroupListItem) item;

				if (group.showGroupHeader()) {
					if (index <= count) {
						return item;
					}
					count++;
				}

				if (index < count + group.getSubItemsCount()) {
					item = group.getSubItem(index - count);
					return item;
				}

				count += group.getSubItemsCount();
			} else {
				if (index <= count) {
					return item;
				}
				count++;
			}
		}

		return null;
	}

	@Override
	public int getType() {
		return 0;
	}

	/**
	 * Supplies no view: the block shows no header row and appears only through its sub-items.
	 */
	@Override
	public View getView(int position, View convertView) {
		return null;
	}
}
