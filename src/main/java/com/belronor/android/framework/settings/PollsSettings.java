/*
 * Plain holder for the poll endpoints, the refresh interval and the notification default, each
 * filled by its setter. Each field stays null or false until it is set.
 */
package com.belronor.android.framework.settings;

/**
 * The polls (surveys) of the config (SurveySettings).
 */
public class PollsSettings {

    private String getPollsUrl;
    private String answerPollsUrl;
    /**
     * Null until setPolling runs, since nothing here supplies a default interval.
     */
    private Polling polling;
    private boolean pollsNotificationEnabled;

    /**
     * The doubled prefix comes from this being the getter of the field named getPollsUrl.
     */
    public String getGetPollsUrl() {
        return getPollsUrl;
    }

    public void setGetPollsUrl(String getPollsUrl) {
        this.getPollsUrl = getPollsUrl;
    }

    public String getAnswerPollsUrl() {
        return answerPollsUrl;
    }

    public void setAnswerPollsUrl(String answerPollsUrl) {
        this.answerPollsUrl = answerPollsUrl;
    }

    public Polling getPolling() {
        return polling;
    }

    public void setPolling(Polling polling) {
        this.polling = polling;
    }

    /**
     * The configured default of the user's poll notification switch.
     */
    public boolean isPollsNotificationEnabled() {
        return pollsNotificationEnabled;
    }

    public void setPollsNotificationEnabled(boolean pollsNotificationEnabled) {
        this.pollsNotificationEnabled = pollsNotificationEnabled;
    }
}
