package com.rentavik.lib.component.networkcomponent.rentavik;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.rentavik.lib.network.TimeoutManager;
import com.rentavik.lib.network.request.RequestManager;
import com.rentavik.lib.network.request.SingleHostRequest;
import com.rentavik.lib.service.SdCardWatchingService;
import com.rentavik.lib.util.LoggerExt;
import com.rentavik.lib.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.ConnectionClosedException;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

/**
 * Caches downloaded video files on the SD card.
 */
public final class VideoCache implements IResourse {

    public static interface IVideoCacheListener {
        /**
         * Event is triggered whenever something has gone wrong with video loading
         */
        void onFailed();

        /**
         * Event is triggered whenever video file was ready
         */
        void onLoaded();
    }

    private static final class InsufficientSpaceException extends Exception {

        private static final long serialVersionUID = 7474804330225465429L;

        private final String message;

        InsufficientSpaceException(String message) {
            this.message = message;
        }

        @Override
        public String getMessage() {
            return message;
        }
    }

    /**
     * Listener of sd card notification events as far as cache directory depends on it.
     */
    private static final class SDCardListener implements SdCardWatchingService.IWatcherNotificator {

        private final WeakReference contextRef;

        SDCardListener(Context context) {
            // Holds the application context weakly; if it has been collected, initCacheDir returns
            // without changing the cache directory.
            this.contextRef = new WeakReference(context);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final void onSdCardAvailabilityChanged(boolean isAvailable) {
            initCacheDir(isAvailable, (Context) contextRef.get());
        }
    }

    private static final class VideoFetchTask extends SingleHostRequest {

        private VideoCache cache;

        VideoFetchTask(VideoCache cache, String url, String loggerTag) {
            super(url, loggerTag);
            this.cache = cache;
        }

        @Override
        protected final String performInBackground() {
            // Runs only when online and not cancelled; otherwise nothing is downloaded. The URL is
            // removed either way.
            if (RequestManager.isOnline() && !isCancelled()) {
                setWorkerThread(Thread.currentThread());
                cache.getResource(getUrl());
            }
            LOADING_FILES.remove(getUrl());
            return null;
        }

    }

    private static final LoggerExt LOG = LoggerExt.getInstance();

    private static final String TAG = VideoCache.class.getSimpleName();

    /**
     * URLs queued by fetchInBackground and not yet removed by their VideoFetchTask; hasFileInCache
     * reports no file for a URL while it is in this set.
     */
    static final Set LOADING_FILES = Collections.synchronizedSet(new HashSet());

    /**
     * Video file lifetime in cache directory. When its age exceeds this value
     * the file is deleted the next time it is looked up.
     */
    public static final long TIME_TO_LIVE = 168L * 24L * 3600L * 1000L;

    private static final String RENTAVIK_VIDEO_CACHE_DIR_NAME = "acmeVideoCache";

    private static final Comparator FILE_COMPARATOR = new FileAgeComparator();

    private static VideoCache sInstance;

    /**
     * 50 MB, i.e. 52,428,800 bytes, for the whole cache directory; a single larger file is
     * rejected.
     */
    private static final int CACHE_SIZE_LIMIT = 50 * 1024 * 1024;

    /**
     * The buffered download is appended to disk once it reaches 51,200 bytes, which is about every
     * five 10 KB reads.
     */
    private static final int WRITE_CHUNK = 50 * 1024;

    private IVideoCacheListener listener;

    /**
     * Directory for video precache.
     */
    volatile static File sCacheDir;

    /**
     * Reads the SD card state once now; after that, SDCardListener keeps sCacheDir in step with
     * availability changes.
     */
    private VideoCache(Context context) {
        boolean isAvailable = Utils.canWriteToSDCard();
        initCacheDir(isAvailable, context.getApplicationContext());
        SdCardWatchingService.addNotificationListener(new SDCardListener(context.getApplicationContext()));
    }

    private IVideoCacheListener getListener() {
        return listener;
    }

    private void setListener(IVideoCacheListener listener) {
        this.listener = listener;
    }

