/*
 * Checks PollsDataProvider against polls served by StandInRule. Polling fetches the polls into a
 * PollsDataHolder, and a listener records each update and whether it brought new active polls.
 * Answers are posted together with the location chosen for the poll. setUp takes the app's
 * provider and registers the update listener, and tearDown releases the polling thread that
 * initPollsPolling starts. The second test covers a submission that needs the current position and
 * gets none.
 */
package com.belronor.android.framework.wxdata.controller.polls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import com.belronor.android.framework.wxdata.locations.Location;
import com.belronor.android.framework.wxdata.polls.PollInfo;
import com.belronor.android.weather.testutil.AppStart;
import com.belronor.android.weather.testutil.StandInRule;
import com.belronor.android.weather.ui.WeatherApp;

@RunWith(RobolectricTestRunner.class)
public class PollsDataProviderTest {

    @Rule
    public StandInRule standIn = new StandInRule();

    private PollsDataProvider provider;
    /**
     * Both lists grow together, one entry per onPollsUpdated, so newPolls.get(i) belongs to the
     * i-th update.
     */
    private final List<PollsDataHolder> updates = new ArrayList<PollsDataHolder>();
    private final List<Boolean> newPolls = new ArrayList<Boolean>();
    private int submitted;

    @Before
    public void setUp() {
        provider = ((WeatherApp) RuntimeEnvironment.getApplication()).getDataLayerAccessor().getPollsDataProvider();
        provider.registerPollsNotificationListener(new PollsNotificationListener() {
            public void onPollsUpdated(PollsDataHolder holder) {
                updates.add(holder);
                // Whether there are new active polls is judged at the moment of each update.
                newPolls.add(provider.hasNewActivePolls(holder));
            }

            public void onPollsUpdateFailed() {
            }

            public void onPollsPreUpdate() {
            }
        });
    }

    /** Follows the submissions as the poll's screen does. */
    private void listenToSubmissions() {
        // submitted counts completions and becomes -1 on failure, so a wait on submitted != 0 ends
        // either way.
        provider.registerPollAnswerSubmissionListener(new PollAnswerSubmissionListener() {
            public void onSubmitStarted() {
            }

            public void onSubmitCompleted() {
                submitted++;
            }

            public void onSubmitFailed() {
                submitted = -1;
            }

            public void onCurrentLocationRequestFailed() {
            }
        });
    }

    @After
    public void tearDown() {
        provider.releasePollsPollingThread();
    }

