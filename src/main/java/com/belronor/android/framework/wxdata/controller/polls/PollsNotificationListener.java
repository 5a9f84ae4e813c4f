/*
 * Callbacks from PollsDataProvider: before each download, after a merged success, on failure.
 */
package com.belronor.android.framework.wxdata.controller.polls;

public interface PollsNotificationListener {

	void onPollsUpdated(PollsDataHolder pollsDataHolder);

	void onPollsUpdateFailed();
	
	void onPollsPreUpdate();

}
