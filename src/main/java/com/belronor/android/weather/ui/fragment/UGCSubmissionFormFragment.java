/*
 * Builds the form from the UGC settings, previews the media named in the arguments, and on submit
 * hands the field values and the media to an AsyncTask that streams one multipart POST. The submit
 * button is enabled only while the terms box is checked. A result from the terms screen sets a
 * flag that checks the box at the next onStart. A progress dialog covers the upload.
 * onUploadFinished runs on the main thread, clears the task, closes the dialog and shows a toast
 * for the outcome; after a successful send it leaves the form.
 */
package com.belronor.android.weather.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.belronor.android.framework.settings.UGCSettings;
import com.belronor.android.framework.settings.helpers.WxAppConfigInfo;
import com.belronor.android.framework.ui.utils.WxAppResourceUtils;
import com.belronor.android.weather.R;
import com.belronor.android.weather.ui.MapAppFragment;
import com.belronor.android.weather.ui.WeatherApp;
import com.belronor.android.weather.utils.IApplicationScreenDetails;
import com.belronor.android.weather.utils.WxAppUtilStatics;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The upload form for a photo or video. The media comes in the arguments (ARG_MEDIA_URI,
 * ARG_CONTENT_TYPE: 1 photo, 2 video). The form shows one text field per TEXT field of the
 * config's POSTKeyMapping, prefilled with its POSTDefaultValues entry, and posts them with the
 * media (under the FILE field's key) as multipart/form-data to the configured upload URL. Default
 * values without a form field are posted under their own name. Sending needs the terms of service
 * accepted, here or on the terms screen (1005).
 */
public class UGCSubmissionFormFragment extends MapAppFragment {

    private static final String TAG = UGCSubmissionFormFragment.class.getSimpleName();

    /** Argument: the Uri of the photo or video. */
    public static final String ARG_MEDIA_URI = "ugc_media_uri";
    /** Argument: 1 for a photo, 2 for a video. */
    public static final String ARG_CONTENT_TYPE = "ugc_content_type";

    /**
     * Dialog id passed to dialogHelper and built in createDialog.
     */
    private static final int DIALOG_UPLOADING = 1;

    /**
     * Outcomes of UploadTask.doInBackground; onUploadFinished turns each into a toast, and any
     * value other than the first two counts as a failure.
     */
    private static final int RESULT_SENT = 0;
    private static final int RESULT_TOO_LARGE = 1;
    private static final int RESULT_FAILED = 2;

    /** Longest side of the photo preview, in pixels. */
    private static final int PREVIEW_SIZE = 256;

    /**
     * Keyed by the POSTKeyMapping entry name, not by its post key; filled in initFields and read
     * in submit, in mapping order.
     */
    private final Map<String, EditText> textFields = new LinkedHashMap<String, EditText>();

    private ImageView preview;
    private CheckBox termsAccepted;
    private View submitButton;

    private Uri mediaUri;
    private int contentType;

    /**
     * Non-null while an upload runs; submit refuses to start another, and onUploadFinished or
     * onDestroy clears it.
     */
    private UploadTask uploadTask;

    /**
     * Set when the terms screen reports that the terms were accepted; the form is away (detached,
     * without its views) while that screen shows, so the box is checked when it starts again.
     */
    private boolean termsAcceptedElsewhere;

    @Override
    protected int getLayout() {
        return R.layout.fragment_ugc_form;
    }

    @Override
    protected void initializeContent(LayoutInflater inflater, View content) {
        super.initializeContent(inflater, content);
        // Must be set here, because onStart calls showPreview after the views exist.
        preview = (ImageView) content.findViewById(R.id.ugc_form_preview);
        initFields(inflater, (LinearLayout) content.findViewById(R.id.ugc_form_fields));

        submitButton = content.findViewById(R.id.ugc_form_submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        termsAccepted = (CheckBox) content.findViewById(R.id.ugc_form_terms_checkbox);
        termsAccepted.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking or unchecking the box is the only thing that changes whether the form
                // can be sent.
                submitButton.setEnabled(isChecked);
            }
        });
        // Brings the button into line with a box that starts out checked, since the listener fires
        // only on changes.
        submitButton.setEnabled(termsAccepted.isChecked());

        content.findViewById(R.id.ugc_form_terms_link).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 1005: terms of service screen
                componentsProvider.getNavigator().navigateTo(1005);
            }
        });
        content.findViewById(R.id.ugc_form_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel leaves the form without sending anything.
                componentsProvider.getNavigator().popBackStack();
            }
        });
    }

    /**
     * One EditText per TEXT field, labelled by the string "ugc_field_" + name when there is one.
     */
    private void initFields(LayoutInflater inflater, LinearLayout fieldsHolder) {
        UGCSettings ugcSettings = getUGCSettings();
        // Without settings the form shows no fields, and submit then refuses to send.
        if (ugcSettings == null) {
            return;
        }
        Map<String, String> defaults = ugcSettings.getPostDefaultValues();
        for (Map.Entry<String, UGCSettings.PostFormField> field : ugcSettings.getPostKeyMapping().entrySet()) {
            // FILE fields and any other non-TEXT type get no text field here.
            if (field.getValue().getType() != UGCSettings.PostFormField.Type.TEXT) {
                continue;
            }
            String name = field.getKey();
            EditText edit = (EditText) inflater.inflate(R.layout.ugc_form_field, fieldsHolder, false);
            String label = WxAppResourceUtils.getString("ugc_field_" + name, getActivity());
            // A missing string falls back to the raw field name as the hint.
            edit.setHint(label != null ? label : name);
            if (defaults.containsKey(name)) {
                // The default only prefills the field; submit posts whatever the user leaves in
                // it.
                edit.setText(defaults.get(name));
            }
            fieldsHolder.addView(edit);
            textFields.put(name, edit);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The fragment is reused and its views are made anew, so the media is read from the
        // arguments and previewed on every start.
        Uri uri = getArguments().getParcelable(ARG_MEDIA_URI);
        // -1 when absent, which is neither 1 nor 2, so showPreview shows the photo placeholder.
        int type = getArguments().getInt(ARG_CONTENT_TYPE, -1);
        // Without a Uri the earlier mediaUri stays, and submit refuses when there has never been
        // one.
        if (uri != null) {
            mediaUri = uri;
            contentType = type;
            showPreview();
        }
        if (termsAcceptedElsewhere) {
            termsAcceptedElsewhere = false;
            // Checking the box here runs its listener, which enables the submit button.
            termsAccepted.setChecked(true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (uploadTask != null) {
            // cancel(true) may interrupt the background thread; a cancelled AsyncTask does not
            // call onPostExecute, so onUploadFinished is not reached for it.
            uploadTask.cancel(true);
            uploadTask = null;
        }
    }

    /**
     * The terms screen returns RESULT_OK when the user accepted the terms.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // The views may not exist now, so only the flag is set and onStart applies it.
            termsAcceptedElsewhere = true;
        }
    }

    private void showPreview() {
        Bitmap bitmap = null;
        // Only photos are decoded; a video, or a photo that cannot be decoded, gets a placeholder
        // chosen by contentType.
        if (contentType == 1) {
            bitmap = decodePreview(mediaUri);
        }
        if (bitmap != null) {
            preview.setImageBitmap(bitmap);
        } else {
            preview.setImageResource(contentType == 2 ? R.drawable.video_thumbnail_placeholder
                    : R.drawable.ugc_photo_placeholder);
        }
    }

    /**
     * Decodes the photo scaled down to about PREVIEW_SIZE; null when it cannot be read.
     */
    private Bitmap decodePreview(Uri uri) {
        ContentResolver resolver = getActivity().getContentResolver();
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // The first pass reads only the size, without allocating pixels, so the sample size
            // can be chosen before the real decode.
            bounds.inJustDecodeBounds = true;
            InputStream in = resolver.openInputStream(uri);
            try {
                BitmapFactory.decodeStream(in, null, bounds);
            } finally {
                in.close();
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            // Doubles the sample size while the next halving still leaves the longest side at
            // least PREVIEW_SIZE. Example: a 3000×2000 photo gives 1500, 750 and 375 at sizes 2, 4
            // and 8; 3000/16 is 187, below 256, so inSampleSize stays 8 and the preview is about
            // 375×250. If the bounds could not be read, both sizes are -1 and the size stays 1.
            while (Math.max(bounds.outWidth, bounds.outHeight) / (options.inSampleSize * 2) >= PREVIEW_SIZE) {
                options.inSampleSize *= 2;
            }
            in = resolver.openInputStream(uri);
            try {
                // The first stream was used up by the bounds pass, so the Uri has been opened
                // again for this decode.
                return BitmapFactory.decodeStream(in, null, options);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // Also catches a FileNotFoundException from openInputStream, since it is an
            // IOException.
            if (WxAppConfigInfo.DEBUG) Log.w(TAG, "unable to read the photo " + uri, e);
            return null;
        }
    }

    private void submit() {
        UGCSettings ugcSettings = getUGCSettings();
        // A second tap while uploadTask is set gets the failure toast, so only one upload runs at
        // a time.
        if (ugcSettings == null || mediaUri == null || uploadTask != null) {
            Toast.makeText(getActivity(), R.string.ugc_upload_failed, Toast.LENGTH_LONG).show();
            return;
        }
        Map<String, String> values = new LinkedHashMap<String, String>();
        // Default values without a form field are posted under their own name.
        for (Map.Entry<String, String> d : ugcSettings.getPostDefaultValues().entrySet()) {
            // A name that is also in the mapping is posted from its form field instead, in the
            // loop below.
            if (!ugcSettings.getPostKeyMapping().containsKey(d.getKey())) {
                values.put(d.getKey(), d.getValue());
            }
        }
        String fileKey = null;
        // Every FILE entry overwrites fileKey, so with several FILE entries the last one in
        // mapping order wins.
        for (Map.Entry<String, UGCSettings.PostFormField> field : ugcSettings.getPostKeyMapping().entrySet()) {
            UGCSettings.PostFormField f = field.getValue();
            if (f.getType() == UGCSettings.PostFormField.Type.FILE) {
                fileKey = f.getKey();
            } else {
                EditText edit = textFields.get(field.getKey());
                // Posted under the field's post key, not its mapping name; a mapped field without
                // a text field is posted as an empty string. Example: a mapping "title" with post
                // key "t" posts the title field's text under "t".
                values.put(f.getKey(), edit == null ? "" : edit.getText().toString());
            }
        }
        // Without a FILE field the media has no part name, so nothing is sent.
        if (fileKey == null) {
            if (WxAppConfigInfo.DEBUG) Log.w(TAG, "submit: the config has no FILE field for the media");
            Toast.makeText(getActivity(), R.string.ugc_upload_failed, Toast.LENGTH_LONG).show();
            return;
        }
        ContentResolver resolver = getActivity().getContentResolver();
        String mimeType = resolver.getType(mediaUri);
        if (mimeType == null) {
            mimeType = contentType == 2 ? WxAppUtilStatics.VIDEO_MIME_TYPE : "image/*";
        }
        // Used only as the filename in the file part's header.
        String fileName = mediaUri.getLastPathSegment();
        if (fileName == null) {
            fileName = "media";
        }
        // Everything the upload needs is gathered here on the main thread, so the background
        // thread reads no views or settings.
        uploadTask = new UploadTask(resolver, ugcSettings.getUploadUrl(), ugcSettings.getFileSizeLimit(), values,
                fileKey, fileName, mimeType);
        // The dialog is shown before execute, so it is already up when onPostExecute dismisses it.
        dialogHelper.showDialog(DIALOG_UPLOADING);
        uploadTask.execute(mediaUri);
    }

    private void onUploadFinished(int result) {
        // Cleared first so the user can submit again after a failure or a file that is too large.
        uploadTask = null;
        dialogHelper.dismissDialog(DIALOG_UPLOADING);
        switch (result) {
            case RESULT_SENT:
                Toast.makeText(getActivity(), R.string.ugc_upload_completed, Toast.LENGTH_LONG).show();
                // Only a successful send leaves the form; other outcomes keep it with its values
                // for another try.
                componentsProvider.getNavigator().popBackStack();
                break;
            case RESULT_TOO_LARGE:
                Toast.makeText(getActivity(), R.string.ugc_file_too_large, Toast.LENGTH_LONG).show();
                break;
            default:
                Toast.makeText(getActivity(), R.string.ugc_upload_failed, Toast.LENGTH_LONG).show();
                break;
        }
    }

    private UGCSettings getUGCSettings() {
        // Read fresh on each call, from both initFields and submit.
        return ((WeatherApp) getActivity().getApplication()).getSettingsAccessor().getUGCSettings();
    }

    @Override
    protected IApplicationScreenDetails getScreenDetails() {
        return null;
    }

    @Override
    protected int getViewForBackground() {
        return R.id.background_holder;
    }

    @Override
    public Dialog createDialog(int id, Bundle args) {
        super.createDialog(id, args);
        Dialog dialog = null;
        switch (id) {
            case DIALOG_UPLOADING:
                ProgressDialog progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage(getString(R.string.ugc_uploading));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                dialog = progressDialog;
                break;
            default:
                if (WxAppConfigInfo.DEBUG) Log.w(TAG, "createDialog: unknown id  = " + id);
                break;
        }
        // Null for an unknown id.
        return dialog;
    }

    /**
     * Posts the form as multipart/form-data. The file size limit is in bytes; 0 means none.
     */
    private class UploadTask extends AsyncTask<Uri, Void, Integer> {

        private static final String LINE_END = "\r\n";

        private final ContentResolver resolver;
        private final String uploadUrl;
        /**
         * Limit in bytes from the settings; 0 or less turns both size checks off.
         */
        private final int fileSizeLimit;
        /**
         * Posted in the map's iteration order, one text part per entry.
         */
        private final Map<String, String> values;
        private final String fileKey;
        private final String fileName;
        private final String mimeType;

        UploadTask(ContentResolver resolver, String uploadUrl, int fileSizeLimit, Map<String, String> values,
                String fileKey, String fileName, String mimeType) {
            this.resolver = resolver;
            this.uploadUrl = uploadUrl;
            this.fileSizeLimit = fileSizeLimit;
            this.values = values;
            this.fileKey = fileKey;
            this.fileName = fileName;
            this.mimeType = mimeType;
        }

        @Override
        protected Integer doInBackground(Uri... uris) {
            Uri uri = uris[0];
            // An unknown length comes back as -1, which never exceeds the limit, so such media
            // goes on to the check made while streaming.
            if (fileSizeLimit > 0 && getMediaLength(uri) > fileSizeLimit) {
                return RESULT_TOO_LARGE;
            }
            // The timestamp makes it unlikely that the boundary appears inside a field value or
            // the media.
            String boundary = "----UGCFormBoundary" + System.currentTimeMillis();
            HttpURLConnection connection = null;
            InputStream media = null;
            try {
                media = resolver.openInputStream(uri);
                connection = (HttpURLConnection) new URL(uploadUrl).openConnection();
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                // 0 asks for the default chunk length, so the body is streamed instead of buffered
                // in memory to learn its length.
                connection.setChunkedStreamingMode(0);
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                OutputStream out = connection.getOutputStream();
                for (Map.Entry<String, String> value : values.entrySet()) {
                    // Each part is "--" plus the boundary, its headers, a blank line, then the
                    // value and CRLF. For example, field "t" with the value "Rain" writes the
                    // delimiter, a Content-Disposition header with name="t", the text/plain
                    // header, an empty line and "Rain".
                    write(out, "--" + boundary + LINE_END);
                    write(out, "Content-Disposition: form-data; name=\"" + value.getKey() + "\"" + LINE_END);
                    write(out, "Content-Type: text/plain; charset=UTF-8" + LINE_END + LINE_END);
                    write(out, (value.getValue() == null ? "" : value.getValue()) + LINE_END);
                }
                // The file part comes after all text parts, and its bytes follow its headers
                // unchanged.
                write(out, "--" + boundary + LINE_END);
                write(out, "Content-Disposition: form-data; name=\"" + fileKey + "\"; filename=\"" + fileName + "\""
                        + LINE_END);
                write(out, "Content-Type: " + mimeType + LINE_END + LINE_END);
                byte[] buffer = new byte[8192];
                long total = 0;
                int read;
                while ((read = media.read(buffer)) != -1) {
                    // total is a long, so it cannot overflow on large media even though the limit
                    // is an int.
                    total += read;
                    // The length may be unknown beforehand, so the limit is checked while copying.
                    if (fileSizeLimit > 0 && total > fileSizeLimit) {
                        return RESULT_TOO_LARGE;
                    }
                    // Checked once per buffer, so a cancel from onDestroy stops the copy within
                    // one 8 KB read.
                    if (isCancelled()) {
                        return RESULT_FAILED;
                    }
                    out.write(buffer, 0, read);
                }
                // The CRLF ends the file data, and the trailing "--" after the boundary marks the
                // last part.
                write(out, LINE_END + "--" + boundary + "--" + LINE_END);
                out.close();
                // Reading the response code completes the request and waits for the server's
                // answer.
                int status = connection.getResponseCode();
                if (WxAppConfigInfo.DEBUG) Log.d(TAG, "upload finished with HTTP " + status);
                // Example: 200 or 204 counts as sent; 413 or 500 counts as failed.
                return status >= 200 && status < 300 ? RESULT_SENT : RESULT_FAILED;
            } catch (IOException e) {
                if (WxAppConfigInfo.DEBUG) Log.e(TAG, "upload failed", e);
                return RESULT_FAILED;
            } finally {
                // Runs on every return path, including the too-large and cancelled returns in the
                // middle of the copy, so the stream and the connection are released.
                if (media != null) {
                    try {
                        media.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        private void write(OutputStream out, String text) throws IOException {
            // UTF-8 matches the charset declared for the text parts, so non-ASCII values are sent
            // as declared.
            out.write(text.getBytes("UTF-8"));
        }

        /**
         * The media length in bytes, or -1 when the provider does not tell it.
         */
        private long getMediaLength(Uri uri) {
            try {
                AssetFileDescriptor fd = resolver.openAssetFileDescriptor(uri, "r");
                if (fd == null) {
                    return -1;
                }
                // getLength gives AssetFileDescriptor.UNKNOWN_LENGTH, which is -1, when the
                // provider does not know the size.
                long length = fd.getLength();
                fd.close();
                return length;
            } catch (FileNotFoundException e) {
                return -1;
            } catch (IOException e) {
                return -1;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Runs on the main thread, where the fragment's dialog and toasts can be used.
            onUploadFinished(result);
        }
    }
}
