/*
 * Runs one price query on its own HandlerThread, so the loader and the callback it reports to work
 * off the caller's thread.
 */
package com.lk.mkz.t.adgroups;

import android.os.Handler;
import android.os.HandlerThread;

import com.lk.mkz.adgroups.impl.AdLoader;

public class AskPriceThread extends HandlerThread
{
    private final AdLoader loader;
    private final LoadParameter parameter;
    private final AskPriceCallback callback;

    public AskPriceThread(AdLoader loader, LoadParameter parameter, AskPriceCallback callback)
    {
        super(AskPriceThread.class.getSimpleName());
        this.loader = loader;
        this.parameter = parameter;
        this.callback = callback;
    }

    public void askPrice()
    {
        // The thread must start first, because getLooper waits for the looper of a started thread.
        // A second askPrice on the same instance would start the thread again and throw.
        start();
        new Handler(getLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                loader.askPrice(parameter, callback);
            }
        });
    }
}
