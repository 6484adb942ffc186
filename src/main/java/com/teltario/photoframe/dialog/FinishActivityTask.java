/*
 * Timer task that finishes the given activity; OptionDialog schedules it one second after a
 * successful pick.
 */
package com.teltario.photoframe.dialog;

import android.app.Activity;

import java.util.TimerTask;

class FinishActivityTask extends TimerTask
{
  final Activity activity;
  
  FinishActivityTask(Activity activity) {
      super();
      this.activity = activity;
  }
  
  public void run()
  {
    activity.finish();
  }
}
