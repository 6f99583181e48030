/*
 * Checks the app's start-up and lifecycle through MainActivity: the page URL and the hidden views
 * before load, and the camera permission request. It also covers the progress dialog and start-up
 * scripts on load, the error dialog on a failed load, and back navigation. Finally, pause and
 * resume must close and reopen the camera and switch the engine's readiness.
 */
package com.obdera.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.TextView;

import com.obdera.gcreaderandroid.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.util.Base64;
import java.util.Scanner;

public class MainActivityTest extends AppTest {

    @Test
    public void startsTheWebAppOverTheCameraView() {
        assertEquals(activity.getString(R.string.app_url), shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.INVISIBLE, webView.getVisibility());
        assertEquals(View.INVISIBLE, cameraView.getVisibility());
        assertTrue(shadowOf(webView).getJavascriptInterface("JsInterface") instanceof GCWebView.JsInterface);
        // File URLs may reach neither other files nor other origins, and web contents debugging
        // stays off.
        assertFalse(webView.getSettings().getAllowFileAccessFromFileURLs());
        assertFalse(webView.getSettings().getAllowUniversalAccessFromFileURLs());
        assertFalse(RecordingWebView.debuggingEnabled);
    }

    @Test
    public void asksForTheCameraWhenNotHeld() {
        // Denying and rebuilding the activity exercises the request branch in onCreate.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        startActivity();
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void pageLoadShowsProgressThenStartsThePage() throws Exception {
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 40);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());

        pageFinished();

        InputStream script = activity.getResources().openRawResource(R.raw.mobile);
        // The "\\A" delimiter makes Scanner return the whole raw resource as one token, which must
        // be the first script sent.
        assertEquals(new Scanner(script).useDelimiter("\\A").next(), scripts().get(0));
        String startup = lastScript();
        // The first quoted argument of startup is extracted; base64-decoded, it must be 32
        // lowercase hex characters.
        String challenge = startup.replaceAll(".*startup\\('([^']*)'.*", "$1");
        assertTrue(new String(Base64.getDecoder().decode(challenge)).matches("[0-9a-f]{32}"));
        // The camera list is what getCameraList gives for the two cameras added in startApp,
        // followed by 0.
        assertTrue(startup.endsWith(", [\"Back Camera 0\",\"Front Camera 1\"]), 0)"));
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertFalse(progress.isShowing());
    }

    @Test
    public void loadErrorHidesThePageAndTellsTheUser() {
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "offline", webView.getUrl());
        // The page still reports finished after the error, yet it must stay hidden.
        pageFinished();

        assertEquals(View.INVISIBLE, webView.getVisibility());
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().startsWith("The ScanDesk app failed to load"));
    }

    @Test
    public void backGoesBackInThePageThenLeaves() {
        shadowOf(webView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        // With history left, back moves the page and the activity stays open.
        assertFalse(activity.isFinishing());

        shadowOf(webView).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pauseAndResumeReachTheCameraAndTheEngine() {
        // The engine reports ready only once unlocked, so without this, resume could not be told
        // apart from pause.
        engine().unlockForTests();
        command("show");
        command("startScanning");

        controller.pause();
        assertTrue(shadowOf(webView).wasOnPauseCalled());
        assertNull(camera());
        // Pausing releases the camera, leaving the view's field null, and the engine stops
        // reporting ready.
        assertFalse(engine().isReadyToScan());

        controller.resume();
        assertTrue(shadowOf(webView).wasOnResumeCalled());
        assertNotNull(camera());
        assertTrue(engine().isReadyToScan());
    }
}
