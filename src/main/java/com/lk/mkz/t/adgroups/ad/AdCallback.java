/*
 * Told how a load ends: with the parameters on success, or with a code and message on error.
 */
package com.lk.mkz.t.adgroups.ad;

import com.lk.mkz.t.adgroups.LoadParameter;

public interface AdCallback
{
    void onAdLoaded(LoadParameter parameter);

    void onError(int code, String message);
}
