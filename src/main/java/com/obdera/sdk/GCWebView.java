/*
 * Hosts a web app on top of a live camera preview and links it to a native image scanner. The
 * constructor builds a progress dialog, the camera view and the web settings, then loads the URL.
 * It stacks the camera view under this transparent web view in the activity. On each finished
 * page, the bundled "mobile" script is injected, and the page's startup function receives the
 * scanner challenge and the camera list. setCallback then routes preview frames through
 * getGrayscale into gcip, and scan results come back to the page through processScan. The page
 * drives the native side with JsInterface.command, which doCommands runs on the UI thread.
 * Downloads go either to DownloadManager or to a Base64 file written into the public Downloads
 * folder.
 */
package com.obdera.sdk;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;

import com.obdera.gcreaderandroid.R;
import com.obdera.sdk.gcip.GCIPAndroid;
import com.obdera.sdk.gcip.ScanCallbackListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;

/**
 * The host activity must implement OnErrorListener, or the constructor throws. It is also expected
 * to forward onResume, onPause, onPostResume, back presses and file-chooser results to the
 * matching public methods here.
 */
public class GCWebView extends WebView {
    private static final String TAG = GCWebView.class.getSimpleName();

    /**
     * Store URI prefixes; openOnMarket appends a package name to each and tries them in the order
     * listed.
     */
    public static final String MARKET_AMAZON_URL = "amzn://apps/android?p=";
    public static final String MARKET_GOOGLE_URL = "market://details?id=";
    public static final String WEB_GOOGLE_URL = "http://play.google.com/store/apps/details?id=";

    private String GCSDK_VERSION = "3.0.0";

    /**
     * Created in the constructor. Page-finish handling and the preview callback dereference it
     * without a null check.
     */
    private GCIPAndroid gcip = null;
    /**
     * Alias for this view; every script call and setting goes through it.
     */
    private WebView mWebView = this;
    private Activity mParentActivity;
    private ProgressDialog mProgressDialog = null;
    private GCCameraView mCameraView;
    private OnErrorListener mOnError;
    /**
     * Refilled from GCCameraView.getCameraList on every finished page. The setCamera command looks
     * names up in it, so camera selection depends on a page having finished loading.
     */
    private String[] mCameraList = null;
    /**
     * True between onResume and onPause; the loading dialog is only driven while it is set.
     */
    private boolean mAppRunning = false;

    /**
     * Set by highResForMilliseconds and cleared by mHighResEndTask on the handler. Every preview
     * frame reads it to decide whether scaling is skipped.
     */
    private boolean mIsHighRes = false;
    private Handler mHighResHandler = new Handler();
    private Runnable mHighResEndTask = new Runnable() {
        @Override
        public void run() {
            mIsHighRes = false;
        }
    };

    private final int LOW_IMG_WIDTH = 960;
    private final int LOW_IMG_HEIGHT = 540;

    /**
     * Caps the pixel count in calculateRatio at 1920 × 1080 = 2,073,600 pixels, regardless of the
     * frame's aspect ratio.
     */
    private final int MAX_IMG_WIDTH = 1920;
    private final int MAX_IMG_HEIGHT = 1080;

    /**
     * The last raw preview frame and its size. getJpgImage treats the frame as NV21 and uses this
     * pair to build the JPEG sent to the page.
     */
    private byte[] mLastImage = null;
    private Size mLastImageSize = null;
    /**
     * Rotation of the last processed frame; getJpgImage uses it to turn the JPEG upright.
     */
    private int mRotation;
    /**
     * Reused buffer holding the scaled and rotated luminance plane. The same array is handed to
     * gcip and encoded by getGciImage, so its contents change with every processed frame.
     */
    private byte[] mGrayscaleImage = null;
    /**
     * Width and height last reported to the page through updateDimensions, already swapped for
     * 90/270 rotations. getImageWidth and getImageHeight read it back when the page asks for the
     * grayscale data.
     */
    Pair<Integer,Integer> mScaledSize = new Pair<Integer, Integer>(800,600);
    /**
     * Full preview size, swapped for the orientation, last reported through currentCameraInfo.
     */
    Pair<Integer,Integer> mMaxSize = new Pair<Integer, Integer>(800,600);
    /**
     * Keeps startScanning and stopScanning from starting or stopping the camera view and gcip
     * twice when the page repeats a command.
     */
    boolean mScannerRunning = false;

    /**
     * Registered under the global name JsInterface. WebView invokes these methods on its own
     * background thread, which is why command hands its work to doCommands and doCommands posts to
     * the UI thread.
     */
    class JsInterface {
        @JavascriptInterface
        public void printLog(String s) {
            Log.d(TAG, s);
        }

        @JavascriptInterface
        public void command(String[] params) {
            doCommands(params);
        }

