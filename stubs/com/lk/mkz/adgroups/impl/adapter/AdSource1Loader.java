package com.lk.mkz.adgroups.impl.adapter;

/** Stand-in adapter of ad source 1. */
public class AdSource1Loader extends StandInLoader
{
}
