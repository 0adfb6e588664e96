/*
 * A price quote. The eCPM, the bidding token and the win/loss notifier are fixed at construction,
 * while onAskPriceSuccess records afterwards which loader and parameters produced the quote.
 */
package com.lk.mkz.t.adgroups.ad;

import com.lk.mkz.adgroups.impl.AdLoader;
import com.lk.mkz.t.adgroups.LoadParameter;

public class CallbackResult
{
    public final double ECPM;
    public final String biddingToken;
    private final BidResultNotifier bidResultNotifier;
    /**
     * Both this field and loadParameter stay null until onAskPriceSuccess is called. A later call
     * overwrites both together.
     */
    private AdLoader adLoader;
    private LoadParameter loadParameter;

    public CallbackResult(double ecpm, String biddingToken, BidResultNotifier bidResultNotifier)
    {
        this.ECPM = ecpm;
        this.biddingToken = biddingToken;
        this.bidResultNotifier = bidResultNotifier;
    }

    public void onAskPriceSuccess(AdLoader adLoader, LoadParameter loadParameter)
    {
        this.adLoader = adLoader;
        this.loadParameter = loadParameter;
    }

    public AdLoader getAdLoader()
    {
        return adLoader;
    }

    public LoadParameter getLoadParameter()
    {
        return loadParameter;
    }

    public BidResultNotifier getBidResultNotifier()
    {
        return bidResultNotifier;
    }
}
