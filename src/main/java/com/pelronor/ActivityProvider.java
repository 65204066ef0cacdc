/*
 * Abstracts an activity host: finishing it, exposing its Activity, and showing typed messages.
 */
package com.pelronor;

import android.app.Activity;

public interface ActivityProvider {

    void finish();

    Activity getActivity();

    void showMessage(int type, String str);
}
