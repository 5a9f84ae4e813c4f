/*
 * Lists polls in two lists: one for polls still open to the user, and one for results, which holds
 * closed polls and polls the user has answered. initializeContent fetches the PollsDataProvider
 * and builds both adapters. onStart relies on those fields, so initializeContent must run first.
 * onStart rebuilds both lists from the provider's data holder and registers this fragment for
 * update callbacks until onStop. Each rebuild clears both adapters and re-inserts every poll
 * through addPollToView, whose insert-position helpers keep each list ordered. The inner adapter
 * marks each row as closed, new or neither with its icon.
 */
package com.belronor.android.weather.ui.fragment;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belronor.android.framework.wxdata.controller.polls.PollsDataHolder;
import com.belronor.android.framework.wxdata.controller.polls.PollsDataProvider;
import com.belronor.android.framework.wxdata.controller.polls.PollsNotificationListener;
import com.belronor.android.framework.wxdata.polls.PollInfo;
import com.belronor.android.weather.R;
import com.belronor.android.weather.ui.MapAppFragment;
import com.belronor.android.weather.utils.ApplicationScreenDetails;
import com.belronor.android.weather.utils.IApplicationScreenDetails;

import java.util.ArrayList;

public class PollsFragment extends MapAppFragment implements PollsNotificationListener {
    
    /**
     * ListView for open polls.
     */
    private ListView openPollsListView;
    /**
     * ListView for polls results.
     */
    private ListView pollsResultsListView;
    
    /**
     * ArrayAdapter for openPollsListView.
     */
    private PollItemAdapter openPollsListAdapter;
    
    /**
     * ArrayAdapter for pollsResultsListView.
     */
    private PollItemAdapter pollsResultsListAdapter;
    /**
     * Empty label for open polls list.
     */
    private TextView openPollsListEmptyLabel;
    
    /**
     * Empty label for polls results list.
     */
    private TextView pollsResultsListEmptyLabel;
    
