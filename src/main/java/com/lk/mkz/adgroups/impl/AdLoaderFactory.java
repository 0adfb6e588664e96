package com.lk.mkz.adgroups.impl;

import com.lk.mkz.t.adgroups.impl.data.AdSourceInfo;

/**
 * Finds an ad source's adapter by its name, so that the app bundles only the adapters it uses.
 */
public class AdLoaderFactory
{
    public static AdLoader create(int adSourceId, int adType)
    {
        try
        {
            return (AdLoader) Class.forName(AdLoaderFactory.class.getPackage().getName() + ".adapter."
                + AdSourceInfo.from(adSourceId).getName() + "Loader").getDeclaredConstructor().newInstance();
        }
        catch (ReflectiveOperationException e)
        {
            return null;
        }
    }
}
