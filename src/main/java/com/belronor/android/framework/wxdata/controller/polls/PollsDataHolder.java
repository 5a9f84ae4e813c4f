/*
 * Combines an ordered in-memory map of downloaded polls with per-poll answers and locations that
 * persist through the injected PollsStateHolder. processPollInfos swaps in each new download,
 * clearing stored answers of polls that disappeared and carrying answered timestamps forward.
 * Answer reads tell null (never opened) apart from the empty state (opened). isEmptyState treats
 * both as unanswered, which getActivePolls relies on.
 */
package com.belronor.android.framework.wxdata.controller.polls;

import com.belronor.android.framework.wxdata.locations.Location;
import com.belronor.android.framework.wxdata.polls.PollInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the downloaded polls, keyed by poll id, and reads and writes the user's state of each
 * poll (answer, location) through a PollsStateHolder. A poll that was opened but not answered
 * has the "empty state" as its answer.
 */
public class PollsDataHolder {

	/**
	 * Stores the per-poll state so that it survives the process.
	 */
	public static interface PollsStateHolder {
		void setPollAnswer(String pollId, String answerId);

		String getPollAnswer(String pollId);

		void clearPollAnswer(String pollId);

		void setPollLocation(String pollId, Location location);

		Location getPollLocation(String pollId);
	}

	/**
	 * The answer stored for a poll that was opened but not answered.
	 */
	private static final String EMPTY_STATE = "";

	/**
	 * The id of the stored location that asks for the current device position at submission.
	 */
	private static final String REQUEST_LOCATION_ID = "request_location";

	/**
	 * All answer and location state lives in this holder; the class itself only keeps the polls.
	 */
	private final PollsStateHolder stateHolder;

	/**
	 * Values may be null: ids restored from preferences have no poll yet.
	 */
	private final Map<String, PollInfo> pollInfos = new LinkedHashMap<String, PollInfo>();

	public PollsDataHolder(PollsStateHolder stateHolder) {
		this.stateHolder = stateHolder;
	}

	/**
	 * @return the live map of polls by id
	 */
	public Map<String, PollInfo> getAllPollInfos() {
		// processPollInfos clears and refills this same map, so a reference kept by a caller sees
		// later downloads.
		return pollInfos;
	}

	/**
	 * Replaces the polls with a new download. The state of polls that are no longer offered is
	 * dropped; a poll still offered keeps the time it was answered.
	 */
	public void processPollInfos(Map<String, PollInfo> newPollInfos) {
		List<String> removedIds = new ArrayList<String>();
		// Example: with old ids A and B and new ids B and C, A's stored answer is cleared, B's new
		// info gets B's old answered time, and C starts with none.
		for (Map.Entry<String, PollInfo> e : pollInfos.entrySet()) {
			PollInfo newInfo = newPollInfos.get(e.getKey());
			if (newInfo == null) {
				removedIds.add(e.getKey());
			} else if (e.getValue() != null) {
				newInfo.setAnsweredTimeStamp(e.getValue().getAnsweredTimeStamp());
			}
		}
		for (String id : removedIds) {
			stateHolder.clearPollAnswer(id);
		}
		// Clearing and then calling putAll keeps the download's iteration order, since the map is
		// a LinkedHashMap.
		pollInfos.clear();
		pollInfos.putAll(newPollInfos);
	}

	public void savePollAnswer(String pollId, String answerId) {
		stateHolder.setPollAnswer(pollId, answerId);
	}

	/**
	 * @return the answer id, the empty state, or null if the poll was never opened
	 */
	public String getPollAnswer(String pollId) {
		return stateHolder.getPollAnswer(pollId);
	}

	/**
	 * Marks the poll as opened; a real answer is kept.
	 */
	public void savePollEmptyState(String pollId) {
		// A stored answer of "42" fails this test and is kept; a null one is replaced, so the poll
		// now reads as opened.
		if (isEmptyState(getPollAnswer(pollId))) {
			stateHolder.setPollAnswer(pollId, EMPTY_STATE);
		}
	}

	/**
	 * @return true when the answer is no real answer (null or the empty state)
	 */
	public boolean isEmptyState(String answer) {
		return answer == null || EMPTY_STATE.equals(answer);
	}

	/**
	 * @return the number of polls that are open and not answered
	 */
	public int getActivePolls() {
		int count = 0;
		for (PollInfo info : pollInfos.values()) {
			// Example: of three polls, one closed, one answered and one opened but unanswered, the
			// count is 1. Null infos are skipped.
			if (info != null && !info.isClosed() && isEmptyState(getPollAnswer(info.getPollId()))) {
				count++;
			}
		}
		return count;
	}

	/**
	 * @param location the location to send with the answer; null when the user declined
	 */
	public void setPollLocation(String pollId, Location location) {
		stateHolder.setPollLocation(pollId, location);
	}

	public Location getPollLocation(String pollId) {
		return stateHolder.getPollLocation(pollId);
	}

	/**
	 * The answer of the poll will be sent with the device position found at submission.
	 */
	public void setRequestCurrentLocation(String pollId) {
		// The id REQUEST_LOCATION_ID and the GPS search way mark this entry; its coordinates and
		// text fields hold no position.
		Location request = new Location(REQUEST_LOCATION_ID, "", 0, 0, "", "", "", "", "", false);
		request.setSearchWay(Location.SearchWay.GPS);
		// Overwrites any location stored earlier for the poll.
		stateHolder.setPollLocation(pollId, request);
	}
}
