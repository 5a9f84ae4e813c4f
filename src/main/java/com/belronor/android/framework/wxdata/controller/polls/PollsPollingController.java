/*
 * Runs a background thread that downloads and parses the polls feed each period and posts the
 * outcome as Messages to a Handler set by setDataPollingHandler. Without a pending reschedule or
 * pause, each loop posts PRE_UPDATE, runs PollDownloadAction through the action executor, which
 * posts UPDATE_SUCCESS with the parsed map, then waits one period. reschedule wakes the thread for
 * an immediate download; pause makes it only wait. An interrupt or uncaught error ends the thread
 * with UPDATE_FAILED, and initPollsPollingIfNeeded starts a new one when the old thread is gone.
 */
package com.belronor.android.framework.wxdata.controller.polls;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.belronor.android.framework.settings.PollsSettings;
import com.belronor.android.framework.settings.helpers.ConfigInfo;
import com.belronor.android.framework.wxdata.exceptions.ConnectionException;
import com.belronor.android.framework.wxdata.polls.utils.PollsParser;
import com.belronor.android.framework.wxdata.utils.ExecuteActionUtils;
import com.belronor.android.framework.wxdata.ws.WSIServerConnector;

import org.xml.sax.SAXException;

public class PollsPollingController {

	private static final String TAG = PollsPollingController.class.getSimpleName();

	public static final int UPDATE_SUCCESS = 0;
	public static final int UPDATE_FAILED = 1;
	public static final int PRE_UPDATE = 2;

	private PollsPollingThread pollsPollingThread = null;
	
	private PollsSettings settings;
	
	private ExecuteActionUtils.IActionExecutor actionExecutor = ExecuteActionUtils.createActionExecutor();

	private ExecuteActionUtils.IAction pollDownloadAction;

	private Handler pollsDataPollingHandler = null;

	public PollsPollingController(PollsSettings settings) {
		this.settings = settings;
	}
	
	/**
	 * Messages are dropped silently while no handler is set.
	 */
	private void postMessage(int what, Object obj) {
		if (pollsDataPollingHandler != null) {
			Message m = new Message();
			m.what = what;
			m.obj = obj;
			pollsDataPollingHandler.sendMessage(m);
		}
	}

	public void setDataPollingHandler(Handler dataPollingHandler) {
		this.pollsDataPollingHandler = dataPollingHandler;
	}

	/**
	 * Returns true on every path; either starts a fresh thread or unpauses the running one.
	 */
	public boolean initPollsPollingIfNeeded() {

		if (pollDownloadAction == null) {
			pollDownloadAction = new PollDownloadAction();
		}

		if (isPollingThreadInitRequired()) {
			pollsPollingThread = new PollsPollingThread(settings
					.getPolling().getPollingIntervalInMilliseconds(), this);
			pollsPollingThread.start();
		} else {
			pollsPollingThread.setPaused(false);
		}

		return true;
	}

	public void updatePollsData() {
		// Ensures a live thread, then reschedule makes its next pass download at once.
		initPollsPollingIfNeeded();
		pollsPollingThread.reschedule();
	}

	private boolean isPollingThreadInitRequired() {
		return pollsPollingThread == null
				|| !pollsPollingThread.isAlive()
				|| pollsPollingThread.isInterrupted();
	}

	void suspendPollsPolling() {
		if (pollsPollingThread != null) {
			pollsPollingThread.setPaused(true);
		}
	}

	void resumePollsPolling() {
		if (pollsPollingThread != null) {
			pollsPollingThread.setPaused(false);
		}
	}

	void releasePollsPollingThread() {
		// Only a live thread not yet interrupted is interrupted.
		if (pollsPollingThread != null && pollsPollingThread.isAlive() && !pollsPollingThread.isInterrupted()) {
			pollsPollingThread.interrupt();
		}
	}

	public static class PollsPollingThread extends Thread {

		private static final String POLLING_THREAD_NAME = "PollsPollingThread";

		private PollsPollingController pollsDataPollingController;

		private boolean isPaused;
		private boolean isRescheduled;

		private long pollingPeriod;

