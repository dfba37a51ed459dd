/*
 * Pages milestone blocks from MilestoneManager into the list one block at a time, chaining blocks
 * until at least PAGESIZE footprints are gathered or the blocks run out. moreBlock starts a load,
 * and LoadTask fetches the block off the UI thread. Then onLoadMilestoneBlock, or the
 * onGetMilestoneBlock callback, advances mIndex, buffers small blocks in mTempBlocks and finally
 * inserts them all as list items. mStatus keeps loads from overlapping: a new load starts only in
 * STATUS_NONE, and callbacks are ignored unless a load is running and they report the block at
 * mIndex + 1. Other listener callbacks add, remove or rebuild items, and record edits are written
 * through MilestoneDatabase.
 */
package com.dorsarix.adapter.list;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.dorsarix.bean.Footprint;
import com.dorsarix.bean.JSONMilestoneBlock;
import com.dorsarix.bean.Milestone;
import com.dorsarix.bean.MilestoneBlock;
import com.dorsarix.bean._Record;
import com.dorsarix.cache.MilestoneDatabase;
import com.dorsarix.dataparser.DataParser;
import com.dorsarix.milestone.MilestoneListener;
import com.dorsarix.milestone.MilestoneManager;
import com.dorsarix.util.SysUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class FootprintListAdapter extends ListAdapter implements MilestoneListener{
	/**
	 * Footprint threshold for one page: a load keeps chaining blocks while buffered plus current
	 * footprints stay below 20.
	 */
	private static final int PAGESIZE = 20;
	/**
	 * Position in mBlocks of the last block fully loaded; -1 means none yet, so the block to load
	 * next is always mIndex + 1.
	 */
	private int mIndex = 0;
	private List<MilestoneBlock> mBlocks;
	/**
	 * Blocks already loaded during one chained load but not yet shown; they are added together
	 * once the page fills, then cleared.
	 */
	private List<MilestoneBlock> mTempBlocks = new ArrayList<MilestoneBlock>(PAGESIZE);
	public static final int STATUS_NONE = 0;
	public static final int STATUS_REFRESHING = 1;
	public static final int STATUS_MORING = 2;
	/**
	 * STATUS_NONE means idle; any other value means a load is waiting for a result.
	 */
	private int mStatus;
	
	public FootprintListAdapter(Context context, ListView list,
			String bottomtip) {
		super(context, list, bottomtip, 1, null);
		// Overrides the field initializer of 0, so nothing counts as loaded until the first
		// moreBlock call.
		mIndex = -1;
		mStatus = STATUS_NONE;
	}
	
	/**
	 * Substitutes an empty list for a null result so later size() calls cannot throw, then
	 * rebuilds all items from the blocks.
	 */
	public List<MilestoneBlock> loadBlock(){
		mBlocks = MilestoneManager.getInstance().getBlocks();
		if(mBlocks == null)mBlocks = new ArrayList<MilestoneBlock>(0);
		setMilestoneBlocks(mBlocks);
		return mBlocks;
	}
	
	public boolean refresh(){
		// Only asks for an asynchronous update and always returns true; new data arrives later
		// through the listener callbacks.
		MilestoneManager.getInstance().asyncUpdate(true);
		return true;
	}
	
	public abstract void onPublishClick(Milestone ms, int type);
	@Override
	protected void onDeleteRecord(_Record record) {
		MilestoneDatabase.getInstance().deleteRecord(record);
	}
	@Override
	protected void onRecordChanged(_Record record) {
		MilestoneDatabase.getInstance().updateRecord(record);
	}
	@Override
	protected void onUpdateRecordInfo(_Record record) {
		MilestoneDatabase.getInstance().updateRecord(record);
	}
	
	/**
	 * Starts loading only when idle and at least one block remains after mIndex, returning false
	 * otherwise. The first load (mIndex -1) is reported as refreshing and later ones as
	 * STATUS_MORING. mBlocks must already be set by loadBlock or onMilestoneBlocksChanged.
	 */
	public boolean moreBlock(){
		boolean ret = false;
		if(mStatus == STATUS_NONE && mIndex < mBlocks.size() - 1){
			if(mIndex == -1){
				changeStatus(STATUS_REFRESHING);
			}else{
				changeStatus(STATUS_MORING);
			}
			ret = true;
			doMoreBlock();
		}
		return ret;
	}
	
	private void doMoreBlock(){
		MilestoneBlock prevBlock;
		// Example: with 3 blocks and mIndex 1, index is 2, prevBlock is block 1 and isLast is
		// true; for the first block prevBlock is null.
		int index = mIndex + 1;
		if(index > 0){
			prevBlock = mBlocks.get(index - 1);
		}else{
			prevBlock = null;
		}
		MilestoneBlock curBlock = mBlocks.get(index);
		new LoadTask(prevBlock, curBlock, mBlocks.size() == index + 1).execute();
	}
	
	/**
	 * Runs on the UI thread from LoadTask. The result is dropped if the status went back to NONE
	 * meanwhile (clear or failure) or if the block at mIndex + 1 no longer has the requested
	 * index.
	 */
	private void onLoadMilestoneBlock(long index, int ret, List<Footprint> footprints, long lastUpdateTime){
		if(mStatus != STATUS_NONE&& mBlocks.size() > mIndex + 1){
			MilestoneBlock block = mBlocks.get(mIndex + 1);
			if(block.getIndex() == index){
				if(ret == 1){
					// A result of 1 does not finish the load: the status stays busy until
					// onGetMilestoneBlock or onGetMilestoneBlockFaile reports on this block.
					MilestoneManager.getInstance().asyncGetMilestoneBack(mBlocks.get(mIndex + 1).getIndex());
				}else if(ret == 0){
					long time1, time2;
					// The block's time range runs from the first to the last footprint. An empty
					// block collapses it to the previous block's last time, or to Long.MAX_VALUE
					// for the first block, so the block still has a defined range.
					if(footprints.size() > 0){
						time1 = footprints.get(0).getTime();
						time2 = footprints.get(footprints.size() - 1).getTime();
					}else{
						MilestoneBlock prevBlock;
						if(mIndex > -1){
							prevBlock = mBlocks.get(mIndex);
						} else{
							prevBlock = null;
						}
						if(prevBlock != null){
							time1 = prevBlock.getLastTime();
							time2 = prevBlock.getLastTime();
						}else{
							time1 = Long.MAX_VALUE;
							time2 = Long.MAX_VALUE;
						}
					}
					block.setFirstTime(time1);
					block.setLastTime(time2);
					block.setLastUpdateTime(lastUpdateTime);
					// Example: buffered blocks with 8 and 5 footprints plus 4 now gives 17 < 20,
					// so this block is buffered and the next one is fetched if any remain. With 7
					// now the sum is 20, so all three are shown and the load ends.
					int count = 0;
					for(MilestoneBlock temp : mTempBlocks){
						count += temp.getFootprints().size();
					}
					// Must come before doMoreBlock, which loads mIndex + 1.
					mIndex++;
					// keep loading following blocks until a page is filled
					if(count + footprints.size() < PAGESIZE && mIndex < mBlocks.size() - 1){
						MilestoneBlock temp = new MilestoneBlock();
						temp.setFirstTime(block.getFirstTime());
						temp.setIndex(block.getIndex());
						temp.setLastTime(block.getLastTime());
						temp.setLastUpdateTime(block.getLastUpdateTime());
						temp.setFootprints(footprints);
						mTempBlocks.add(temp);
						doMoreBlock();
					}else{
						// Position is decided by block index inside addMilestoneBlock, not by call
						// order.
						for(MilestoneBlock temp : mTempBlocks){
							addMilestoneBlock(temp, temp.getFootprints());
						}
						mTempBlocks.clear();
						addMilestoneBlock(block, footprints);
						changeStatus(STATUS_NONE);
						notifyDataSetChanged();
					}
				}
			}
		}
	}

	@Override
	public void onGetMilestoneBlock(long index, List<Footprint> footprints) {
		if(mStatus != STATUS_NONE&& mBlocks.size() > mIndex + 1){
			MilestoneBlock block = mBlocks.get(mIndex + 1);
			if(block.getIndex() == index){
				long time1, time2;
				if(footprints.size() > 0){
					time1 = footprints.get(0).getTime();
					time2 = footprints.get(footprints.size() - 1).getTime();
				}else{
					MilestoneBlock prevBlock;
					if(mIndex > -1){
						prevBlock = mBlocks.get(mIndex);
					} else{
						prevBlock = null;
					}
					if(prevBlock != null){
						time1 = prevBlock.getLastTime();
						time2 = prevBlock.getLastTime();
					}else{
						time1 = Long.MAX_VALUE;
						time2 = Long.MAX_VALUE;
					}
				}
				block.setFirstTime(time1);
				block.setLastTime(time2);
				int count = 0;
				for(MilestoneBlock temp : mTempBlocks){
					count += temp.getFootprints().size();
				}
				mIndex++;
				if(count + footprints.size() < PAGESIZE && mIndex < mBlocks.size() - 1){
					MilestoneBlock temp = new MilestoneBlock();
					temp.setFirstTime(block.getFirstTime());
					temp.setIndex(block.getIndex());
					temp.setLastTime(block.getLastTime());
					temp.setLastUpdateTime(block.getLastUpdateTime());
					temp.setFootprints(footprints);
					mTempBlocks.add(temp);
					doMoreBlock();
				}else{
					for(MilestoneBlock temp : mTempBlocks){
						addMilestoneBlock(temp, temp.getFootprints());
					}
					mTempBlocks.clear();
					addMilestoneBlock(block, footprints);
					changeStatus(STATUS_NONE);
					notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * Fires onStatusChanged only on a real change, so each transition is reported once.
	 */
	private void changeStatus(int status){
		if(status != mStatus){
			int old = mStatus;
			mStatus = status;
			onStatusChanged(old, mStatus);
		}
	}
	
	/**
	 * With an empty mBlocks this is true at once, since -1 >= -1.
	 */
	public boolean isFinished(){
		return mIndex >= mBlocks.size() - 1;
	}
	
	/**
	 * Empty hook that subclasses override to react to status transitions.
	 */
	protected void onStatusChanged(int oldStatus, int newStatus){
		
	}
	
	/**
	 * Checks only BlockItem rows and stops at the first one that reports a milestone.
	 */
	public boolean hasMilestone(){
		boolean ret = false;
		for(int i = 0; i < mItems.size(); i++){
			ListItem item = mItems.get(i);
			if(item instanceof BlockItem && ((BlockItem)item).hasMilestone()){
				ret = true;
				break;
			}
		}
		return ret;
	}
	
	protected void onKnownledgetClick(String url){}

	/**
	 * Resetting mStatus also makes any pending load result be ignored, because the callbacks
	 * require a non-NONE status.
	 */
	@Override
	public void onClear() {
		mBlocks.clear();
		mTempBlocks.clear();
		mIndex = -1;
		mStatus = STATUS_NONE;
		clear();
		notifyDataSetChanged();
	}
	
	/**
	 * Map a footprint ID to the index of the block it is held in, for records and milestones
	 * separately. A missing key means the footprint is not tracked.
	 */
	Map<Long, Long> mRecords = new HashMap<Long, Long>();
	Map<Long, Long> mMilestones = new HashMap<Long, Long>();
	
	/**
	 * First takes the footprint out of the block the maps place it in. It then adds it to the
	 * first item whose last time is at or before the footprint's time, or to the last item if that
	 * item is empty. Example: last times 500, 300, 100 and time 350 selects the second item.
	 * Returns true if anything was removed or added.
	 */
	private boolean addTempFootprint(Footprint t){
		long time = t.getTime();
		BlockItem temp = null;
		boolean ret = false;
		long id = -1;
		if(t instanceof _Record){
			if(mRecords.containsKey(t.getID())){
				id = mRecords.get(t.getID());
			}
		}else{
			if(mMilestones.containsKey(t.getID())){
				id = mMilestones.get(t.getID());
			}
		}
		if(id != -1){
			BlockItem block = null;
			for(int i = 0; i < mItems.size(); i++){
				BlockItem ss = (BlockItem)mItems.get(i);
				if(ss.mBlock.getIndex() == id){
					block = ss;
					break;
				}
			}
			if(block != null){
				ret = block.remove(t);
			}
		}
		for(int i = 0; i < mItems.size(); i++){
			BlockItem ss = (BlockItem)mItems.get(i);
			if(temp == null){
				if(time >= ss.mBlock.getLastTime() || (i == mItems.size() - 1 && ss.mItems.size() == 0)){
					temp = ss;
					break;
				}
			}
		}
		// A footprint older than every block falls into the last item.
		if(temp == null && mItems.size() > 0) temp = (BlockItem)mItems.get(mItems.size() - 1);
		if(temp != null){
			temp.addTempFootprint(t);
			ret = true;
		}
		return ret;
	}
	
	/**
	 * Same lookup as addTempFootprint without reinserting; returns false when the ID is not mapped
	 * or its block is not shown.
	 */
	private boolean removeFootprint(Footprint t){
		boolean ret = false;
		long id = -1;
		if(t instanceof _Record){
			if(mRecords.containsKey(t.getID())){
				id = mRecords.get(t.getID());
			}
		}else{
			if(mMilestones.containsKey(t.getID())){
				id = mMilestones.get(t.getID());
			}
		}
		if(id != -1){
			BlockItem block = null;
			for(int i = 0; i < mItems.size(); i++){
				BlockItem ss = (BlockItem)mItems.get(i);
				if(ss.mBlock.getIndex() == id){
					block = ss;
					break;
				}
			}
			if(block != null){
				ret = block.remove(t);
			}
		}
		return ret;
	}

	@Override
	public void onAddRecord(_Record record) {
		boolean ret = false;
		// When the record has a milestone, the old copies of both are removed first, so the record
		// replaces its milestone in the list. The list is redrawn only if something changed.
		if(record.getMs() != null){
			ret = removeFootprint(record);
			if(removeFootprint(record.getMs())){
				ret = true;
			}
		}
		if(addTempFootprint(record)){
			ret = true;
		}
		if(ret){
			notifyDataSetChanged();
		}
	}

	@Override
	public void onDeleteTempObjects(List<Milestone> milestones, List<_Record> records) {
		boolean ret = false;
		for(Milestone t : milestones){
			if(removeFootprint(t)){
				ret = true;
			}
		}
		
		for(_Record t : records){
			if(removeFootprint(t)){
				ret = true;
			}
		}
		if(ret){
			notifyDataSetChanged();
		}
	}

	@Override
	public void onSyncFaile(String error) {
		// During a load, a sync failure requests the pending block again rather than ending the
		// load.
		if(mStatus != STATUS_NONE&& mIndex < mBlocks.size() - 1){
			MilestoneManager.getInstance().asyncGetMilestoneBack(mBlocks.get(mIndex + 1).getIndex());
		}
	}

	@Override
	public void onGetMilestoneBlockFaile(long index, String error) {
		// Ends the load only if the failure concerns the block being waited on; mIndex is
		// unchanged, so the next moreBlock retries the same block.
		if(mStatus != STATUS_NONE&& mBlocks.size() > mIndex + 1){
			MilestoneBlock block = mBlocks.get(mIndex + 1);
			if(block.getIndex() == index){
				changeStatus(STATUS_NONE);
				SysUtil.alert(mContext, error);
			}
		}
	}

	@Override
	public void onMilestoneBlockChanged(long index) {
		int pos = -1;
		for(int i = 0; i < mBlocks.size(); i++){
			if(mBlocks.get(i).getIndex() == index){
				pos = i;
				break;
			}
		}
		if(pos != -1){
			if(pos <= mIndex + 1){
				if(mStatus != STATUS_NONE|| pos != mIndex + 1){
					MilestoneBlock prevBlock;
					if(pos > 0){
						prevBlock = mBlocks.get(pos - 1);
					} else{
						prevBlock = null;
					}
					MilestoneBlock block = mBlocks.get(pos);
					List<Footprint> footprints = new ArrayList<Footprint>(100);
					long[] outlastTime = new long[1];
					int ret = MilestoneManager.getInstance().getBlock(prevBlock, 
							block, mBlocks.size() == pos + 1, footprints, outlastTime);
					long newTime = outlastTime[0];
					if(block.getLastUpdateTime() != newTime){
						// Here the pending block completes the load directly, together with any
						// blocks buffered in mTempBlocks.
						if(pos == mIndex + 1){
							if(mStatus != STATUS_NONE){
								if(ret == 0){
									block.setLastUpdateTime(newTime);
									for(MilestoneBlock temp : mTempBlocks){
										addMilestoneBlock(temp, temp.getFootprints());
									}
									mTempBlocks.clear();
									addMilestoneBlock(block, footprints);
									mIndex++;
									changeStatus(STATUS_NONE);
									notifyDataSetChanged();
								}else if(ret == 1){
									MilestoneManager.getInstance().asyncGetMilestoneBack(block.getIndex());
								}
							}
						}else{
							// An already loaded block is replaced in place.
							block.setLastUpdateTime(newTime);
							updateBlock(index, block, footprints);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Keeps the item at its list position; does nothing if no item shows this block index.
	 */
	private void updateBlock(long index, MilestoneBlock block, List<Footprint> result){
		int pos = -1;
		BlockItem oblock = null;
		for(int i = 0; i < mItems.size(); i++){
			BlockItem t = (BlockItem)mItems.get(i);
			if(t.mBlock.getIndex() == index){
				pos = i;
				oblock = t;
				break;
			}
		}
		if(pos != -1){
			for(Footprint ms : result){
				Map<Long, Long> mmap;
				if(ms instanceof _Record){
					mmap = mRecords;
				}else{
					mmap = mMilestones;
				}
				if(mmap.containsKey(ms.getID())){
					long id = mmap.get(ms.getID());
					// Removes footprints that the maps assign to a different block from the old
					// item.
					if(id != index && oblock != null){
						oblock.remove(ms);
					}
				}
			}
			BlockItem newBlock = new BlockItem(mContext, this, block, result);
			mItems.set(pos, newBlock);
			notifyDataSetChanged();
		}
	}

	@Override
	public void onMilestoneBlocksChanged(List<MilestoneBlock> blocks) {
		mBlocks = blocks;
		if(mBlocks == null)mBlocks = new ArrayList<MilestoneBlock>(0);
		setMilestoneBlocks(mBlocks);
		notifyDataSetChanged();
	}

	@Override
	public void onRemoveRecord(_Record record) {
		removeRecord(record);
	}
	
	@Override
	public boolean removeRecord(_Record record){
		Milestone ms = record.getMs();
		boolean ret = removeFootprint(record);
		if(ms != null){
			if(addTempFootprint(ms)){
				ret = true;
			}
		}
		if(ret){
			notifyDataSetChanged();
		}
		return ret;
	}

	@Override
	public boolean onKeyback() {
		boolean ret = true;
		if(FootprintItem.mPopup != null && FootprintItem.mPopup.isShowing()){
			FootprintItem.mPopup.dismiss();
			ret = false;
		}
		return ret;
	}
	
	/**
	 * Replaces an item with the same block index at its position. Otherwise it inserts before the
	 * first item with a smaller index, keeping indexes descending, or appends. Example: items 9,
	 * 7, 3 and block 5 gives pos 2, between 7 and 3.
	 */
	public void addMilestoneBlock(MilestoneBlock block, List<Footprint> result){
		int pos = -1;
		BlockItem oblock = null;
		for(int i = 0; i < mItems.size(); i++){
			ListItem t = mItems.get(i);
			if(t instanceof BlockItem){
				BlockItem t1 = (BlockItem)t;
				if(t1.mBlock.getIndex() == block.getIndex()){
					pos = i;
					oblock = t1;
					break;
				}
			}
		}
		for(Footprint ms : result){
			Map<Long, Long> mmap;
			if(ms instanceof _Record){
				mmap = mRecords;
			}else{
				mmap = mMilestones;
			}
			if(mmap.containsKey(ms.getID())){
				long id = mmap.get(ms.getID());
				if(id != block.getIndex() && oblock != null){
					oblock.remove(ms);
				}
			}
		}
		if(pos == -1){
			for(int i = 0; i < mItems.size(); i++){
				ListItem t = mItems.get(i);
				if(t instanceof BlockItem && ((BlockItem)t).mBlock.getIndex() < block.getIndex()){
					pos = i;
					break;
				}
			}
			if(pos == -1){
				pos = mItems.size();
			}
		}else{
			mItems.remove(pos);
		}
		BlockItem temp = new BlockItem(mContext, this, block, result);
		mItems.add(pos, temp);
		Log.d("FFF","block:"+block.getIndex()+",index:"+pos); 
	}
	
	/**
	 * Discards all items and adds one row per footprint: a FootprintItem for a milestone, a
	 * WordFootprintItem for a word record and a PictureFootprintItem for a picture record. JSON
	 * blocks are parsed from their objects, and other blocks are read from MilestoneDatabase.
	 * Records without a milestone are skipped.
	 */
	public void setMilestoneBlocks(List<MilestoneBlock> blocks){
		mItems.clear();
		for(int i = 0; i < blocks.size(); i++){
			Object o = blocks.get(i);
			if(o instanceof JSONMilestoneBlock){
				JSONMilestoneBlock block = (JSONMilestoneBlock)o;
				JSONObject[] items = block.getMilepostsAndRecords();
				if(items != null){
					for(int j = 0; j < items.length; j++){
						JSONObject jsonobj = items[j];
						// Objects carrying a record_id key are parsed as records, all others as
						// milestones.
						if(jsonobj.containsKey("record_id")){
							_Record r = DataParser.parserRecord(jsonobj);
							if(r.getMs() != null){
								mItems.add(r.getRecordType() == 1 ? new WordFootprintItem(mContext, this, r.getMs(), r, false)
										: new PictureFootprintItem(mContext, this, r.getMs(), r, false));
							}
						}else{
							Milestone ms = DataParser.parserMilestone(jsonobj);
							mItems.add(new FootprintItem(mContext, this, ms, null, false));
						}
					}
				}
			}else{
				MilestoneBlock block = (MilestoneBlock)o;
				List<Footprint> footprints = new ArrayList<Footprint>();
				MilestoneDatabase.getInstance().getBlock(block, footprints);
				for(int j = 0; j < footprints.size(); j++){
					Footprint footprint = footprints.get(j);
					if(footprint instanceof _Record){
						if(((_Record) footprint).getMs() != null){
							_Record r = (_Record) footprint;
							mItems.add(r.getRecordType() == 1 ? new WordFootprintItem(mContext, this, r.getMs(), r, false)
									: new PictureFootprintItem(mContext, this, r.getMs(), r, false));
						}
					}else if(footprint instanceof Milestone){
						mItems.add(new FootprintItem(mContext, this, ((Milestone) footprint), null, false));
					}
				}
			}
		}
	}
	
	
	/**
	 * Runs getBlock off the UI thread; onPostExecute hands the result back on the UI thread.
	 */
	private class LoadTask extends AsyncTask<Void, Void, Integer>{
		private List<Footprint> footprints;
		private long lastUpdateTime = 0;
		private MilestoneBlock prevBlock;
		private MilestoneBlock currentBlock;
		private boolean isLast;
		
		public LoadTask(MilestoneBlock prevBlock, MilestoneBlock currentBlock, boolean isLast){
			this.prevBlock = prevBlock;
			this.currentBlock = currentBlock;
			this.isLast = isLast;
		}

		@Override
		protected Integer doInBackground(Void... params) {
			footprints = new ArrayList<Footprint>();
			// One-element array used as an out-parameter for the block's last update time.
			long[] outlastTime = new long[1];
			int ret = MilestoneManager.getInstance().getBlock(prevBlock, currentBlock, isLast, footprints, outlastTime);
			lastUpdateTime = outlastTime[0];
			return ret;
		}

		@Override
		protected void onPostExecute(Integer ret) {
			onLoadMilestoneBlock(currentBlock.getIndex(), ret, footprints, lastUpdateTime);
		}
	}

	

}
