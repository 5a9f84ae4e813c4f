/*
 * Holds one poll's question, info link, answers and timing. It derives the total response count
 * from its answers and the closed state from the close time.
 */
package com.belronor.android.framework.wxdata.polls;

import com.belronor.android.framework.wxdata.utils.ServiceUtils;

import java.util.List;

public class PollInfo {
	private String pollId;
	private String text;
	private String infoText;
	private String infoUrl;
	private boolean locationRequired;
	private long answeredTimeStamp;
	private long closeUtc;
	private List<PollAnswerInfo> answers;
	/**
	 * The initial -1 is overwritten on every getRspTotal call.
	 */
	private int rspTotal = -1;

	public long getAnsweredTimeStamp() {
		return answeredTimeStamp;
	}

	public void setAnsweredTimeStamp(long answeredTimeStamp) {
		this.answeredTimeStamp = answeredTimeStamp;
	}

	public List<PollAnswerInfo> getAnswers() {
		return answers;
	}

	public void setAnswers(List<PollAnswerInfo> answers) {
		this.answers = answers;
	}

	public String getPollId() {
		return pollId;
	}

	public void setPollId(String pollId) {
		this.pollId = pollId;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public long getCloseUtc() {
		return closeUtc;
	}

	public void setCloseUtc(long closeUtc) {
		this.closeUtc = closeUtc;
	}

	public boolean isLocationRequired() {
		return locationRequired;
	}

	public void setLocationRequired(boolean locationRequired) {
		this.locationRequired = locationRequired;
	}

	public String getInfoText() {
		return infoText;
	}

	public void setInfoText(String infoText) {
		this.infoText = infoText;
	}

	public String getInfoUrl() {
		return infoUrl;
	}

	public void setInfoUrl(String infoUrl) {
		this.infoUrl = infoUrl;
	}
	
	public int getRspTotal() {
		// Recomputed on each call from the answers, which must be set first. For example, answers
		// with counts 3, 5 and -2 give 3 + 5 + 0 = 8, because each answer clamps negatives.
		rspTotal = 0;
		for (PollAnswerInfo pa : answers){
			rspTotal += pa.getRspTotal();
		}
		return rspTotal;
	}
	
	public boolean isClosed(){
		// closeUtc is in seconds, so it is scaled to milliseconds before comparing. An unset
		// closeUtc of 0 always counts as closed.
		return closeUtc * 1000 < ServiceUtils.getCurrentTimeMs();
	}
	
	@Override
	public String toString(){
			return text;
	}
}
