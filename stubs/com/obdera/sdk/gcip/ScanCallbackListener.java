/*
 * Stand-in: the result callback of the form-recognition engine (see GCIPAndroid beside it).
 */
package com.obdera.sdk.gcip;

import android.graphics.Point;

public interface ScanCallbackListener {
    void onScan(String xml, Point[][] box);
}
