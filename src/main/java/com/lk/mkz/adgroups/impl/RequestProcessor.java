/*
 * One step that handles an AdRequest. It returns a flag or throws RequestProcessorException.
 */
package com.lk.mkz.adgroups.impl;

import com.lk.mkz.t.adgroups.ad.AdRequest;

public interface RequestProcessor
{
    boolean process(AdRequest request) throws RequestProcessorException;
}
