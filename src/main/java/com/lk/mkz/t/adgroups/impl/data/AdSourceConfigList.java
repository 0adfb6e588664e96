/*
 * Groups the ad source configs of a placement with the options shared by all of them. The list is
 * stored as passed in, not copied.
 */
package com.lk.mkz.t.adgroups.impl.data;

import java.util.List;

public class AdSourceConfigList
{
    private final List<AdSourceConfig> configs;
    private final AdSourceOptions options;

    public AdSourceConfigList(List<AdSourceConfig> configs, AdSourceOptions options)
    {
        this.configs = configs;
        this.options = options;
    }

    public List<AdSourceConfig> getConfigs()
    {
        return configs;
    }

    public AdSourceOptions getOptions()
    {
        return options;
    }
}