        @JavascriptInterface
        public void playAudio() {
            try {
                // A new player is created for every call and released when it completes. create
                // returns null when the clip cannot be prepared, in which case nothing plays.
                MediaPlayer mp = MediaPlayer.create(mParentActivity, R.raw.blip);
                if(mp == null) return;
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer player) {
                        player.release();
                    }
                });
                mp.start();
            }catch (IllegalArgumentException e){
                e.printStackTrace();
            }catch (IllegalStateException e1){
                e1.printStackTrace();
            }

        }

        @JavascriptInterface
        public void vibrate(int ms) {
            // Zero means the page asked for the default length of 500 ms.
            if(ms == 0 ) ms = 500;
            Vibrator v = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
            // From API 26 the duration is wrapped in a one-shot VibrationEffect at default
            // amplitude.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                //deprecated in API 26
                v.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                v.vibrate(ms);
            }
        }

        @JavascriptInterface
        public void downloadBase64(String base64String, String filename, String mimeType)  {
            // Writes the decoded bytes into the public Downloads folder under a unique name; see
            // storeBase64String.
            storeBase64String(base64String, filename, mimeType);
        }
    }

    /**
     * Order matters. The camera view is added first and the web view second, so the page is drawn
     * above the preview. The transparent background set in setupWebView lets the preview show
     * through. The web view stays invisible until a page finishes without errors.
     */
    public GCWebView(Activity context, String url) {
        super(context);

        mParentActivity = context;
        try {
            mOnError = (OnErrorListener) context;
        }
        catch (ClassCastException e) {
            // Rethrown with a message naming the activity that lacks the listener.
            throw new ClassCastException(context.toString()
                    + " must implement OnErrorListener");
        }

        // The 0–100 range matches the progress values WebChromeClient reports.
        mProgressDialog = new ProgressDialog(context);
        mProgressDialog.setMessage("Loading");
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setCancelable(true);
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setMax(100);

        setupCamera();
        setupWebView();
        mWebView.loadUrl(url);
        mWebView.setVisibility(View.INVISIBLE);

        setupGCIP();
        context.addContentView(mCameraView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        context.addContentView(mWebView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public String getSDKVersion() {
        return GCSDK_VERSION;
    }

    /**
     * The activity must pass onActivityResult calls with this request code to
     * requestSelectFileCallback.
     */
    public static final int REQUEST_SELECT_FILE = 100;
    /**
     * The page's pending file-chooser callback. It is non-null only while a chooser is open.
     */
    public ValueCallback<Uri[]> mUploadMessage;

    public void requestSelectFileCallback(
            int requestCode, int resultCode, Intent intent) {
        // Results arriving without a pending chooser are ignored.
        if (mUploadMessage == null) return;

        // parseResult yields null when the user cancels, and the page receives that null. The
        // field is cleared so the next chooser can be stored.
        Uri[] result = WebChromeClient.FileChooserParams.parseResult(resultCode, intent);
        mUploadMessage.onReceiveValue(result);
        mUploadMessage = null;
    }

    /**
     * Only the most recent request is kept. The dialog buttons grant or deny whatever this holds
     * at the moment they are clicked.
     */
    private PermissionRequest mPermissionRequest;

    private void setupGCIP() {
        gcip = new GCIPAndroid();
    }

    private void setupCamera() {
        mCameraView = new GCCameraView(getContext());
        mCameraView.setVisibility(View.INVISIBLE);
    }

    /**
     * On KitKat and later the script is evaluated directly and any result is discarded. Older
     * versions run it as a javascript: URL.
     */
    private void callJSWebview(WebView wv, String script) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            wv.evaluateJavascript(script, null);
        }
        else {
            wv.loadUrl("javascript:" + script);
        }
    }

    private void setupWebView() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote debugging of page contents is on only when the app carries the debuggable
            // flag.
            WebView.setWebContentsDebuggingEnabled(isDebuggable());
        }

        String ua = mWebView.getSettings().getUserAgentString();
        // Every occurrence of "wv" is removed from the default user agent before the app suffix is
        // appended.
        ua = ua.replace("wv","");
        mWebView.getSettings().setUserAgentString( ua + " ScanDeskMobile");
        mWebView.addJavascriptInterface(new JsInterface(), "JsInterface");
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.getSettings().setAllowContentAccess(true);
        mWebView.getSettings().setDatabaseEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);

        mWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);

        // Pages loaded from file URLs may not read other files or other origins, even though file
        // access itself is enabled above.
        mWebView.getSettings().setAllowFileAccessFromFileURLs(false);
        mWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        mWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                // Every page-triggered download shares this fixed description.
                downloadFile(url, "ScanDesk file Download", userAgent, contentDisposition, mimeType );
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Page console output goes to logcat with its line number and source. Returning
                // true suppresses WebView's own logging of the message.
                Log.d(TAG, consoleMessage.message() + " #" + consoleMessage.lineNumber() + " --"
                        + consoleMessage.sourceId());
                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // While the app is in the foreground, the dialog appears once progress is below
                // 100, tracks it, and is dismissed at 100.
                if(mAppRunning) {
                    if (mProgressDialog.isShowing()) {
                    }
                    if (newProgress < 100 && !mProgressDialog.isShowing()) {
                        mProgressDialog.show();
                    }

                    mProgressDialog.setProgress(newProgress);
                    if (newProgress == 100) {
                        mProgressDialog.dismiss();

                    }
                }
            }

            public boolean onShowFileChooser(
                    WebView webView, ValueCallback<Uri[]> filePathCallback,
                    FileChooserParams fileChooserParams) {
                // A chooser still pending is completed with null before the new callback replaces
                // it.
                if (mUploadMessage != null) {
                    mUploadMessage.onReceiveValue(null);
                    mUploadMessage = null;
                }

                mUploadMessage = filePathCallback;

                Intent intent = fileChooserParams.createIntent();
                try {
                    // The selection returns through the activity's onActivityResult into
                    // requestSelectFileCallback.
                    mParentActivity.startActivityForResult(intent, REQUEST_SELECT_FILE);
                } catch (ActivityNotFoundException e) {
                    mUploadMessage = null;
                    Toast.makeText(mParentActivity, "Cannot open file chooser", Toast.LENGTH_LONG).show();
                    // Returning false tells WebView no chooser was opened; the callback was not
                    // kept.
                    return false;
                }

                return true;
            }

            @Override
            public void onPermissionRequest(PermissionRequest permissionRequest) {
                Log.i(TAG, "onPermissionRequest");
                mPermissionRequest = permissionRequest;
                String[] requestedResources = permissionRequest.getResources();
                // Only video capture is handled. Requests for other resources receive neither a
                // grant nor a denial.
                for (String r : requestedResources) {
                    if (r.equals(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {

                        // When the app lacks the Android CAMERA permission, the user is asked in a
                        // dialog. Allow grants only the page's request and does not request the
                        // Android permission.
                        if(ContextCompat.checkSelfPermission(mParentActivity,Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
                            new AlertDialog.Builder(mParentActivity)
                                    .setTitle("Allow Permission to camera")
                                    .setPositiveButton("Allow", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            mPermissionRequest.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
                                            Log.d(TAG, "Webview Camera Granted");
                                        }
                                    })
                                    .setNegativeButton("Deny", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            mPermissionRequest.deny();
                                            Log.d(TAG, "Webview Camera Denied");
                                        }
                                    })
                                    .create().show();
                            // Handling stops at the first video-capture resource, whether or not
                            // the dialog was shown.
                            return;
                        }
                        else {
                            mPermissionRequest.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
                        }



                    }
                }
            }

            @Override
            public void onPermissionRequestCanceled(PermissionRequest request) {
                super.onPermissionRequestCanceled(request);
                Toast.makeText(mParentActivity, "Permission Denied", Toast.LENGTH_SHORT).show();
            }
        });

        mWebView.setWebViewClient(new WebViewClient() {
            // Once an error sets this to false, it stays false for the client's lifetime. Later
            // page finishes will then no longer make the web view visible.
            boolean mNoErrors = true;

            public boolean shouldOverrideUrlLoading(WebView view, String url){
                // URLs with this prefix are downloaded through DownloadManager instead of being
                // navigated to.
                if(url.startsWith("https://forms.scandesk.example/form")){
                    downloadFile(url,"ScanDesk Forms Download");
                    return true;
                }
                return false;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // The page is hidden and the activity is told to show the error text.
                view.setVisibility(View.INVISIBLE);
                mNoErrors = false;
                mOnError.onError("The ScanDesk app failed to load, please check your internet connecting and reopen the app. If this persists please contact support.");
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // The bundled script is injected before the startup call below, because that call
                // relies on window.gcmobilesdk existing.
                injectScriptFile(view, "mobile");

                // The challenge is Base64-encoded from UTF-8 so it can sit inside a single-quoted
                // script literal. The camera list is embedded as a JSON array literal.
                String encodedKey = Base64.encodeToString(gcip.getChallenge().getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
                JSONArray cameras = new JSONArray();

                mCameraList = GCCameraView.getCameraList();
                for(String camera : mCameraList)
                    cameras.put(camera);

                String camerasStr = cameras.toString();

                callJSWebview(view, "setTimeout(window.gcmobilesdk.startup('" + encodedKey + "', " + camerasStr + "), 0)"
                );

                // The preview, readiness and scan callbacks are reinstalled on every finished
                // page.
                setCallback();

                if(mNoErrors) {
                    mWebView.setVisibility(View.VISIBLE);
                    mProgressDialog.dismiss();
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Each navigation hides the page until onPageFinished shows it again.
                mWebView.setVisibility(View.INVISIBLE);
            }

            // Looks up the raw resource by name at run time. Before KitKat, the code is
            // Base64-encoded and decoded by atob into a new script element, which keeps quotes and
            // newlines in the file from breaking the injected statement.
            private void injectScriptFile(WebView view, String key) {
                InputStream input;
                try {
                    input = getResources().openRawResource(getResources().getIdentifier(key, "raw", getContext().getPackageName()));
                    byte[] buffer = new byte[input.available()];
                    input.read(buffer);
                    input.close();
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        view.evaluateJavascript(new String(buffer), null);
                    } else {
                        String encoded = Base64.encodeToString(buffer, Base64.NO_WRAP);
                        callJSWebview(view, "(" +
                                "function() {" +
                                "var parent = document.getElementsByTagName('head').item(0);" +
                                "var script = document.createElement('script');" +
                                "script.innerHTML = window.atob('" + encoded + "');" +
                                "parent.appendChild(script)" +
                                "})()");
                    }
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }

            private void runScript(WebView view, String script) {
                String encoded = Base64.encodeToString(script.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
                GCWebView.this.callJSWebview(view, "(function() {" +
                        "var fn = new Function(window.atob('" + encoded + "'));" +
                        "console.log(fn); " +
                        "fn();" +
                        "})()");
            }

        });

        // White with zero alpha, i.e. a transparent background
        mWebView.setBackgroundColor(0x00FFFFFF);

        mWebView.setSoundEffectsEnabled(true);
    }

    /**
     * Sends the current scaled frame size, as the scanner receives it, to the page.
     */
    private void updateDimensions() {
        int width = mScaledSize.first;
        int height = mScaledSize.second;
        callJSWebview(mWebView,  "setTimeout(window.gcmobilesdk.updateDimensions(" + Integer.toString(width) + "," +
                Integer.toString(height) + "), 0)");
    }

    /**
     * Only changed, non-zero sizes are pushed to the page. For example, a 1280×720 stream at
     * rotation 0 reports 960×540 on the first frame and stays silent on later identical frames.
     */
    private void setDimensions(int width, int height)
    {
        if((mScaledSize.first != width || mScaledSize.second != height) && width != 0 && height != 0) {
            mScaledSize = new Pair<Integer, Integer>(width, height);
            updateDimensions();
        }
    }

    private void currentCameraInfo() {
        int width = mMaxSize.first;
        int height = mMaxSize.second;
        callJSWebview(mWebView,  "setTimeout(window.gcmobilesdk.currentCameraInfo(" + Integer.toString(width) + "," +
                Integer.toString(height) + "), 0)");
    }

    /**
     * Like setDimensions, but for the full preview size; it reports through currentCameraInfo only
     * on a change.
     */
    private void setMaxDimensions(int width, int height)
    {
        if((mMaxSize.first != width || mMaxSize.second != height) && width != 0 && height != 0) {
            mMaxSize = new Pair<Integer, Integer>(width, height);
            currentCameraInfo();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * The camera and scanner are resumed only if the page has the camera shown. onPause, by
     * contrast, pauses gcip unconditionally.
     */
    public void onPostResume(){
        if(mCameraView.getVisibility() != View.INVISIBLE) {
            mCameraView.onResume();
            if(gcip != null) gcip.onResume();
        }
    }

    public void onResume(){
        super.onResume();
        mAppRunning = true;
    }

    public void onPause(){
        super.onPause();
        mAppRunning = false;
        if(mCameraView.getVisibility() != View.INVISIBLE) {
            mCameraView.onPause();
        }
        if(gcip != null) gcip.onPause();
    }

    public boolean isDebuggable(){
        // check if app is debuggable or not
        return (0 !=  ( getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE ));
    }

    /**
     * Returns true when the web history consumed the press, so the activity should not handle it.
     */
    public boolean onBackPressed() {
        if(mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        else{
            return false;
        }
    }

    /**
     * Every call removes the pending end task before posting a new one, so the latest call decides
     * when high-res ends. For example, a call for 2000 ms followed one second later by a call for
     * 500 ms ends high-res 1.5 s after the first call.
     */
    public void highResForMilliseconds(int ms)
    {
        mIsHighRes = true;

        mHighResHandler.removeCallbacks(mHighResEndTask);
        mHighResHandler.postAtTime(mHighResEndTask, SystemClock.uptimeMillis() + ms);
    }

    /**
     * Picks a uniform scale that brings the pixel count near 720 × 720 = 518,400, never above 1.0,
     * and never so large that the result exceeds the MAX area. Example: for 1280×720 (921,600 px),
     * sqrt(518400/921600) = 0.75, giving 960×540. High-res forces 1.0 unless the frame is larger
     * than the cap; 3840×2160 is then limited to sqrt(2073600/8294400) = 0.5.
     */
    private float calculateRatio(int width, int height, boolean isHighRes){
        double imageSize = (double) width * height;
        double desiredSize = 720.0 * 720;

        double recommendedScale = Math.sqrt(desiredSize / imageSize);
        double maxScale = Math.sqrt(((MAX_IMG_WIDTH  * MAX_IMG_HEIGHT)/ imageSize));

        float scale = (float)recommendedScale;
        if( isHighRes || scale > 1.0f )
            scale = 1.0f;

        if(maxScale < scale )
            scale = (float)maxScale;
        return scale;
    }

    /**
     * Reads only indices below width × height, which is the NV21 luminance plane. It keeps the raw
     * frame for later JPEG export. The returned pair is the unrotated scaled size; for 90/270
     * layouts the buffer is transposed, so callers swap the two values.
     */
    public Pair<Integer,Integer> getGrayscale(byte[] image, Size imgSize, int rotation, boolean backCamera, boolean isHighRes)
    {
        mLastImage = image;
        mLastImageSize = imgSize;

        float scale = calculateRatio(mLastImageSize.width,mLastImageSize.height,isHighRes);

        int scaledHeight = (int)(imgSize.height * scale);
        int scaledWidth = (int)(imgSize.width * scale);

        Pair<Integer,Integer> scaledSize = new Pair<Integer, Integer>(scaledWidth,scaledHeight);

        try {

            int grayscaleLength = scaledWidth * scaledHeight;
            // The buffer is reallocated only when the pixel count changes. A size that is merely
            // swapped, at equal area, reuses it.
            if(mGrayscaleImage == null || mGrayscaleImage.length != grayscaleLength)
                mGrayscaleImage = new byte[grayscaleLength];

            // Downscale the luminance plane and rotate it according to the camera orientation
            if(rotation == 0){
                // Plain nearest-neighbour downscale, written in row-major order.
                for(int x = 0; x < scaledWidth; ++x){
                    for(int y = 0; y < scaledHeight; ++y) {
                        int xPos = getSourcePosition(x,imgSize.width,scale);
                        int yPos = getSourcePosition(y,imgSize.height,scale);

                        int newPos = x + y * scaledWidth;
                        int pos =  xPos + yPos * imgSize.width;
                        mGrayscaleImage[newPos] = image[pos];
                    }
                }
            }
            else if((rotation == 90 && backCamera) || (rotation == 270 && !backCamera)){

                // Output rows are scaledHeight long, and the source is read bottom-up. The result
                // is the frame turned 90° clockwise. A front camera reporting 270 takes this same
                // path.
                for(int x = 0; x < scaledWidth; ++x){
                    for(int y = 0; y < scaledHeight; ++y){

                        int xPos = getSourcePosition(x,imgSize.width,scale);
                        int yPos = getSourcePosition(y,imgSize.height,scale);

                        int newPos = x * scaledHeight + y;
                        int yPosNew = imgSize.height - yPos - 1;
                        int pos =  xPos + yPosNew * imgSize.width;

                        mGrayscaleImage[newPos] = image[pos];
                    }
                }
            }
            else if(rotation == 180){
                // Both axes are mirrored, giving a 180° turn at the same width and height.
                for(int y = 0; y < scaledHeight; ++y){
                    for(int x = 0; x < scaledWidth; ++x) {

                        int yPos = getSourcePosition(y,imgSize.height,scale);
                        int xPos = getSourcePosition(x,imgSize.width,scale);

                        int newPos =  x + y * scaledWidth;

                        int yPosNew = imgSize.height - yPos - 1;
                        int xPosNew = imgSize.width - xPos - 1;

                        int pos = xPosNew + yPosNew * imgSize.width;
                        mGrayscaleImage[newPos] = image[pos];
                    }
                }
            }
            else if((rotation == 270 && backCamera) || (rotation == 90 && !backCamera)){
                // Output rows are scaledHeight long, and the source columns are read
                // right-to-left. The result is the frame turned 90° counter-clockwise.
                for(int x = 0; x < scaledWidth; ++x){
                    for(int y = 0; y < scaledHeight; ++y){

                        int xPos = getSourcePosition(x,imgSize.width,scale);
                        int yPos = getSourcePosition(y,imgSize.height,scale);

                        int newPos = y + x * scaledHeight;

                        int xPosNew = imgSize.width - xPos - 1;
                        int pos =  xPosNew + yPos * imgSize.width;

                        mGrayscaleImage[newPos] = image[pos];
                    }
                }
            }

        } catch(Exception e){
            // Any exception is only logged, and the scaled size is still returned. The buffer may
            // therefore hold a partly written frame.
            Log.d("ImageDataProxy", "Error getting grayscale: " + e.getMessage() );

        }

        return scaledSize;
    }

    /**
     * Frames are processed only while gcip reports it is ready. Each processed frame updates the
     * dimensions sent to the page, then hands the grayscale buffer to gcip.
     */
    public void setCallback(){
        mCameraView.setPreviewCallback(new Camera.PreviewCallback() {
            public void onPreviewFrame(byte[] data, Camera camera){
                if(gcip.isReadyToScan()){
                    Size imgSize = mCameraView.getPreviewSize();
                    mRotation = mCameraView.getCameraRotation();
                    boolean backCamera = mCameraView.getIsBackCamera();

                    Pair<Integer,Integer> scaledSize = getGrayscale(data,imgSize, mRotation,backCamera, mIsHighRes);

                    int width = scaledSize.first;
                    int height = scaledSize.second;

                    // At 90 and 270 the buffer is transposed, so width and height are swapped for
                    // both the page and gcip. For example, 1280×720 at 90 becomes a 540-wide,
                    // 960-tall image.
                    if(mRotation == 0 )
                    {
                        setDimensions(width,height);
                        setMaxDimensions(mLastImageSize.width, mLastImageSize.height);
                        gcip.processImage(width,
                                height,
                                mGrayscaleImage,
                                mIsHighRes);
                    }
                    else if(mRotation == 90) {
                        setDimensions(height, width);
                        setMaxDimensions(mLastImageSize.height,mLastImageSize.width);
                        gcip.processImage(height,
                                width,
                                mGrayscaleImage,
                                mIsHighRes);
                    }
                    else if(mRotation == 180)
                    {
                        setDimensions(width,height);
                        setMaxDimensions(mLastImageSize.width, mLastImageSize.height);
                        gcip.processImage(width,
                                height,
                                mGrayscaleImage,
                                mIsHighRes);
                    }
                    else if(mRotation == 270) {
                        setDimensions(height, width);
                        setMaxDimensions(mLastImageSize.height,mLastImageSize.width);
                        gcip.processImage(height,
                                width,
                                mGrayscaleImage,
                                mIsHighRes);
                    }
                }
            }
        });

        // The camera view asks gcip whether it is ready for another frame.
        mCameraView.setScanReadyCallback(new ScanReadyCallbackListener(){
            public boolean isReadyToScan(){
                return gcip.isReadyToScan();
            }
        });

        // Decoded results flow on to processScan, which forwards them to the page.
        gcip.setScanCallback(new ScanCallbackListener() {
            @Override
            public void onScan(String xml, Point[][] box) {
                processScan(xml, box);
            }
        });
    }

    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * The name is rejected if it resolves outside Downloads, for example "../x". Otherwise a free
     * name is chosen, and the decoded bytes are written. On any failure the partial file is
     * deleted and an error toast is shown.
     */
    private void storeBase64String( String base64String, String filename, String mime){
        File file;
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        file = new File(folder, filename);

        if (!isInsideFolder(folder, file)) {
            Toast.makeText(getContext(), R.string.error_download_base64, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(getContext(), R.string.download_started, Toast.LENGTH_SHORT).show();

        file = getUniqueFileName(file);

        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write( Base64.decode(base64String, Base64.DEFAULT ) );
            fos.flush();
        } catch (Exception e) {
            file.delete();
            Toast.makeText(getContext(), R.string.error_download_base64, Toast.LENGTH_LONG).show();
            e.printStackTrace();
            return;
        }

        Toast.makeText(getContext(), R.string.download_finished, Toast.LENGTH_LONG).show();
    }

    /**
     * Canonical paths resolve ".." segments and links. Appending the separator stops a sibling
     * folder that shares the prefix from matching, and also rejects the folder itself. An
     * IOException counts as outside.
     */
    private boolean isInsideFolder(File folder, File file) {
        try {
            String base = folder.getCanonicalPath();
            String target = file.getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Adds or increments a " (n)" counter before the extension until the name is free. For
     * example, "report.pdf" becomes "report (1).pdf", then "report (2).pdf". The pattern needs a
     * dot after the counter, so a name without an extension gains another counter each round:
     * "notes", then "notes (1)", then "notes (1) (1)". Only Error is caught, in which case the
     * original file is returned.
     */
    private File getUniqueFileName(File file){
        try{
            File uniqueFile = file;
            Pattern pattern = Pattern.compile("( \\(\\d+\\))\\.");

            while(uniqueFile.exists()){
                String filename = uniqueFile.getName();
                String extension = getExtension(filename);
                // The extension keeps its leading dot, so the rebuilt name simply appends it
                // again.
                String fileNameWithoutExtension = filename.substring(0, filename.length() - extension.length());
                String result;
                Matcher m = pattern.matcher(filename);
                if(m.find()){
                    fileNameWithoutExtension = fileNameWithoutExtension.substring(0, m.start(0));
                    String found = m.group(0);
                    result = found.substring( found.indexOf("(") + 1, found.lastIndexOf(")") );
                    result = Integer.toString( Integer.parseInt( result ) + 1 );
                }
                else {
                    result = "1";
                }

                uniqueFile = new File(uniqueFile.getParent() + "/" + fileNameWithoutExtension + " (" + result + ")" + extension);
            }

            return uniqueFile;
        }
        catch(Error e){
            return file;
        }
    }

    /**
     * Returns everything from the last dot, dot included, or an empty string when there is no dot.
     */
    private String getExtension(String filename){
        return filename.lastIndexOf(".") < 0 ? "" : filename.substring(filename.lastIndexOf("."));
    }

    /**
     * The box is passed to the camera view on the calling thread. The script call is posted to the
     * UI thread. The XML is Base64-encoded and decoded by atob so its quotes and newlines cannot
     * break the single-quoted literal.
     */
    public void processScan(final String xml, Point[][] box){
        final String encoded = Base64.encodeToString(xml.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
        mCameraView.setFormBox(box);

        mParentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callJSWebview(mWebView, "setTimeout(function() { window.gcmobilesdk.recordGCIPResults(window.atob('" + encoded + "')); }, 0);");
            }
        });
    }

    /**
     * Arrays with one element are bare commands, and longer arrays carry an argument in the second
     * element. Unknown commands and empty arrays do nothing. All work runs on the UI thread
     * because it touches views and the WebView.
     */
    public void doCommands(final String[] cmds){
        if(cmds == null) return;

        mParentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(cmds.length == 1) {
                    String command = cmds[0];
                    if (command.equals("hide")) {
                        mCameraView.setVisibility(View.INVISIBLE);
                        mCameraView.onPause();
                        callJSWebview(mWebView,
                                "setTimeout(window.gcmobilesdk.notifyCameraVisible(false), 0)"
                        );
                    } else if (command.equals("show")) {
                        // The page is told the camera is visible in both branches; the camera is
                        // resumed only if it was hidden.
                        if (mCameraView.getVisibility() != View.VISIBLE) {
                            mCameraView.setVisibility(View.VISIBLE);
                            mCameraView.onResume();

                            callJSWebview(mWebView,
                                    "setTimeout(window.gcmobilesdk.notifyCameraVisible(true), 0)"
                            );
                        }
                        else{
                            callJSWebview(mWebView,
                                    "setTimeout(window.gcmobilesdk.notifyCameraVisible(true), 0)"
                            );
                        }
                    } else if (command.equals("startScanning")) {
                        if (!mScannerRunning) {
                            mCameraView.startScanning();
                            if(gcip != null ) gcip.onResume();
                            mScannerRunning = true;
                        }
                    } else if (command.equals("stopScanning")) {
                        if (mScannerRunning) {
                            mCameraView.stopScanning();
                            if(gcip != null ) gcip.onPause();
                            mScannerRunning = false;
                        }
                    } else if (command.equals("exit")) {
                        mParentActivity.finish();
                        // The activity is finished, and then the whole process is ended.
                        System.exit(0);
                    } else if(command.equals("getJpegImage")){
                        // Nothing is sent until at least one preview frame has been processed.
                        if(mLastImage != null){
                            String jpgBase64 = getJpgImage();
                            callJSWebview(mWebView, "setTimeout(window.gcmobilesdk.setJpegData('" + jpgBase64 + "'), 0);");
                        }
                    } else if(command.equals("getGciImage")){
                        // Sends the scaled size, a JPEG of the full last frame, and the raw
                        // grayscale buffer with its header, as one array.
                        if(mGrayscaleImage != null) {
                            int width = getImageWidth();
                            int height = getImageHeight();
                            String jpegBase64 = getJpgImage();
                            String gciBase64 = getGciImage();
                            callJSWebview(mWebView, "setTimeout(window.gcmobilesdk.setGciData([" + width + ","
                                    + height + ",'" + jpegBase64 + "','" + gciBase64 + "']), 0);"
                            );
                        }

                    }
                }
                else if(cmds.length > 1)
                {
                    if(cmds[0].equals("setChallengeResponse")) {
                        gcip.setChallengeResponse(cmds[1]);
                    }
                    else if(cmds[0].equals("setCamera")){
                        String cameraStr = cmds[1];
                        int camera = 0;
                        // A name not found in mCameraList falls back to camera index 0.
                        int comp = Arrays.asList(mCameraList).indexOf(cameraStr);
                        if( -1 < comp )
                            camera = comp;

                        mCameraView.setCameraId(camera);
                    }
                    else if(cmds[0].equals("open")){
                        String uri = cmds[1];
                        // Opens the URL in ReportActivity through the "URL" extra rather than in
                        // this view.
                        Intent launchIntent = new Intent(getContext(), ReportActivity.class);
                        launchIntent.putExtra("URL", uri);
                        mParentActivity.startActivity(launchIntent);
                    }
                    else if(cmds[0].equals("browse")){
                        String uri = cmds[1];
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(uri));
                        mParentActivity.startActivity(intent);
                    }
                    else if(cmds[0].equals("download")){
                        String uri = cmds[1];
                        downloadFile(uri,"ScanDesk file Download");
                    }
                    else if(cmds[0].equals("review")){

                        String android_package = cmds[1];
                        // The optional third element is a web fallback that openOnMarket uses when
                        // no store app opens.
                        String web_url = cmds.length > 2 ? cmds[2] : "";

                        // A value starting with "http" is opened as a link. Anything else is
                        // treated as a package name.
                        if(android_package.startsWith("http"))
                        {
                            Intent androidIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(android_package));
                            androidIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            mParentActivity.startActivity(androidIntent);
                        }
                        else {
                            openOnMarket(mParentActivity, android_package, web_url);
                        }

                    }
                    else if(cmds[0].equals("set_gcipv2")){
                        // Any value other than the exact string "true" turns the option off.
                        gcip.setGcipV2(cmds[1].equals("true"));
                    }
                    else if(cmds[0].equals("highres")){
                        // The argument is the high-res duration in milliseconds.
                        int time = Integer.parseInt(cmds[1]);
                        highResForMilliseconds(time);
                    }
                }
            }
        });
    }

    /**
     * Tries the first store scheme, then the second, then a browser URL. The final fallback uses
     * web_url when it is non-empty, and the store web page otherwise. The last startActivity is
     * not wrapped in a try.
     */
    private static void openOnMarket(Context context, String packagename, String web_url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(MARKET_GOOGLE_URL + packagename));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (android.content.ActivityNotFoundException anfe) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(MARKET_AMAZON_URL + packagename));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (android.content.ActivityNotFoundException anfe2) {
                String url = WEB_GOOGLE_URL + packagename;
                if(!web_url.isEmpty()) {
                    url = web_url;
                }

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }
    }

    /**
     * Layout: a 4-byte little-endian width, a 4-byte little-endian height, then the pixels. For
     * example, 960×540 gives 518,408 bytes before Base64. The sizes come from mScaledSize, which
     * matches the buffer's orientation after a frame has been processed.
     */
    private String getGciImage(){
        ByteBuffer buffer = ByteBuffer.allocate(mGrayscaleImage.length + 8);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(getImageWidth());
        buffer.putInt(getImageHeight());
        buffer.put(mGrayscaleImage);
        return Base64.encodeToString(buffer.array(), Base64.NO_WRAP);
    }

    /**
     * Encodes the full-size NV21 frame as a JPEG at quality 100, decodes it, rotates it upright,
     * and re-encodes it at quality 50. Front-camera frames are turned the other way, for example
     * 90 becomes 270.
     */
    private String getJpgImage(){
        Rect rect = new Rect(0, 0, mLastImageSize.width, mLastImageSize.height);
        YuvImage yuvImage = new YuvImage( mLastImage, ImageFormat.NV21, mLastImageSize.width, mLastImageSize.height, null);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        yuvImage.compressToJpeg(rect, 100, baos);
        Matrix matrix = new Matrix();
        matrix.postRotate(mCameraView.getIsBackCamera() ? mRotation : (360 - mRotation) % 360);
        byte[] imgByte = baos.toByteArray();
        Bitmap imgBitmap = BitmapFactory.decodeByteArray(imgByte, 0, imgByte.length);
        // Clears the stream so it can be reused for the second encode.
        baos.reset();
        Bitmap bmp = Bitmap.createBitmap(imgBitmap,0,0,imgBitmap.getWidth(), imgBitmap.getHeight(),matrix,true);
        bmp.compress(Bitmap.CompressFormat.JPEG, 50, baos);

        return Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
    }

    private int getImageHeight(){
        return mScaledSize.second;
    }

    private int getImageWidth(){
        return mScaledSize.first;
    }

    /**
     * Shows one completion toast and then unregisters itself, so each receiver fires at most once.
     */
    private class DownloadComplete extends BroadcastReceiver {

        @Override
        public void onReceive(Context ctx, Intent intent) {
            if(intent.getAction().equalsIgnoreCase(DownloadManager.ACTION_DOWNLOAD_COMPLETE)){
                Toast.makeText(ctx, "Download Complete", Toast.LENGTH_LONG).show();
                getContext().unregisterReceiver(this);
            }
        }
    }

    /**
     * blob: URLs exist only inside the page and are refused with a message. For other URLs, the
     * file name is guessed from the URL, Content-Disposition and MIME type. The page's cookies and
     * user agent are forwarded so the request carries the same session.
     */
    public void downloadFile(String url, String description, String useragent, String contentDisposition, String mimetype){
        if(url.startsWith("blob:")) {
            Toast.makeText(getContext(), R.string.error_download_blob, Toast.LENGTH_SHORT).show();
        }
        else {
            String path = URLUtil.guessFileName(url, contentDisposition, mimetype);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setMimeType(mimetype);
            String cookies = CookieManager.getInstance().getCookie(url);
            request.addRequestHeader("cookie", cookies);
            request.addRequestHeader("User-Agent", useragent);
            request.setDescription(description);
            request.setTitle(path);
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, path);
            DownloadComplete downloadComplete = new DownloadComplete();
            getContext().registerReceiver(downloadComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            Toast.makeText(getContext(), "Download Started", Toast.LENGTH_SHORT).show();
            DownloadManager manager = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
            manager.enqueue(request);
        }
    }

    public void downloadFile(String url, String description){
        // Passes null user agent, disposition and MIME type; the file name is then guessed from
        // the URL alone.
        downloadFile(url, description,null,null,null);
    }

    /**
     * Maps an output index back to the nearest source index by dividing by the scale and rounding.
     * For example, with scale 0.75, index 959 becomes (int)(1278.67 + 0.5) = 1279. Values above
     * max are clamped to max - 1.
     */
    private int getSourcePosition(int scaledPos, int max, float scale){
        int sourcePos = (int)(scaledPos / scale + 0.5);

        if(sourcePos > max)
            sourcePos = max - 1;

        return sourcePos;
    }
}
