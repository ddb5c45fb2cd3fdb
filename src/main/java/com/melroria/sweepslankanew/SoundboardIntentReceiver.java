/*
 * A broadcast receiver whose onReceive takes no action on any intent it gets.
 */
package com.melroria.sweepslankanew;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver {

   public SoundboardIntentReceiver() {
   }

   @Override
   public void onReceive(Context context, Intent intent) {
   }

}
