/*
 * Keeps one shared milestone store in step with the server and fans results out to registered
 * listeners. asyncUpdate fetches the block list on a worker thread, saves it to MilestoneDatabase
 * and records the indexes of changed blocks in mNewBlocks. getBlock reports those blocks as
 * loading until asyncGetMilestoneBack fetches them and removes their indexes. Listener callbacks
 * from the worker are posted through mHandler, so they run in order on the thread that held the
 * Looper when the singleton was created. The instance monitor guards mStatus, mNewBlocks and both
 * listener lists.
 */
package com.dorsarix.milestone;

import android.os.AsyncTask;
import android.os.Handler;

import com.alibaba.fastjson.JSONObject;
import com.dorsarix.WuliApplication;
import com.dorsarix.asynctask.RefreshMessage;
import com.dorsarix.bean.Footprint;
import com.dorsarix.bean.JSONMilestoneBlock;
import com.dorsarix.bean.Milestone;
import com.dorsarix.bean.MilestoneBlock;
import com.dorsarix.bean.User;
import com.dorsarix.bean._Record;
import com.dorsarix.cache.Config;
import com.dorsarix.cache.MilestoneDatabase;
import com.dorsarix.dataparser.DataParser;
import com.dorsarix.network.NetworkResult;
import com.dorsarix.network.WuliNetwork;
import com.dorsarix.util.LogUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MilestoneManager
{
	
	
	private static final String TAG = "MilestoneManager";
	
	/**
	 * Return codes of getBlock.
	 */
	public static final int RESULT_OK = 0;
	public static final int RESULT_FAILE = 1;
	public static final int RESULT_LOADING = 2;
	
	private static MilestoneManager mInstance = new MilestoneManager();
	
	/**
	 * Evaluates to 86,400,000, which still fits in int arithmetic before widening to long.
	 */
	private static final long ONE_DAY_MILLIS = 1000 * 60 * 60 * 24;
	
	/**
	 * Sync states held in mStatus; only STATUS_UPDATING blocks a new asyncUpdate.
	 */
	private static final int STATUS_NONE = 0;
	private static final int STATUS_UPDATING = 1;
	private static final int STATUS_FAILE = 2;
	
	private int mStatus;
	/**
	 * Indexes of blocks the last sync marked as changed whose contents have not been fetched yet.
	 */
	private List<Long> mNewBlocks;
	
	private Handler mHandler;
	
	private List<MilestoneListener> mMilestoneListeners;
	private List<RefreshListener> mRefreshListeners;
	
	
	private MilestoneManager()
	{
		mStatus = STATUS_NONE;
		mNewBlocks = new ArrayList<Long>();
		mHandler = new Handler();
		mMilestoneListeners = new ArrayList<MilestoneListener>(2);
		mRefreshListeners = new ArrayList<RefreshListener>();
	}
	
	public static MilestoneManager getInstance()
	{
		return mInstance;
	}
	
	public synchronized void addMilestoneListener(MilestoneListener listener)
	{
		mMilestoneListeners.add(listener);
	}
	
	public synchronized void removeMilestoneListener(MilestoneListener listener)
	{
		mMilestoneListeners.remove(listener);
	}
	
	public synchronized void addRefreshListener(RefreshListener listener)
	{
		mRefreshListeners.add(listener);
	}
	
	public synchronized void removeRefreshListener(RefreshListener listener)
	{
		mRefreshListeners.remove(listener);
	}
	
	
	/**
	 * Sets the failed state at once, so a new asyncUpdate is allowed even before the posted
	 * onSyncFaile callbacks run.
	 */
	private synchronized void _updateFail(final String message)
	{
		mStatus = STATUS_FAILE;
		mHandler.post(new Runnable(){
			@Override
			public void run()
			{
				for(MilestoneListener listener : mMilestoneListeners)
				{
					listener.onSyncFaile(message);
				}
			}
		});
	}
	
	/**
	 * Array overload used with the server's block array; copies it into a list so listeners always
	 * receive a List.
	 */
	private void _changeBlocks(MilestoneBlock[] blocks)
	{
		List<MilestoneBlock> _blocks = new ArrayList<MilestoneBlock>(blocks.length);
		for(int i = 0; i < blocks.length; i++)
		{
			_blocks.add(blocks[i]);	
		}	
		_changeBlocks(_blocks);
	}
	
	private void _changeBlocks(final List<MilestoneBlock> blocks)
	{
		mHandler.post(new Runnable(){
			@Override
			public void run()
			{
				synchronized(MilestoneManager.this)
				{
					for(MilestoneListener listener : mMilestoneListeners)
					{
						listener.onMilestoneBlocksChanged(blocks);
					}
				}
			}
		});
	}
	
	/**
	 * Every listener is told about every index, in array order.
	 */
	private void _updateBlocks(final long[] blocks)
	{
		mHandler.post(new Runnable(){
			public void run()
			{
				synchronized(MilestoneManager.this)
				{
					for(MilestoneListener listener : mMilestoneListeners)
					{
						for(int i = 0; i < blocks.length; i++)
							listener.onMilestoneBlockChanged(blocks[i]);
					}
				}
			}
		});
	}
	
	private void _deleteTempData(final List<Milestone> milestones, final List<_Record> records)
	{
		for(MilestoneListener listener : mMilestoneListeners)
		{
			listener.onDeleteTempObjects(milestones, records);
		}
	}
	
	/**
	 * Posted after the success or failure posts, so onStopRefresh runs only once those have been
	 * handled on the same thread.
	 */
	private synchronized void _stopRefresh()
	{
		mHandler.post(new Runnable(){
			@Override
			public void run()
			{
				RefreshMessage.getInstance().removeImportantMessages();
				for(RefreshListener listener : mRefreshListeners)
				{
					listener.onStopRefresh();
				}	
			}
		});
	}
	
	/**
	 * When clearTemp is set, the temporary milestones and records are read before the table is
	 * cleared so listeners still get the removed objects. The status returns to STATUS_NONE only
	 * here, on the handler thread, not on the worker.
	 */
	private void _updateSuccess(final boolean clearTemp)
	{
		mHandler.post(new Runnable(){
			@Override
			public void run()
			{
				if(clearTemp)
				{
					MilestoneDatabase db = MilestoneDatabase.getInstance();
					List<Milestone> milestones = db.getAllTempMilestones();
					List<_Record> records = db.getAllTempRecords();
					db.clearTempData();
					_deleteTempData(milestones, records);
				}
				synchronized(MilestoneManager.this)
				{
					Config.getInstance().setMilestoneUpdated();
					mStatus = STATUS_NONE;
				}
			}
		});
		
	}
	
	public synchronized List<MilestoneBlock> getBlocks()
	{
		return MilestoneDatabase.getInstance().getBlocks();
	}
	
	/**
	 * Fills footprints and blockUpdateTime from the database. While a sync is running, a block
	 * still listed in mNewBlocks returns RESULT_LOADING without touching the database.
	 */
	public synchronized int getBlock(MilestoneBlock prevBlock, MilestoneBlock block, boolean isLast,
			List<Footprint> footprints, long[] blockUpdateTime)
	{
		if(mStatus != STATUS_NONE && mStatus != STATUS_FAILE && mNewBlocks != null)
		{
				//从网络获取数据,分页尚未完成,对于尚未获得的,返回加载中
				if(mNewBlocks.contains(block.getIndex()))
				{
					if(mStatus == STATUS_FAILE)
						return RESULT_FAILE;
					else
						return RESULT_LOADING;
				}
		}
		
		// Any block not pending is read from local storage; a false result from the database
		// becomes RESULT_FAILE.
		if(MilestoneDatabase.getInstance().getBlock(prevBlock, block, isLast, footprints, blockUpdateTime))
			return RESULT_OK;
		else
			return RESULT_FAILE;
	}
	
	public synchronized void addRecord(_Record record)
	{
		// Flagging the change makes the next asyncUpdate run even within a day of the last one.
		Config.getInstance().setMilestoneChanged();
		MilestoneDatabase.getInstance().addRecord(record);
		for(MilestoneListener l : this.mMilestoneListeners)
			l.onAddRecord(record);
	}
	
	public synchronized void updateMilestone(Milestone milestone)
	{
		Config.getInstance().setMilestoneChanged();
		for(MilestoneListener l : this.mMilestoneListeners)
			l.onUpdateMilestone(milestone);
	}
	
	public synchronized void removeRecord(_Record record)
	{
		Config.getInstance().setMilestoneChanged();
		MilestoneDatabase.getInstance().deleteRecord(record);
		for(MilestoneListener l : this.mMilestoneListeners)
			l.onRemoveRecord(record);	
	}
	
	public synchronized void updateRecord(_Record record)
	{
		Config.getInstance().setMilestoneChanged();
		MilestoneDatabase.getInstance().updateRecord(record);
	}
	
	public boolean isRefreshing()
	{
		return mStatus == STATUS_UPDATING;
	}
	
	/**
	 * Also flags a change, so the next asyncUpdate is not skipped by the one-day rule.
	 */
	public synchronized void clear()
	{
		mNewBlocks.clear();
		Config.getInstance().setMilestoneChanged();
		MilestoneDatabase.getInstance().clear();
		for(MilestoneListener l : this.mMilestoneListeners)
		{
			l.onClear();
		}
	}
	
	/**
	 * Returns at once when no user is signed in or a sync is already running. Unless enforce is
	 * set, it also returns when nothing is flagged as changed and the last update is under a day
	 * old. For example, an update 10 hours earlier gives a delta of 36,000,000 ms, which is below
	 * ONE_DAY_MILLIS, so the call is skipped.
	 */
	public synchronized void asyncUpdate(boolean enforce)
	{
		final User user = WuliApplication.getInstance().getCurrentUser();
		if(user == null)
			return;
		
		if(mStatus == STATUS_UPDATING)
			return;
		
		long lastUpdate = Config.getInstance().getMilestoneUpdateTime();
		long currentTime = System.currentTimeMillis();
		long delta = currentTime - lastUpdate;
		if(!enforce && !Config.getInstance().isMilestoneChanged()&& delta < ONE_DAY_MILLIS)
			return;
		mStatus = STATUS_UPDATING;
		
		// onStartRefresh runs synchronously on the caller's thread, before the worker starts.
		for(RefreshListener listener : mRefreshListeners)
		{
			listener.onStartRefresh();
		}
		
		final long userId = user.getId();
		Thread thread = new Thread(new Runnable(){
			@Override
			public void run()
			{
				MilestoneDatabase db = MilestoneDatabase.getInstance();
				WuliNetwork network = WuliNetwork.getInstance();
				LogUtil.d(TAG, "start");
				LogUtil.d("DD", "task:"+userId);
				// Passing null for the block indexes requests the whole block list.
				NetworkResult result = network.millstone(userId, null, null);
				if(!"0".equals(result.getCode()))
				{
					_updateFail(result.getMessage());
					_stopRefresh();
				}
				else
				{
					final JSONMilestoneBlock[] blocks = (JSONMilestoneBlock[])result.getData();
					
					_changeBlocks(blocks);
					
					// Only the first block's contents are stored right away, and only when it has
					// entries; a database failure there ends the sync as failed.
					if(blocks.length > 0)
					{
						JSONObject[] milepostsAndRecords = blocks[0].getMilepostsAndRecords();
						if(milepostsAndRecords != null && milepostsAndRecords.length > 0)
						{
							if(!db.addBlocks(userId, new JSONMilestoneBlock[]{blocks[0]}))
							{
								_updateFail("db error");
								_stopRefresh();
								return;
							}
							
							_updateBlocks(new long[]{blocks[0].getIndex()});
						}
					}
					
					LogUtil.d(TAG, "get all blocks,count:" + blocks.length);
					List<Long> indexList = null;
					try
					{
						// Returns the indexes of blocks whose contents changed; these are fetched
						// later, one at a time, through asyncGetMilestoneBack.
						indexList = db.updateAndGetChangedBlocks(userId, blocks);
					}
					catch(Exception e)
					{
						_updateFail(e.getMessage());
						_stopRefresh();
						return;
					}
					
					synchronized(MilestoneManager.this)
					{
						mNewBlocks = indexList;
					}
					// Temporary data is dropped only when no block is still pending, because
					// pending blocks may still need the local copies.
					boolean clearTemp = true;
					if( indexList.size() != 0)
						clearTemp = false;
					
					_updateSuccess(clearTemp);
					
					_stopRefresh();
				}
			}
		});
		thread.start();
	}
	
	/**
	 * With no signed-in user the request uses user id 0. The network call runs in doInBackground
	 * and the result is handled in onPostExecute.
	 */
	public void asyncGetMilestoneBack(final long blockIndex)
	{
		User curUser = WuliApplication.getInstance().getCurrentUser();
		final long userId = curUser == null ? 0 : curUser.getId();
		AsyncTask<Void, Void, NetworkResult> getBlockTask = new AsyncTask<Void, Void, NetworkResult>(){
			@Override
			protected NetworkResult doInBackground(Void... params)
			{
				WuliNetwork network = WuliNetwork.getInstance();
				return network.millstone(userId, new long[]{ blockIndex }, null);
			}
			@Override
			protected void onPostExecute(NetworkResult result)
			{
				if(!"0".equals(result.getCode()))
				{
					synchronized(MilestoneManager.this)
					{
						for(MilestoneListener l : mMilestoneListeners)
							l.onGetMilestoneBlockFaile(blockIndex, result.getMessage());
					}
				}
				else
				{
					JSONMilestoneBlock[] blocks = (JSONMilestoneBlock[])result.getData();
					
					synchronized(MilestoneManager.this)
					{
						// Pending indexes are cleared only if every returned block was saved;
						// otherwise getBlock keeps reporting them as loading during a sync.
						if(MilestoneDatabase.getInstance().addBlocks(userId, blocks))
						{
							for(MilestoneBlock b : blocks)
								mNewBlocks.remove(Long.valueOf(b.getIndex()));
						}	
					}
							
					JSONMilestoneBlock block = null;
					for(JSONMilestoneBlock jb : blocks)
					{
						if(jb.getIndex() == blockIndex)
						{
							block = jb;
							break;
						}
					}
					// A successful response that lacks the requested index is reported as a
					// failure using the server's message.
					if(block == null)
					{
						synchronized(MilestoneManager.this)
						{
							for(MilestoneListener l : mMilestoneListeners)
								l.onGetMilestoneBlockFaile(blockIndex, result.getMessage());
						}
						return;
					}
					
					JSONObject[] objs = block.getMilepostsAndRecords();
					if(objs == null)
						objs = new JSONObject[0];
					List<Footprint> footprints = new ArrayList<Footprint>(objs.length);
					// Objects with record_id become records and those with ms_id become
					// milestones; any other object is left out of the list.
					for(JSONObject obj : objs)
					{
						if(obj.containsKey("record_id"))
							footprints.add(DataParser.parserRecord(obj));
						else if(obj.containsKey("ms_id"))
							footprints.add(DataParser.parserMilestone(obj));
					}
					
					synchronized(MilestoneManager.this)
					{
						for(MilestoneListener l : mMilestoneListeners)
							l.onGetMilestoneBlock(blockIndex, footprints);
					}
				}
			}
		};
		getBlockTask.execute();
	}
}
