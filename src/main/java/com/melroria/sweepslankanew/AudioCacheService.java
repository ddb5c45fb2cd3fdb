package com.melroria.sweepslankanew;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheStatusSource {
    private long lastChangedTime;
    private long lastSavedTime;

    /* backing name of the active cache map */
    String currentFileName = "";
    /* URLs awaiting download */
    private Set<String> pendingDownloads;

    private String savingFile;
    private String loadingFile;
    private String pendingLoadName = "";

    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /* int to keep track of foreground downloads */
    private int activeDownloads;

    /* Cache maps registered by file name */
    private static Map<String, AudioCacheMap> cacheRegistry;

    private AudioCacheMap.DeleteCallback deleteCallback = (key, path, deleted) -> {
        if (deleted) {
            broadcastDeleted(key, path);
        } else {
            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /* active download cache map */
    AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);

    LocalBroadcastManager broadcastManager;

    /* Optional listener for status changes */
    private StatusListener statusListener;

    /* invoked on cache mutations: forwards AudioCacheService-level broadcasts and optionally calls registered StatusListener. */
    private CacheStatusSource.StatusListener statusCallback = (key, status) -> {
        lastChangedTime = System.currentTimeMillis();
        // Send a broadcast to notify the UI
        Intent message = new Intent();
        message.setAction("com.melroria.sweepslankanew.AudioCache.broadcast.STATUS_CHANGE");
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra("com.melroria.sweepslankanew.extra.STATUS", status.name());
        message.putExtra("com.melroria.sweepslankanew.extra.FILE", key);
        broadcastManager.sendBroadcast(message);
        if (statusListener!=null) {
            statusListener.onStatusChanged(key, status);
        }
    };

    @Override
    public void setStatusListener(StatusListener listener) {
        statusListener = listener;
    }

    final boolean isPending(String key){
        return pendingDownloads !=null && key!=null && pendingDownloads.contains(key);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Get broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Get Android notification service, create notification channel
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // Initialize a new audio file cache
        if (currentCache==null || currentCache==AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
        }
        currentCache.statusListener = statusCallback;

        // Register file downloader receiver
        if (downloaderReceiver==null) {
            IntentFilter filter = new IntentFilter("com.melroria.sweepslankanew.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.melroria.sweepslankanew.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.melroria.sweepslankanew.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.melroria.sweepslankanew.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.melroria.sweepslankanew.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver!=null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        // Save cache file after cache contents change
        if (saverReceiver==null) {
            IntentFilter filter = new IntentFilter("com.melroria.sweepslankanew.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.melroria.sweepslankanew.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.melroria.sweepslankanew.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver!=null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                savingFile = "";
            }
        }
        // Load cache file into memory
        if (loaderReceiver==null) {
            IntentFilter filter = new IntentFilter("com.melroria.sweepslankanew.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.melroria.sweepslankanew.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.melroria.sweepslankanew.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.melroria.sweepslankanew.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver!=null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
       }
        // Update recent items list with file paths of newly downloaded items
        if (updaterReceiver==null) {
            IntentFilter filter = new IntentFilter("com.melroria.sweepslankanew.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.melroria.sweepslankanew.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.melroria.sweepslankanew.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver!=null){
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    static int getDefaultCacheSize(){
        return 1024;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.melroria.sweepslankanew.AudioCache.action.START")) {
            // Starting the service needs no further work
        } else if (action.equals("com.melroria.sweepslankanew.AudioCache.action.SAVE_CACHE")) {
            // Save the cache file
            String file = intent.getStringExtra("com.melroria.sweepslankanew.extra.FILENAME");
            // Use defined or current cache file name
            if ((file==null || file.length()==0) && (currentFileName!=null && currentFileName.length()>0)) {
                // Get current filename from service
                file = currentFileName;
            }
            // Only if changed parameter is toggled, check for modification of flag.
            final boolean onlyIfChanged = intent.getBooleanExtra("com.melroria.sweepslankanew.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || isModified()) {
                saveCache(file);
            }
        } else if (action.equals("com.melroria.sweepslankanew.AudioCache.action.LOAD_CACHE")) {
            // Load cache file from storage
            String file = intent.getStringExtra("com.melroria.sweepslankanew.extra.FILENAME");
            // Use defined or current cache file name
            if ((file==null || file.length()==0) && (currentFileName!=null && currentFileName.length()>0)) {
                // Get current filename from service
                file = currentFileName;
            }
            startLoading(file);
        } else if (action.equals("com.melroria.sweepslankanew.AudioCache.action.SET_ITEM")) {
            // Nothing to do for this action
        } else if (action.equals("com.melroria.sweepslankanew.AudioCache.action.DOWNLOAD")) {
            // Get parameters out of received intent
            String url = intent.getStringExtra("com.melroria.sweepslankanew.extra.FROM_URI");
            boolean overWrite = intent.getBooleanExtra("com.melroria.sweepslankanew.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra( "com.melroria.sweepslankanew.extra.AUTOPLAY", false );
            PendingIntent autoplayPendingIntent = intent.getParcelableExtra("com.melroria.sweepslankanew.extra.AUTOPLAY_INTENT");
            // Download file to current cache
            startDownload(url, overWrite, autoplay, autoplayPendingIntent);
        } else if (action.equals("com.melroria.sweepslankanew.AudioCache.action.DELETE")) {
           // Get file path to delete
            String url = intent.getStringExtra("com.melroria.sweepslankanew.extra.FROM_URI");
            removeCachedFile(url);
        }
        return Service.START_NOT_STICKY;
    }

    private void showForegroundNotification(Notification notification){
        // Increment active downloads
        ++activeDownloads;

        // Show as notification
        startForeground(R.id.audio_download_notification, notification);
    }

    @Override
    public void onDestroy() {
        // Unregister receiver for file download (downloader)
        if (downloaderReceiver!=null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        // Unregister receiver for the file saver
        if (saverReceiver!=null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        // Unregister receiver for the cache loader
        if (loaderReceiver!=null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        // Unregister receiver for the recent list updater
        if (updaterReceiver!=null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save cache if changed
        saveIfChanged();

        if (currentCache!=null) {
            currentCache.statusListener = null;
            currentCache.deleteCallback = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    private void saveIfChanged() {
        if (isModified()) {
            startSaving(currentFileName, currentCache);
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    final void saveCache(final String fileName) {
        startSaving(fileName, currentCache);
    }

    /** start saving */
    private void startSaving(String fileName, AudioCacheMap toBeSaved) {
        // Exit immediately on exit conditions
        if (fileName==null || fileName.length()<=0) {
            return;
        }
        if (toBeSaved==null) {
            return;
        }
        // Skip if this file is already being saved
        if (fileName.equals(savingFile)) {
            return;
        }
        // Create intent to pass to the saver service
        Intent saver = new Intent(this, AudioCacheSaver.class);
        // Register the map under its file name
        registerCache(fileName, toBeSaved);
        // Send file name
        saver.putExtra("com.melroria.sweepslankanew.extra.FILENAME", fileName);
        savingFile = fileName;
        ContextCompat.startForegroundService(this, saver);
    }

    /** Downloads a file into the cache with default options */
    public final boolean downloadFile(String url) {
        return startDownload(url, false, false, null);
    }

    /** start downloading a file to cache */
    public final boolean startDownload(String url, boolean overwrite,
                                       boolean autoplay, PendingIntent autoplayIntent) {
        // Check for pending downloads
        if (isPending(url)) {
            return true;
        }
        // Exit immediately on exit conditions
        if (currentCache==null) {
            return false;
        }
        if (url==null || url.length()<=0) {
            return false;
        }
        // Check if file already in cache, unless overwriting
        if (!overwrite && currentCache.isCached(url)){
            String filePath = currentCache.getFilePath(url);
            if (new File(filePath).exists()) {
                currentCache.setStatus(url, CacheItem.Status.READY);
                broadcastAlreadyCached(url, filePath);
                return true;
            }
        }
        if (!NetworkStatus.isOnline()) {
            return false;
        }
        currentCache.setStatus(url, CacheItem.Status.QUEUED);
        // Ensure owner directory exists
        File cacheDirectory = new File(currentCache.getCacheDirectory());
        cacheDirectory.mkdirs();
        // Get a file path to download to
        String saveToPath = currentCache.createSavePath(url);
        // Store file save path in the cache map
        currentCache.setSavePath(url, saveToPath);
        // Intent to pass to the downloader
        Intent downloader = new Intent(this, FileDownloader.class);
        downloader.putExtra("com.melroria.sweepslankanew.extra.FROM_URI", url);
        downloader.putExtra("com.melroria.sweepslankanew.extra.TO_PATH", currentCache.getFilePath(url));
        downloader.putExtra("com.melroria.sweepslankanew.extra.ACCEPT_HEADER", "audio/*");
        downloader.putExtra("com.melroria.sweepslankanew.extra.AUTOPLAY", autoplay);
        downloader.putExtra("com.melroria.sweepslankanew.extra.AUDIO_CACHE_FILENAME", currentFileName);
        downloader.putExtra("com.melroria.sweepslankanew.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent!=null){
            downloader.putExtra("com.melroria.sweepslankanew.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        // Instruct downloader not to overwrite files by default
        downloader.putExtra("com.melroria.sweepslankanew.extra.OVERWRITE", false);

        // Disregard HTML responses
        ArrayList<String> htmlHeaders = new ArrayList<>();
        htmlHeaders.add("text/html");
        downloader.putStringArrayListExtra("com.melroria.sweepslankanew.extra.UNACCEPTABLE_MIME_TYPES", htmlHeaders);
        // Show foreground service notification
        showForegroundNotification(getNotificationBuilder()
            .setContentText("")
            .build()
        );
        startService(downloader);
        markPending(url);
        return true;
    }

    final void broadcastDownloaded(String url, String savedPath) {
        Intent message = new Intent();
        message.setAction("com.melroria.sweepslankanew.AudioCache.broadcast.DOWNLOADED");
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra("com.melroria.sweepslankanew.extra.FROM_URI", url);
        message.putExtra("com.melroria.sweepslankanew.extra.TO_PATH", savedPath);
        broadcastManager.sendBroadcast(message);
    }
    private void broadcastAlreadyCached(String url, String savedPath) {
        Intent message = new Intent();
        message.setAction("com.melroria.sweepslankanew.AudioCache.broadcast.ALREADY_IN_CACHE");
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra("com.melroria.sweepslankanew.extra.FROM_URI", url);
        message.putExtra("com.melroria.sweepslankanew.extra.TO_PATH", savedPath);
        broadcastManager.sendBroadcast(message);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder==null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void startUpdater(String cacheFileName, String url, String savedPath, Intent downloadIntent) {
        // Exit immediately on exit conditions
        if (cacheFileName==null || cacheFileName.isEmpty()) {
            return;
        }
        if (url==null || url.isEmpty()) {
            return;
        }
        if (savedPath==null || savedPath.isEmpty()) {
            return;
        }
        // Create intent for updater
        Intent updaterIntent = new Intent(
            "com.melroria.sweepslankanew.AudioCacheUpdater.action.SET_DOWNLOADED",
            null,
            getApplicationContext(),
            AudioCacheUpdater.class
        );
        if (downloadIntent!=null) {
            updaterIntent.putExtras(downloadIntent.getExtras());
        }
        updaterIntent.putExtra("com.melroria.sweepslankanew.extra.AUDIO_CACHE_FILENAME", cacheFileName);
        updaterIntent.putExtra("com.melroria.sweepslankanew.extra.KEY", url);
        updaterIntent.putExtra("com.melroria.sweepslankanew.extra.PATH", savedPath);
        ContextCompat.startForegroundService(this, updaterIntent);
    }

    final void broadcastLoaded(String key) {
        Intent message = new Intent();
        message.setAction("com.melroria.sweepslankanew.AudioCache.broadcast.LOADED");
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra("com.melroria.sweepslankanew.extra.FILENAME", key);
        broadcastManager.sendBroadcast(message);
    }

    final void broadcastCancelled(String key) {
        Intent message = new Intent();
        message.setAction("com.melroria.sweepslankanew.AudioCache.broadcast.CANCELLED");
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra("com.melroria.sweepslankanew.extra.FILENAME", key);
        broadcastManager.sendBroadcast(message);
    }

    final void broadcastDeleted(String url, String deletedPath) {
        Intent message = new Intent();
        message.setAction("com.melroria.sweepslankanew.AudioCache.broadcast.DELETED");
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra("com.melroria.sweepslankanew.extra.FROM_URI", url);
        message.putExtra("com.melroria.sweepslankanew.extra.TO_PATH", deletedPath);
        broadcastManager.sendBroadcast(message);
    }

    final void broadcastError() {
        Intent message = new Intent();
        message.setAction("com.melroria.sweepslankanew.AudioCache.broadcast.ERROR");
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra("com.melroria.sweepslankanew.extra.FILE", "");
        broadcastManager.sendBroadcast(message);
    }
    final void broadcastErrorMessage(String key, String message) {
        Intent msg = new Intent();
        msg.setAction("com.melroria.sweepslankanew.AudioCache.broadcast.ERROR");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra("com.melroria.sweepslankanew.extra.ERROR_MESSAGE", message);
        msg.putExtra("com.melroria.sweepslankanew.extra.FILE", key);
        broadcastManager.sendBroadcast(msg);
    }

    /** bind onto service */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Check whether the download belongs to the current cache
            String cacheFileName = intent.getStringExtra("com.melroria.sweepslankanew.extra.AUDIO_CACHE_FILENAME");
            boolean loadingCurrentCache = cacheFileName!=null && cacheFileName.equals(currentFileName);

            // Downloading file has started
            if ("com.melroria.sweepslankanew.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // Get URL out of intent
                String url = intent.getStringExtra("com.melroria.sweepslankanew.extra.FROM_URI");
                if (url==null || url.length()<=0) {
                    return;
                }
                if (!loadingCurrentCache && !currentCache.hasItem(url)) {
                    return;
                }
                // Get save path out of intent
                String donePath = intent.getStringExtra("com.melroria.sweepslankanew.extra.TO_PATH");
                currentCache.setStatus(url, CacheItem.Status.DOWNLOADING);
                // Track download as pending
                markPending(url);
                Intent message = new Intent();
                message.setAction("com.melroria.sweepslankanew.AudioCache.broadcast.DOWNLOADING");
                message.addCategory(Intent.CATEGORY_DEFAULT);
                message.putExtra("com.melroria.sweepslankanew.extra.FROM_URI", url);
                message.putExtra("com.melroria.sweepslankanew.extra.TO_PATH", donePath);
                broadcastManager.sendBroadcast(message);
            }
            // Download finished successfully
            if ("com.melroria.sweepslankanew.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // Get URL out of intent
                String url = intent.getStringExtra("com.melroria.sweepslankanew.extra.FROM_URI");
                if (url==null || url.length()<=0) {
                    return;
                }
                if (loadingCurrentCache || currentCache.hasItem(url)) {
                    // Get save path out of intent
                    String savedPath = intent.getStringExtra("com.melroria.sweepslankanew.extra.TO_PATH");
                    currentCache.setAvailable(url, true);
                    currentCache.setStatus(url, CacheItem.Status.DOWNLOADED);
                    // Run the intent (passed along from file downloader)
                    if (intent.getBooleanExtra("com.melroria.sweepslankanew.extra.AUTOPLAY", false)){
                        PendingIntent pausedMediaIntent = intent.getParcelableExtra("com.melroria.sweepslankanew.extra.AUTOPLAY_INTENT");
                        if (pausedMediaIntent != null) {
                            try {
                                pausedMediaIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Ignored
                            }
                        }
                    }
                    boolean queued = loadingCurrentCache || isPending(url);
                    // Broadcast download received
                    clearPending(url);
                    broadcastDownloaded(url, savedPath);
                    // Decrement and check count of to be downloaded files
                    if (queued) {
                        onDownloadFinished();
                    }
                }
                if (!loadingCurrentCache) {
                    // Get save path out of intent
                    String savedPath = intent.getStringExtra("com.melroria.sweepslankanew.extra.TO_PATH");
                    // Update the cache the download was started for
                    startUpdater(cacheFileName, url, savedPath, intent);
                }

            }
            // Send download progress to notification
            if ("com.melroria.sweepslankanew.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Get URL out of intent
                String fromUri = intent.getStringExtra("com.melroria.sweepslankanew.extra.FROM_URI");
                if (fromUri==null || fromUri.length()<=0) {
                    return;
                }
                // Checking if file is in loaded cache
                if (!loadingCurrentCache && !currentCache.hasItem(fromUri)) {
                    // Do only if file is in cache
                    return;
                }
                // Get progress out of intent
                long progress = intent.getLongExtra("com.melroria.sweepslankanew.extra.PROGRESS_BYTES", 0);
                long total = intent.getLongExtra("com.melroria.sweepslankanew.extra.TOTAL_BYTES", 0);
                String toPath = intent.getStringExtra("com.melroria.sweepslankanew.extra.TO_PATH");
                String fileName = "";
                if (toPath!=null) {
                   fileName = fileNameOf(toPath);
                }
                // Update notification
                Notification notification = getNotificationBuilder()
                        .setContentText(fileName)
                        .setProgress((int)total, (int)progress, false)
                        .build();
                notificationManager.notify(R.id.audio_download_notification, notification);
            }
            // Cancelled download
            if ("com.melroria.sweepslankanew.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Get URL out of intent
                String url = intent.getStringExtra("com.melroria.sweepslankanew.extra.FROM_URI");
                if (url==null || url.length()<=0) {
                    return;
                }
                // Checking if file is in loaded cache
                if (!loadingCurrentCache && !currentCache.hasItem(url)) {
                    // Do only if file is in cache
                    return;
                }
                // Update cache item's state
                currentCache.setStatus(url, CacheItem.Status.CANCELLED);
                boolean queued = loadingCurrentCache || isPending(url);
                // Decrement and check count of to be downloaded files
                if (queued) {
                    clearPending(url);
                    onDownloadFinished();
                }
            }
            // Error downloading file
            if ("com.melroria.sweepslankanew.FileDownloader.broadcast.ERROR".equals(action)) {
                // Get URL out of intent
                String fromUri = intent.getStringExtra("com.melroria.sweepslankanew.extra.FROM_URI");
                if (fromUri==null || fromUri.length()<=0) {
                    return;
                }
                // Checking if file is in loaded cache
                if (!loadingCurrentCache && !currentCache.hasItem(fromUri)) {
                    // Do only if file is in cache
                    return;
                }
                // Update cache item's state
                currentCache.setStatus(fromUri, CacheItem.Status.ERROR);
                // Get additional error message
                String errorMessage = intent.getStringExtra("com.melroria.sweepslankanew.extra.ERROR_MESSAGE");
                if (errorMessage!=null && errorMessage.length()>0) {
                    Intent message = new Intent();
                    message.setAction("com.melroria.sweepslankanew.AudioCache.broadcast.ERROR");
                    message.addCategory(Intent.CATEGORY_DEFAULT);
                    message.putExtra("com.melroria.sweepslankanew.extra.ERROR_MESSAGE", errorMessage);
                    message.putExtra("com.melroria.sweepslankanew.extra.FILE", fromUri);
                    broadcastManager.sendBroadcast(message);
                } else {
                    broadcastError();
                }
                boolean queued = loadingCurrentCache || isPending(fromUri);
                // Decrement and check count of to be downloaded files
                if (queued) {
                    clearPending(fromUri);
                    onDownloadFinished();
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Cache file loaded
            if ("com.melroria.sweepslankanew.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.melroria.sweepslankanew.extra.FILENAME");
                if (fileName!=null && fileName.length()>0) {
                    // True if we're only merging into existing map
                    if (intent.getBooleanExtra("com.melroria.sweepslankanew.extra.MERGE_AND_DELETE", false)) {
                        // Merge the loaded map, deleting the loaded file on success
                        if (mergeAndDelete(fileName)) {
                            // Set timestamp
                            lastChangedTime = System.currentTimeMillis();
                            // Broadcast file cache loaded
                            broadcastLoaded(fileName);
                        }
                    } else {
                        // Check if we're expecting to load this cache file from storage
                        if (!fileName.equals(loadingFile)) {
                            return;
                        }
                        // Switch to the loaded map, merging the current content into it
                        switchToCache(fileName, true);
                        if (fileName.equals(pendingLoadName)) {
                            pendingLoadName = "";
                        }
                        // Set timestamp
                        lastChangedTime = System.currentTimeMillis();
                        // Broadcast file cache loaded
                        broadcastLoaded(fileName);
                        loadingFile = "";
                    }
                }
            }
            // Check for cancellation
            if ("com.melroria.sweepslankanew.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.melroria.sweepslankanew.extra.FILENAME");
                if (fileName!=null && fileName.equals(loadingFile)) {
                    broadcastCancelled(fileName);
                    loadingFile = "";
                }
            }
            // Cache file not found
            if ("com.melroria.sweepslankanew.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.melroria.sweepslankanew.extra.FILENAME");
                if (intent.getBooleanExtra("com.melroria.sweepslankanew.extra.MERGE_AND_DELETE", false)) {
                    // Remember that the file to merge does not exist
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    // Check if the file was the one that should have loaded as main cache
                    if (fileName!=null && fileName.equals(loadingFile)) {
                        // Inform listener of loading error
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
            // Check if error in loading occurred
            if ("com.melroria.sweepslankanew.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.melroria.sweepslankanew.extra.FILENAME");
                if (!intent.getBooleanExtra("com.melroria.sweepslankanew.extra.MERGE_AND_DELETE", false)) {
                    if (fileName!=null && fileName.equals(loadingFile)) {
                        // Inform listener of loading error
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.melroria.sweepslankanew.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // Get filename from intent
                String fileName = intent.getStringExtra("com.melroria.sweepslankanew.extra.FILENAME");
                // Check if it is the expected file
                if (fileName != null && fileName.equals(savingFile)) {
                    // Update saved time
                    lastSavedTime = System.currentTimeMillis();
                    // Inform listeners that saving has been done
                    Intent message = new Intent();
                    message.setAction("com.melroria.sweepslankanew.AudioCache.broadcast.SAVED");
                    message.addCategory(Intent.CATEGORY_DEFAULT);
                    message.putExtra("com.melroria.sweepslankanew.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(message);
                    // Forget saved file
                    savingFile = "";
                    // Load the cache file waiting to be loaded
                    if (pendingLoadName!=null && pendingLoadName.length()>0) {
                        startLoading(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
            // Check if saving cancelled
            if ("com.melroria.sweepslankanew.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // Get filename from intent
                String fileName = intent.getStringExtra("com.melroria.sweepslankanew.extra.FILENAME");
                // Check if it is the expected file
                if (fileName!=null && fileName.equals(savingFile)) {
                    // Inform listeners that saving was cancelled
                    broadcastCancelled(fileName);
                    // Forget saved file
                    savingFile = "";
                    if (pendingLoadName!=null && pendingLoadName.length()>0) {
                        startLoading(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
            // Check for saving errors
            if ("com.melroria.sweepslankanew.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // Get filename from intent
                String fileName = intent.getStringExtra("com.melroria.sweepslankanew.extra.FILENAME");
                // Check if it is the expected file
                if (fileName!=null && fileName.equals(savingFile)) {
                    // Notify listeners that saving did not succeed
                    broadcastError();
                    // Forget saved file
                    savingFile = "";
                    if (pendingLoadName!=null && pendingLoadName.length()>0) {
                        startLoading(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Check for saved item
            if ("com.melroria.sweepslankanew.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // Get key from intent
                String key = intent.getStringExtra("com.melroria.sweepslankanew.extra.KEY");
                if (key!=null && key.length()>0) {
                    String path = intent.getStringExtra("com.melroria.sweepslankanew.extra.PATH");
                    if (intent.getBooleanExtra("com.melroria.sweepslankanew.extra.AUTOPLAY", false)){
                        PendingIntent pausedMediaIntent = intent.getParcelableExtra("com.melroria.sweepslankanew.extra.AUTOPLAY_INTENT");
                        if (pausedMediaIntent != null) {
                            try {
                                pausedMediaIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Ignored
                            }
                        }
                    }
                    // Queued by instance?
                    if (isPending(key)) {
                        clearPending(key);
                        broadcastDownloaded(key, path);
                        onDownloadFinished();
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            // Check if saving cancelled
            if ("com.melroria.sweepslankanew.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Get key from intent
                String key = intent.getStringExtra("com.melroria.sweepslankanew.extra.KEY");
                if (key!=null && key.length()>0 && isPending(key)) {
                    clearPending(key);
                    onDownloadFinished();
                }
            }
            // Check for saving errors
            if ("com.melroria.sweepslankanew.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Get key from intent
                String key = intent.getStringExtra("com.melroria.sweepslankanew.extra.KEY");
                if (key!=null && key.length()>0 && isPending(key)) {
                    clearPending(key);
                    onDownloadFinished();
                }
            }
        }
    }

    // Stop the foreground service when active downloads reach zero
    private void onDownloadFinished() {
        --activeDownloads;
        if (activeDownloads<=0) {
            activeDownloads = 0;
            // Save cache if changed
            saveIfChanged();
            stopForeground(true);
        }
    }

    private static String fileNameOf(String s) {
        String result;
        if (s == null) {
            return "";
        }
        char c = '/';
        int i = s.lastIndexOf(c);
        if (i < 0) {
            c = '\\';
            i = s.lastIndexOf(c);
        }
        if (i >= 0) {
            result = s.substring(i + 1);
        } else {
            result = s;
        }
        return result;
    }

    private static void markNotFound(Context c, String fileName) {
        if (fileName!=null && fileName.length()>0) {
            SharedPreferences prefs = c.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs!=null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor!=null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /** load cache from file */
    final void startLoading(String fileName) {
        if (fileName==null || fileName.length()<=0) {
            // Failing parameters
            return;
        }
        if (fileName.equals(loadingFile)) {
            return;
        }
        Intent loader = new Intent(this, AudioCacheLoader.class);
        loader.putExtra("com.melroria.sweepslankanew.extra.FILENAME", fileName);
        loadingFile = fileName;
        startService(loader);
        //Forget pending state if reloading the waiting file
        if (fileName.equals(pendingLoadName)) {
            pendingLoadName = "";
        }
    }

    /** whether the cache changed since it was last saved */
    private boolean isModified() {
        return lastChangedTime > lastSavedTime;
    }

    /** set active / current cache by file name */
    final void switchToCache(String key, boolean mergeCurrent) {
        // Set managed cache as active
        AudioCacheMap map = AudioCacheService.getCache(key);
        if (map==null) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
            currentCache.statusListener = statusCallback;
            registerCache(key, currentCache);
            // Load cache
            startLoading(key);
        } else {
            // Reset callback
            map.deleteCallback = deleteCallback;
            map.statusListener = statusCallback;
            // Copy current into managed if needed
            if (mergeCurrent && currentCache!=null && map!=currentCache) {
                map.mergeFrom(currentCache);
            }
            currentCache = map;
        }
        currentFileName = key;
    }

    /* Add given file/URL key to pending list */
    private void markPending(String key){
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    void clearPending(String key){
        if (pendingDownloads != null) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /* Registers a cache map under its file name; a null map removes the entry */
    public static void registerCache(String fileName, AudioCacheMap map){
        if (fileName==null || fileName.length()<=0) {
            return;
        }
        if (cacheRegistry==null) {
            cacheRegistry = new ConcurrentHashMap<>();
        }
        if (cacheRegistry!=null) {
            if (map==null) {
                cacheRegistry.remove(fileName);
            } else {
                cacheRegistry.put(fileName, map);
            }
        }
    }

    /* get existing static cache */
    public static AudioCacheMap getCache(String fileName) {
        AudioCacheMap map = null;
        if (fileName!=null && fileName.length()>0 && cacheRegistry!=null) {
            map = cacheRegistry.get(fileName);
        }
        return map;
    }

    private boolean mergeAndDelete(String fileName) {
        // Only merge files other than the current cache file
        if (fileName==null || fileName.length()<=0 || fileName.equals(currentFileName)) {
            return false;
        }
        AudioCacheMap map = getCache(fileName);
        if (map!=null) {
            // Merge current cache into the loaded map and make it current
            // Reset callback
            map.deleteCallback = deleteCallback;
            map.statusListener = statusCallback;
            if (map!=currentCache && currentCache!=null) {
                map.mergeFrom(currentCache);
            }
            currentCache = map;
            registerCache(currentFileName, currentCache);
            // Delete the merged file
            File commonFile = getFileStreamPath(fileName);
            final String path = commonFile.getAbsolutePath();
            if (commonFile.exists()) {
                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener()
            {
                @Override
                public void onDeleteResult(boolean deleted) {
                }
            });
                task.execute(path);
            }
            markNotFound(this, fileName);
            // Drop the merged map from the registry
            if (fileName!=null && fileName.length()>0 && cacheRegistry!=null) {
                cacheRegistry.remove(fileName);
            }
            return true;
        }
        return false;
    }

    public final boolean isCached(String key) {
        return currentCache!=null && currentCache.isCached(key);
    }

    public final CacheItem getItem(String key) {
        return currentCache!=null ? currentCache.getItem(key) : CacheItem.empty();
    }

    /** remove a file from disk cache */
    public final boolean removeCachedFile(final String key) {
        if (currentCache==null || key==null || key.length()<=0 || !NetworkStatus.isOnline()) {
            return false;
        }
        if (currentCache.isCached(key)) {
            String path = currentCache.getFilePath(key);
            if (path!=null && path.length()>0) {
                File cachedFile = new File(path);
                if (cachedFile.exists()) {
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                        @Override
                        public void onDeleteResult(boolean deleted) {
                            if (deleted) {
                                currentCache.setAvailable(key, false);
                                currentCache.setStatus(key, CacheItem.Status.READY);
                                broadcastDeleted(key, path);
                            } else {
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    task.execute(path);
                } else {
                    // File already gone: just update the cache item
                    currentCache.setAvailable(key, false);
                    currentCache.setStatus(key, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    public final boolean hasItem(String key) {
        return currentCache!=null && currentCache.hasItem(key);
    }

    public final void setFileAvailable(String key, boolean available) {
        if (currentCache!=null) {
            currentCache.setAvailable(key, available);
        }
    }

    //set a shared status for path
    public final void setStatusWithProgress(String key, int progress, CacheItem.Status status){
        if (currentCache!=null){
            currentCache.setProgressAndStatus(key, progress, status);
        }
    }

    public final void setProgress(String key, int progress){
        if (currentCache!=null){
            currentCache.setProgress(key, progress);
        }
    }

    public final void setStatus(String key, CacheItem.Status status){
        if (currentCache!=null){
            currentCache.setStatus(key, status);
        }
    }

    /** return local save path from URL */
    public final String getFilePath(String key) {
        return currentCache!=null ? currentCache.getFilePath(key) : "";
    }

    /** get local save file name from URL */
    public final String getFileName(String url) {
        return currentCache!=null ? currentCache.getFileName(url) : "";
    }

    /** get cache root directory */
    public final String getCacheDirectory(){
        return currentCache!=null ? currentCache.getCacheDirectory() : "";
    }

}
