/*
 * Fetches media files for DownloadItems through a Retrofit download service, writing to a ".tmp"
 * sibling file and moving it to the item's storage file only after item.verify accepts it. A
 * static synchronized map keyed by URL marks requests in flight, so a repeat download call for a
 * pending URL is ignored; the entry is added before the call is queued and removed in both
 * callback paths. Results go back through the caller's Handler: WHAT_DOWN_SUCCESS carrying the
 * item, or WHAT_DOWNLOADING_RETRY carrying a RetryDownloadItemWrapper. An already existing storage
 * file is re-verified on the cached thread pool instead of being downloaded again.
 */
package com.zenrovik.ads.internal.core;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.zenrovik.ads.internal.IOUtils;
import com.zenrovik.ads.internal.Log;
import com.zenrovik.ads.internal.Preconditions;
import com.zenrovik.ads.internal.model.DownloadItem;
import com.zenrovik.ads.internal.model.RetryDownloadItemWrapper;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class DownloadManager {
   private static final String TAG = "DownloadManager";
   /**
    * Keyed by item.myUrl() and shared by every caller, so isDownloading and both download methods
    * see the same in-flight set.
    */
   private static final Map<String, DownloadItem> downloading = Collections.synchronizedMap(new HashMap<String, DownloadItem>());
   /**
    * Format pattern for the temp path, e.g. "/data/x/a.mp4" becomes "/data/x/a.mp4.tmp".
    */
   private static final String TEMP_FILE_SUFFIX = "%s.tmp";

   /**
    * Package-visible cached pool; here it runs verify off the calling thread.
    */
   static final ExecutorService executors = Executors.newCachedThreadPool();

   static void download(final DownloadItem item, final Handler handler) {
      if (item == null) {
         return;
      }
      String url = item.myUrl();
      // An empty URL or a URL already in flight does nothing and sends no message.
      if (!TextUtils.isEmpty(url) && downloading.get(url) == null) {
         final File downloadFile = item.getStorageFile();
         final File tempFile = new File(String.format(TEMP_FILE_SUFFIX, downloadFile.getAbsolutePath()));
         // If the file passes verify, success is posted with no network request; if it fails, it
         // is deleted and fetched again into the temp file.
         if (downloadFile.exists()) {
            //验证下载的文件是否合法
            executors.submit(new Runnable() {
               @Override
               public void run() {
                  if (item.verify(downloadFile)) {
                     handler.sendMessage(Message.obtain(handler, Messages.WHAT_DOWN_SUCCESS, item));
                  } else {
                     delete(downloadFile);
                     download(item, tempFile, handler);
                  }
               }
            });
         } else {
            download(item, tempFile, handler);
         }
      }
   }

   /**
    * True only while a request for the URL is pending, since both callback methods remove the
    * entry.
    */
   static boolean isDownloading(DownloadItem item) {
      return item != null && !TextUtils.isEmpty(item.myUrl()) && downloading.get(item.myUrl()) != null;
   }

   /**
    * Only items accepted by Preconditions.isDownloadServiceSource are fetched. The URL is marked
    * in flight before the request is queued.
    */
   static void download(final DownloadItem item, final File tempFile, final Handler handler) {
      if (Preconditions.isDownloadServiceSource(item)) {
         downloading.put(item.myUrl(), item);
         final ApiService service = ApiManager.getInstance().getDownloadService(item);
         // Only the last URL segment is sent as the path, e.g. "a/b/c.mp4" gives "c.mp4"; a URL
         // with no "/" is passed whole because lastIndexOf returns -1.
         final Call<ResponseBody> call = service.download(getDownloadPath(item));
         call.enqueue(new DownloadCallback(item, tempFile, handler));
      }
   }

   private static String getDownloadPath(DownloadItem item) {
      String url = item.myUrl();
      return url.substring(url.lastIndexOf("/") + 1);
   }

   static void clear(DownloadItem item) {
      if (item != null) {
         delete(item.getStorageFile());
      }
   }

   /**
    * Returns true only if the file existed and was removed; a missing file or a thrown exception
    * gives false.
    */
   static boolean delete(File file) {
      try {
         if (file.exists()) {
            return file.delete();
         }
      } catch (Throwable ex) {
         Log.printStackTrace(ex);
      }
      return false;
   }

   /**
    * Holds one request's item, temp file and handler, so each queued call finishes its own temp
    * file.
    */
   private static class DownloadCallback implements Callback<ResponseBody> {
      final DownloadItem item;
      final File tempFile;
      final Handler handler;

      DownloadCallback(DownloadItem item, File tempFile, Handler handler) {
         this.item = item;
         this.tempFile = tempFile;
         this.handler = handler;
      }

      @Override
      public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
         // Stays false unless the body is present and the write, verify and rename all succeed;
         // every failure branch deletes the temp file.
         boolean isSuccessful = false;
         ResponseBody body = response.body();
         if (body != null) {
            boolean isWrite = IOUtils.writeResponseBodyToFile(body, tempFile);
            // verify runs even when the write failed; the write result is checked together with it
            // on the next line.
            isSuccessful = item.verify(tempFile);
            if (isWrite && isSuccessful) {
               // The success message is sent only after the verified temp file has been renamed
               // into the storage file.
               isSuccessful = tempFile.renameTo(item.getStorageFile());
               if (isSuccessful) {
                  handler.sendMessage(Message.obtain(handler, Messages.WHAT_DOWN_SUCCESS, item));
               } else {
                  delete(tempFile);
               }
            } else {
               delete(tempFile);
            }
         } else {
            delete(tempFile);
         }
         // Removed after the file work and after any success message, so isDownloading stays true
         // until then.
         downloading.remove(item.myUrl());
         if (!isSuccessful) {
            // A wrapper whose count is above 0 is counted down and sent back for retry, and a
            // wrapper at 0 gets no message; a plain item is wrapped with a count argument of 0.
            if (item instanceof RetryDownloadItemWrapper) {
               int count = ((RetryDownloadItemWrapper) item).count();
               if (count > 0) {
                  ((RetryDownloadItemWrapper) item).countDown();
                  handler.sendMessage(Message.obtain(handler, Messages.WHAT_DOWNLOADING_RETRY, item));
               }
            } else {
               handler.sendMessage(Message.obtain(handler, Messages.WHAT_DOWNLOADING_RETRY, new RetryDownloadItemWrapper(item, 0)));
            }
         }
      }

      @Override
      public void onFailure(Call<ResponseBody> call, Throwable throwable) {
         Log.printStackTrace(throwable);
         // On transport failure only a plain item gets a retry message; an item that is already a
         // wrapper gets none, whatever its count.
         downloading.remove(item.myUrl());
         if (!(item instanceof RetryDownloadItemWrapper)) {
            handler.sendMessage(Message.obtain(handler, Messages.WHAT_DOWNLOADING_RETRY, new RetryDownloadItemWrapper(item, 0)));
         }
      }
   }
}
