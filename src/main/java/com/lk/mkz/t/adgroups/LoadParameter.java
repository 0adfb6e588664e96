/*
 * Carries what a loader needs for one request. The context and extra are fixed at construction.
 * The placement id, code id, cacheable flag, ad source id, ad type and options are set through
 * setters afterwards, so a loader sees whatever was last set. Of these, only the placement id,
 * extra and cacheable flag have getters in this class.
 */
package com.lk.mkz.t.adgroups;

import android.content.Context;

import com.lk.mkz.t.adgroups.impl.data.AdSourceOptions;

public class LoadParameter
{
    public final Context context;
    private String placementId;
    private String codeId;
    private final String extra;
    /**
     * Stays false until setCacheable(true) is called.
     */
    private boolean cacheable;
    /**
     * Stays 0 until setAdSourceId is called; AdSourceInfo turns such an id into a name, for
     * example 4 becomes AdSource4.
     */
    private int adSourceId;
    private int adType;
    /**
     * Stays null until setOptions is called.
     */
    private AdSourceOptions options;

    public LoadParameter(Context context, String placementId, String codeId, String extra)
    {
        this.context = context;
        this.placementId = placementId;
        this.codeId = codeId;
        this.extra = extra;
    }

    public String getPlacementId()
    {
        return placementId;
    }

    public void setPlacementId(String placementId)
    {
        this.placementId = placementId;
    }

    public void setCodeId(String codeId)
    {
        this.codeId = codeId;
    }

    public String getExtra()
    {
        return extra;
    }

    public boolean isCacheable()
    {
        return cacheable;
    }

    public void setCacheable(boolean cacheable)
    {
        this.cacheable = cacheable;
    }

    public void setAdSourceId(int adSourceId)
    {
        this.adSourceId = adSourceId;
    }

    public void setAdType(int adType)
    {
        this.adType = adType;
    }

    public void setOptions(AdSourceOptions options)
    {
        this.options = options;
    }
}
