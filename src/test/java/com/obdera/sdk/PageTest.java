/*
 * Drives each call the page can make into the app, through the JsInterface bridge and the web
 * view's clients, and checks the Android effect. These effects are log lines, sound, vibration,
 * files written to Downloads, started activities and DownloadManager requests. The tests also
 * cover the file chooser's round trip and the answers given to the page's camera permission
 * requests. A shadow for FileChooserParams.parseResult and two small subclasses supply the chooser
 * and permission types these tests need.
 */
package com.obdera.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;
import android.util.Base64;
import android.util.Pair;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import com.obdera.gcreaderandroid.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Config(shadows = PageTest.FileChooserResult.class)
public class PageTest extends AppTest {

    /** The host has no WebView provider to read a chooser's result: this reads its one uri. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class FileChooserResult {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            // Any result other than OK, or one with no data uri, gives null, as if nothing was
            // chosen.
            if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) return null;
            return new Uri[]{data.getData()};
        }
    }

    private static class CameraRequest extends PermissionRequest {
        /**
         * Every grant and deny is appended, so a test sees both the order and the count of
         * answers.
         */
        final List<String> answers = new ArrayList<>();
        /**
         * The origin and the single video capture resource describe a page asking for the camera.
         */
        public Uri getOrigin() { return Uri.parse("https://app.scandesk.example/"); }
        public String[] getResources() { return new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE}; }
        public void grant(String[] resources) { answers.add("granted"); }
        public void deny() { answers.add("denied"); }
    }

    private static class FileInput extends WebChromeClient.FileChooserParams {
        public int getMode() { return MODE_OPEN; }
        public String[] getAcceptTypes() { return new String[]{"*/*"}; }
        public boolean isCaptureEnabled() { return false; }
        public CharSequence getTitle() { return null; }
        public String getFilenameHint() { return null; }
        /**
         * The chooser activity is started from this intent, which accepts any content type.
         */
        public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
    }

    private String toast(int id) {
        return activity.getString(id);
    }

    private DownloadManager.Request lastDownload() {
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // The shadow counts enqueued requests, so the count minus one indexes the latest.
        return shadowOf(manager).getRequest(shadowOf(manager).getRequestCount() - 1);
    }

    @Test
    public void printLogAndConsoleMessagesGoToTheLog() {
        page().printLog("from the page");
        shadowOf(webView).getWebChromeClient().onConsoleMessage(
                new ConsoleMessage("console line", "app.js", 7, ConsoleMessage.MessageLevel.LOG));

        // Both lines go to the GCWebView tag in order. A console message is written as its text, "
        // #", the line number, " --" and the source.
        assertEquals("from the page", ShadowLog.getLogsForTag("GCWebView").get(0).msg);
        assertEquals("console line #7 --app.js", ShadowLog.getLogsForTag("GCWebView").get(1).msg);
    }

    @Test
    public void playAudioPlaysTheBlip() {
        List<MediaPlayer> players = new ArrayList<>();
        // The info provider gives every source a 100 ms length with no prepare delay, which
        // ShadowMediaPlayer needs before a player can prepare and start. The create listener
        // captures the player the app makes.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        page().playAudio();
        assertTrue(players.get(0).isPlaying());
    }

    @Test
    public void vibrateForTheGivenTimeOrHalfASecond() {
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        page().vibrate(120);
        assertEquals(120, shadowOf(vibrator).getMilliseconds());
        // Zero is taken as no length, and the vibration lasts the default 500 ms instead.
        page().vibrate(0);
        assertEquals(500, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void downloadBase64WritesIntoDownloadsWithoutOverwriting() throws Exception {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The public Downloads folder is created first so that the files can be written.
        downloads.mkdirs();
        String data = Base64.encodeToString("form data".getBytes(), Base64.DEFAULT);
        page().downloadBase64(data, "form.csv", "text/csv");
        // A taken name gets " (n)" before its extension, counting up from 1. The second write is
        // form (1).csv and the third form (2).csv, while the first keeps its content.
        page().downloadBase64(data, "form.csv", "text/csv");
        page().downloadBase64(data, "form.csv", "text/csv");

        assertEquals("form data", new String(Files.readAllBytes(new File(downloads, "form.csv").toPath())));
        assertTrue(new File(downloads, "form (1).csv").exists());
        assertTrue(new File(downloads, "form (2).csv").exists());
        // A name without an extension gets the suffix at its end, here form (1).
        page().downloadBase64(data, "form", "text/plain");
        page().downloadBase64(data, "form", "text/plain");
        assertTrue(new File(downloads, "form (1)").exists());
        assertEquals(toast(R.string.download_finished), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadBase64RefusesANameThatLeavesDownloads() {
        // A name climbing out with "../" must write nothing beside Downloads, and shows the base64
        // error toast instead.
        page().downloadBase64(Base64.encodeToString(new byte[]{1}, Base64.DEFAULT), "../escaped.bin", null);
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        assertFalse(new File(downloads.getParentFile(), "escaped.bin").exists());
        assertEquals(toast(R.string.error_download_base64), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void openShowsTheReport() {
        command("open", "https://app.scandesk.example/report/1");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReportActivity.class.getName(), started.getComponent().getClassName());

        // The report activity is built from the very intent the app started, so the page it shows
        // comes from that intent's URL extra.
        ReportActivity report = Robolectric.buildActivity(ReportActivity.class, started).setup().get();
        WebView reportView = (WebView) ((ViewGroup) report.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://app.scandesk.example/report/1", shadowOf(reportView).getLastLoadedUrl());
    }

    @Test
    public void browseOpensTheUrlInABrowser() {
        command("browse", "https://scandesk.example/help");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://scandesk.example/help", started.getDataString());
    }

    @Test
    public void downloadGoesToTheDownloadManagerAndTellsWhenDone() {
        command("download", "https://scandesk.example/files/report.pdf");
        DownloadManager.Request request = lastDownload();
        assertEquals("report.pdf", shadowOf(request).getTitle());
        // The request carries a cookie header, and its title is the last path segment of the URL.
        assertEquals("cookie", shadowOf(request).getRequestHeaders().get(0).first);

        // The completion broadcast reaches the app's receiver once the looper runs, and shows the
        // toast.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Download Complete", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reviewOpensTheStorePage() {
        // A bare package name becomes a market details link; a full URL is opened as it is.
        command("review", "com.obdera.gcreaderandroid");
        assertEquals("market://details?id=com.obdera.gcreaderandroid", shadowOf(activity).getNextStartedActivity().getDataString());

        command("review", "https://scandesk.example/review");
        assertEquals("https://scandesk.example/review", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void reviewWithoutAStoreAppOpensTheWebUrl() {
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://scandesk.example/app"));
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, browser);
        // With activity checks on, only intents with a registered resolver can start. Only the
        // browser resolves the web URL, so the market link fails and the third argument is used.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        command("review", "com.obdera.gcreaderandroid", "https://scandesk.example/app");
        assertEquals("https://scandesk.example/app", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    @SuppressWarnings("removal")
    public void exitFinishesAndEndsTheProcess() {
        SecurityManager before = System.getSecurityManager();
        // System.exit is turned into a SecurityException carrying its status, so the test survives
        // the exit call. checkPermission is emptied so that everything else, including restoring
        // the old manager, is allowed.
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission permission) {}
            public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            SecurityException exit = assertThrows(SecurityException.class, () -> command("exit"));
            // The status is 0, and since the exit throws, the activity must have been finished
            // before it.
            assertEquals("exit 0", exit.getMessage());
        } finally {
            System.setSecurityManager(before);
        }
        assertTrue(activity.isFinishing());
    }

    @Test
    public void downloadLinksAndFormLinksGoToTheDownloadManager() {
        // The listener takes the file name from the content disposition and passes the user agent
        // on as a request header.
        shadowOf(webView).getDownloadListener().onDownloadStart("https://scandesk.example/f/data.zip",
                "agent", "attachment; filename=data.zip", "application/zip", 10);
        assertEquals("data.zip", shadowOf(lastDownload()).getTitle());
        assertTrue(shadowOf(lastDownload()).getRequestHeaders().contains(new Pair<>("User-Agent", "agent")));

        // True means the app takes the link itself and enqueues it as a download; false leaves the
        // plain page to the web view.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://forms.scandesk.example/form7.pdf"));
        assertEquals("form7.pdf", shadowOf(lastDownload()).getTitle());
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://scandesk.example/"));
    }

    @Test
    public void aBlobDownloadIsRefused() {
        // A blob: URL ends with the blob error toast.
        shadowOf(webView).getDownloadListener().onDownloadStart("blob:https://scandesk.example/1", "agent", null, null, 0);
        assertEquals(toast(R.string.error_download_blob), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theChosenFileReachesThePage() {
        List<Uri[]> chosen = new ArrayList<>();
        ValueCallback<Uri[]> callback = chosen::add;
        // True tells the web view that the app will answer the callback later.
        assertTrue(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, new FileInput()));

        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The result travels back through MainActivity.onActivityResult to the web view, which
        // hands the one parsed uri to the page's callback.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://files/1")));
        assertEquals("[content://files/1]", Arrays.toString(chosen.get(0)));
    }

    @Test
    public void noFileChooserIsReported() {
        // No activity resolves the chooser intent here, so onShowFileChooser must return false and
        // show a toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertFalse(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, uris -> {}, new FileInput()));
        assertEquals("Cannot open file chooser", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void thePageGetsTheCameraWhenTheAppHoldsIt() {
        CameraRequest request = new CameraRequest();
        shadowOf(webView).getWebChromeClient().onPermissionRequest(request);
        // The app already holds the camera, so the request is granted at once with no dialog.
        assertEquals(Arrays.asList("granted"), request.answers);
    }

    @Test
    public void otherwiseTheUserAllowsOrDenies() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        CameraRequest request = new CameraRequest();
        shadowOf(webView).getWebChromeClient().onPermissionRequest(request);
        // Without the app's permission, nothing is answered until the user picks in the dialog.
        assertTrue(request.answers.isEmpty());

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("denied"), request.answers);

        // The same request is asked again, so the answers accumulate: deny first, then grant.
        shadowOf(webView).getWebChromeClient().onPermissionRequest(request);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("denied", "granted"), request.answers);
    }

    @Test
    public void aCancelledRequestIsDenied() {
        // A cancelled request gives the denied toast.
        shadowOf(webView).getWebChromeClient().onPermissionRequestCanceled(new CameraRequest());
        assertEquals("Permission Denied", ShadowToast.getTextOfLatestToast());
    }
}
