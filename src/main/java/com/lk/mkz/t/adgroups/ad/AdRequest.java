/*
 * Bundles a context, an Ad and the ad source configurations for one request.
 */
package com.lk.mkz.t.adgroups.ad;

import android.content.Context;

import com.lk.mkz.t.adgroups.impl.data.AdSourceConfigList;

public class AdRequest
{
    public final AdSourceConfigList adSourceConfigList;
    private final Context context;
    private final Ad ad;

    public AdRequest(Context context, Ad ad, AdSourceConfigList adSourceConfigList)
    {
        this.context = context;
        this.ad = ad;
        this.adSourceConfigList = adSourceConfigList;
    }

    public Context getContext()
    {
        return context;
    }

    public Ad getAd()
    {
        return ad;
    }

    /**
     * Forwards straight to the AdCallback held by the Ad, so a null callback there makes this
     * throw NullPointerException.
     */
    public void notifyError(int code, String message)
    {
        ad.getAdCallback().onError(code, message);
    }
}
