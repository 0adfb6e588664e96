/*
 * Runs a price auction for one ad request across the ad sources in its config list, then loads the
 * ad of the highest bidder. process hands the work to ThreadPool. runBidding creates a loader for
 * each source and starts an AskPriceThread for it, then waits on a CountDownLatch that each source
 * counts down once: on success, on error, or when no loader exists. Bids collect in a synchronized
 * list, while failures record the latest error in the errorCode and errorMessage fields. After the
 * wait, bids are ranked by eCPM: the top one is notified as winner and loaded, and the rest are
 * notified as losers. With no bids an error is reported instead, and the started price threads are
 * quit at the end.
 */
package com.lk.mkz.adgroups.impl;

import android.text.TextUtils;
import android.util.Log;

import com.lk.mkz.t.adgroups.AskPriceCallback;
import com.lk.mkz.t.adgroups.AskPriceThread;
import com.lk.mkz.t.adgroups.LoadParameter;
import com.lk.mkz.t.adgroups.StringTable;
import com.lk.mkz.t.adgroups.ad.AdCallback;
import com.lk.mkz.t.adgroups.ad.AdRequest;
import com.lk.mkz.t.adgroups.ad.CallbackResult;
import com.lk.mkz.t.adgroups.helper.rt.ThreadPool;
import com.lk.mkz.t.adgroups.impl.data.AdSourceConfig;
import com.lk.mkz.t.adgroups.impl.data.AdSourceConfigList;
import com.lk.mkz.t.adgroups.impl.data.AdSourceInfo;
import com.lk.mkz.t.adgroups.impl.data.AdSourceOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class AdBiddingProcessor implements RequestProcessor
{
    private static final String LOG_TAG = StringTable.decode("", "");

    /**
     * Holds the most recently reported price error. Callback threads write it under the
     * processor's monitor, and it is read after the latch wait to explain why no bid arrived.
     */
    private int errorCode;
    private String errorMessage = "";

    private boolean runBidding(AdRequest request)
    {
        AdSourceConfigList list = request.adSourceConfigList;
        List<AdSourceConfig> configs = list.getConfigs();
        int size = configs.size();
        Log.i(LOG_TAG, StringTable.decode("", "") + size);
        // An empty config list fails at once with code -99 and starts no threads. process ignores
        // this false result.
        if (size <= 0)
        {
            request.notifyError(-99,
                StringTable.decode("", ""));
            return false;
        }
        int adType = request.getAd().getAdType();
        String adTypeName = request.getAd().getAdTypeName();
        Log.i(LOG_TAG, StringTable.decode("", "") + adType
            + StringTable.decode("", "") + adTypeName);
        // Synchronized because success callbacks from several price threads may add to it at the
        // same time.
        List<CallbackResult> results = Collections.synchronizedList(new ArrayList<>());
        List<AskPriceThread> threads = new ArrayList<>();
        AdCallback adCallback = request.getAd().getAdCallback();
        // The count equals the number of configs, so every config must count down exactly once or
        // the await runs to its timeout.
        CountDownLatch latch = new CountDownLatch(size);

        AdSourceOptions options = list.getOptions();

        for (int i = 0; i < size; i++)
        {
            AdSourceConfig config = configs.get(i);
            int adSourceId = config.getAdSourceId();
            final AdLoader loader = AdLoaderFactory.create(adSourceId, adType);
            Log.i(LOG_TAG, StringTable.decode("", "") + loader);
            if (loader == null)
            {
                // Counting down here keeps a source with no loader from holding the await open for
                // the full timeout.
                latch.countDown();
                continue;
            }
            // The log prefix is built once per source and reused by both callbacks below.
            final StringBuilder logBuilder = new StringBuilder();
            AdSourceInfo sourceInfo = AdSourceInfo.from(adSourceId);
            logBuilder
                .append(StringTable.decode("", ""))
                .append(sourceInfo.getName())
                .append(StringTable.decode("", ""))
                .append(StringTable.decode("", "")).append(adTypeName)
                .append(StringTable.decode("", ""))
                .append(StringTable.decode("", ""))
                .append(loader.getClass().getName());

            // After construction, the code id is replaced by the request ad's code id and the
            // placement id by getPlacementId2, so the config's own values do not survive.
            final LoadParameter loadParameter = new LoadParameter(
                request.getContext(),
                config.getPlacementId(), config.getCodeId(),
                config.getExtra());

            loadParameter.setCacheable(true);
            loadParameter.setCodeId(request.getAd().getCodeId());
            loadParameter.setAdSourceId(adSourceId);
            loadParameter.setAdType(adType);
            loadParameter.setPlacementId(config.getPlacementId2());
            loadParameter.setOptions(options);

            final AskPriceCallback askPriceCallback = new AskPriceCallback(
                adCallback)
            {
                @Override
                public void onAskPriceSuccess(CallbackResult result)
                {
                    Log.i(StringTable.decode("", ""),
                        StringTable.decode("", "") + logBuilder.toString()
                            + StringTable.decode("", ""));
                    // Attaches the loader and parameters to the result, so the winner step can
                    // read them back through getAdLoader and getLoadParameter.
                    result.onAskPriceSuccess(loader, loadParameter);
                    results.add(result);
                    latch.countDown();
                }

                @Override
                public void onAskPriceError(int errorCode,
                                            String message,
                                            CallbackResult result)
                {
                    Log.i(StringTable.decode("", ""),
                        StringTable.decode("", "") + logBuilder.toString()
                            + StringTable.decode("", "") + errorCode
                            + StringTable.decode("", "") + message);
                    // Locks on the outer processor because several sources can fail at once.
                    // Whichever error is written last is the one reported.
                    synchronized (AdBiddingProcessor.this)
                    {
                        AdBiddingProcessor.this.errorCode = errorCode;
                        AdBiddingProcessor.this.errorMessage = message;
                    }
                    latch.countDown();
                }
            };
            AskPriceThread thread = new AskPriceThread(loader, loadParameter,
                askPriceCallback);
            threads.add(thread);
            // askPrice only starts the query; the callbacks above arrive later on other threads.
            thread.askPrice();
            Log.i(LOG_TAG, StringTable.decode("", "")
                + logBuilder.toString() + StringTable.decode("", ""));
        }

        try
        {
            Log.i(LOG_TAG, StringTable.decode("", ""));
            // Returns when every source has counted down or after 3 minutes. Its boolean is
            // ignored, so after a timeout the auction goes on with whatever bids arrived.
            latch.await(3, TimeUnit.MINUTES);
            if (results.size() > 0)
            {
                // Highest eCPM first: the top bid is loaded, the others are notified as losers.
                Collections.sort(results, new Comparator<CallbackResult>()
                {
                    @Override
                    public int compare(CallbackResult o1, CallbackResult o2)
                    {
                        // Descending order. For o1 = 2.0 and o2 = 3.5, Double.compare(3.5, 2.0) is
                        // positive, so o2 sorts before o1.
                        return Double.compare(o2.ECPM, o1.ECPM);
                    }
                });
                int count = results.size();
                CallbackResult max = results.get(0);

                // One BidResult serves the winner and every loser, and its price stays fixed at
                // the top eCPM.
                BidResult bidResult = new BidResult(request.getContext());
                bidResult.price = max.ECPM;

                double secondPrice = 0;
                for (int i = 0; i < count; i++)
                {
                    CallbackResult result = results.get(i);
                    String placementId = result.getLoadParameter().getPlacementId();
                    Log.i(LOG_TAG, StringTable.decode("", "")
                        + i + StringTable.decode("", "")
                        + placementId
                        + StringTable.decode("", "")
                        + result.ECPM
                        + StringTable.decode("", "")
                        + secondPrice);

                    if (i == 0)
                    {
                        bidResult.token = result.biddingToken;
                        if (secondPrice > result.ECPM)
                        {
                            request.notifyError(-102,
                                StringTable.decode("", ""));
                        }
                        else
                        {
                            AdLoader loader = result.getAdLoader();
                            LoadParameter parameter =
                                result.getLoadParameter();
                            if (loader != null && parameter != null)
                            {
                                if (!parameter.isCacheable())
                                    parameter.setOptions(options);
                                // The win is reported before load starts the ad, which then
                                // reports through the request's ad callback.
                                result.getBidResultNotifier().notifyWin(bidResult);
                                Log.i(LOG_TAG, StringTable.decode("", "")
                                    + placementId + StringTable.decode("", ""));
                                loader.load(parameter, adCallback);
                            }
                        }
                    }
                    else
                    {
                        // Losers get status 100 and their own token, but the shared price is still
                        // the winner's. With bids 5.0, 3.2 and 1.0, the 3.2 and 1.0 sources are
                        // each told 5.0.
                        bidResult.setStatus(100);
                        bidResult.token = result.biddingToken;
                        result.getBidResultNotifier().notifyLose(bidResult);
                    }
                }
            }
            else if (!TextUtils.isEmpty(errorMessage))
            {
                // Reached when no bid succeeded but at least one source reported a non-empty error
                // message.
                Log.i(LOG_TAG,
                    StringTable.decode("", "") + errorCode
                        + StringTable.decode("", "") + errorMessage);
                request.notifyError(errorCode, errorMessage);
            }
            else
            {
                Log.i(LOG_TAG, StringTable.decode("",
                    ""));
                // Code -101 covers no bids and no recorded error, for example when every loader
                // was missing.
                request.notifyError(-101,
                    StringTable.decode("",
                        ""));
            }
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
            Log.i(LOG_TAG, StringTable.decode("", ""));
            // Code -100 means the waiting thread was interrupted before the auction finished.
            request.notifyError(-100, StringTable.decode("", ""));
        }
        finally
        {
            // Runs in finally so the price threads are quit after a win, a failure or an interrupt
            // alike.
            quitThreads(threads);
        }
        // Returns true whenever at least one config existed, whatever the auction outcome.
        return true;
    }

    @Override
    public boolean process(final AdRequest request) throws RequestProcessorException
    {
        // The auction runs asynchronously: process returns true at once, and results reach the
        // caller only through the request's error notifications or the ad callback.
        ThreadPool.execute(new Runnable()
        {
            @Override
            public void run()
            {
                runBidding(request);
            }
        });
        return true;
    }

    private static void quitThreads(List<AskPriceThread> threads)
    {
        // A null or empty list, such as when no loader could be created, quits nothing.
        if (threads != null && threads.size() > 0)
        {
            for (int i = 0; i < threads.size(); i++)
            {
                AskPriceThread thread = threads.get(i);
                thread.quitSafely();
            }
        }
    }
}
