/*
 * The publish a screen hands to mAsyncTask before it closes: a PublishTask with the same
 * arguments, plus the listener type PublishTask reports to.
 */
package com.dorsarix.activity;

import com.dorsarix.bean.Milestone;
import com.dorsarix.bean._Record;
import com.dorsarix.task.PublishTask;

/**
 * 发布任务
 *
 */
public class PublishTaskBean extends PublishTask {

	public PublishTaskBean(long usertime, long activeid, int recordType, String recordContent, int durtion, int tag,
			boolean isPublic, String pictureUri, String friends, String audiourl, int[] shareOps, Milestone milestone,
			PublishListener listener) {
		super(usertime, activeid, recordType, recordContent, durtion, tag, isPublic, pictureUri, friends, audiourl,
				shareOps, milestone, listener);
	}

	/**
	 * 发布结果
	 */
	public interface PublishListener {
		void success(_Record record);

		void failed();
	}
}
