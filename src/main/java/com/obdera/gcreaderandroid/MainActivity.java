/*
 * Hosts the app's web view in one activity. onCreate asks for the camera if it is not yet held,
 * then builds the GCWebView from the app_url string. Each lifecycle, back-key and activity-result
 * event is then passed on to that view. The view reports failures through onError, which the
 * activity answers with a dialog.
 */
package com.obdera.gcreaderandroid;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.obdera.sdk.GCWebView;
import com.obdera.sdk.OnErrorListener;

public class MainActivity extends Activity implements OnErrorListener {
    private static final int REQUEST_CAMERA = 1;

    private GCWebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The request is answered asynchronously, and the web view is built at once whatever the
        // user later chooses.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
        }

        mWebView = new GCWebView(this, getString(R.string.app_url));
    }

    @Override
    protected void onResume() {
        super.onResume();
        mWebView.onResume();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        mWebView.onPostResume();
    }

    @Override
    protected void onPause() {
        // The web view pauses before the activity's own pause runs, the reverse of the resume
        // order above.
        mWebView.onPause();
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // The view returns false when it has nothing to go back to, and only then does the
        // activity take the default back action and finish.
        if (!mWebView.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the file chooser's result is forwarded; results for other request codes stop here.
        if (requestCode == GCWebView.REQUEST_SELECT_FILE) {
            mWebView.requestSelectFileCallback(requestCode, resultCode, data);
        }
    }

    @Override
    public void onError(String message) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
