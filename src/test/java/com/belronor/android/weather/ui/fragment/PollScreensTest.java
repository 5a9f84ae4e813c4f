/*
 * Exercises the poll screens against the StandInRule. startWithPolls serves one open poll and one
 * closed poll, navigates to the polls screen and waits until the open list is filled.
 * openPollAndChooseYes opens the open poll and taps its first answer. What the screen button says,
 * and the steps after it, depend on whether the poll requires a location. Submitted answers are
 * read back from the StandInRule by path and index. For a poll that requires a location, a network
 * fix is simulated on the shadow LocationManager after the user chooses the current location.
 */
package com.belronor.android.weather.ui.fragment;

import static com.belronor.android.weather.testutil.Master.navigate;
import static com.belronor.android.weather.testutil.Master.waitUntil;
import static com.belronor.android.weather.ui.fragment.ScreenTestSupport.startWithReport;
import static com.belronor.android.weather.ui.fragment.ScreenTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.belronor.android.weather.R;
import com.belronor.android.weather.testutil.StandInRule;
import com.belronor.android.weather.ui.MasterActivity;

/**
 * The polls ("question of the day") of the stand-in: the lists, a poll with an answer submitted to
 * the stand-in, and the location asked for with the first answer.
 */
@RunWith(RobolectricTestRunner.class)
public class PollScreensTest {

    /**
     * Answer posts are recorded under this path: posted(ANSWER_PATH, 1) reads the first body, and
     * file "posted/polls/answer/1.bin" shows it was written.
     */
    private static final String ANSWER_PATH = "/polls/answer";

    @Rule
    public StandInRule standIn = new StandInRule();

    /** One open poll (closing in 2100) and one closed poll (closed in 2012). */
    private MasterActivity startWithPolls(boolean locationRequired) throws Exception {
        // locationRequired sets reqLoc on the open poll only; the closed poll always has 0. Answer
        // 71 "Yes" starts with 3 responses and 72 "No" with 0.
        standIn.put("polls/qotd.xml", "<qotd>"
                + "<question qid=\"7\" txt=\"Will it rain on Saturday?\" infoTxt=\"Forecast\""
                + " infoUrl=\"http://localhost:8765/rss/s1.html\" closeUtc=\"4102444800\" reqLoc=\""
                + (locationRequired ? 1 : 0) + "\">"
                + "<answers><ans aid=\"71\" txt=\"Yes\" rspTotal=\"3\"/><ans aid=\"72\" txt=\"No\" rspTotal=\"0\"/></answers>"
                + "</question>"
                + "<question qid=\"6\" txt=\"Was last winter colder?\" closeUtc=\"1339718400\" reqLoc=\"0\">"
                + "<answers><ans aid=\"61\" txt=\"Colder\" rspTotal=\"1\"/></answers></question></qotd>");
        MasterActivity activity = startWithReport(standIn, "");
        navigate(activity, 16);
        ListView open = (ListView) activity.findViewById(R.id.open_polls_list);
        // Only the open poll counts toward this list; the closed one goes to the results list.
        waitUntil("the polls", () -> open.getAdapter().getCount() == 1);
        return activity;
    }

    /** Opens the open poll from the list and taps its answer "Yes". */
    private ListView openPollAndChooseYes(MasterActivity activity) {
        shadowOf((ListView) activity.findViewById(R.id.open_polls_list)).performItemClick(0);
        ShadowLooper.idleMainLooper();
        ListView answers = (ListView) activity.findViewById(R.id.poll_item_answers_list_view);
        // Before any answer is tapped, the screen button is disabled.
        assertFalse(activity.findViewById(R.id.poll_item_screen_button).isEnabled());
        // Position 0 is "Yes", aid 71, which the posted body must name.
        shadowOf(answers).performItemClick(0);
        ShadowLooper.idleMainLooper();
        return answers;
    }

    /** The device's position fix at 34.5, -118.25, as the network provider gives it. */
    private static void sendFix(LocationManager android) {
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(34.5);
        fix.setLongitude(-118.25);
        fix.setTime(System.currentTimeMillis());
        // simulateLocation reaches only listeners already registered on the shadow manager, so
        // tests send the fix after the app has asked for the location.
        shadowOf(android).simulateLocation(fix);
    }

    @Test
    public void pollsListSeparatesOpenAndClosedPolls() throws Exception {
        MasterActivity activity = startWithPolls(false);

        ListView open = (ListView) activity.findViewById(R.id.open_polls_list);
        ListView results = (ListView) activity.findViewById(R.id.polls_results_list);
        shadowOf(open).populateItems();
        shadowOf(results).populateItems();
        assertEquals("Will it rain on Saturday?", text(open.getChildAt(0), R.id.poll_item_title));
        assertEquals(1, results.getAdapter().getCount());
        assertEquals("Was last winter colder?", text(results.getChildAt(0), R.id.poll_item_title));
    }

