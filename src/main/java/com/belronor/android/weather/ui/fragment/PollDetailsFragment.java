/*
 * Shows one poll with its question, answers, closing date and a more-info link, lets the user pick
 * and submit an answer, and after submission shows a percentage bar for each answer.
 * initializeContent finds the views and takes the polls data provider. onStart then loads the poll
 * named by the fragment arguments and fills the list and controls, or sends a submission the
 * provider has marked as requested. The fragment registers with the provider for submission
 * callbacks, which show and remove a progress dialog and a toast. The InteractionStates value set
 * by initControlsState decides what the action button does, and answer counts in the poll objects
 * are adjusted locally so the bars follow the user's choice.
 */
package com.belronor.android.weather.ui.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belronor.android.framework.settings.helpers.WxAppConfigInfo;
import com.belronor.android.framework.wxdata.controller.polls.PollAnswerSubmissionListener;
import com.belronor.android.framework.wxdata.controller.polls.PollsDataProvider;
import com.belronor.android.framework.wxdata.polls.PollAnswerInfo;
import com.belronor.android.framework.wxdata.polls.PollInfo;
import com.belronor.android.framework.wxdata.utils.ServiceUtils;
import com.belronor.android.weather.R;
import com.belronor.android.weather.ui.MapAppFragment;
import com.belronor.android.weather.ui.WeatherApp;
import com.belronor.android.weather.utils.ApplicationScreenDetails;
import com.belronor.android.weather.utils.IApplicationScreenDetails;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class PollDetailsFragment extends MapAppFragment implements PollAnswerSubmissionListener {
    private static final String TAG = PollDetailsFragment.class.getSimpleName();

    /**
     * Id of the progress dialog built in createDialog and removed in hideProgressDialog.
     */
    private static final int POLL_ANSWER_SUBMIT_PROGRESS_DIALOG = 1;

    private TextView moreInfoLabel;

    private ListView pollAnswersListView;

    private PollAnswerAdapter adapter;

    private TextView closeDateLabel;
    private Button actionButton;

    private TextView questionHeaderLabel;

    private TextView screenHeaderTxt;
    private PollsDataProvider dataProvider;

    private Button backButton;

    /**
     * True from onSubmitStarted until a result callback; hideProgressDialog acts only while it is
     * set, so a second result callback shows no second toast.
     */
    private boolean submissionInProgress = false;

    /**
     * True when the stored answer is not an empty state, or after a successful first submission;
     * it switches rows to the results view with percentages.
     */
    private boolean pollSubmitted = false;

    /**
     * NOT_SELECTED is assigned only in onStart; initControlsState always replaces it with one of
     * the other four states.
     */
    private InteractionStates currentInteractionState;

    /**
     * Compared case-insensitively with pollAnswer and with each row's answer id.
     */
    private String selectedPollAnswerItemId = null;

    /**
     * Answer stored for this poll when the screen started; after a successful first submission it
     * becomes the current selection.
     */
    private String pollAnswer = null;

    /**
     * Kept across onStart calls, so when the data holder no longer has the id, the poll already
     * held is still shown.
     */
    private PollInfo poll;

    private static enum InteractionStates {
        NOT_SELECTED,
        NOT_SUBMITTED,
        SUBMITTED,
        RESUBMITTED,
        CLOSED;
    }

    @Override
    public void onStart() {
        super.onStart();

        // submissionInProgress is kept: a submission started before the screen was left still
        // removes its progress dialog when its result comes.
        dataProvider.registerPollAnswerSubmissionListener(this);

        // A pending submit request is cleared first and then sent with the poll and selection this
        // instance still holds, without rebuilding the view.
        if (dataProvider.isSubmitRequested()) {
            dataProvider.setSubmitRequested(false);
            dataProvider.submitAnswer(poll, selectedPollAnswerItemId);
        } else {
            currentInteractionState = InteractionStates.NOT_SELECTED;

            // Same key that openPollsLocationScreen puts in its bundle.
            String pollID = getArguments().getString("poll_item_id");

            if (pollID == null) {
                closePollItemFragment();
            } else {
                PollInfo checkPoll = dataProvider.getPollsDataHolder().getAllPollInfos()
                        .get(pollID);

                // A missing entry keeps any previously held poll; the screen closes only when no
                // poll is held at all.
                if (checkPoll != null) {
                    poll = checkPoll;
                }

                if (poll == null) {
                    closePollItemFragment();
                } else {
                    pollAnswer = dataProvider.getPollsDataHolder().getPollAnswer(poll.getPollId());

                    questionHeaderLabel.setText(poll.toString());

                    // Example: with a stored answer the results view opens with that answer
                    // selected; with an empty state the question view opens with nothing selected
                    // and the action button disabled.
                    pollSubmitted = !dataProvider.getPollsDataHolder().isEmptyState(pollAnswer);

                    selectedPollAnswerItemId = pollSubmitted ? pollAnswer : null;

                    initMoreInfoLabel();

                    initAdapterView();

                    initControlsState(false);
                }
            }
        }
    }

    @Override
    public void onStop() {
        // Pairs with the registration in onStart, so submission callbacks reach only a started
        // fragment.
        dataProvider.unRegisterPollAnswerSubmissionListener(this);

        dataProvider.requestDataInvalidate();

        super.onStop();
    }

    @Override
    protected void initializeContent(LayoutInflater inflater, View content) {
        super.initializeContent(inflater, content);

        // dataProvider and the view fields set by the three init calls below must exist before
        // onStart runs, because onStart uses them all.
        dataProvider = componentsProvider.getPollsDataProvider();

        initializeBackButton(inflater, content);

        initializeAnswerListView(inflater, content);

        initializeControls(inflater, content);
    }

    @Override
    protected int getRequestedOrientation() {
        return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    private void initCloseDateLabel() {
        if (poll.isClosed()) {
            closeDateLabel.setText(R.string.survey_thankyou_closed_label);
        } else {
            // The close time is in seconds and is converted to a date before formatting; the
            // prefix depends on pollSubmitted, e.g. the closing label text, a space, then the
            // formatted date.
            final SimpleDateFormat formatter = new SimpleDateFormat(
                    getString(R.string.poll_item_date_pattern));

            closeDateLabel
                    .setText(getString(pollSubmitted ? R.string.survey_thankyou_closing_label
                            : R.string.survey_closing_label)
                            + " "
                            + formatter.format(ServiceUtils.getDateValueFromSeconds(poll
                                    .getCloseUtc())));
        }
    }

    private void initializeBackButton(LayoutInflater inflater, View content) {
        backButton = (Button) content.findViewById(R.id.poll_item_screen_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closePollItemFragment();
            }
        });
    }

    private void initMoreInfoLabel() {
        // Builds an HTML anchor from the poll's info URL and text; LinkMovementMethod makes that
        // link respond to taps.
        moreInfoLabel.setText(Html.fromHtml("<a href=" + poll.getInfoUrl() + "><u>"
                + poll.getInfoText() + "</u></a>"));

        moreInfoLabel.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void initializeControls(LayoutInflater inflater, View content) {
        closeDateLabel = (TextView) content.findViewById(R.id.poll_item_screen_bottom_label);

        moreInfoLabel = (TextView) content.findViewById(R.id.poll_item_screen_more_info);

        actionButton = (Button) content.findViewById(R.id.poll_item_screen_button);

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // NOT_SELECTED does nothing, NOT_SUBMITTED and RESUBMITTED submit, SUBMITTED and
                // CLOSED leave the screen; in NOT_SUBMITTED the button stays disabled until an
                // answer is chosen.
                switch (currentInteractionState) {
                case NOT_SELECTED:
                    break;
                case NOT_SUBMITTED:
                    submitAnswer();
                    break;
                case SUBMITTED:
                    closePollItemFragment();
                    break;
                case RESUBMITTED:
                    submitAnswer();
                    break;
                case CLOSED:
                    closePollItemFragment();
                    break;
                }
            }
        });
    }

    private void openPollsLocationScreen() {
        // Passes the poll id under the key onStart reads and asks the navigator for the screen
        // registered as 1013.
        Bundle bundle = new Bundle(1);
        bundle.putString("poll_item_id", poll.getPollId());

        componentsProvider.getNavigator().navigateTo(1013, bundle);
    }

    private void submitAnswer() {
        // Only a first submission of a poll that needs a location goes through the location
        // screen; resubmissions and polls without that need go straight to the provider, which
        // reports back through the listener methods below.
        if (!pollSubmitted && poll.isLocationRequired()) {
            openPollsLocationScreen();
        } else {
            dataProvider.submitAnswer(poll, selectedPollAnswerItemId);
        }
    }

    private void initControlsState(boolean answerChanged) {
        // Enabled state and back-button visibility are reset first, because each branch below
        // changes only some of them.
        actionButton.setEnabled(true);
        backButton.setVisibility(View.VISIBLE);
        initCloseDateLabel();

        // A closed poll takes precedence over the submitted state.
        if (poll.isClosed()) {
            actionButton.setText(R.string.button_done);
            moreInfoLabel.setVisibility(View.VISIBLE);
            currentInteractionState = InteractionStates.CLOSED;

            screenHeaderTxt.setText(R.string.survey_results_title);
        } else if (!pollSubmitted) {
            moreInfoLabel.setVisibility(View.INVISIBLE);
            actionButton
                    .setText(poll.isLocationRequired() ? R.string.survey_continue_button
                            : R.string.survey_submit_button);

            actionButton.setEnabled(selectedPollAnswerItemId != null ? true : false);

            currentInteractionState = InteractionStates.NOT_SUBMITTED;

            screenHeaderTxt.setText(R.string.survey_question_title);
        } else {
            moreInfoLabel.setVisibility(View.VISIBLE);
            screenHeaderTxt.setText(R.string.survey_results_title);
            // After submission the back button is hidden, so the user leaves through the action
            // button.
            backButton.setVisibility(View.GONE);
            // answerChanged is true when the selection differs from the stored answer: stored "a",
            // tap "b" gives RESUBMITTED with the resubmit text, and tapping "a" again gives
            // SUBMITTED with "done".
            if (answerChanged) {
                actionButton.setText(R.string.survey_resubmit_button);
                currentInteractionState = InteractionStates.RESUBMITTED;
            } else {
                currentInteractionState = InteractionStates.SUBMITTED;
                actionButton.setText(R.string.button_done);
            }
        }
    }

    private void initAdapterView() {
        // Clearing first keeps a repeated onStart from listing the answers twice.
        adapter.clear();

        for (PollAnswerInfo aInfo : poll.getAnswers()) {
            adapter.add(aInfo);
        }

    }

    private void closePollItemFragment() {
        componentsProvider.getNavigator().popBackStack();
    }

    private void updateAnswersStatistic(String previosAnswer, String currentAnswer) {
        // Moves one vote from the previous answer to the current one: with a=5 and b=3, previous a
        // and current b give a=4 and b=4. Nothing changes when current is null or equals previous
        // ignoring case. With previous null, only current gains one. The poll's own total is not
        // changed here.
        if ((currentAnswer != null) && (!currentAnswer.equalsIgnoreCase(previosAnswer))) {
            for (PollAnswerInfo answer : poll.getAnswers()) {
                if (currentAnswer.equals(answer.getAnswerId())) {
                    answer.setRspTotal(answer.getRspTotal() + 1);
                } else if (answer.getAnswerId().equalsIgnoreCase(previosAnswer)) {
                    answer.setRspTotal(answer.getRspTotal() - 1);
                }
            }
        }
    }

    private void initializeAnswerListView(LayoutInflater inflater, View content) {
        pollAnswersListView = (ListView) content.findViewById(R.id.poll_item_answers_list_view);

        pollAnswersListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The old selection is saved before it is replaced so the vote can be moved away
                // from it.
                String previosAnswer = selectedPollAnswerItemId;
                selectedPollAnswerItemId = adapter.getItem(position).getAnswerId();
                // Passes whether the new selection differs from the stored answer, which picks
                // SUBMITTED or RESUBMITTED after submission.
                initControlsState(!selectedPollAnswerItemId.equalsIgnoreCase(pollAnswer));
                // Counts change only in the results view: with stored a, tapping b moves a vote to
                // b, and tapping a again moves it back, which restores the original counts.
                if ((InteractionStates.RESUBMITTED == currentInteractionState)
                        || (InteractionStates.SUBMITTED == currentInteractionState)) {
                    updateAnswersStatistic(previosAnswer, selectedPollAnswerItemId);
                }
                // Redraws every row so the selection marker and bars match the new state.
                adapter.notifyDataSetInvalidated();
            }

        });

        RelativeLayout header = (RelativeLayout) content.findViewById(R.id.polls_answers_list_header);

        questionHeaderLabel = (TextView) header.findViewById(R.id.poll_list_header);
        screenHeaderTxt = (TextView) content.findViewById(R.id.screen_title);

        ImageView pollHeaderLogo = (ImageView) header.findViewById(R.id.poll_list_header_logo);

        pollHeaderLogo.setVisibility(View.VISIBLE);
        // The logo comes from the station config of the application, which is cast to WeatherApp.
        pollHeaderLogo.setImageResource(((WeatherApp) mapApp).getStationConfig().logo);

        adapter = new PollAnswerAdapter(getActivity());

        pollAnswersListView.setAdapter(adapter);
    }

    @Override
    protected int getLayout() {
        return R.layout.fragment_poll_item;
    }

    @Override
    protected IApplicationScreenDetails getScreenDetails() {
        return ApplicationScreenDetails.POLL_DETAILS;
    }

    @Override
    public Dialog createDialog(int id, Bundle args) {
        Dialog dialog = null;

        switch (id) {
        case POLL_ANSWER_SUBMIT_PROGRESS_DIALOG:
            dialog = createSubmissionProgress();
            break;
        default:
            if (WxAppConfigInfo.DEBUG) {
                Log.w(TAG, "createDialog: unknown id  = " + id);
            }
            dialog = super.createDialog(id, args);
        }

        return dialog;
    }

    private Dialog createSubmissionProgress() {
        ProgressDialog progressDialog = new ProgressDialog(getActivity());

        // Cannot be cancelled, so it stays until a result callback removes it.
        progressDialog.setCancelable(false);

        progressDialog.setMessage(getString(R.string.poll_answer_submission_msg));

        return progressDialog;
    }

    private void hideProgressDialog(int toastMsg) {
        if (submissionInProgress) {
            dialogHelper.removeDialog(POLL_ANSWER_SUBMIT_PROGRESS_DIALOG);

            showToast(toastMsg);

            submissionInProgress = false;
        }
    }

    private void showToast(int stringId) {
        Toast toast = Toast.makeText(getActivity(), stringId, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    @Override
    public void onSubmitStarted() {
        dialogHelper.showDialog(POLL_ANSWER_SUBMIT_PROGRESS_DIALOG);

        submissionInProgress = true;
    }

    @Override
    public void onSubmitCompleted() {
        hideProgressDialog(R.string.poll_submit_completed);

        // A resubmission just closes the screen. A first submission records the selection as the
        // stored answer, marks the poll submitted, adds one vote to the chosen answer, switches to
        // the SUBMITTED results view and redraws.
        if (InteractionStates.RESUBMITTED == currentInteractionState) {
            closePollItemFragment();
        } else {
            pollAnswer = selectedPollAnswerItemId;
            pollSubmitted = true;
            updateAnswersStatistic(null, selectedPollAnswerItemId);
            initControlsState(false);
            adapter.notifyDataSetInvalidated();
        }
    }

    @Override
    public void onSubmitFailed() {
        hideProgressDialog(R.string.poll_submit_failed);
    }

    @Override
    public void onCurrentLocationRequestFailed() {
        // Clearing the request keeps the next onStart from sending the answer again on its own;
        // the user is then sent to the location screen instead.
        dataProvider.setSubmitRequested(false);

        hideProgressDialog(R.string.current_location_request_failed);

        openPollsLocationScreen();
    }

    /**
     * Binds each answer's text into the row text view; getView then adds the selection marker, the
     * lock or unanswered icons, and the percentage bar.
     */
    class PollAnswerAdapter extends ArrayAdapter<PollAnswerInfo> {

        public PollAnswerAdapter(Context context) {
            super(context, R.layout.poll_answers_list_item, R.id.poll_answer_item_txt,
                    new ArrayList<PollAnswerInfo>());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RelativeLayout itemView = (RelativeLayout) super.getView(position, convertView, parent);

            PollAnswerInfo item = getItem(position);

            ImageView image = (ImageView) itemView.findViewById(R.id.poll_answer_item_indicator);

            // Rows are non-clickable by default; only unselected rows of a closed poll become
            // clickable, and a clickable row handles its own touches, so the list's item-click
            // listener does not fire for it.
            itemView.setClickable(false);

            View itemBackground = itemView.findViewById(R.id.poll_item_root_view);

            // The selected row gets the selector background, enabled only before submission; every
            // other row's background is disabled.
            if (item.getAnswerId().equalsIgnoreCase(selectedPollAnswerItemId)) {
                itemBackground.setBackgroundDrawable(getItemBackgroundSelector(position));
                itemBackground.setEnabled(!pollSubmitted);

                image.setImageResource(R.drawable.answer_poll_ico);
            } else {
                itemBackground.setEnabled(false);

                if (poll.isClosed()) {
                    image.setImageResource(R.drawable.poll_lock);
                    itemView.setClickable(true);
                } else {
                    image.setImageResource(R.drawable.unanswered_poll_ico);
                }
            }

            ImageView percents = (ImageView) itemView.findViewById(R.id.poll_item_percent_indicator);

            TextView percentsLabel = (TextView) itemView.findViewById(R.id.poll_answer_item_percents);

            if (pollSubmitted) {
                TextView answerText = (TextView) itemView.findViewById(R.id.poll_answer_item_txt);

                answerText.setText(getString(R.string.poll_answered_txt) + item.getTxt());

                // The ratio is the answer's votes over the poll total, and the bar is that share
                // of the parent's right edge: at 400 px and ratio 0.25 the bar is 100 px wide,
                // with the percent label beside it.
                float answerRatio = ServiceUtils.getRatio(item.getRspTotal(),
                        poll.getRspTotal());

                percents.setBackgroundResource(getDrawableForRatio(answerRatio, position));
                percents.setLayoutParams(new RelativeLayout.LayoutParams((int) (parent.getRight() * answerRatio),
                        RelativeLayout.LayoutParams.MATCH_PARENT));
                percents.setVisibility(View.VISIBLE);
                percentsLabel.setText(ServiceUtils.formatFloatToPercents(answerRatio) + "%");
                percentsLabel.setVisibility(View.VISIBLE);
            } else {
                percents.setVisibility(View.GONE);
                percentsLabel.setVisibility(View.GONE);
            }

            return itemView;
        }

        private int getDrawableForRatio(float answerRatio, int position) {
            // Only the last row gets a special drawable: the last-item background when the bar is
            // exactly full (ratio 1.0), otherwise the partial-row last-item drawable; every other
            // row uses the middle background.
            int drawableRes = R.drawable.poll_answer_list_middle_item_background;
            int lastItem = getCount() - 1;

            if (1.0 == answerRatio) {
                if (position == lastItem) {
                    drawableRes = R.drawable.poll_answer_list_last_item_background;
                }
            } else {
                if (position == lastItem) {
                    drawableRes = R.drawable.poll_answer_percents_row_part_last_item;
                }
            }

            return drawableRes;
        }

        private Drawable getItemBackgroundSelector(int position) {
            // The last row uses the last-item selector, and all other rows use the middle-item
            // selector.
            int lastItem = getCount() - 1;

            return position == lastItem ? getContext().getResources().getDrawable(
                    R.drawable.poll_answer_last_item_selector)
                    : getContext().getResources().getDrawable(
                            R.drawable.poll_answer_middle_item_selector);
        }
    }

}
