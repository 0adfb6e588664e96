package com.lk.mkz.t.adgroups;

/**
 * The table of the SDK's hidden strings. It decodes nothing: a string stays as it is given.
 */
public class StringTable
{
    public static String decode(String data, String key)
    {
        return data;
    }
}
