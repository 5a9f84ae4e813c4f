/*
 * Holds one poll answer's id, text and response count; a negative count reads back as 0.
 */
package com.belronor.android.framework.wxdata.polls;

public class PollAnswerInfo {
	private String txt;
	private String answerId;
	private int rspTotal;
	
	public String getAnswerId() {
		return answerId;
	}
	
	public void setAnswerId(String anId) {
		this.answerId = anId;
	}
	
	public String getTxt() {
		return txt;
	}
	
	public void setTxt(String txt) {
		this.txt = txt;
	}

	public int getRspTotal() {
		return rspTotal < 0 ? 0 : rspTotal;
	}

	public void setRspTotal(int rspTotal) {
		this.rspTotal = rspTotal;
	}
	
	@Override
	public String toString(){
			// May return null when no text was set.
			return txt;
	}
}
