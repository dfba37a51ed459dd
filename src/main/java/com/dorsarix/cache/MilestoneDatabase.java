/*
 * Caches a user's timeline in SQLite using four tables: a block index (block number, server update
 * time, first and last event times, downloaded flag), a footprint table with each block's
 * milestone and record JSON plus a read flag, and two temp tables for milestones and records not
 * yet placed in any block. A sync first calls updateAndGetChangedBlocks with the server's block
 * list to learn which blocks to fetch, then addBlocks to store them, which also removes matching
 * temp rows. getBlock reads a block back, marks its items read, and merges in temp items that fall
 * inside the block's time range. Local edits go into the temp tables so they stay visible until
 * the server returns them inside a block. Every caller shares one connection through the eager
 * singleton, and all public methods synchronize on that instance.
 */
package com.dorsarix.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alibaba.fastjson.JSONObject;
import com.dorsarix.WuliApplication;
import com.dorsarix.bean.Footprint;
import com.dorsarix.bean.JSONMilestoneBlock;
import com.dorsarix.bean.Milestone;
import com.dorsarix.bean.MilestoneBlock;
import com.dorsarix.bean.User;
import com.dorsarix.bean._Record;
import com.dorsarix.dataformat.DataFormat;
import com.dorsarix.dataparser.DataParser;
import com.dorsarix.util.SysUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 历程数据库
 * 
 */
public class MilestoneDatabase {

	// 数据库相关常量
	private static final int DATABASE_VERSION = 3;
	private static final String DATABASE_NAME = "milestone";
	private static final String TABLE_NAME = "blocks";

	// 数据库字段名常量
	private static final String FIELD_INDEX = "_index";
	private static final String FIELD_UPDATETIME = "update_time";
	private static final String FIELD_FIRST_TIME = "first_time";
	private static final String FIELD_LAST_TIME = "last_time";
	private static final String FIELD_DOWNLOADED = "downloaded";

	/**
	 * Derived as "blocks_index"; onUpgrade drops indexes by these same names, so any rename must
	 * change onCreate and onUpgrade together.
	 */
	private static final String INDEX_NAME = TABLE_NAME + "_index";

	// 历程相关表的表名
	private static final String FOOTPRINT_TABLE_NAME = "footprint";
	private static final String FOOTPRINT_INDEX_NAME = FOOTPRINT_TABLE_NAME
			+ "_index";
	private static final String FOOTPRINT_FIELD_BLOCK = "block";
	private static final String FOOTPRINT_FIELD_ID = "id";
	private static final String FOOTPRINT_FIELD_TYPE = "type";
	private static final String FOOTPRINT_FIELD_READED = "readed";
	private static final String FOOTPRINT_FIELD_DATA = "data";
	/**
	 * Stored in the footprint type column. Milestone ids and record ids come from different JSON
	 * keys and may overlap, so every footprint lookup by id is paired with this type.
	 */
	private static final String VALUE_MILESTONE = "m";
	private static final String VALUE_RECORD = "r";

	private static final String TEMP_MILESTONE_TABLE_NAME = "temp_milestones";
	private static final String TEMP_MILESTONE_FIELD_ID = "id";
	private static final String TEMP_MILESTONE_FIELD_TIME = "time";
	private static final String TEMP_MILESTONE_FIELD_DATA = "data";

	private static final String TEMP_RECORD_TABLE_NAME = "temp_records";
	private static final String TEMP_RECORD_FIELD_ID = "id";
	private static final String TEMP_RECORD_FIELD_TIME = "time";
	private static final String TEMP_RECORD_FIELD_DATA = "data";

	// 数据库缓存文件夹路径
	private String mDatabasePath = SysUtil.getAppStoragePath() + "/database/"
			+ DATABASE_NAME;
	/**
	 * Opened lazily by getDatabase and reopened there if it was closed; nothing in this class
	 * closes it.
	 */
	private SQLiteDatabase mDatabase;
	/**
	 * Built eagerly at class load; the private constructor makes this the only instance, so the
	 * synchronized methods all lock the same object.
	 */
	private static final MilestoneDatabase mInstance = new MilestoneDatabase();

	private MilestoneDatabase() {
	}

	/**
	 * 得到单实例
	 */
	public static final MilestoneDatabase getInstance() {
		return mInstance;
	}

	/**
	 * --------------------------------------------------------------- 数据库相关
	 * ---------------------------------------------------------------
	 */

	/**
	 * 连接数据库
	 */
	private SQLiteDatabase getDatabase() {
		// 当数据库已经关闭时，重新连接数据库
		if (mDatabase == null || mDatabase.isOpen() == false) {
			// A new helper is built only when there is no connection or it was closed;
			// getWritableDatabase then runs onCreate or onUpgrade as the stored schema version
			// requires.
			SDCardSQLiteOpenHelper helper = new MilestoneManagerDatabaseOpenHelper(
					WuliApplication.getInstance(), DATABASE_NAME, null,
					DATABASE_VERSION);
			mDatabase = helper.getWritableDatabase();
		}
		return mDatabase;
	}

