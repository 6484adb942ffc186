package com.teltario.photoframe.dialog;

import java.util.TimerTask;

/**
 * Timer task that finishes the activity from the timer thread.
 */
class FinishActivityTask extends TimerTask
{
  final OptionDialog activity;
  
  FinishActivityTask(OptionDialog activity) {
      super();
      this.activity = activity;
  }
  
  public void run()
  {
    activity.finish();
  }
}
