/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus in the status
 * field, which goes into broadcasts, and in private shared preferences, which the static getStatus
 * and isX helpers read from any context. The static currentPlaylist links the actions: a
 * successful load or expand replaces it, and expand and save read it. A cancel is caught in
 * onStartCommand on the main thread and flags the running loader or expander directly.
 */
package com.melroria.sweepslankanew;

import static com.melroria.sweepslankanew.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.melroria.sweepslankanew.Playlist.PlaylistExpander;
import com.melroria.sweepslankanew.Playlist.PlaylistExpander.ExpanderState;
import com.melroria.sweepslankanew.Playlist.PlaylistLoader;
import com.melroria.sweepslankanew.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

// Loads, expands and saves playlists in the background and reports the results by local broadcast.
// The current status is kept in shared preferences.
public class Shoutcastradio_1588152449_2714c38096_PlaylistManager extends IntentService {

   /**
    * Only the action and broadcast names are built from this prefix; the extra keys below use
    * their own fixed strings, so receivers must match each one exactly.
    */
   private static final String ACTION_PREFIX = "com.melroria.sweepslankanew.Shoutcastradio_1588152449_2714c38096.PlaylistManager.";

   /// Input values:
   /// Path to the playlist file to load or save.
   public static final String EXTRA_FILENAME = "com.melroria.sweepslankanew.PlaylistManager.extra.FILENAME";
   /// The loaded playlist is treated as stale if it is older than this value. ACTION_LOAD
   /// only. Default is 24 hours.
   public static final String EXTRA_MAX_AGE_MILLISECS = "com.melroria.sweepslankanew.PlaylistManager.extra.MAX_AGE_MILLISECS";
   /// Resource id of the array of track files. ACTION_EXPAND only.
   public static final String EXTRA_FILES_RES_ID = "com.melroria.sweepslankanew.PlaylistManager.extra.FILES_RES_ID";
   /// Resource id of the array of track titles. ACTION_EXPAND only.
   public static final String EXTRA_TITLES_RES_ID = "com.melroria.sweepslankanew.PlaylistManager.extra.TITLES_RES_ID";
   /// Resource id of the array of track descriptions. ACTION_EXPAND only.
   public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.melroria.sweepslankanew.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   /// Resource id of the array of track types. ACTION_EXPAND only.
   public static final String EXTRA_TRACK_TYPES_RES_ID = "com.melroria.sweepslankanew.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   /// Set to true to save the playlist after expanding it. Defaults to false.
   public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.melroria.sweepslankanew.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

   /// Output values:
   /// The ID of the playlist.
   public static final String EXTRA_PLAYLIST_ID = "com.melroria.sweepslankanew.PlaylistManager.extra.PLAYLIST_ID";

   // Actions handled by this service
   public static final String ACTION_LOAD = ACTION_PREFIX.concat("action.LOAD");
   public static final String ACTION_EXPAND = ACTION_PREFIX.concat("action.EXPAND");
   public static final String ACTION_SAVE = ACTION_PREFIX.concat("action.SAVE");
   public static final String ACTION_CANCEL = ACTION_PREFIX.concat("action.CANCEL");

   // Broadcast returned from this service
   /// Status of the operation, sent with the error and not-loaded broadcasts:
   public static final String EXTRA_STATUS = "com.melroria.sweepslankanew.PlaylistManager.extra.STATUS";

   public static final String BROADCAST_LOAD = ACTION_PREFIX.concat("broadcast.PLAYLIST_LOADED");
   public static final String BROADCAST_EXPAND = ACTION_PREFIX.concat("broadcast.PLAYLIST_EXPANDED");
   public static final String BROADCAST_SAVE = ACTION_PREFIX.concat("broadcast.PLAYLIST_SAVED");
   /**
    * Sent when a load ends without a playlist and without a cancel; EXTRA_STATUS then holds the
    * status set by loadPlaylist, such as STALE, NOT_FOUND or ERROR_LOADING.
    */
   public static final String BROADCAST_NOT_FOUND = ACTION_PREFIX.concat("broadcast.PLAYLIST_NOT_LOADED");
   public static final String BROADCAST_ERROR = ACTION_PREFIX.concat("broadcast.ERROR");

