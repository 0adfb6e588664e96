package com.lk.mkz.adgroups.impl.adapter;

import com.lk.mkz.adgroups.impl.AdLoader;
import com.lk.mkz.adgroups.impl.BidResult;
import com.lk.mkz.t.adgroups.AskPriceCallback;
import com.lk.mkz.t.adgroups.LoadParameter;
import com.lk.mkz.t.adgroups.ad.AdCallback;
import com.lk.mkz.t.adgroups.ad.BidResultNotifier;
import com.lk.mkz.t.adgroups.ad.CallbackResult;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for an ad network's adapter: it bids the eCPM in its config's extra (none: an ask error), loads by
 * answering the ad's callback, and keeps the notices it gets.
 */
public class StandInLoader implements AdLoader
{
    public static final List<String> NOTICES = new CopyOnWriteArrayList<>();

    @Override
    public void askPrice(LoadParameter parameter, AskPriceCallback callback)
    {
        final String placementId = parameter.getPlacementId();
        double ecpm;
        try
        {
            ecpm = Double.parseDouble(parameter.getExtra());
        }
        catch (RuntimeException e)
        {
            callback.onAskPriceError(-1, "no bid from " + placementId, null);
            return;
        }
        callback.onAskPriceSuccess(new CallbackResult(ecpm, "token-" + placementId, new BidResultNotifier()
        {
            @Override
            public void notifyWin(BidResult result)
            {
                NOTICES.add("win " + placementId + " " + result.price + " " + result.token);
            }

            @Override
            public void notifyLose(BidResult result)
            {
                NOTICES.add("lose " + placementId + " " + result.price + " " + result.token + " " + result.getStatus());
            }
        }));
    }

    @Override
    public void load(LoadParameter parameter, AdCallback adCallback)
    {
        adCallback.onAdLoaded(parameter);
    }
}
