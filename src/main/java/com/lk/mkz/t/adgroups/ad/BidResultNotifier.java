/*
 * Tells a bidder whether its BidResult won or lost.
 */
package com.lk.mkz.t.adgroups.ad;

import com.lk.mkz.adgroups.impl.BidResult;

public interface BidResultNotifier
{
    void notifyWin(BidResult result);

    void notifyLose(BidResult result);
}
