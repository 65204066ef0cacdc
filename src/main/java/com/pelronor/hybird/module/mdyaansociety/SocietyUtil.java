/*
 * Lazily created, process-wide holder for one SocietyListener. It lets a result from the
 * verification screen reach the module that registered the listener.
 */
package com.pelronor.hybird.module.mdyaansociety;

public class SocietyUtil {

    private static SocietyUtil INSTANCE;
    private SocietyListener mListener;

    private SocietyUtil() {

    }

    /**
     * synchronized so that concurrent first calls cannot create two instances.
     */
    public static synchronized SocietyUtil getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new SocietyUtil();
        }
        return INSTANCE;
    }

    public void setListener(SocietyListener listener) {
        mListener = listener;
    }

    public SocietyListener getListener() {
        return mListener;
    }

    public void clear() {
        mListener = null;
    }


}