    @Test
    public void answerIsSubmittedToTheStandInAndResultsShow() throws Exception {
        MasterActivity activity = startWithPolls(false);

        ListView answers = openPollAndChooseYes(activity);
        assertEquals("Will it rain on Saturday?", text(activity.findViewById(R.id.polls_answers_list_header),
                R.id.poll_list_header));
        // Without a location requirement the button reads "Submit"; it reads "Continue" at 594
        // when a location is required.
        assertEquals("Submit", text(activity.getWindow().getDecorView(), R.id.poll_item_screen_button));
        activity.findViewById(R.id.poll_item_screen_button).performClick();

        // The submission is asynchronous, so the test polls until the button reads "Done" before
        // reading the posted body.
        waitUntil("the submission", () -> "Done".equals(text(activity.getWindow().getDecorView(),
                R.id.poll_item_screen_button)));
        String posted = standIn.posted(ANSWER_PATH, 1);
        // The body is the assertion message, so a failure shows what was actually posted; reqLoc
        // is 0 here, so no latitude may be sent.
        assertTrue(posted, posted.contains("questionId=7") && posted.contains("answerId=71"));
        assertFalse(posted, posted.contains("lat="));
        assertEquals("Thank you! Your answer was submitted.", ShadowToast.getTextOfLatestToast());
        assertEquals("Results", text(activity.getWindow().getDecorView(), R.id.screen_title));
        shadowOf(answers).populateItems();
        // Three earlier answers and this one: all four say yes.
        assertEquals("Answer: Yes", text(answers.getChildAt(0), R.id.poll_answer_item_txt));
        assertEquals("Answer: No", text(answers.getChildAt(1), R.id.poll_answer_item_txt));
        // 3 earlier "Yes" answers plus this one make 4 of 4 responses, so "Yes" shows 100% and
        // "No" 0 of 4, which is 0%.
        assertEquals("100%", text(answers.getChildAt(0), R.id.poll_answer_item_percents));
        assertEquals("0%", text(answers.getChildAt(1), R.id.poll_answer_item_percents));
    }

    @Test
    public void firstAnswerAsksForTheLocationAndSendsTheCurrentOne() throws Exception {
        MasterActivity activity = startWithPolls(true);
        LocationManager android = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // The network provider is enabled before the answer, so the app's location request can be
        // served by sendFix.
        shadowOf(android).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);

        ListView answers = openPollAndChooseYes(activity);
        assertEquals("Continue", text(activity.getWindow().getDecorView(), R.id.poll_item_screen_button));
        activity.findViewById(R.id.poll_item_screen_button).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(text(activity.getWindow().getDecorView(), R.id.poll_location_screen_bottom_label)
                .endsWith(" would like to know where you are to include your answer in the local results."));

        // "Use current" starts the location request; the fix is sent only after the looper has run
        // its effects.
        activity.findViewById(R.id.poll_location_use_current_button).performClick();
        ShadowLooper.idleMainLooper();
        sendFix(android);

        waitUntil("the submission", () -> standIn.file("posted" + ANSWER_PATH + "/1.bin").exists()
                && "Done".equals(text(activity.getWindow().getDecorView(), R.id.poll_item_screen_button)));
        String posted = standIn.posted(ANSWER_PATH, 1);
        // The latitude and longitude posted are those of sendFix, 34.5 and -118.25.
        assertTrue(posted, posted.contains("answerId=71") && posted.contains("lat=34.5")
                && posted.contains("lng=-118.25") && posted.contains("latLngType=1"));
        // Back on the poll, its results show.
        assertEquals("Will it rain on Saturday?", text(activity.findViewById(R.id.polls_answers_list_header),
                R.id.poll_list_header));
        shadowOf(answers).populateItems();
        // 3 earlier "Yes" answers plus this one again give 100% for "Yes".
        assertEquals("100%", text(answers.getChildAt(0), R.id.poll_answer_item_percents));
    }

    @Test
    public void progressClosesWhenTheAnswerIsSentAfterTheUserLeftAndCameBack() throws Exception {
        MasterActivity activity = startWithPolls(true);
        LocationManager android = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(android).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        openPollAndChooseYes(activity);
        activity.findViewById(R.id.poll_item_screen_button).performClick();
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.poll_location_use_current_button).performClick();
        ShadowLooper.idleMainLooper();
        // The latest dialog is the progress shown while the location is sought, and it is still
        // showing before the user leaves.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());

        // The user leaves the app while the location is sought, and comes back.
        Instrumentation instrumentation = ShadowInstrumentation.getInstrumentation();
        // Calls run in lifecycle order, pause, stop, restart, start and resume, as when the user
        // leaves the app and comes back.
        instrumentation.callActivityOnPause(activity);
        instrumentation.callActivityOnStop(activity);
        instrumentation.callActivityOnRestart(activity);
        instrumentation.callActivityOnStart(activity);
        instrumentation.callActivityOnResume(activity);
        ShadowLooper.idleMainLooper();
        // The fix comes only after the resume, so the answer is sent to an activity that has
        // already been stopped and restarted.
        sendFix(android);

        waitUntil("the submission", () -> standIn.file("posted" + ANSWER_PATH + "/1.bin").exists()
                && "Done".equals(text(activity.getWindow().getDecorView(), R.id.poll_item_screen_button)));
        // The dialog shown before leaving must close once the answer is sent, and the toast
        // confirms the submission.
        assertFalse(progress.isShowing());
        assertEquals("Thank you! Your answer was submitted.", ShadowToast.getTextOfLatestToast());
    }
}
