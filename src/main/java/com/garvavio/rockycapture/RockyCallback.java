/*
 * Callback pair for reporting whether an operation succeeded or failed.
 */
package com.garvavio.rockycapture;

public interface RockyCallback {
    public void onSuccess();
    public void onFailure();
}
