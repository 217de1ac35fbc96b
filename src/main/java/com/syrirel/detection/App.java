/*
 * Application subclass that does nothing beyond the base multidex setup when it is created.
 */
package com.syrirel.detection;

import androidx.multidex.MultiDexApplication;

public class App extends MultiDexApplication
{

  @Override
  public void onCreate()
  {
    super.onCreate();
  }
}
