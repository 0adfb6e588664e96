/*
 * The settings of one ad source within a placement: a numeric id, two placement ids, a code id and
 * an extra string, all fixed at construction.
 */
package com.lk.mkz.t.adgroups.impl.data;

public class AdSourceConfig
{
    /**
     * AdSourceInfo.from turns this number into the source's name, for example 3 becomes AdSource3.
     */
    private final int adSourceId;
    private final String placementId;
    /**
     * Held beside placementId with no rule here that chooses between the two; callers pick one.
     */
    private final String placementId2;
    private final String codeId;
    private final String extra;

    public AdSourceConfig(int adSourceId, String placementId, String placementId2, String codeId, String extra)
    {
        this.adSourceId = adSourceId;
        this.placementId = placementId;
        this.placementId2 = placementId2;
        this.codeId = codeId;
        this.extra = extra;
    }

    public int getAdSourceId()
    {
        return adSourceId;
    }

    public String getPlacementId()
    {
        return placementId;
    }

    public String getPlacementId2()
    {
        return placementId2;
    }

    public String getCodeId()
    {
        return codeId;
    }

    public String getExtra()
    {
        return extra;
    }
}