    /**
     * Downloads video file within current thread.
     *
     * @param sourceUrl url to store video locally
     * @param localFile the file object
     */
    private synchronized void downloadToFile(final String sourceUrl, File localFile) throws IOException,
            InsufficientSpaceException {
        // Synchronized, so downloads through one instance run one at a time; later callers wait
        // their turn.
        HttpClient client = Utils.getClient();
        LOG.logInfo(TAG, "Video {0} is loading from internet.", sourceUrl);
        notifyDownloadStarted(sourceUrl);
        InputStream in = null;
        try {
            checkInterrupted();
            HttpGet get = new HttpGet(sourceUrl);
            HttpResponse httpResponse = client.execute(get);
            HttpEntity entity = httpResponse.getEntity();
            long fileSize = entity.getContentLength();
            LOG.logInfo(TAG, "{0} size: {1} bytes.", sourceUrl, fileSize);
            // Done before any bytes are read, so the eviction and free-space checks use the
            // announced content length.
            prepareSpace(entity, fileSize);

            ByteArrayOutputStream baos = new ByteArrayOutputStream(WRITE_CHUNK);
            int read = 0;
            in = entity.getContent();
            byte[] buff = new byte[1024 * 10];

            //read file from internet by 10 KB blocks and storing it into array.
            while (true) {
                read = in.read(buff);
                if (read <= 0) {
                    break;
                }

                // Aborts mid-stream if the SD card went away, because sCacheDir is then null.
                checkInterrupted();

                baos.write(buff, 0, read);
                if (baos.size() >= WRITE_CHUNK) {
                    writeToSd(localFile, baos);
                }
            }
            // Flushes the tail that stayed below WRITE_CHUNK when the stream ended.
            if (baos.size() != 0) {
                writeToSd(localFile, baos);
            }
            // if file was corrupted(not fully downloaded), delete it.
            if (localFile.length() != fileSize) {
                // An unknown length (-1) never matches here, so such downloads always end in the
                // deletion below.
                throw new InterruptedException("Downloaded filesize is incorrect! "
                            + "Source file size:" + fileSize
                                + ", downloaded file size: " + localFile.length());
            }
            return;
        } catch (InterruptedException | ConnectionClosedException ex) {
            LOG.logInfo(TAG, "{0}\n video url: {1}", ex.getMessage(), sourceUrl);
        } catch (IOException ex) {
            // A network error mid-download: the partial file is deleted before the error goes on.
            localFile.delete();
            throw ex;
        } finally {
            // The connection is shut first, so closing the stream does not read what is left of it.
            client.getConnectionManager().shutdown();
            Utils.closeStream(in);
        }

        // Reached only after a caught InterruptedException or a body cut short of its announced
        // length (ConnectionClosedException), because a successful download returns above.
        boolean result = localFile.delete();
        if (!result) {
            LOG.logDebug(TAG, "Could not delete incompleted video file {0}", localFile);
        } else {
            LOG.logDebug(TAG, "Deleted incomplete video file {0}", localFile);
        }
    }

    private static boolean checkFileExistsAndActual(File fileFromCache, String url) {
        // File.lastModified gives 0 for a missing file, so the TTL test below cannot pass for it.
        long fileLastModified = fileFromCache.lastModified();
        if (fileFromCache.exists() && System.currentTimeMillis()
                < fileLastModified + TIME_TO_LIVE) {
            return true;
        }

        if (fileFromCache.exists()) {
            // modification date of file location is 0 if no file was in cache directory
            if (fileLastModified != 0 && !fileFromCache.delete()) {
                LOG.logDebug(TAG,
                     "Could not delete state video file  ''{0}''. Temp directory is {1}",
                     fileFromCache, sCacheDir);
            }
        } else {
            LOG.logDebug(TAG, "No cached video file for {0} url.", url);
        }
        return false;
    }

    private static void checkInterrupted() throws InterruptedException {
        // A null sCacheDir means the SD card is unavailable; downloads treat this as a cancel
        // signal.
        if (sCacheDir == null) {
            throw new InterruptedException("Video downloading thread interrupted.");
        }
    }

    private static void createCacheDirectoryIfNeed() {
        if (sCacheDir == null || sCacheDir.exists()) {
            return;
        }
        sCacheDir.mkdirs();
    }

    private static long dirSize(File dir) {
        // A null directory counts as empty, so size checks still work with no cache dir.
        if (dir == null) {
            return 0;
        }
        long result = 0;
        File[] fileList = dir.listFiles();
        for (int i = 0; i < fileList.length; i++) {
            // Recursive call if it's a directory
            if (fileList[i].isDirectory()) {
                result += dirSize (fileList[i]);
            } else {
                // Sum the file size in bytes
                result += fileList[i].length();
            }
        }
        return result; // return the file size
    }

