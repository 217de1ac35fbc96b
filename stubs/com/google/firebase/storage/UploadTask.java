// Part of the local replacement for Firebase Cloud Storage (see FirebaseStorage): copies the file
// into the object's place on a background thread, reports the bytes copied on the main thread, and
// completes a real gms Task when done.
package com.google.firebase.storage;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Unlike Firebase's UploadTask, which is itself a Task and sends the bytes to Cloud Storage, this
 * class only copies a local file into the target file and exposes just continueWithTask and
 * progress listeners, with no pause, cancel or metadata.
 */
public class UploadTask {
  private final TaskCompletionSource<TaskSnapshot> completion = new TaskCompletionSource<>();
  private final List<OnProgressListener<TaskSnapshot>> progressListeners =
      new CopyOnWriteArrayList<>();
  private final Handler mainHandler = new Handler(Looper.getMainLooper());

  UploadTask(final File source, final File target) {
    new Thread(new Runnable() {
      @Override
      public void run() {
        copy(source, target);
      }
    }).start();
  }

  private void copy(File source, File target) {
    final long total = source.length();
    long done = 0;
    try (InputStream in = new FileInputStream(source)) {
      target.getParentFile().mkdirs();
      try (OutputStream out = new FileOutputStream(target)) {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) > 0) {
          out.write(buffer, 0, read);
          done += read;
          report(new TaskSnapshot(done, total));
        }
      }
      final TaskSnapshot snapshot = new TaskSnapshot(done, total);
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          completion.setResult(snapshot);
        }
      });
    } catch (final Exception e) {
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          completion.setException(e);
        }
      });
    }
  }

  private void report(final TaskSnapshot snapshot) {
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        for (OnProgressListener<TaskSnapshot> listener : progressListeners) {
          listener.onProgress(snapshot);
        }
      }
    });
  }

  public UploadTask addOnProgressListener(OnProgressListener<TaskSnapshot> listener) {
    progressListeners.add(listener);
    return this;
  }

  public <R> Task<R> continueWithTask(Continuation<TaskSnapshot, Task<R>> continuation) {
    return completion.getTask().continueWithTask(continuation);
  }

  public class TaskSnapshot {
    private final long bytesTransferred;
    private final long totalByteCount;

    TaskSnapshot(long bytesTransferred, long totalByteCount) {
      this.bytesTransferred = bytesTransferred;
      this.totalByteCount = totalByteCount;
    }

    public long getBytesTransferred() {
      return bytesTransferred;
    }

    public long getTotalByteCount() {
      return totalByteCount;
    }
  }
}
