/*
 * Exercises ExecuteActionUtils.createActionExecutor with an Action that counts its calls.
 * executeAction calls perform up to the given number of times and calls the failure hook after
 * each failed attempt. It returns on the first success and rethrows the last failure once the
 * attempts run out. If the hook itself throws, that throwable ends the retries at once.
 */
package com.belronor.android.framework.wxdata.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The retry rule the tile, watch/warning and polls downloads rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class ExecuteActionUtilsTest {

    /** Fails until the given attempt; the failure hook may stop the retries. */
    private static class Action implements ExecuteActionUtils.IAction {
        /**
         * Attempt number, counting from 1, on which perform returns; 0 never matches, so every
         * attempt fails.
         */
        final int succeedOnAttempt;
        final Throwable stopWith;
        int attempts;
        int failuresSeen;

        Action(int succeedOnAttempt, Throwable stopWith) {
            this.succeedOnAttempt = succeedOnAttempt;
            this.stopWith = stopWith;
        }

        @Override
        public void perform() throws Throwable {
            attempts++;
            // Example: with succeedOnAttempt 3, attempts 1 and 2 throw and 3 returns, so
            // failuresSeen ends at 2, since the hook does not run after a success.
            if (attempts != succeedOnAttempt) {
                throw new IllegalStateException("attempt " + attempts);
            }
        }

        @Override
        public void onFailedToPerformAction(Throwable failureReason) throws Throwable {
            failuresSeen++;
            if (stopWith != null) {
                throw stopWith;
            }
        }

        @Override
        public String getActionDescription() {
            return "test action";
        }
    }

    @Test
    public void retriesThenRethrowsTheLastFailure() throws Throwable {
        ExecuteActionUtils.IActionExecutor executor = ExecuteActionUtils.createActionExecutor();

        Action succeeds = new Action(3, null);
        executor.executeAction(succeeds, 10, 0);
        assertEquals(3, succeeds.attempts);
        assertEquals(2, succeeds.failuresSeen);

        Action neverSucceeds = new Action(0, null);
        try {
            executor.executeAction(neverSucceeds, 4, 0);
            fail();
        } catch (IllegalStateException e) {
            // The message names attempt 4, so the rethrown exception is the last failure, not the
            // first.
            assertEquals("attempt 4", e.getMessage());
        }
        assertEquals(4, neverSucceeds.attempts);

        Exception stop = new Exception("stop");
        Action stopped = new Action(0, stop);
        try {
            executor.executeAction(stopped, 10, 0);
            fail();
        } catch (Exception e) {
            assertSame(stop, e);
        }
        // The exception the hook throws after the first failure ends the loop, so perform runs
        // once.
        assertEquals(1, stopped.attempts);
    }
}