    private void loadVideo(final String url) {
        if (sCacheDir == null) {
            LOG.logInfo(TAG, "SD card is unavailable.");
            return;
        }
        // Downloads go to "_" + hash, and the underscore is dropped on success. For example, a
        // hashCode of -5 gives "_-5" and then "-5", the name hasFileInCache looks up.
        String fullname = "_" + url.hashCode();
        createCacheDirectoryIfNeed();
        File localFile = new File(sCacheDir, fullname);
        try {
            LOG.logInfo(TAG, "Waiting turn to load video {0}...", url);
            downloadToFile(url, localFile);
            // An aborted download has deleted its file, and nothing is renamed.
            if (localFile.exists()) {
                // substring(1) strips the leading underscore that marked the file as in progress.
                File file = rename(localFile, localFile.getName().substring(1));
                LOG.logInfo(TAG, "{0} {1}KB loaded.", url, file.length() / 1024);
            }
        } catch (SocketTimeoutException ex) {
            LOG.logError(TAG, "Could not read video data in specified {0} timeout!",
                  TimeoutManager.getConnectTimeout());
        } catch (IOException ex) {
            LOG.logError(TAG, "IO Exception.\n {0}", Log.getStackTraceString(ex));
        }
        catch (InsufficientSpaceException e) {
            LOG.logError(TAG, "{0} {1}", url, e.getMessage());
        } catch (Exception e) {
            LOG.logError(TAG, Log.getStackTraceString(e));
        }
        // Runs on success and on every failure, because all exceptions are caught above.
        notifyDownloadFinished(url);
    }

    private void notifyDownloadStarted(String url) {
        LOG.logDebug(TAG, "Start downloading notification: {0}", url);
    }

    private void notifyDownloadFinished(String url) {
        LOG.logDebug(TAG, "End downloading notification: {0}", url);
    }

    private static void freeUpSpaceIfNeed(final long fileSize) throws InsufficientSpaceException,
                                                                     InterruptedException {
        // Checked first: no amount of eviction can make room for a file over the limit.
        if (fileSize > CACHE_SIZE_LIMIT) {
            throw new InsufficientSpaceException("File is too big to fit cache limit");
        }
        // Example: 45 MB cached plus a 10 MB file gives deleteSize 5 MB. The oldest files are
        // deleted until at least 5 MB has been counted.
        long totalSizeAfterLoading = dirSize(sCacheDir) + fileSize;
        long deleteSize = totalSizeAfterLoading - CACHE_SIZE_LIMIT;
        if (deleteSize <= 0L) {
            // if sd cache directory size + size of file currently being
            // loaded is less than cache size limit
            // no need go further, nothing worth deleting
            return;
        }
        // dir size + projected file size exceeds limit, delete the oldest files
        // from cache directory
        checkInterrupted();
        // Files named with "_" are excluded, so downloads still in progress are never evicted.
        File fileList[] = sCacheDir.listFiles(new CacheFileFilter());
        long deletedSize = 0;
        List<File> filesList = Arrays.asList(fileList);
        // Sorted oldest first by last-modified time, so the least recently written files go first.
        Collections.sort(filesList, FILE_COMPARATOR);
        LOG.logDebug(TAG,
             "Cleaning up oldest cached video to free up space to cache new file...");
        for (File file : filesList) {
            if (file.isFile()) {
                deletedSize += file.length();
                LOG.logDebug(TAG, "File: {0}, size {1}", file.getAbsolutePath(), file.length());
                LOG.logDebug(TAG, "Fred up {0}, need to free: {1}", deletedSize, deleteSize);
                boolean deleteResult = file.delete();
                if (!deleteResult) {
                    LOG.logWarning(TAG, "Could not delete cached video file {0}", file);
                } else {
                    LOG.logDebug(TAG, "Deleted cached video file {0}", file);
                }
                if (deletedSize >= deleteSize) {
                    return;
                }
            }
        }
    }

    /**
     * Gets the temp cache directory for video files.
     *
     * @return downloaded video directory location
     */
    private static File getCacheDir() {
        return sCacheDir;
    }

    /**
     * Returns vide cache instance;
     *
     * @return video cache instance.
     */
    public static VideoCache getInstance() {
        // Returns null until initCache or getInstance(Context) has run.
        if (sInstance == null) {
            LOG.logWarning(TAG, "Video cache is not initialized! Call VideoCache.initCache first!");
        }
        return sInstance;
    }

    public static VideoCache getInstance(Context context) {
        if (sInstance == null) {
            LOG.logWarning(TAG, "Video cache is not initialized. Initializing...");
            initCache(context);
        }
        return sInstance;
    }

    private static void hasEnoghSpaceOnSd(HttpEntity entity) throws InsufficientSpaceException {
        // Checks the external storage root, which is the volume the cache directory lives on.
        // Example: 1000 free blocks × 4096 bytes = 4,096,000 bytes.
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        long blockSize = stat.getBlockSize();
        long blocksAvailable = stat.getAvailableBlocks();
        long availableBytes = blocksAvailable  * blockSize;
        // An unknown content length (-1) always passes this check.
        if (entity.getContentLength() > availableBytes) {
            throw new InsufficientSpaceException("Not enough space on sd card "
                        + "to precache video file. File size: " + entity.getContentLength() / 1024
                            + " KB, available: " + availableBytes / 1024 + " KB.");
        }
    }

