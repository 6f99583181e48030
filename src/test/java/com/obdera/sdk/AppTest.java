/*
 * Base for the Robolectric tests. Before each test it registers two cameras, grants the camera
 * permission and builds MainActivity through resume. It then offers helpers that drive the page
 * bridge, fire web view client events, and read back the scripts sent to the page, the engine and
 * the open camera. Subclasses add their own shadows on top of RecordingWebView.
 */
package com.obdera.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Camera;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.obdera.gcreaderandroid.MainActivity;
import com.obdera.sdk.gcip.GCIPAndroid;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** Starts the app as its launcher would, with a back camera (0) and a front one (1), and plays the page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.RecordingWebView.class)
public abstract class AppTest {

    /** Keeps every script the app sends the page, not only the last. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Static, so it outlives each activity; startApp clears it before every test.
         */
        static final List<String> scripts = new ArrayList<>();
        static boolean debuggingEnabled;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean enabled) {
            // Holds the last value the app passed, and is not reset between tests.
            debuggingEnabled = enabled;
        }

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            // Passing the call on keeps the shadow's own handling of the script as well.
            super.evaluateJavascript(script, callback);
        }
    }

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected GCCameraView cameraView;
    protected GCWebView webView;

    @Before
    public void startApp() {
        RecordingWebView.scripts.clear();
        // The cameras and the permission must be in place before the activity is built, since
        // setup runs onCreate through onResume at once.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        startActivity();
    }

    protected void startActivity() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The tests depend on the content view holding the camera view first and the web view
        // second.
        cameraView = (GCCameraView) content.getChildAt(0);
        webView = (GCWebView) content.getChildAt(1);
    }

    protected static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    protected GCWebView.JsInterface page() {
        return (GCWebView.JsInterface) shadowOf(webView).getJavascriptInterface("JsInterface");
    }

    protected void command(String... params) {
        // The call runs on the test thread; idling the main looper then runs whatever it posted,
        // so its effects are visible on return.
        page().command(params);
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void pageFinished() {
        shadowOf(webView).getWebViewClient().onPageFinished(webView, webView.getUrl());
    }

    protected List<String> scripts() {
        return RecordingWebView.scripts;
    }

    protected String lastScript() {
        // Null when nothing has been sent to the page yet.
        return scripts().isEmpty() ? null : scripts().get(scripts().size() - 1);
    }

    protected GCIPAndroid engine() {
        // Private fields are read by name, so renaming gcip or mCamera breaks these helpers.
        // camera() is null while the camera is released.
        return ReflectionHelpers.getField(webView, "gcip");
    }

    protected Camera camera() {
        return ReflectionHelpers.getField(cameraView, "mCamera");
    }
}
