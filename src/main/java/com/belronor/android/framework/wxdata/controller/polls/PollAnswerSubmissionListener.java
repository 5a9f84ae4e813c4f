/*
 * Tells the poll screen how a submission goes, from start to success or failure, and when the
 * needed device position is missing.
 */
package com.belronor.android.framework.wxdata.controller.polls;

/**
 * Callbacks of a poll answer submission, on the thread that created PollsDataProvider.
 */
public interface PollAnswerSubmissionListener {

	void onSubmitStarted();

	void onSubmitCompleted();

	void onSubmitFailed();

	/**
	 * The device position needed for the answer could not be had.
	 */
	void onCurrentLocationRequestFailed();
}
