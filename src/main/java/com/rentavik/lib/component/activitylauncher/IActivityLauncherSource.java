/*
 * Callbacks that an ActivtyLauncher drives in this order: canLaunch, then onBeforeLaunch and
 * createActivityIntent, and later onActivityClosed with the launch's tag.
 */
package com.rentavik.lib.component.activitylauncher;

import android.content.Intent;

/**
 * What an ActivtyLauncher launches, and who hears when that activity closes.
 */
public interface IActivityLauncherSource
{
  /**
   * @return false to refuse the launch
   */
  boolean canLaunch();

  /** Runs just before the activity is started. */
  void onBeforeLaunch();

  Intent createActivityIntent();

  /** Runs when the launched activity is destroyed. */
  void onActivityClosed(String launcherTag);
}