	/**
	 * 数据库连接帮助类
	 */
	private class MilestoneManagerDatabaseOpenHelper extends
			SDCardSQLiteOpenHelper {

		public MilestoneManagerDatabaseOpenHelper(Context context, String name,
				SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		/*
		 * 创建相应数据库表格
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			// The footprint table has no primary key, so a row is identified only by its (id,
			// type) pair and grouped by block; duplicates are avoided by addBlocks deleting a
			// block's rows before re-inserting them.
			String sql = null;

			// 创建历程片段索引表
			// 其中记录每个历程片段及其更新时间
			sql = "create table " + TABLE_NAME + "(" // 建表
					+ FIELD_INDEX + " integer primary key," // 片段索引
					+ FIELD_UPDATETIME + " integer," // 更新时间
					+ FIELD_FIRST_TIME + " integer," + FIELD_LAST_TIME
					+ " integer," // 第一条和最后一条历程的时间
					+ FIELD_DOWNLOADED + " char(1)" // 是否已经缓存
					+ ");";
			db.execSQL(sql);
			// The descending order matches the "_index desc" ordering that getBlocks asks for.
			sql = "create index " + INDEX_NAME + " on " + TABLE_NAME + "("
					+ FIELD_INDEX + " desc)"; // 按索引号逆序排列
			db.execSQL(sql);

			// 创建历程数据表
			// 其中记录每个历程片段包含的所有历程数据信息
			sql = "create table " + FOOTPRINT_TABLE_NAME + "(" // 建表
					+ FOOTPRINT_FIELD_BLOCK + " integer," // 所属历程片段索引
					+ FOOTPRINT_FIELD_ID + " integer," // id
					+ FOOTPRINT_FIELD_TYPE + " char(1)," // 类型
					+ FOOTPRINT_FIELD_READED + " char(1)," // 是否已读
					+ FOOTPRINT_FIELD_DATA + " text" // 原始数据
					+ ");";
			db.execSQL(sql);
			// Every footprint read and delete filters on block, which is why this column is
			// indexed.
			sql = "create index " + FOOTPRINT_INDEX_NAME + " on "
					+ FOOTPRINT_TABLE_NAME + "(" + FOOTPRINT_FIELD_BLOCK + ")"; // 按所属历程片段索引顺序排列（默认正序）
			db.execSQL(sql);

			// 创建临时历程表
			// 存放尚未归入历程片段的历程数据
			sql = "create table " + TEMP_MILESTONE_TABLE_NAME + "(" // 建表
					+ TEMP_MILESTONE_FIELD_ID + " integer primary key," // 记录id
					+ TEMP_MILESTONE_FIELD_TIME + " integer," // 发生时间
					+ TEMP_MILESTONE_FIELD_DATA + " text" // 原始数据
					+ ");";
			db.execSQL(sql);
			sql = "create index temp_milestone_index on "
					+ TEMP_MILESTONE_TABLE_NAME + "(" + TEMP_MILESTONE_FIELD_ID
					+ ")"; // 记录id索引
			db.execSQL(sql);

			// 创建临时随手记表
			// 存放尚未归入历程片段的随手记数据
			sql = "create table " + TEMP_RECORD_TABLE_NAME + "(" // 建表
					+ TEMP_RECORD_FIELD_ID + " integer primary key," // 记录id
					+ TEMP_RECORD_FIELD_TIME + " integer," // 发生时间
					+ TEMP_RECORD_FIELD_DATA + " text" // 原始数据
					+ ");";
			db.execSQL(sql);
			sql = "create index temp_record_index on "
					+ TEMP_RECORD_TABLE_NAME + "(" + TEMP_RECORD_FIELD_ID + ")"; // 记录id索引
			db.execSQL(sql);
		}

		/**
		 * 删除指定表
		 * 
		 * @param db
		 *            数据库引用
		 * @param tableName
		 *            表名
		 */
		private void dropTable(SQLiteDatabase db, String tableName) {
			String sql = "drop table " + tableName;
			db.execSQL(sql);
		}

		/**
		 * 删除指定索引
		 * 
		 * @param db
		 *            数据库引用
		 * @param indexName
		 *            索引名
		 */
		private void dropIndex(SQLiteDatabase db, String indexName) {
			String sql = "drop index " + indexName;
			db.execSQL(sql);
		}

		/*
		 * 数据库版本更新时回调函数
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// 删除所有数据库表格
			dropIndex(db, "temp_record_index");
			dropTable(db, TEMP_RECORD_TABLE_NAME);
			dropIndex(db, "temp_milestone_index");
			dropTable(db, TEMP_MILESTONE_TABLE_NAME);
			dropIndex(db, FOOTPRINT_INDEX_NAME);
			dropTable(db, FOOTPRINT_TABLE_NAME);
			dropIndex(db, INDEX_NAME);
			dropTable(db, TABLE_NAME);

			// 重新创建一遍
			onCreate(db);
		}
	}

	/**
	 * --------------------------------------------------------------- 历程数据块索引
	 * ---------------------------------------------------------------
	 */

	/**
	 * 获得历程片段列表(历程索引排序)
	 */
	public synchronized List<MilestoneBlock> getBlocks() {
		List<MilestoneBlock> blockList = null;
		try {
			SQLiteDatabase db = getDatabase();
			// Newest block first. Only the index and update time are copied into each
			// MilestoneBlock, so callers can compare update times but don't get first or last
			// times from here.
			Cursor cursor = db.query(TABLE_NAME, new String[] { FIELD_INDEX,
					FIELD_UPDATETIME, FIELD_FIRST_TIME, FIELD_LAST_TIME }, null,
					null, null, null, FIELD_INDEX + " desc");

			// 通过查询到的数据库信息构造历程片段列表
			if (cursor == null) {
				blockList = new ArrayList<MilestoneBlock>(0);
			} else {
				blockList = new ArrayList<MilestoneBlock>(cursor.getCount());
				try {
					while (cursor.moveToNext()) {
						MilestoneBlock block = new MilestoneBlock();
						block.setIndex(cursor.getLong(0));
						block.setLastUpdateTime(cursor.getLong(1));
						blockList.add(block);
					}
				} finally {
					cursor.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure is reported as an empty list, which updateAndGetChangedBlocks treats as
			// an empty cache.
			blockList = new ArrayList<MilestoneBlock>(0);
		}
		return blockList;
	}

	/**
	 * 根据服务器历程片段列表更新数据库索引，并返回所有更新过的历程片段索引
	 * 
	 * @return 需要更新的历程片段索引
	 */
	public synchronized List<Long> updateAndGetChangedBlocks(long userId,
			MilestoneBlock[] blockList) {

		// Throws when userId is not the signed-in user, so a sync started for another account
		// can't rewrite this account's cache.
		User currentUser = WuliApplication.getInstance().getCurrentUser();
		if (currentUser == null || userId != currentUser.getId()) {
			throw new RuntimeException();
		}
		// 获得现有的历程片段列表
		List<MilestoneBlock> oldBlockList = getBlocks();
		ArrayList<Long> changedBlockList = null;

		// 判断需要删除还是需要更新
		do {
			// 当历程专区为空时，清空数据库并返回空
			if (blockList == null || blockList.length == 0) {
				deleteTable(TABLE_NAME);
				changedBlockList = new ArrayList<Long>(0);
				break;
			} else {
				changedBlockList = new ArrayList<Long>();
			}

			// 需要删除的历程片段索引
			List<Long> deleteBlockIndexList = new ArrayList<Long>();

			// 当数据库中原有数据时，新获得的服务器索引与原有的数据库索引比较
			if (oldBlockList.size() > 0) {
				// 为新获得的服务器历程片段建索引
				Map<Long, MilestoneBlock> serverBlockMap = new HashMap<Long, MilestoneBlock>();
				// Maps server blocks by index for constant-time lookup; if the server array
				// repeats an index, the later entry wins.
				for (MilestoneBlock block : blockList) {
					serverBlockMap.put(block.getIndex(), block);
				}

				// 比对新服务器历程索引与原有数据库索引
				Map<Long, MilestoneBlock> localBlockMap = new HashMap<Long, MilestoneBlock>();
				// 用服务器上的历程片段单元更新数据库上的单元
				for (MilestoneBlock localBlock : oldBlockList) {

					// 历程片段索引
					long localBlockIndex = localBlock.getIndex();
					localBlockMap.put(localBlockIndex, localBlock);

					// 当服务器数据中不再有本地数据库中的某条索引时加入删除索引列表
					if (serverBlockMap.containsKey(localBlockIndex) == false) {
						deleteBlockIndexList.add(localBlockIndex);
					}
					// 当服务器数据有更新时
					else if (serverBlockMap.get(localBlockIndex)
							.getLastUpdateTime() != localBlock
							.getLastUpdateTime()) {
						changedBlockList.add(localBlockIndex);
					}
				}
				serverBlockMap.clear();

				// 检查是否有新增的服务器数据
				for (MilestoneBlock serverBlock : blockList) {
					long serverBlockIndex = serverBlock.getIndex();
					if (localBlockMap.containsKey(serverBlockIndex) == false) {
						changedBlockList.add(serverBlockIndex);
					}
				}
				localBlockMap.clear();

				// 删除数据
				SQLiteDatabase db = getDatabase();
				// Removed blocks and their footprints go in one transaction. Changed blocks keep
				// their old rows until addBlocks replaces them.
				deleteBlocks(db, deleteBlockIndexList);
			}
			// 当数据库中无数据时，返回新下载的服务器索引
			else {
				// With an empty cache, every server block is reported as needing a download.
				changedBlockList.ensureCapacity(blockList.length);
				for (MilestoneBlock block : blockList) {
					changedBlockList.add(block.getIndex());
				}// end for
			}

			// 按索引号逆向排序
			Comparator<Long> comparable = new Comparator<Long>() {
				@Override
				public int compare(Long lhs, Long rhs) {
					return (int) (rhs.longValue() - lhs.longValue());
				}
			};
			// Sorts in descending order, so callers get the newest blocks first.
			Collections.sort(changedBlockList, comparable);

		} while (false);
		// 将改变的索引返回
		return changedBlockList;
	}

	/**
	 * --------------------------------------------------------------- 历程片段缓存
	 * ---------------------------------------------------------------
	 */

	private synchronized void deleteBlock(SQLiteDatabase db, long blockIndex) {
		// 从数据库删除这个多余的索引和缓存
		db.delete(TABLE_NAME, FIELD_INDEX + "=?",
				new String[] { String.valueOf(blockIndex) });
		// Removes the block's index row and all of its footprints. The caller provides the
		// transaction.
		db.delete(
				FOOTPRINT_TABLE_NAME,
				FOOTPRINT_FIELD_BLOCK + "="
						+ String.valueOf(blockIndex), null);
	}

	private synchronized void deleteBlocks(SQLiteDatabase db,
			List<Long> blockIndexList) {
		try {
			// Either every listed block is deleted or, if a delete throws, none of them is.
			db.beginTransaction();
			for (long blockIndex : blockIndexList) {
				deleteBlock(db, blockIndex);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * 更新指定历程片段缓存
	 */
	public synchronized boolean addBlocks(long userId,
			JSONMilestoneBlock[] blockList) {

		User currentUser = WuliApplication.getInstance().getCurrentUser();
		if (currentUser == null || userId != currentUser.getId()) {
			// Unlike updateAndGetChangedBlocks, a user mismatch here returns false instead of
			// throwing.
			return false;
		}
		boolean result = false;
		try {
			SQLiteDatabase db = getDatabase();
			try {
				db.beginTransaction();
				// Each block's old index row and footprints are deleted before it is inserted, so
				// storing a block again replaces its contents rather than duplicating footprints
				// in the keyless table.
				for (int i = 0; i < blockList.length; ++i) {
					JSONMilestoneBlock block = blockList[i];
					// 清除已有索引
					db.delete(TABLE_NAME, FIELD_INDEX + "="
							+ block.getIndex(), null);

					// 清除无用缓存
					db.delete(FOOTPRINT_TABLE_NAME, FOOTPRINT_FIELD_BLOCK
							+ "=" + block.getIndex(), null);

					// 更新数据
					try {
						// 获得第一条历程和最后一条历程日期信息
						long firstTime = 0;
						long lastTime = 0;
						JSONObject[] arc = block.getMilepostsAndRecords();

						// 获得历程发生时间信息
						if (arc != null && arc.length > 0) {
							// Items are assumed to be in the server's order. A record (has
							// record_id) uses user_time and a milestone uses ms_time. Example:
							// first item is a record with user_time 900 and last is a milestone
							// with ms_time 700, giving firstTime 900 and lastTime 700. The
							// identity check reuses firstTime when the array has one element.
							JSONObject record = arc[0];
							// 当为Milestone时取时间字段'ms_time'，当为Record时取'user_time'
							firstTime = record.containsKey("record_id") ? record
									.getLongValue("user_time") : record
									.getLongValue("ms_time");
							JSONObject lastRecord = arc[arc.length - 1];
							lastTime = (lastRecord == record) ? firstTime
									: (lastRecord
											.containsKey("record_id") ? lastRecord
											.getLongValue("user_time")
											: lastRecord
													.getLongValue("ms_time"));
						}

						// 存入数据库
						for (JSONObject record : arc) {
							String type;
							long recordId;
							// 存入一条历程相应表中
							if (record.containsKey("record_id")) {
								type = VALUE_RECORD;
								recordId = record.getLongValue("record_id");
								// Storing an item inside a block deletes its temp copy, so
								// getBlock won't merge the same item in a second time. These
								// deletes use the same connection and so belong to this
								// transaction.
								deleteTempRecord(recordId);
							} else if (record.containsKey("ms_id")) {
								type = VALUE_MILESTONE;
								recordId = record.getLongValue("ms_id");
								deleteTempMilestone(recordId);
							} else {
								// Items with neither key are skipped and not stored.
								continue;
							}
							// Records are always stored as read. A milestone takes its read state
							// from its "readed" field (1 means read), and that field is then
							// overwritten in the saved JSON; from then on, getBlock relies on the
							// readed column and not on the JSON.
							boolean readed = true;
							if (VALUE_MILESTONE.equals(type)
									&& record.containsKey("readed")) {
								readed = record.getIntValue("readed") == 1;
								record.put("readed", "1");
							}
							// 新建insert values
							ContentValues values = new ContentValues();
							values.put(FOOTPRINT_FIELD_BLOCK,
									block.getIndex());
							values.put(FOOTPRINT_FIELD_ID, recordId);
							values.put(FOOTPRINT_FIELD_TYPE, type);
							values.put(FOOTPRINT_FIELD_READED, readed ? "1"
									: "0");
							values.put(FOOTPRINT_FIELD_DATA,
									record.toJSONString());
							db.insert(FOOTPRINT_TABLE_NAME, null, values);
						}// end for
						// 插入块索引信息
						// 新建values
						ContentValues values = new ContentValues(4);
						// The row is inserted with downloaded set to "y" and the update time taken
						// from the server block, so the next updateAndGetChangedBlocks sees this
						// block as current.
						values.put("_index", block.getIndex());
						values.put(FIELD_UPDATETIME,
								block.getLastUpdateTime());
						values.put(FIELD_FIRST_TIME, firstTime);
						values.put(FIELD_LAST_TIME, lastTime);
						values.put(FIELD_DOWNLOADED, "y");
						db.replace(TABLE_NAME, null, values);
					} catch (Exception e) {
						e.printStackTrace();
						// Returning here still runs the outer finally, which ends the transaction
						// without marking it successful, so every block in this call is rolled
						// back.
						return false;
					}
				}
				// Marked successful only after every block in the array has been written.
				db.setTransactionSuccessful();
				result = true;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				db.endTransaction();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 获得历程片段包含的历程列表(按时间逆序)
	 */
	public synchronized boolean getBlock(MilestoneBlock block,
			List<Footprint> milestoneList) {

		// Always returns true; the items come back in the table's row order with no merging of
		// temp items.
		boolean result = true;

		SQLiteDatabase db = getDatabase();
		Cursor cursor = db.query(FOOTPRINT_TABLE_NAME, new String[] {
				FOOTPRINT_FIELD_READED, FOOTPRINT_FIELD_DATA },
				FOOTPRINT_FIELD_BLOCK + "=" + block.getIndex(), null, null,
				null, null);

		while (cursor.moveToNext()) {
			// The read column matters only for milestones; records are parsed without it.
			boolean readed = "1".equals(cursor.getString(0));
			JSONObject obj = JSONObject.parseObject(cursor.getString(1));
			if (obj.containsKey("record_id")) {
				milestoneList.add(DataParser.parserRecord(obj));
			} else if (obj.containsKey("ms_id")) {
				Milestone ms = DataParser.parserMilestone(obj);
				ms.setisReaded(readed);
				milestoneList.add(ms);
			}
		}
		cursor.close();

		// 将读取到的历程标记为已读，失败时不影响返回结果
		try {
			db.beginTransaction();
			for (Footprint obj : milestoneList) {
				ContentValues values = new ContentValues();
				values.put(FOOTPRINT_FIELD_READED, "1");
				String where = FOOTPRINT_FIELD_ID + "=? and "
						+ FOOTPRINT_FIELD_TYPE + "=?";
				String[] whereValues = new String[] {
						String.valueOf(obj.getID()),
						obj instanceof Milestone ? VALUE_MILESTONE
								: VALUE_RECORD };
				db.update(FOOTPRINT_TABLE_NAME, values, where, whereValues);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
		} finally {
			db.endTransaction();
		}
		return result;
	}

	/**
	 * 获得历程片段包含的历程列表(按时间逆序)
	 */
	public synchronized boolean getBlock(MilestoneBlock beforeBlock,
			MilestoneBlock block, boolean isLast,
			List<Footprint> milestoneList, long[] updateTime) {

		boolean result = true;

		try {
			SQLiteDatabase db = getDatabase();

			// updateTime is an optional one-element output array; it is left unchanged if the
			// block has no index row.
			if (updateTime != null) {
				// 查询时间戳信息
				Cursor cursor = db
						.query(TABLE_NAME, new String[] { FIELD_UPDATETIME },
								FIELD_INDEX + "=" + block.getIndex(), null,
								null, null, null);

				// 查找成功存入列表
				if (cursor.moveToFirst()) {
					updateTime[0] = cursor.getLong(0);
				}
				// 关闭游标
				cursor.close();
			}

			// 开始查询
			Cursor cursor = db.query(FOOTPRINT_TABLE_NAME, new String[] {
					FOOTPRINT_FIELD_READED, FOOTPRINT_FIELD_DATA },
					FOOTPRINT_FIELD_BLOCK + "=" + block.getIndex(), null, null,
					null, null);

			// 查找成功存入列表
			while (cursor.moveToNext()) {
				boolean readed = "1".equals(cursor.getString(0));
				JSONObject obj = JSONObject.parseObject(cursor.getString(1));

				// Parsing mirrors the first getBlock overload: records ignore the read column and
				// milestones take it.
				if (obj.containsKey("record_id")) {
					milestoneList.add(DataParser.parserRecord(obj));
				} else if (obj.containsKey("ms_id")) {
					Milestone ms = DataParser.parserMilestone(obj);
					ms.setisReaded(readed);
					milestoneList.add(ms);
				}
			}

			// 关闭游标
			cursor.close();

			try {
				db.beginTransaction();
				for (Footprint obj : milestoneList) {
					ContentValues values = new ContentValues();
					values.put(FOOTPRINT_FIELD_READED, "1");
					String where = FOOTPRINT_FIELD_ID + "=? and "
							+ FOOTPRINT_FIELD_TYPE + "=?";
					String[] whereValues = new String[] {
							String.valueOf(obj.getID()),
							obj instanceof Milestone ? VALUE_MILESTONE
									: VALUE_RECORD };
					db.update(FOOTPRINT_TABLE_NAME, values, where, whereValues);
				}
				db.setTransactionSuccessful();
			} catch (Exception e) {
			} finally {
				db.endTransaction();
			}

			// The temp merge window is [lower, upper). upper is the previous (newer) block's last
			// event time, or Long.MAX_VALUE for the first block. lower is this block's last event
			// time, or Long.MIN_VALUE when isLast, so older temp items end up in the final block.
			// Example: previous block lastTime 1000 and this block's items 900..700 merge temp
			// items with 700 ≤ time < 1000.
			long beforeBlockFirstEventTime;
			if (beforeBlock == null) {
				beforeBlockFirstEventTime = Long.MAX_VALUE;
			} else {
				beforeBlockFirstEventTime = beforeBlock.getLastTime();
			}
			long firstEventTime = beforeBlockFirstEventTime;
			long lastEventTime = beforeBlockFirstEventTime;
			// For an empty block, first and last both equal the upper bound, so the window is
			// empty unless isLast is true.
			if (milestoneList.size() > 0) {
				firstEventTime = milestoneList.get(0).getTime();
				lastEventTime = milestoneList.get(milestoneList.size() - 1)
						.getTime();
			}
			// These times are written back onto block; the next call passes this block as
			// beforeBlock and reads getLastTime from it.
			block.setFirstTime(firstEventTime);
			block.setLastTime(lastEventTime);
			long endEventTime;
			if (isLast) {
				endEventTime = Long.MIN_VALUE;
			} else {
				endEventTime = lastEventTime;
			}

			List<Milestone> tempMsList = getTempMilestones(
					beforeBlockFirstEventTime, endEventTime);
			// 将temp历程加入最终列表
			for (Milestone ms : tempMsList) {
				// Each temp item goes in front of the first entry whose time is less than or equal
				// to its own, which keeps the list newest-first; ties go ahead of existing items,
				// and an item older than everything is appended. Example: times [900, 800, 700]
				// with a temp item at 850 gives index 1.
				int index = milestoneList.size();
				for (int i = 0; i < milestoneList.size(); ++i) {
					Footprint milestone = milestoneList.get(i);
					if (ms.getTime() >= milestone.getTime()) {
						index = i;
						break;
					}
				}
				milestoneList.add(index, ms);
			}
			tempMsList.clear();
			List<_Record> tempRecords = getTempRecords(
					beforeBlockFirstEventTime, endEventTime);
			// 将temp随手记加入最终列表
			for (_Record record : tempRecords) {
				int index = milestoneList.size();
				for (int i = 0; i < milestoneList.size(); ++i) {
					Footprint milestone = milestoneList.get(i);
					// Records are placed by user time, compared against each footprint's getTime.
					if (record.getUserTime() >= milestone.getTime()) {
						index = i;
						break;
					}
				}
				milestoneList.add(index, record);
			}
			tempRecords.clear();
		} catch (Exception e) {
			e.printStackTrace();
			// On failure milestoneList may be partly filled, and block may already have its new
			// times.
			result = false;
		}
		// 返回结果
		return result;
	}

	/**
	 * 获得所有temp历程信息
	 */
	public synchronized List<Milestone> getAllTempMilestones() {

		List<Milestone> milestoneList = null;

		try {
			// The (-1, -1) pair is the sentinel for "no time filter".
			milestoneList = getTempMilestones(-1, -1);
		} catch (Exception e) {
			e.printStackTrace();
			milestoneList = new ArrayList<Milestone>(0);
		}
		return milestoneList;
	}

	/**
	 * Unsynchronized and private; it is reached only from synchronized methods. The query has no
	 * ORDER BY, and the result is the reverse of the order the cursor returned.
	 */
	private List<Milestone> getTempMilestones(long beforeTime, long afterTime) {
		SQLiteDatabase db = getDatabase();
		String where;
		String[] whereValues;
		// Only the exact pair (-1, -1) reads the whole table; any other pair selects the half-open
		// range afterTime ≤ time < beforeTime.
		if (beforeTime == -1 && afterTime == -1) {
			where = null;
			whereValues = null;
		} else {
			where = TEMP_MILESTONE_FIELD_TIME + "<? and "
					+ TEMP_MILESTONE_FIELD_TIME + ">=?";
			whereValues = new String[] { String.valueOf(beforeTime),
					String.valueOf(afterTime) };
		}

		Cursor cursor = db.query(TEMP_MILESTONE_TABLE_NAME,
				new String[] { TEMP_MILESTONE_FIELD_DATA }, where,
				whereValues, null, null, null);

		List<Milestone> milestoneList = null;

		// 通过查询到的数据库信息构造Milestone对象列表
		if (cursor == null) {
			milestoneList = new ArrayList<Milestone>(0);
		} else {
			milestoneList = new ArrayList<Milestone>(cursor.getCount());
			try {
				// 遍历所有Milestone对象
				while (cursor.moveToNext()) {
					JSONObject record = JSONObject.parseObject(cursor
							.getString(0));
					Milestone milestone = DataParser.parserMilestone(record);
					// 添加到Milestone列表
					milestoneList.add(milestone);
				}
			} finally {
				cursor.close();
			}

			Collections.reverse(milestoneList);
		}
		return milestoneList;

	}

	/**
	 * 获得所有temp随手记信息
	 */
	public synchronized List<_Record> getAllTempRecords() {

		List<_Record> milestoneList = null;

		try {
			milestoneList = getTempRecords(-1, -1);
		} catch (Exception e) {
			e.printStackTrace();
			milestoneList = new ArrayList<_Record>(0);
		}
		return milestoneList;
	}

	/**
	 * Same as getTempMilestones but reads the temp records table and parses each row as a _Record.
	 */
	private List<_Record> getTempRecords(long beforeTime, long afterTime) {
		SQLiteDatabase db = getDatabase();
		String where;
		String[] whereValues;
		if (beforeTime == -1 && afterTime == -1) {
			where = null;
			whereValues = null;
		} else {
			where = TEMP_RECORD_FIELD_TIME + "<? and "
					+ TEMP_RECORD_FIELD_TIME + ">=?";
			whereValues = new String[] { String.valueOf(beforeTime),
					String.valueOf(afterTime) };
		}

		Cursor cursor = db.query(TEMP_RECORD_TABLE_NAME,
				new String[] { TEMP_RECORD_FIELD_DATA }, where,
				whereValues, null, null, null);

		List<_Record> milestoneList = null;

		// 通过查询到的数据库信息构造_Record对象列表
		if (cursor == null) {
			milestoneList = new ArrayList<_Record>(0);
		} else {
			milestoneList = new ArrayList<_Record>(cursor.getCount());
			try {
				// 遍历所有_Record对象
				while (cursor.moveToNext()) {
					JSONObject record = JSONObject.parseObject(cursor
							.getString(0));
					_Record milestone = DataParser.parserRecord(record);
					// 添加到_Record列表
					milestoneList.add(milestone);
				}
			} finally {
				cursor.close();
			}

			Collections.reverse(milestoneList);
		}
		return milestoneList;

	}

	/**
	 * 删除所有该ID和类型的历程缓存
	 */
	private void removeFootprint(long milestoneID, String milestoneType) {
		// Deletes matching rows in every block, not only one block.
		SQLiteDatabase db = getDatabase();
		String where = FOOTPRINT_FIELD_ID + "=? and " + FOOTPRINT_FIELD_TYPE
				+ "=?";
		db.delete(FOOTPRINT_TABLE_NAME, where, new String[] {
				String.valueOf(milestoneID), milestoneType });
	}

	/**
	 * 删除temp中的指定id的历程
	 * 
	 * @param itemId
	 *            历程id
	 */
	private void deleteTempMilestone(long itemId) {
		SQLiteDatabase db = getDatabase();
		// The id is concatenated as a long, so no selection arguments are needed.
		String where = TEMP_MILESTONE_FIELD_ID + "=" + itemId;
		db.delete(TEMP_MILESTONE_TABLE_NAME, where, null);
	}

	/**
	 * 删除temp中的指定id的随手记
	 * 
	 * @param itemId
	 *            随手记id
	 */
	private void deleteTempRecord(long itemId) {
		SQLiteDatabase db = getDatabase();
		String where = TEMP_RECORD_FIELD_ID + "=" + itemId;
		db.delete(TEMP_RECORD_TABLE_NAME, where, null);
	}

	/**
	 * 清除临时缓存历程
	 */
	public synchronized void clearTempData() {

		try {
			// Empties only the two temp tables; cached blocks and footprints are kept.
			deleteTable(TEMP_MILESTONE_TABLE_NAME);
			deleteTable(TEMP_RECORD_TABLE_NAME);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 添加新的随手记信息
	 * 
	 */
	private boolean addTempRecord(long id, JSONObject record) {
		// The time column comes from user_time, which getTempRecords filters on. Failures return
		// false, but the callers in this class ignore that result.
		try {
			// 新建ContentValues对象用来存取表记录信息
			ContentValues values = new ContentValues(3);
			values.put(TEMP_RECORD_FIELD_ID, id);
			values.put(TEMP_RECORD_FIELD_TIME,
					record.getLongValue("user_time"));
			values.put(TEMP_RECORD_FIELD_DATA, record.toJSONString());
			// 保存数据到表中
			getDatabase().replace(TEMP_RECORD_TABLE_NAME, null, values);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * 添加新的历程信息
	 * 
	 */
	private boolean addTempMilestone(long id, JSONObject record) {
		// The time column comes from ms_time; replace overwrites any earlier temp copy with the
		// same id.
		try {
			// 新建ContentValues对象用来存取表记录信息
			ContentValues values = new ContentValues(3);
			values.put(TEMP_MILESTONE_FIELD_ID, id);
			values.put(TEMP_MILESTONE_FIELD_TIME, record.getLongValue("ms_time"));
			values.put(TEMP_MILESTONE_FIELD_DATA, record.toJSONString());
			// 保存数据到表中
			getDatabase().replace(TEMP_MILESTONE_TABLE_NAME, null, values);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * --------------------------------------------------------------- 随手记操作
	 * ---------------------------------------------------------------
	 */

	/**
	 * 为历程添加随手记
	 * 
	 * @param record
	 *            随手记
	 */
	public synchronized void addRecord(_Record record) {
		// A record attached to a milestone supersedes that milestone's own entry: the record's
		// footprint, the milestone's footprint and its temp copy are removed, then the record is
		// stored as a temp item with its milestone marked recorded, all in one transaction.
		try {
			SQLiteDatabase db = getDatabase();
			try {
				db.beginTransaction();
				removeFootprint(record.getRecordID(), VALUE_RECORD);
				Milestone ms = record.getMs();
				if (ms != null) {
					ms.setIsRecorded(true);
					removeFootprint(ms.getID(), VALUE_MILESTONE);
					deleteTempMilestone(ms.getID());
				}
				addTempRecord(record.getRecordID(),
						DataFormat.formatRecord(record));
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 更新历程信息
	 * 
	 * @param milestone
	 *            历程
	 */
	public synchronized void updateMileStone(Milestone milestone) {
		try {
			// Marks the milestone read and recorded before saving it to the temp table; any
			// footprint copy of the same milestone is removed so it shows only once.
			milestone.setisReaded(true);
			milestone.setIsRecorded(true);
			removeFootprint(milestone.getID(), VALUE_MILESTONE);
			addTempMilestone(milestone.getID(),
					DataFormat.formatMilestone(milestone));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 删除随手记
	 * 
	 * @param record
	 *            随手记
	 */
	public synchronized void deleteRecord(_Record record) {
		// The reverse of addRecord: the record's footprint and temp rows are removed, and a linked
		// milestone is taken out of the footprints and put back in the temp table, marked read and
		// no longer recorded, so it still shows.
		try {
			SQLiteDatabase db = getDatabase();
			try {
				db.beginTransaction();
				removeFootprint(record.getRecordID(), VALUE_RECORD);
				Milestone ms = record.getMs();
				deleteTempRecord(record.getRecordID());
				if (ms != null) {
					ms.setisReaded(true);
					ms.setIsRecorded(false);
					removeFootprint(ms.getID(), VALUE_MILESTONE);
					addTempMilestone(ms.getID(), DataFormat.formatMilestone(ms));
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 更新随手记
	 * 
	 * @param record
	 *            随手记
	 */
	public synchronized void updateRecord(_Record record) {
		// Rewrites only the data column of the record's footprint rows and of its temp row; other
		// columns keep their values.
		try {
			SQLiteDatabase db = getDatabase();
			try {
				db.beginTransaction();
				String dataString = DataFormat.formatRecord(record)
						.toJSONString();
				ContentValues values = new ContentValues();
				values.put(FOOTPRINT_FIELD_DATA, dataString);
				String where = FOOTPRINT_FIELD_ID + "=? and "
						+ FOOTPRINT_FIELD_TYPE + "=?";
				String[] whereValues = new String[] {
						String.valueOf(record.getRecordID()), VALUE_RECORD };
				db.update(FOOTPRINT_TABLE_NAME, values, where, whereValues);

				String where2 = TEMP_RECORD_FIELD_ID + "="
						+ record.getRecordID();
				// The same ContentValues works for both tables because FOOTPRINT_FIELD_DATA and
				// TEMP_RECORD_FIELD_DATA are both "data".
				db.update(TEMP_RECORD_TABLE_NAME, values, where2, null);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 清除所有历程缓存信息
	 */
	public synchronized void clear() {

		// All four tables are emptied in one transaction, so a failure part-way leaves the cache
		// as it was.
		try {
			SQLiteDatabase db = getDatabase();

			try {
				db.beginTransaction();
				// 清空数据
				deleteTable(TABLE_NAME);
				deleteTable(FOOTPRINT_TABLE_NAME);
				deleteTable(TEMP_MILESTONE_TABLE_NAME);
				deleteTable(TEMP_RECORD_TABLE_NAME);
				// 完成
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * --------------------------------------------------------------- 其它操作
	 * ---------------------------------------------------------------
	 */

	/**
	 * 删除指定表中的所有数据
	 * 
	 * @param tableName
	 *            表名
	 */
	private void deleteTable(String tableName) {
		// A delete with no where clause removes every row but keeps the table and its indexes.
		SQLiteDatabase db = getDatabase();
		db.delete(tableName, null, null);
	}

}
