/*
 * Receives the outcome of a price query, either success or an error code with a message, and each
 * outcome comes with a CallbackResult. Subclasses keep the AdCallback given at construction.
 */
package com.lk.mkz.t.adgroups;

import com.lk.mkz.t.adgroups.ad.AdCallback;
import com.lk.mkz.t.adgroups.ad.CallbackResult;

public abstract class AskPriceCallback
{
    protected final AdCallback adCallback;

    public AskPriceCallback(AdCallback adCallback)
    {
        this.adCallback = adCallback;
    }

    public abstract void onAskPriceSuccess(CallbackResult result);

    public abstract void onAskPriceError(int errorCode, String message, CallbackResult result);
}
