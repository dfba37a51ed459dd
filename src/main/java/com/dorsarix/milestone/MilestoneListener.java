/*
 * Contract through which the milestone sync code reports results to its observers: single-block
 * fetches and their failures, changes to the block list or to one block, removal of temporary
 * objects, sync failure, local record and milestone edits, and a full clear.
 */
package com.dorsarix.milestone;

import com.dorsarix.bean.Footprint;
import com.dorsarix.bean.Milestone;
import com.dorsarix.bean.MilestoneBlock;
import com.dorsarix.bean._Record;

import java.util.List;

public interface MilestoneListener
{
	void onGetMilestoneBlock(long blockIndex, List<Footprint> prints);
	void onGetMilestoneBlockFaile(long blockIndex, String error);
	
	void onMilestoneBlocksChanged(List<MilestoneBlock> indexes);
	void onMilestoneBlockChanged(long index);
	void onDeleteTempObjects(List<Milestone> milestoneIds, List<_Record> recordIds);
	void onSyncFaile(String message);
	
	void onAddRecord(_Record record);
	void onUpdateMilestone(Milestone milestone);
	void onRemoveRecord(_Record record);
	
	void onClear();
}
