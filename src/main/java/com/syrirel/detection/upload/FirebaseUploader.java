/*
 * Uploads an image to Firebase Storage for the signed-in user and reports the outcome to the
 * UploadListener. The constructor fixes the storage path users/uid/random-name.jpg once, and
 * leaves it null when nobody is signed in. uploadUri then either fails at once or starts putFile.
 * It forwards progress in percent, chains a download-URL request, and hands back an https media
 * link. uploadFile turns a File into a Uri and delegates to uploadUri.
 */
package com.syrirel.detection.upload;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.storage.UploadTask;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.io.File;
import java.util.UUID;

public class FirebaseUploader extends StorageUploader {


    /**
     * Null when no user was signed in at construction, and checked at the start of uploadUri.
     */
    private StorageReference storageReference;

    public FirebaseUploader(Context context) {
        super(context);

        storageName ="FireStorage";
        //Firebase
        FirebaseStorage firebaseStorage = FirebaseStorage.getInstance();

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null) {

            // The name is picked once per instance, so repeated uploads through one instance reuse
            // this object name.
            String imageFileName = UUID.randomUUID().toString()+".jpg";
            storageReference = firebaseStorage.getReference()
                    .child("users")
                    .child(user.getUid())
                    .child(imageFileName);
        }
    }

    @Override
    public void uploadUri(Uri uri) {
        super.uploadUri(uri);



        Log.i("IMAGESEARCH", "Uploading...");

        // With no listener set, the call returns silently and logs no analytics.
        if (storageReference == null) {
            if (listener != null) {
                reportFailure();
                listener.onError("Not Authorized!");
            }
            return;
        }

        UploadTask uploadTask = storageReference.putFile(uri);

        uploadTask.addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
                long total = taskSnapshot.getTotalByteCount();
                long progress = taskSnapshot.getBytesTransferred();
                // Multiplies before dividing so that integer division keeps precision: 512 of 2048
                // bytes gives 51200 / 2048 = 25.
                int progressCount = (int) (progress * 100 / total);

                if (listener != null)
                    listener.onProgress(progressCount);
            }
        });

        // once the upload finishes, ask for the download URL
        uploadTask.continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
            @Override
            public Task<Uri> then(Task<UploadTask.TaskSnapshot> task) throws Exception {
                // A download URL is requested only after a successful upload, and otherwise the
                // chained task fails.
                if (task.isSuccessful()) {
                    return storageReference.getDownloadUrl();
                }
                // The upload's own error reaches the failure listener.
                throw task.getException();
            }
        }).addOnSuccessListener(new OnSuccessListener<Uri>() {
            @Override
            public void onSuccess(Uri downloadUriResult) {

                // The link is rebuilt from the encoded path alone, so any query such as a token in
                // the returned Uri is dropped and alt=media is added instead.
                String httpsDownloadUri = "https://firebasestorage.googleapis.com" + downloadUriResult.getEncodedPath() + "?alt=media";

                if (listener != null) {
                    reportSuccess();
                    listener.onSuccess(httpsDownloadUri);
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {

                if (listener != null) {
                    reportFailure();
                    listener.onError(e.getMessage());
                }

            }
        });
    }

    @Override
    public void uploadFile(File file) {
        super.uploadFile(file);

        // Uri.fromFile gives a file-scheme Uri that putFile reads from local storage.
        Uri uri = Uri.fromFile(file);
        uploadUri(uri);
    }
}