		public PollsPollingThread(long pollingPeriod, PollsPollingController pollsController) {
			super(POLLING_THREAD_NAME);
			this.pollingPeriod = pollingPeriod;
			this.pollsDataPollingController = pollsController;
		}

		/**
		 * The new period takes effect from the next wait.
		 */
		public synchronized void reschedule(long newPollingPeriod) {
			pollingPeriod = newPollingPeriod;
			isRescheduled = true;
			isPaused = false;
			notifyAll();
		}

		public synchronized void reschedule() {
			isRescheduled = true;
			isPaused = false;
			notifyAll();
		}

		/**
		 * No notifyAll here, so a resumed thread starts downloading only once its current wait, up
		 * to one period, ends.
		 */
		public synchronized void setPaused(boolean isPaused) {
			this.isPaused = isPaused;
			if (ConfigInfo.DEBUG) {
				Log.d(PollsPollingThread.class.getSimpleName(),
						isPaused ? "Set polling thread to the suspended state" : "Set polling thread to the resumed state");
			}
		}

		/**
		 * Returns early when reschedule calls notifyAll, and at once when reschedule came during the
		 * download; an interrupt is rethrown to end run().
		 */
		private synchronized void setThreadToWaitState()
				throws InterruptedException {
			try {
				if (!isRescheduled) {
					wait(pollingPeriod);
				}
			} catch (InterruptedException ex) {
				if (ConfigInfo.DEBUG) {
					Log.d(TAG, "Polls download thread was interrupted: ", ex);
				}
				throw ex;
			}
		}

		@Override
		public void run() {
			try {
				do {
					// A reschedule skips the wait: the flag is cleared and the next pass
					// downloads, since reschedule also clears the pause.
					if (isRescheduled) {
						isRescheduled = false;
					} else if (!isPaused) {
						pollsDataPollingController.postMessage(PollsPollingController.PRE_UPDATE, null);
						pollsDataPollingController.actionExecutor.executeAction(
								pollsDataPollingController.pollDownloadAction,
								10, 0);
						// Waits a full period after each download unless reschedule or an
						// interrupt wakes it.
						setThreadToWaitState();
					} else {
						// paused: waits instead of spinning, and sees a resume when the wait ends
						setThreadToWaitState();
					}
				} while (true);
			} catch (InterruptedException ex) {
				if (ConfigInfo.DEBUG) {
					Log.d(TAG, "Intrrupted... will release question data polling reference: ", ex);
				}
				pollsDataPollingController.postMessage(PollsPollingController.UPDATE_FAILED, null);
			} catch (Throwable ex) {
				if (ConfigInfo.DEBUG) {
					Log.d(TAG, "Failed to get polls data: ", ex);
				}
				pollsDataPollingController.postMessage(PollsPollingController.UPDATE_FAILED, null);

			}
		}

		public long getPollingPeriod() {
			return pollingPeriod;
		}
	}

	private class PollDownloadAction implements ExecuteActionUtils.IAction {

		@Override
		public void perform() throws Throwable {
			// With no handler set, nothing is downloaded; otherwise the URL is read as a UTF-8
			// string and the parsed XML is posted as UPDATE_SUCCESS.
			if (pollsDataPollingHandler != null) {
				String response = WSIServerConnector.getConnector()
						.loadResourceAsString(settings.getGetPollsUrl(), "UTF-8");
				PollsParser pollsParser = new PollsParser();
				postMessage(UPDATE_SUCCESS, pollsParser.parsePollsXml(response));
			}
		}

		@Override
		public void onFailedToPerformAction(Throwable throwable) throws Throwable {
			if (throwable instanceof ConnectionException) {
				Log.e(TAG, "Polls downloading failed due to the error:"
						+ throwable.getMessage(), throwable);
			} else if (throwable instanceof SAXException) {
				Log.e(TAG, "Polls data parsing was canceled due to the error:"
						+ throwable.getMessage(), throwable);
			} else {
				Log.e(TAG, "Polls downloading failed due to the unknown error", throwable);
			}
		}

		@Override
		public String getActionDescription() {
			return "download polls";
		}
	}

}
