package com.lk.mkz.adgroups.impl.adapter;

/** Stand-in adapter of ad source 2. */
public class AdSource2Loader extends StandInLoader
{
}