    /**
     * Polls data provider.
     */
    private PollsDataProvider dataProvider;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public void onStart() {
        super.onStart();
        initItemLists(dataProvider.getPollsDataHolder());
        dataProvider.registerPollsNotificationListener(this);
        // A refresh is requested only when both lists are still empty after loading the holder's
        // current data. Otherwise the shown data is kept, and later updates arrive through the
        // listener callbacks.
        if(openPollsListAdapter.isEmpty() && pollsResultsListAdapter.isEmpty())
            dataProvider.requestDataInvalidate();
    }
    
    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the registration in onStart, so update callbacks stop reaching the lists
        // while the fragment is stopped.
        dataProvider.unRegisterPollsNotificationListener(this);
    }
    
    @Override
    protected void initializeContent(LayoutInflater inflater, View content) {
        dataProvider = componentsProvider.getPollsDataProvider();
        initOpenPollListView(inflater, content);
        initAnsweredPollListView(inflater, content);
        
    }
    
    @Override
    public void onPollsUpdated(PollsDataHolder dataHolder) {
        // Restores the default empty text, which onPollsPreUpdate or onPollsUpdateFailed may have
        // replaced, before the lists are rebuilt.
        openPollsListEmptyLabel.setText(R.string.survey_nonew_title);
        initItemLists(dataHolder);
    }

    @Override
    public void onPollsUpdateFailed() {
        // The status text is written into the open list's empty view, so it changes only when
        // neither list shows anything. When data is already present, a failed refresh leaves the
        // lists as they were.
        if(openPollsListAdapter.isEmpty() && pollsResultsListAdapter.isEmpty())
            openPollsListEmptyLabel.setText(R.string.poll_update_failed);
    }

    @Override
    public void onPollsPreUpdate() {
        if(openPollsListAdapter.isEmpty() && pollsResultsListAdapter.isEmpty())
            openPollsListEmptyLabel.setText(R.string.poll_obtaining_data);
    }
    
    @Override
    protected int getLayout() {
        return R.layout.polls_fragment;
    }

    @Override
    protected IApplicationScreenDetails getScreenDetails() {
        return ApplicationScreenDetails.POLLS;
    }
    
    @Override
    protected int getRequestedOrientation() {
        return  ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    private void initItemLists(PollsDataHolder dataHolder) {
        openPollsListAdapter.clear();
        pollsResultsListAdapter.clear();
        
        // Null entries in the holder's map are skipped.
        for(PollInfo info : dataHolder.getAllPollInfos().values()) {
            if(null != info) {
                addPollToView(info, dataHolder);
            }
        }
    }
    
    /**
     * A closed poll always goes to results. An open poll goes to the open list while it has no
     * stored answer, or only the empty-state marker saved when it was tapped. Once it holds a real
     * answer, it goes to results.
     */
    private void addPollToView(PollInfo info, PollsDataHolder dataHolder) {
        String answerID = dataHolder.getPollAnswer(info.getPollId());
        
        if(info.isClosed()) {
            pollsResultsListAdapter.insert(info, findInsertPositionInResults(info));
        }
        else if(answerID == null || dataHolder.isEmptyState(answerID)) {
            openPollsListAdapter.insert(info, findInserPositionForNewPolls(info, dataHolder));
        }
        else {
            pollsResultsListAdapter.insert(info, findInsertPositionInResults(info));
        }
        
    }
    
    /**
     * Keeps the open list in two blocks, each ascending by close time: never-opened polls (no
     * stored answer) first, then opened polls. A never-opened poll stops at the first row that
     * closes later or has been opened. An opened poll skips never-opened rows and stops at the
     * first opened row that closes later. Example: with [A new, closing at 100; B opened, closing
     * at 50], a new poll C closing at 200 fails against A and stops at B, so it lands at index 1.
     * Returning the count appends.
     */
    private int findInserPositionForNewPolls(PollInfo pollToInsert, PollsDataHolder dataHolder) {
        int i = 0;
        for(i = 0; i < openPollsListAdapter.getCount(); i++) {
            PollInfo curPoll = openPollsListAdapter.getItem(i);
            
            String curPollAnswerId = dataHolder.getPollAnswer(curPoll.getPollId());
            if(dataHolder.getPollAnswer(pollToInsert.getPollId()) == null) {
                //oredering of new polls by 'close' time, placed before already opened polls
                if(pollToInsert.getCloseUtc() < curPoll.getCloseUtc()
                        || (curPollAnswerId != null)) {
                    return i;
                }
            }
            else if(curPollAnswerId != null) {
                //ordering of already opened polls by 'close' time.
                if(pollToInsert.getCloseUtc() < curPoll.getCloseUtc()) {
                    return i;
                }
            }
        }
        return i;
    }
    
    /**
     * Answered open polls stop at the first row answered earlier or at any closed row, so they sit
     * first, newest answer first. Closed polls stop at the first row with an earlier close time.
     * Example: with [X answered at 30, Y closed], inserting Z answered at 10 passes X (10 > 30 is
     * false and X is open) and stops at Y, index 1.
     */
    private int findInsertPositionInResults(PollInfo info) {
        int i = 0;
        for(i = 0; i < pollsResultsListAdapter.getCount(); i++) {
            PollInfo curPoll = pollsResultsListAdapter.getItem(i);
            
            if(info.isClosed()) {
                if(info.getCloseUtc() > curPoll.getCloseUtc()) {
                    return i;
                }
            }
            else {
                if(info.getAnsweredTimeStamp() > curPoll.getAnsweredTimeStamp()
                        || curPoll.isClosed()) {
                    return i;
                }
            }
        }
        return i;
    }

    private void initOpenPollListView(LayoutInflater inflater, View content) {
        openPollsListView = (ListView) content.findViewById(R.id.open_polls_list);
        openPollsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> av, View view, int position, long id) {
                PollInfo pollItem = openPollsListAdapter.getItem(position);
                // mark the poll as opened
                dataProvider.getPollsDataHolder().savePollEmptyState(pollItem.getPollId());
                
                // The empty-state answer saved above moves this poll into the opened block of the
                // open list and clears its new icon on the next rebuild. The poll id is passed
                // under "poll_item_id".
                Bundle args = new Bundle(1);
                args.putSerializable("poll_item_id", pollItem.getPollId());
                componentsProvider.getNavigator().navigateTo(1012, args);
            }
        });
        
        RelativeLayout header = (RelativeLayout) content.findViewById(R.id.open_polls_list_header);
        TextView pollHeaderTitle = (TextView) header.findViewById(R.id.poll_list_header);
        pollHeaderTitle.setText(getString(R.string.survey_main_page_unanswered_label));
        openPollsListAdapter = new PollItemAdapter(getActivity());
        openPollsListView.setAdapter(openPollsListAdapter);
        
        openPollsListEmptyLabel = (TextView) content.findViewById(R.id.open_polls_empty_list_label); 
        openPollsListEmptyLabel.setText(R.string.survey_nonew_title);
        // The ListView shows this label whenever the adapter has no rows. The listener callbacks
        // rewrite its text to report loading or failure.
        openPollsListView.setEmptyView(openPollsListEmptyLabel);
    }
    
    private void initAnsweredPollListView(LayoutInflater inflater, View content) {
        pollsResultsListView = (ListView) content.findViewById(R.id.polls_results_list);
        pollsResultsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> av, View view, int position, long id) {
                PollInfo pollItem = pollsResultsListAdapter.getItem(position);
                
                Bundle args = new Bundle(1);
                args.putSerializable("poll_item_id", pollItem.getPollId());
                componentsProvider.getNavigator().navigateTo(1012, args);
            }
        });
                
        RelativeLayout header = (RelativeLayout) content.findViewById(R.id.polls_results_list_header);
        TextView pollHeaderTitle = (TextView) header.findViewById(R.id.poll_list_header);
        pollHeaderTitle.setText(getString(R.string.survey_main_page_answered_label));
        pollsResultsListAdapter = new PollItemAdapter(getActivity());
        pollsResultsListView.setAdapter(pollsResultsListAdapter);
        
        pollsResultsListEmptyLabel = (TextView) content.findViewById(R.id.polls_results_empty_list_label);
        pollsResultsListEmptyLabel.setText(R.string.survey_noresults_title);
        pollsResultsListView.setEmptyView(pollsResultsListEmptyLabel);
    }
    
    /**
     * The base ArrayAdapter inflates polls_list_item and fills poll_item_title with each item's
     * toString(); getView then adds the status icon.
     */
    class PollItemAdapter extends ArrayAdapter<PollInfo> {

        public PollItemAdapter(Context context) {
            super(context, R.layout.polls_list_item, R.id.poll_item_title, new ArrayList<PollInfo>());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout itemView = (LinearLayout) super.getView(position, convertView, parent);
            PollInfo item = getItem(position);
            
            ImageView image = (ImageView) itemView.findViewById(R.id.poll_item_indicator);
            if(item.isClosed()) {
                image.setImageResource(R.drawable.poll_lock);
            }
            else if(dataProvider.getPollsDataHolder().getPollAnswer(item.getPollId()) == null) {
                image.setImageResource(R.drawable.new_poll_ico);
            }
            else {
                // Resource 0 clears the icon. Each branch must set one, because rows reused
                // through convertView would otherwise keep an earlier row's icon.
                image.setImageResource(0);
            }
            
            return itemView;
        }
    }
    
}
