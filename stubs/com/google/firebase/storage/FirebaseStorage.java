// Small working replacement for Firebase Cloud Storage, which is not served here: objects are kept
// as files in a local folder, under the same path that the references name.
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {
  private static final FirebaseStorage instance =
      new FirebaseStorage(new File(System.getProperty("java.io.tmpdir"), "firebase-storage"));
  private final File root;

  private FirebaseStorage(File root) {
    this.root = root;
  }

  public static FirebaseStorage getInstance() {
    return instance;
  }

  public StorageReference getReference() {
    return new StorageReference(root);
  }
}
