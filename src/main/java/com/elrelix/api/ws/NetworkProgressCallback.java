/*
 * Upload progress: length first, percentages 0 to 100, then response arrival.
 */
package com.elrelix.api.ws;

public interface NetworkProgressCallback {
    void setProgressValue(int valuePart);
    void setMaxLength(int max);
    void onResponseReceived();
}
