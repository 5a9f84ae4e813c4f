/*
 * Posts a poll answer as a URL-encoded form on an AsyncTask and reports the outcome to the given
 * handler as a message what-value. submit does the blocking work on the background thread and
 * returns true only for a 2xx reply. Every failure, whether a missing URL or an I/O error, returns
 * false. encodeForm builds the body before any connection opens.
 */
package com.belronor.android.framework.wxdata.controller.polls;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;

import com.belronor.android.framework.settings.PollsSettings;
import com.belronor.android.framework.settings.helpers.WxAppConfigInfo;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/**
 * Sends a poll answer to the answer URL of the poll settings as an HTTP form POST, in the
 * background. The handler then gets message 0 when the server took the answer (2xx reply), or 1
 * when it did not.
 */
public class PollAnswerSubmissionController {

	private static final String TAG = PollAnswerSubmissionController.class.getSimpleName();

	/**
	 * These are the message what-values the handler reads; the class sends no other message.
	 */
	private static final int SUBMIT_SUCCEEDED = 0;
	private static final int SUBMIT_FAILED = 1;

	private final PollsSettings settings;
	private final Handler handler;

	public PollAnswerSubmissionController(PollsSettings settings, Handler handler) {
		this.settings = settings;
		this.handler = handler;
	}

	/**
	 * @param params the form fields, in order; a null value is sent empty
	 */
	public void submitPollAnswerOnAsyncTask(final List<Pair<String, String>> params) {
		// AsyncTask runs doInBackground on a worker thread and onPostExecute on the main thread,
		// so this method has to be called from the main thread.
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... v) {
				return submit(params);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				// submit returns a primitive, so result is never null here.
				handler.sendEmptyMessage(result ? SUBMIT_SUCCEEDED : SUBMIT_FAILED);
			}
		}.execute();
	}

	private boolean submit(List<Pair<String, String>> params) {
		// With no settings or an empty URL, no connection is opened and the answer counts as
		// failed.
		String url = settings == null ? null : settings.getAnswerPollsUrl();
		if (url == null || "".equals(url)) {
			Log.e(TAG, "No poll answer URL configured");
			return false;
		}
		HttpURLConnection connection = null;
		try {
			// The body is encoded before the connection opens, so an encoding failure, which is an
			// IOException, leaves connection null for the finally block.
			byte[] body = encodeForm(params).getBytes("UTF-8");
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded; charset=UTF-8");
			// Sends a Content-Length of the exact body size and streams the body without buffering
			// the whole request.
			connection.setFixedLengthStreamingMode(body.length);
			OutputStream out = connection.getOutputStream();
			try {
				out.write(body);
			} finally {
				out.close();
			}
			int code = connection.getResponseCode();
			if (WxAppConfigInfo.DEBUG) Log.d(TAG, "Poll answer submitted to " + url + ", response " + code);
			// For example, 204 succeeds while 404 or 500 fail.
			return code >= 200 && code < 300;
		} catch (IOException e) {
			Log.e(TAG, "Failed to submit the poll answer", e);
			return false;
		} finally {
			// Runs on every path, including failures after the connection opened.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static String encodeForm(List<Pair<String, String>> params) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (Pair<String, String> p : params) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			// URLEncoder turns spaces into +, so [("q", "a b"), ("r", null)] gives "q=a+b&r="; an
			// empty list gives an empty body.
			sb.append(URLEncoder.encode(p.first, "UTF-8")).append('=');
			if (p.second != null) {
				sb.append(URLEncoder.encode(p.second, "UTF-8"));
			}
		}
		return sb.toString();
	}
}