    @Test
    public void pollsAreFetchedAnsweredAndANewPollIsNoticed() throws Exception {
        provider.initPollsPolling();
        // This waits for the first update delivered by polling.
        AppStart.waitFor("the polls", () -> updates.size() == 1);
        PollsDataHolder holder = provider.getPollsDataHolder();
        Map<String, PollInfo> polls = holder.getAllPollInfos();
        assertEquals(2, polls.size());
        PollInfo open = polls.get("101");
        assertFalse(open.isClosed());
        assertTrue(open.isLocationRequired());
        assertEquals(17, open.getRspTotal());
        // Index 1 is the second answer of the poll.
        assertEquals("No", open.getAnswers().get(1).getTxt());
        // The other one is closed: it goes to the results, only the open one counts as active.
        assertTrue(polls.get("100").isClosed());
        // Only the open, unanswered poll counts as active.
        assertEquals(1, holder.getActivePolls());
        assertTrue(newPolls.get(0));

        // The location the user chose for the poll is sent with the answer.
        listenToSubmissions();
        Location burbank = new Location("1001", "Burbank", 34.15, -118.33, "California", "CA", "United States", "91523");
        burbank.setSearchWay(Location.SearchWay.ZIP_CODE);
        // The location is set before submitting, so it is the one sent with the answer.
        holder.setPollLocation("101", burbank);
        provider.submitAnswer(open, "1012");
        AppStart.waitFor("the answer", () -> submitted != 0);
        assertEquals(1, submitted);
        // This is the body of the first post to /polls/answer; the deviceId varies, so only the
        // start and the end are checked. With SearchWay ZIP_CODE, the body ends with latLngType=2.
        String posted = standIn.posted("/polls/answer", 1);
        assertTrue(posted, posted.startsWith("questionId=101&answerId=1012&deviceId="));
        assertTrue(posted, posted.endsWith("&lat=34.15&lng=-118.33&latLngType=2"));
        assertEquals("1012", holder.getPollAnswer("101"));
        // An answered poll no longer counts as active.
        assertEquals(0, holder.getActivePolls());
        assertTrue(open.getAnsweredTimeStamp() > 0);

        // The closed poll was opened; a poll with a new id comes in and the closed one goes.
        holder.savePollEmptyState("100");
        // savePollEmptyState records an empty answer for the closed poll.
        assertEquals("", holder.getPollAnswer("100"));
        // Replaces the served polls: 101 stays with totals 13 + 6 = 19, 102 is new, and 100 is
        // gone.
        standIn.put("polls/qotd.xml", "<qotd>"
                + "<question qid=\"101\" txt=\"Will it rain on Saturday?\" closeUtc=\"4102444800\">"
                + "<answers><ans aid=\"1011\" txt=\"Yes\" rspTotal=\"13\"/><ans aid=\"1012\" txt=\"No\" rspTotal=\"6\"/></answers></question>"
                + "<question qid=\"102\" txt=\"Snow this winter?\" closeUtc=\"4102444800\">"
                + "<answers><ans aid=\"1021\" txt=\"Yes\"/></answers></question></qotd>");
        // Invalidating makes the provider fetch again, which brings the second update.
        provider.requestDataInvalidate();
        AppStart.waitFor("the new polls", () -> updates.size() == 2);
        assertTrue(newPolls.get(1));
        assertEquals(new TreeSet<String>(List.of("101", "102")), new TreeSet<String>(holder.getAllPollInfos().keySet()));
        // The answer and its time stay with the poll; the state of the dropped poll goes.
        assertEquals("1012", holder.getPollAnswer("101"));
        assertTrue(holder.getAllPollInfos().get("101").getAnsweredTimeStamp() > 0);
        assertEquals(19, holder.getAllPollInfos().get("101").getRspTotal());
        // The one active poll is 102, since 101 kept its answer.
        assertEquals(1, holder.getActivePolls());
        // Null rather than "" shows that the dropped poll's state was removed, not just emptied.
        assertNull(holder.getPollAnswer("100"));
    }

    @Test
    public void aCurrentPositionThatIsNotFoundFailsTheSubmissionWithNoListenerYet() throws Exception {
        provider.initPollsPolling();
        AppStart.waitFor("the polls", () -> updates.size() == 1);
        PollInfo open = provider.getPollsDataHolder().getAllPollInfos().get("101");
        // Poll 101 is set to ask for the current position instead of a chosen location.
        provider.getPollsDataHolder().setRequestCurrentLocation("101");
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);

        // No location provider is on.
        shadowOf(locations).setLocationEnabled(false);
        // This first submission is made with no location provider on.
        provider.submitAnswer(open, "1012");

        // A provider is on but no fix comes: the watchdog's message after its 25 s.
        shadowOf(locations).setLocationEnabled(true);
        // The second submission is made with a provider on but no fix given.
        provider.submitAnswer(open, "1012");
        // Sending message 0 directly acts as the watchdog firing, so the test does not wait out
        // its timeout.
        provider.locationUpdatesHandler.sendEmptyMessage(0);
        ShadowLooper.idleMainLooper();
        // Neither submission posted an answer or stored one, and no submission listener was
        // registered.
        assertNull(standIn.posted("/polls/answer", 1));
        assertNull(provider.getPollsDataHolder().getPollAnswer("101"));
    }
}
