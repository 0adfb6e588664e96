/*
 * Holds the outcome of one bid for a context. The price and token are public fields, while the
 * status goes through its accessors and starts at 0.
 */
package com.lk.mkz.adgroups.impl;

import android.content.Context;

public class BidResult
{
    public final Context context;
    public double price;
    public String token;
    private int status;

    public BidResult(Context context)
    {
        this.context = context;
    }

    public int getStatus()
    {
        return status;
    }

    public void setStatus(int status)
    {
        this.status = status;
    }
}
