/*
 * Retries an action synchronously on the calling thread. Each failure is counted and passed to the
 * action's own handler, then either rethrown once the attempt limit is reached or followed by a
 * pause before the next try.
 */
package com.belronor.android.framework.wxdata.utils;

import android.util.Log;

import com.belronor.android.framework.settings.helpers.ConfigInfo;

/**
 * Runs an action with retries.
 */
public class ExecuteActionUtils {

	private static final String TAG = ExecuteActionUtils.class.getSimpleName();

	/**
	 * An action that may fail and be tried again.
	 */
	public interface IAction {

		void perform() throws Throwable;

		/**
		 * Called after each failed attempt. Throwing stops the retries at once and the thrown
		 * object leaves the executor.
		 */
		void onFailedToPerformAction(Throwable failureReason) throws Throwable;

		String getActionDescription();
	}

	public interface IActionExecutor {

		/**
		 * Performs the action until it succeeds, at most maxAttempts times, waiting delayMs
		 * between the attempts. After the last failed attempt its failure is thrown.
		 */
		void executeAction(IAction action, int maxAttempts, long delayMs) throws Throwable;
	}

	public static IActionExecutor createActionExecutor() {
		return new IActionExecutor() {

			@Override
			public void executeAction(IAction action, int maxAttempts, long delayMs) throws Throwable {
				int attempt = 0;
				while (true) {
					try {
						action.perform();
						return;
					} catch (Throwable failure) {
						// The attempt is counted before the limit check, so a maxAttempts of 0 or
						// less still gives one attempt; with 3, failures 1 and 2 sleep and failure
						// 3 is rethrown.
						attempt++;
						if (ConfigInfo.DEBUG) {
							Log.d(TAG, "Attempt " + attempt + " of " + maxAttempts + " to "
									+ action.getActionDescription() + " failed", failure);
						}
						// Runs after every failure, the last one included, before the decision to
						// retry.
						action.onFailedToPerformAction(failure);
						if (attempt >= maxAttempts) {
							Log.e(TAG, "Failed to " + action.getActionDescription() + " after "
									+ attempt + " attempts", failure);
							throw failure;
						}
						if (delayMs > 0) {
							// An interrupt during the sleep throws InterruptedException out of the
							// executor and ends the retries.
							Thread.sleep(delayMs);
						}
					}
				}
			}
		};
	}
}
