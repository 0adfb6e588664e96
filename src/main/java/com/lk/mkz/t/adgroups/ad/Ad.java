/*
 * An immutable description of one ad slot: its type as both a number and a name, its code id, and
 * the callback for its outcomes.
 */
package com.lk.mkz.t.adgroups.ad;

public class Ad
{
    private final int adType;
    private final String adTypeName;
    private final String codeId;
    /**
     * Requests built on this ad report their errors here through AdRequest.notifyError.
     */
    private final AdCallback adCallback;

    public Ad(int adType, String adTypeName, String codeId, AdCallback adCallback)
    {
        this.adType = adType;
        this.adTypeName = adTypeName;
        this.codeId = codeId;
        this.adCallback = adCallback;
    }

    public int getAdType()
    {
        return adType;
    }

    public String getAdTypeName()
    {
        return adTypeName;
    }

    public String getCodeId()
    {
        return codeId;
    }

    public AdCallback getAdCallback()
    {
        return adCallback;
    }
}
