/*
 * Takes the photo tab of the main activity through picking a gallery photo, filling the form built
 * from the config, accepting the terms and posting, with the multipart body read back from the
 * StandInRule. openFormWithPhoto brings each form test to the same start: the activity at screen
 * 11 with the chooser's result already delivered. The storage test instead changes Robolectric's
 * external storage state and signals the change with a broadcast.
 */
package com.belronor.android.weather.ui.fragment;

import static com.belronor.android.weather.testutil.Master.navigate;
import static com.belronor.android.weather.testutil.Master.waitUntil;
import static com.belronor.android.weather.ui.fragment.ScreenTestSupport.startWithReport;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.belronor.android.weather.R;
import com.belronor.android.weather.testutil.StandInRule;
import com.belronor.android.weather.ui.MasterActivity;

/**
 * Sending a photo to the station: the chooser, the form the shipped config describes, its upload
 * to the stand-in, the terms of service and the screen shown while there is no storage.
 */
@RunWith(RobolectricTestRunner.class)
public class UGCScreensTest {

    @Rule
    public StandInRule standIn = new StandInRule();

    /** Opens the photo tab, chooses "Choose a photo" and answers the chooser with a gallery photo. */
    private MasterActivity openFormWithPhoto() throws Exception {
        MasterActivity activity = startWithReport(standIn, "");
        // Screen 11 is the UGC fragment in MasterNavigationTest's mapping.
        navigate(activity, 11);
        activity.findViewById(R.id.ugc_pick_photo_button).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        // The pick button must start a GET_CONTENT chooser for any image type, for a result.
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.getAction());
        assertEquals("image/*", chooser.intent.getType());
        Uri photo = Uri.parse("content://gallery/images/42");
        // The content resolver serves these bytes for the photo's Uri, so reading the photo yields
        // PHOTO-BYTES, which the upload test then looks for in the posted body.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(photo,
                () -> new ByteArrayInputStream("PHOTO-BYTES".getBytes(StandardCharsets.US_ASCII)));
        // The chooser's answer carries the Uri as its data; idling afterwards lets the form
        // appear.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(photo));
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void photoFormIsPostedToTheStandIn() throws Exception {
        MasterActivity activity = openFormWithPhoto();

        LinearLayout fields = (LinearLayout) activity.findViewById(R.id.ugc_form_fields);
        // The TEXT fields of the config's POSTKeyMapping, in order: name, email, title, description.
        assertEquals(4, fields.getChildCount());
        ((EditText) fields.getChildAt(0)).setText("Ann");
        ((EditText) fields.getChildAt(2)).setText("Hail on Main Street");
        View send = activity.findViewById(R.id.ugc_form_submit);
        // Sending stays disabled until the terms checkbox is ticked, even with fields filled.
        assertFalse(send.isEnabled());
        activity.findViewById(R.id.ugc_form_terms_checkbox).performClick();
        assertTrue(send.isEnabled());
        send.performClick();

        // The thank-you toast marks the end of the upload, so the posted body is read only after
        // it appears.
        waitUntil("the upload", () -> "Thank you! Your media was sent.".equals(ShadowToast.getTextOfLatestToast()));
        String posted = standIn.posted("/ugc/upload", 1);
        // Each text field goes as its own part: the name, a text/plain UTF-8 Content-Type, a blank
        // line and the value, with CRLF line ends. The station part holds local though nothing was
        // typed for it.
        assertTrue(posted, posted.contains("name=\"station\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\nlocal\r\n"));
        assertTrue(posted, posted.contains("name=\"name\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\nAnn\r\n"));
        assertTrue(posted, posted.contains("name=\"title\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\nHail on Main Street\r\n"));
        // An empty field is sent empty.
        assertTrue(posted, posted.contains("name=\"email\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n\r\n"));
        assertTrue(posted, posted.contains("name=\"media\"; filename=\"42\"\r\nContent-Type: image/"));
        // The photo bytes are sent as read, between the blank line after the part headers and the
        // CRLF that ends the part.
        assertTrue(posted, posted.contains("\r\n\r\nPHOTO-BYTES\r\n"));
        // Back on the photo tab.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ugc_pick_photo_button).getVisibility());
    }

    @Test
    public void acceptingTheTermsOfServiceEnablesSending() throws Exception {
        MasterActivity activity = openFormWithPhoto();
        ((EditText) ((LinearLayout) activity.findViewById(R.id.ugc_form_fields)).getChildAt(0)).setText("Ann");

        activity.findViewById(R.id.ugc_form_terms_link).performClick();
        ShadowLooper.idleMainLooper();
        WebView terms = (WebView) activity.findViewById(R.id.ugc_terms_view);
        assertEquals("http://localhost:8765/ugc/terms.html", shadowOf(terms).getLastLoadedUrl());

        activity.findViewById(R.id.ugc_terms_accept).performClick();
        ShadowLooper.idleMainLooper();
        // Accepting in the terms view ticks the form's checkbox, which enables sending just as a
        // manual tick does.
        assertTrue(((CheckBox) activity.findViewById(R.id.ugc_form_terms_checkbox)).isChecked());
        assertTrue(activity.findViewById(R.id.ugc_form_submit).isEnabled());
        // What was typed before the terms is still there.
        LinearLayout fields = (LinearLayout) activity.findViewById(R.id.ugc_form_fields);
        assertEquals("Ann", ((EditText) fields.getChildAt(0)).getText().toString());
    }

    @Test
    public void withoutStorageThePhotoTabSaysSoUntilItIsMounted() throws Exception {
        // The state is set before the activity starts, so the photo tab finds no storage when
        // first shown.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        MasterActivity activity = startWithReport(standIn, "");

        navigate(activity, 11);
        View panel = activity.findViewById(R.id.ugc_external_storage_unavailable_panel);
        assertEquals(View.VISIBLE, panel.getVisibility());

        // The state changes before the mounted broadcast goes out, so anything that reads it on
        // receipt already sees mounted storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///sdcard")));
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, panel.getVisibility());
    }
}
