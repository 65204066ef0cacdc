/*
 * Callback that receives the face verification result data.
 */
package com.pelronor.hybird.module.mdyaansociety;

public interface SocietyListener {
    void onSuccess(ResultData resultData);
}