    /**
     * @param url url to store video locally
     * @return string representing the path to file
     */
    public static String hasFileInCache(String url) {
        String resultString = null;
        if (sCacheDir == null) {
            LOG.logInfo(TAG, "SD card is unavailable.");
            return resultString;
        }
        // This name has no underscore, so it only matches files that finished downloading and were
        // renamed.
        String fullname = String.valueOf(url.hashCode());
        createCacheDirectoryIfNeed();
        File videoCacheFile = new File(sCacheDir, fullname);
        if (checkFileExistsAndActual(videoCacheFile, url) && !isLoadingNow(url)) {
            LOG.logInfo(TAG, "Video {0} exists in file cache.", url);
            resultString = videoCacheFile.getAbsolutePath();
        }

        return resultString;
    }

    /**
     * Initializes cache of downloaded video.
     */
    static synchronized void initCache(Context context) {
        // Only the first call creates the instance; later contexts are ignored.
        if (sInstance == null) {
            sInstance = new VideoCache(context);
        }
    }

    /**
     * Initializes cache dir for video file.
     *
     * @param isAvailable if true, cache dir is set (and created if missing) at sd card root,
     *                    otherwise cacheDir linked to null and all operations skipped.
     * @param context application context; nothing is done if it is null.
     */
    static void initCacheDir(boolean isAvailable, Context context) {
        // A null context leaves sCacheDir as it was.
        if (context == null) {
            return;
        }
        if (isAvailable) {
            sCacheDir = new File(Environment.getExternalStorageDirectory(),
                                 RENTAVIK_VIDEO_CACHE_DIR_NAME);
            LOG.logDebug(TAG, "Video cache directory is : {0}", sCacheDir);
        } else {
            // In-flight downloads stop at their next checkInterrupted call once this is null.
            sCacheDir = null;
            LOG.logDebug(TAG, "SD card is unavalable, video precache is disabled.");
        }
        createCacheDirectoryIfNeed();
        // Clears leftover chunk files each time the directory is (re)initialized.
        removeChunks();
    }

    private static boolean isLoadingNow(String url) {
        return LOADING_FILES.contains(url);
    }

    private static void prepareSpace(HttpEntity entity, final long fileSize)
            throws InsufficientSpaceException, InterruptedException {
        // Eviction runs before the free-space check, so space freed in the cache counts toward it.
        checkInterrupted();
        freeUpSpaceIfNeed(fileSize);
        hasEnoghSpaceOnSd(entity);
    }

    private static synchronized void removeChunks() {
        if (sCacheDir == null) {
            return;
        }
        // Only regular files ending in the chunk extension are removed; directories are skipped.
        File fileList[] = sCacheDir.listFiles(new ChunkFileFilter());
        if (fileList == null || fileList.length == 0) {
            return;
        }
        for (File file : fileList) {
            if (file.isDirectory()) {
                continue;
            }
            LOG.logDebug(TAG, "Erasing corrupted video file  {0}", file);
            boolean deleteResult = file.delete();
            if (!deleteResult) {
                LOG.logError(TAG, "Failed to erase corrupted video file  {0}", file);
            }
        }
    }

    private static File rename(File localFile, String name) {
        File newLocalFile = new File(sCacheDir, name);
        localFile.renameTo(newLocalFile);
        return newLocalFile;
    }

    private static void writeToSd(File localFile, ByteArrayOutputStream baos) throws IOException,
            InterruptedException {
        checkInterrupted();
        // Opened in append mode, so each chunk follows the previous one in the same file.
        FileOutputStream fos = new FileOutputStream(localFile, true);
        try {
            fos.write(baos.toByteArray());
            // The reset keeps a chunk from being written twice on the next flush.
            baos.reset();
        } finally {
            fos.close();
        }
    }

    /**
     * Fetches the video from the given url in background.
     *
     * @param url the url of the video
     */
    public final void fetchInBackground(final String url) {
        // Added before the task starts, so hasFileInCache cannot return a file for this URL while
        // the fetch is pending.
        LOADING_FILES.add(url);
        new VideoFetchTask(this, url, TAG).execute();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final String getResource(String id) {
        // The download runs in the calling thread. The result is the file on disk, found later via
        // hasFileInCache; the return value is always null.
        loadVideo(id);
        return null;
    }

}
