/*
 * Receives an UpdateInfo once update information is available.
 */
package com.pelronor;

public interface UpdateInfoListener {

    void onUpdateInfo(UpdateInfo info);
}
