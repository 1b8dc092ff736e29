/*
 * Gets one result string; checkForUpgrade passes the raw response on unchanged, null included.
 */
package com.meltelin.apphub;

public interface Callback {
    void onResult(String result);
}
