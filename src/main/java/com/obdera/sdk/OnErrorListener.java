/*
 * A single callback that receives an error message as text; MainActivity shows it in a dialog.
 */
package com.obdera.sdk;

public interface OnErrorListener {
    void onError(String message);
}
