/*
 * Starts the analytics SDK from Application.onCreate, once per process, before any activity is
 * created.
 */
package com.velritra.hokm;

import android.app.Application;

import ir.dorravo.runtime.MetrixHolder;

public class HokmApplication extends Application {
  @Override
  public void onCreate() {
    super.onCreate();
    MetrixHolder.initialize(this);
  }
}
