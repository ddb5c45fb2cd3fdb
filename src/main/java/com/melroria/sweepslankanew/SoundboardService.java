/*
 * Plays soundboard sounds on top of AudioService: onStartCommand maps soundboard action strings to
 * the base class's play, pause, skip, stop and other calls, and the getXAction methods return the
 * same strings. A receiver on the application context pauses playback when audio becomes noisy.
 * Audio focus is requested as transient and may-duck, through an AudioFocusRequest from Android O
 * on and by stream type before that.
 */
package com.melroria.sweepslankanew;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {

   /**
    * Calls onStartCommand directly instead of starting the service, so the pause runs at once
    * inside onReceive; the intent only carries the action and extra.
    */
   private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
      @Override
      public final void onReceive(Context context, Intent intent) {
         if(intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
            // Called when the headphones are disconnected
            Intent serviceIntent = new Intent("com.melroria.sweepslankanew.soundboard.action.PAUSE", null, context, AudioService.class);
            serviceIntent.putExtra("com.melroria.sweepslankanew.extra.IGNORE_PAUSE_IF_STOPPED", true);
            onStartCommand(serviceIntent, 0, 0);
         }
      }
   };

   protected AudioFocusRequest focusRequest = null;

   @Override
   public void onCreate() {
      super.onCreate();
      try {
         // Registered on the application context, so onDestroy must unregister it on that same
         // context.
         getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
      } catch(Exception e) {
         // Registration failure is ignored
      }
   }

   @Override
   public void onDestroy() {
      super.onDestroy();
      try {
         getApplicationContext().unregisterReceiver(noisyReceiver);
      } catch(Exception e) {
         //never registered
      }
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if(intent != null) {
         final String action = intent.getAction();
         if("com.melroria.sweepslankanew.soundboard.action.PLAY".equals(action)) {
            play(intent);
         } else if("com.melroria.sweepslankanew.soundboard.action.PAUSE".equals(action))
            pause(true);
         else if("com.melroria.sweepslankanew.soundboard.action.SKIP".equals(action)) {
            skip();
         } else if("com.melroria.sweepslankanew.soundboard.action.STOP".equals(action)) {
            stop();
         } else if("com.melroria.sweepslankanew.soundboard.action.REWIND".equals(action)) {
            rewind();
         } else if("com.melroria.sweepslankanew.soundboard.action.URL".equals(action)) {
            handleUrl(intent);
         } else if("com.melroria.sweepslankanew.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
            pauseIfPlaying();
         } else if("com.melroria.sweepslankanew.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
            playIfPaused(intent);
         }
      }
      // START_NOT_STICKY means the system does not restart the service with a null intent after
      // killing it.
      return START_NOT_STICKY;
   }

   @Override
   public IBinder onBind(Intent intent) {
      return new LocalServiceBinder<>(this);
   }

   @Override
   final void play(Intent intent) {
      // Restart the current sound from the beginning when it is played again
      if(playbackState == PlaybackState.Playing && player != null && player.supports(Player.CommandType.SEEK_TO)) {
         player.seekTo(0);
      }
      super.play(intent);
   }

   @Override
   final int getNotificationId() {
      return 1;
   }

   @Override
   final int getRequestCode() {
      return 2;
   }

   /**
    * This hook and the ones below up to savePosition have empty bodies, so those AudioService
    * callbacks do nothing for the soundboard.
    */
   @Override
   protected final void onTimeLimit() {
   }

   @Override
   protected final void onAutoplay() {
   }

   @Override
   protected final void onPlaylistRepeat() {
   }

   @Override
   protected final void onUserPause() {
   }

   @Override
   protected final void openUrl(String url) {
      // Not supported
   }

   @Override
   protected final void savePosition(String url, long currentPosition) {
   }

   @Override
   public void onPrepared(MediaPlayer mediaPlayer) {
      setPlaybackState(PlaybackState.Playing);
      updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
      startPlayer();
   }

   @Override
   final AudioFocusRequest getAudioFocusRequest() {
      // Built once and reused, so abandonAudioFocus passes the same request object that gained
      // focus, as the O-and-later focus API needs; setWillPauseWhenDucked has the listener told of
      // a duck instead of the system lowering volume itself.
      if(focusRequest == null) {
         focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
               .setAudioAttributes(getAudioAttributes())
               .setAcceptsDelayedFocusGain(true)
               .setWillPauseWhenDucked(true)
               .setOnAudioFocusChangeListener(focusHelper)
               .build();
      }
      return focusRequest;
   }

   @Override
   final void requestAudioFocus() {
      // Android O and later need an AudioFocusRequest, older versions a stream type; audioFocus
      // becomes FOCUSED only when the request is granted.
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
         if(audioFocus != FocusState.FOCUSED && focusHelper != null) {
            AudioFocusRequest request = getAudioFocusRequest();
            if(focusHelper.requestFocus(request)) {
               audioFocus = FocusState.FOCUSED;
            }
         }
      } else {
         if(audioFocus != FocusState.FOCUSED && focusHelper != null) {
            if(focusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
               audioFocus = FocusState.FOCUSED;
            }
         }
      }
   }

   @Override
   final void abandonAudioFocus() {
      // Focus is released only when held, and audioFocus drops to NO_FOCUS only when the helper
      // reports success.
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
         if(audioFocus == FocusState.FOCUSED && focusHelper != null) {
            AudioFocusRequest request = getAudioFocusRequest();
            if(focusHelper.abandonFocus(request)) {
               audioFocus = FocusState.NO_FOCUS;
            }
         }
      } else {
         if(audioFocus == FocusState.FOCUSED && focusHelper != null) {
            if(focusHelper.abandonFocus()) {
               audioFocus = FocusState.NO_FOCUS;
            }
         }
      }
   }

   @Override
   public final String getPlayAction() {
      // These strings match the ones onStartCommand dispatches on, so an intent carrying one of
      // them is routed to the matching branch.
      return "com.melroria.sweepslankanew.soundboard.action.PLAY";
   }

   @Override
   public final String getPauseAction() {
      return "com.melroria.sweepslankanew.soundboard.action.PAUSE";
   }

   @Override
   public final String getStopAction() {
      return "com.melroria.sweepslankanew.soundboard.action.STOP";
   }

   @Override
   public final String getSkipAction() {
      return "com.melroria.sweepslankanew.soundboard.action.SKIP";
   }

   @Override
   public final String getRewindAction() {
      return "com.melroria.sweepslankanew.soundboard.action.REWIND";
   }

}
