// Part of the local replacement for Firebase Cloud Storage (see FirebaseStorage).
package com.google.firebase.storage;

public interface OnProgressListener<T> {
  void onProgress(T snapshot);
}
