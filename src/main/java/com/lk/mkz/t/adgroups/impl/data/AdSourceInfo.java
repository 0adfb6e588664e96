/*
 * Names an ad source from its id: getName puts AdSource in front of the number, so 7 gives
 * AdSource7.
 */
package com.lk.mkz.t.adgroups.impl.data;

public class AdSourceInfo
{
    private final int adSourceId;

    private AdSourceInfo(int adSourceId)
    {
        this.adSourceId = adSourceId;
    }

    public static AdSourceInfo from(int adSourceId)
    {
        return new AdSourceInfo(adSourceId);
    }

    public String getName()
    {
        return "AdSource" + adSourceId;
    }
}
