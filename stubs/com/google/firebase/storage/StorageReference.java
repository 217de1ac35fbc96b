// Part of the local replacement for Firebase Cloud Storage (see FirebaseStorage): a reference is the
// file that holds the object.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileNotFoundException;

public class StorageReference {
  private final File file;

  StorageReference(File file) {
    this.file = file;
  }

  public StorageReference child(String path) {
    return new StorageReference(new File(file, path));
  }

  public UploadTask putFile(Uri uri) {
    return new UploadTask(new File(uri.getPath()), file);
  }

  public Task<Uri> getDownloadUrl() {
    if (!file.isFile()) {
      return Tasks.forException(new FileNotFoundException("No object at " + file));
    }
    return Tasks.forResult(Uri.fromFile(file));
  }
}
