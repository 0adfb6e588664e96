/*
 * A loader for one ad source. It answers a price query through an AskPriceCallback and a load
 * through an AdCallback.
 */
package com.lk.mkz.adgroups.impl;

import com.lk.mkz.t.adgroups.AskPriceCallback;
import com.lk.mkz.t.adgroups.LoadParameter;
import com.lk.mkz.t.adgroups.ad.AdCallback;

public interface AdLoader
{
    void askPrice(LoadParameter parameter, AskPriceCallback callback);

    void load(LoadParameter parameter, AdCallback adCallback);
}