   // Sends the local broadcasts
   private LocalBroadcastManager broadcaster;

   /// Expands the current playlist
   private volatile PlaylistExpander expander;
   /// Loads or saves the playlist
   private volatile PlaylistLoader loader;
   /**
    * Volatile because the worker thread writes it while onDestroy, on the main thread, reads it to
    * decide whether a save is running.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * Set only by a cancel request and never cleared, so for the rest of this service instance each
    * later expand and load is reported as cancelled.
    */
   private volatile boolean cancelled;
   /**
    * Static so the playlist outlives each service instance, which IntentService stops once its
    * queue is empty; setCurrentPlaylist and getCurrentPlaylist give the package access to it.
    */
   private static Playlist currentPlaylist;

   // Name of the preferences holding the status
   private static final String PREFERENCES_NAME = "com.melroria.sweepslankanew.Shoutcastradio_1588152449_2714c38096.PlaylistManager";

   public Shoutcastradio_1588152449_2714c38096_PlaylistManager() {
      super("Shoutcastradio_1588152449_2714c38096_PlaylistManager");
   }

   static void setCurrentPlaylist(Playlist p) {
      currentPlaylist = p;
   }
   
   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   public static String getActionPrefix() {
      return ACTION_PREFIX;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      broadcaster = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // Stop any unfinished work, but let a save complete
      if (status != PlaylistStatus.SAVING && loader != null
            && (loader.state == LoaderState.STARTED || loader.state == LoaderState.RUNNING)) {
         // The loader is stopped by writing its state field directly, while the expander is
         // stopped through its cancel method; only work still STARTED or RUNNING is touched.
         loader.state = LoaderState.CANCELLED;
      }
      if (expander != null && (expander.state == ExpanderState.STARTED || expander.state == ExpanderState.RUNNING)) {
         expander.cancel();
      }
      super.onDestroy();
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
      // the loader or expander while onHandleIntent is still busy instead of waiting its turn.
      if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
         // Do as a special case so it interrupts processing
         cancelled = true;
         if (loader != null) {
            loader.state = LoaderState.CANCELLED;
         }
         if (expander != null) {
            expander.cancel();
         }
         stopSelf();
      }
      return super.onStartCommand(intent, flags, startId);
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if (intent != null) {
         final String action = intent.getAction();
         if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra the limit is 24 * 60 * 60 * 1000 = 86,400,000 ms; a value of 0 or
            // less turns the age check in loadPlaylist off.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
            // A null or empty name fails at once with ERROR_LOADING; the error broadcast then
            // carries the empty name, or no name when it is null.
            if ((filename == null) || ("".equals(filename))) {
               setStatus(ERROR_LOADING);
               broadcastError(filename, null);

            } else {
               Playlist playlist = loadPlaylist(filename, maxAgeMillis);
               // Cancellation is checked only after loadPlaylist returns, so a cancelled load is
               // reported even when a playlist was read; the expander field may still hold an
               // earlier expander, whose state counts too.
               if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                  setStatus(CANCELLED_LOADING);
                  broadcastError(filename, null);

               } else if (playlist != null) {
                  // Announce the new playlist
                  Intent localIntent = new Intent();
                  localIntent.setAction(BROADCAST_LOAD);
                  localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  // On the load path currentPlaylist changes only here, so a failed, stale or
                  // cancelled load keeps the previous playlist.
                  currentPlaylist = playlist;
                  localIntent.putExtra(EXTRA_FILENAME, filename);
                  localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                  broadcaster.sendBroadcast(localIntent);
               } else {
                  // Report that no playlist was loaded
                  Intent localIntent = new Intent();
                  localIntent.setAction(BROADCAST_NOT_FOUND);
                  localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  localIntent.putExtra(EXTRA_STATUS, status.name());
                  localIntent.putExtra(EXTRA_FILENAME, filename);
                  broadcaster.sendBroadcast(localIntent);
               }
            }

         } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Reads the static playlist once, so a later setCurrentPlaylist does not change which
            // playlist this request expands.
            final Playlist playlist = currentPlaylist;
            if (playlist == null) {
               setStatus(ERROR_EXPANDING);
               broadcastError(null, null);

            } else {
               final String playlistId = playlist.id;
               final int files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               final int titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               final int descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               final int trackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               final String filename = intent.getStringExtra(EXTRA_FILENAME);
               // Saving needs the flag and a filename that is not empty; a null filename passes
               // this test, and savePlaylist then reports ERROR_SAVING for it.
               final boolean save = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

               Playlist result;
               // An earlier cancel skips the expansion and leaves result null, so the final
               // else-if below does not report a second error.
               if (cancelled) {
                  setStatus(CANCELLED_EXPANDING);
                  broadcastError(null, playlist.id);
                  result = null;
               } else {
                  result = expandPlaylist(playlist, files, titles, descriptions, trackTypes);
               }
               // The expander's own cancel takes precedence over a result, so a playlist built
               // just before the cancel is dropped.
               if (expander != null && expander.isCancelled()) {
                  setStatus(CANCELLED_EXPANDING);
                  broadcastError(null, playlistId);
               } else if (result != null) {
                  setStatus(EXPANDED);

                  AudioService.onPlaylistExpanded(result);

                  // Announce the new playlist
                  Intent localIntent = new Intent();
                  localIntent.setAction(BROADCAST_EXPAND);
                  localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  currentPlaylist = result;
                  localIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                  broadcaster.sendBroadcast(localIntent);
                  // The save runs after the expand broadcast and sends its own SAVE or ERROR
                  // broadcast, moving the status from EXPANDED to SAVED or ERROR_SAVING.
                  if (save) {
                     savePlaylist(result, filename);
                  }
               } else if (!cancelled) {
                  // Report the error, unless the cancel was reported above
                  setStatus(ERROR_EXPANDING);
                  broadcastError(null, playlistId);
               }
            }

         } else if (ACTION_SAVE.equals(action)) {
            setStatus(SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

         } else if (ACTION_CANCEL.equals(action)) {
            // Already handled in onStartCommand
         }
      }
   }

   /**
    * Puts a new loader in the field so a cancel or onDestroy can reach it, then keeps the playlist
    * only when the load was neither cancelled nor failed and passes the age check. For example,
    * with maxAge 86,400,000 and a timestamp 90,000,000 ms before now the status becomes STALE and
    * null is returned; with maxAge 0 the same file gives a FRESH playlist.
    */
   private Playlist loadPlaylist(String filename, long maxAge) {
      Playlist result = null;
      loader = new PlaylistLoader();

      if (loader != null) {
         try {
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (!loader.isCancelled() && loader.state != LoaderState.FAILED) {
               // If a non-zero max age was given, check whether the playlist is stale
               long age = now - loader.timestamp;
               // A timestamp in the future gives a negative age, which is also treated as stale.
               if (maxAge > 0 && (age < 0 || age > maxAge)) {
                  setStatus(PlaylistStatus.STALE);
               } else {
                  result = new Playlist(loader, this);
                  setStatus(PlaylistStatus.FRESH);
                  AudioService.onPlaylistLoaded(result);
               }
            } else if (loader.state == LoaderState.FAILED) {
               setStatus(ERROR_LOADING);
            }
         } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException e) {
            e.printStackTrace();
            setStatus(ERROR_LOADING);
         }
      }
      return result;
   }

   /**
    * The completed flag becomes true only after save returns, so a missing playlist, a missing
    * filename or an IOException each ends in exactly one ERROR_SAVING broadcast.
    */
   private void savePlaylist(Playlist playlist, String filename) {
      boolean completed;

      if ((playlist == null) || ((filename == null) || ("".equals(filename)))) {
         completed = false;

      } else {
         setStatus(SAVING);
         // The field now holds a saving loader; while status is SAVING, onDestroy leaves it
         // running.
         loader = new PlaylistLoader(playlist);

         completed = false;
         if (loader != null) {
            try {
               loader.save(this, filename);
               setStatus(SAVED);
               broadcastSaved(filename);
               completed = true;
            } catch (IOException e) {
               e.printStackTrace();
            }
         }
      }
      if (!completed) {
         setStatus(ERROR_SAVING);
         broadcastError(filename, null);
      }
   }

   /**
    * Keeps the field and the preferences in step: the field feeds broadcasts from this instance,
    * and the preferences let other components query the status through getStatus.
    */
   private void setStatus(PlaylistStatus status) {
      this.status = status;
      putStatus("STATUS", status);
   }

   private void putStatus(String key, PlaylistStatus value) {
      SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
      if (preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null) {
            editor.putString(key, value.name());
            // commit writes synchronously, so the status is stored before the next step on this
            // worker thread.
            editor.commit();
         }
      }
   }

   static PlaylistStatus getStatus(ContextWrapper context) {
      PlaylistStatus result = UNKNOWN;
      SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
      if (preferences != null && preferences.contains("STATUS")) {
         result = PlaylistStatus.valueOf(preferences.getString("STATUS", UNKNOWN.name()));
      }
      return result;
   }

   static boolean isExpanding(ContextWrapper context) {
      return (getStatus(context) == EXPANDING);
   }

   static boolean isLoadingOrExpanding(ContextWrapper context) {
      PlaylistStatus status = getStatus(context);
      return status == LOADING || status == EXPANDING;
   }

   static boolean isSavingOrExpanding(ContextWrapper context) {
      PlaylistStatus status = getStatus(context);
      return status == SAVING || status == EXPANDING;
   }

   /// Creates an intent that loads the playlist without an age limit
   static Intent createLoadIntent(Context context, String filenameWithoutExtension) {
      Intent result = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1588152449_2714c38096_PlaylistManager.class);
      result.putExtra(EXTRA_FILENAME, filenameWithoutExtension);
      // A max age of 0 makes loadPlaylist skip the stale check, so a file of any age loads as
      // FRESH.
      result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      return result;
   }

   /// Announces that the playlist was saved
   private void broadcastSaved(String filename) {
      Intent localIntent = new Intent();
      localIntent.setAction(BROADCAST_SAVE);
      localIntent.addCategory(Intent.CATEGORY_DEFAULT);
      localIntent.putExtra(EXTRA_FILENAME, filename);
      broadcaster.sendBroadcast(localIntent);
   }

   /**
    * The status sent is whatever setStatus stored last, so each caller sets the status before
    * calling this.
    */
   private void broadcastError(String filename, String playlistId) {
      Intent localIntent = new Intent();
      localIntent.setAction(BROADCAST_ERROR);
      localIntent.addCategory(Intent.CATEGORY_DEFAULT);
      localIntent.putExtra(EXTRA_STATUS, status.name());
      if (filename != null) {
         localIntent.putExtra(EXTRA_FILENAME, filename);
      }
      if (playlistId != null) {
         localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }
      broadcaster.sendBroadcast(localIntent);
   }

   /// Builds the expanded playlist from the original and the tracks in the given array resources
   private Playlist expandPlaylist(Playlist original, int filesRes, int titlesRes, int descriptionsRes, int trackTypesRes) {
      if (original == null) {
         return null;
      }

      Resources res = getResources();

      if (res == null) {
         return null;
      }

      Playlist result;
      expander = new PlaylistExpander(original.id, original.name);
      if (expander != null) {
         // The four arrays are handed to addTracks in this order; the id, name, description,
         // image, author and tags come from the original.
         String[] files = res.getStringArray(filesRes);
         String[] titles = res.getStringArray(titlesRes);
         String[] descriptions = res.getStringArray(descriptionsRes);
         String[] trackTypes = res.getStringArray(trackTypesRes);
         expander.description = original.description;
         expander.image = original.image;
         expander.author = original.author;
         expander.tags = original.tags;
         result = expander.addTracks(files, titles, descriptions, trackTypes).build();
      } else {
         result = null;
      }
      return result;
   }
}
