package com.lk.mkz.t.adgroups.impl.data;

/**
 * The options that a placement gives all of its ad sources; the SDK hands them on to each loader.
 */
public class AdSourceOptions
{
}
