/*
 * Stand-in for the form-recognition engine, its maker's native library, which can't be had here.
 * It keeps the engine's licence check: the app sends the page a random challenge, and the page's
 * response comes back, but the stand-in holds no key, so no response unlocks it and in the running
 * app no frame is scanned. Only a test's own call, unlockForTests(), lets a test begin behind it.
 * Its recognition is the plainest real work on the frame: the bounding box of its dark pixels.
 */
package com.obdera.sdk.gcip;

import android.graphics.Point;
import android.util.Log;

import java.security.SecureRandom;

public class GCIPAndroid {
    private static final String TAG = GCIPAndroid.class.getSimpleName();
    private static final int DARK = 128;

    private final SecureRandom mRandom = new SecureRandom();
    private ScanCallbackListener mScanCallback;
    private boolean mUnlocked = false;
    private boolean mResumed = false;
    private boolean mGcipV2 = false;

    public String getChallenge() {
        byte[] challenge = new byte[16];
        mRandom.nextBytes(challenge);
        StringBuilder hex = new StringBuilder();
        for (byte b : challenge) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    public void setChallengeResponse(String response) {
        Log.w(TAG, "Challenge response not accepted: the stand-in engine holds no key");
    }

    /** Called by tests alone; no code of the app calls it. */
    public void unlockForTests() {
        mUnlocked = true;
    }

    public boolean isReadyToScan() {
        return mUnlocked && mResumed;
    }

    public void onResume() {
        mResumed = true;
    }

    public void onPause() {
        mResumed = false;
    }

    public void setGcipV2(boolean gcipV2) {
        mGcipV2 = gcipV2;
    }

    public void setScanCallback(ScanCallbackListener callback) {
        mScanCallback = callback;
    }

    public void processImage(int width, int height, byte[] grayscale, boolean highRes) {
        if (!isReadyToScan() || mScanCallback == null) return;

        int left = width, top = height, right = -1, bottom = -1;
        for (int y = 0; y < height; ++y) {
            for (int x = 0; x < width; ++x) {
                if ((grayscale[x + y * width] & 0xFF) < DARK) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        if (right < 0) return;

        String xml = "<gcip width=\"" + width + "\" height=\"" + height + "\" highres=\"" + highRes
                + "\" v2=\"" + mGcipV2 + "\"><box left=\"" + left + "\" top=\"" + top
                + "\" right=\"" + right + "\" bottom=\"" + bottom + "\"/></gcip>";
        Point[][] box = {{new Point(left, top), new Point(right, top), new Point(right, bottom), new Point(left, bottom)}};
        mScanCallback.onScan(xml, box);
    }
}
