/*
 * A single question, asked on each preview frame, of whether the scanner will take a frame now.
 */
package com.obdera.sdk;

public interface ScanReadyCallbackListener {
    boolean isReadyToScan();
}
