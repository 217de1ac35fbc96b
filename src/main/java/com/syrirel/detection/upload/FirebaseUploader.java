package com.syrirel.detection.upload;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import b.f.b.a.f.f;
import b.f.b.a.f.k;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.p;
import com.google.firebase.storage.b0;
import com.google.firebase.storage.g;
import com.google.firebase.storage.i0;
import com.google.firebase.storage.j;

import java.io.File;
import java.util.UUID;

public class FirebaseUploader extends StorageUploader {


    private j storageReference;

    /**
     * The target path is fixed per instance: users, then a per-user segment, then a random UUID
     * with .jpg. Every instance therefore writes a new object.
     */
    public FirebaseUploader(Context context) {
        super(context);

        storageName ="FireStorage";
        //Firebase
        com.google.firebase.storage.c_2 firebaseStorage = com.google.firebase.storage.c_2.g();

        p user = FirebaseAuth.getInstance().a();
        // Without a user, storageReference stays null and uploadUri reports "Not Authorized!"
        // instead of uploading.
        if (user != null) {

            String imageFileName = UUID.randomUUID().toString()+".jpg";
            storageReference = firebaseStorage.e()
                    .a("users")
                    .a(user.k())
                    .a(imageFileName);
        }
    }

    @Override
    public void uploadUri(Uri uri) {
        super.uploadUri(uri);



        Log.i("IMAGESEARCH", "Uploading...");

        if (storageReference == null) {
            if (listener != null) {
                reportFailure();
                listener.onError("Not Authorized!");
            }
            return;
        }

        b0 u = storageReference.a(uri);

        u.a(new g<i0.b_2>() {
            @Override
            public void a(i0.b_2 taskSnapshot) {
                long total = taskSnapshot.c();
                long progress = taskSnapshot.b();
                // Long arithmetic keeps progress * 100 from overflowing int. For example, 512 of
                // 2048 bytes gives 25.
                int progressCount = (int) (progress * 100 / total);

                if (listener != null)
                    listener.onProgress(progressCount);
            }
        });

        // once the upload finishes, ask for the download URL
        u.a(new b.f.b.a.f.c_2<i0.b_2, k<Uri>>() {
            @Override
            public k<Uri> a(k<i0.b_2> task) {
                if (task.e()) {
                    return storageReference.c();
                }
                return null;
            }
        }).a(new b.f.b.a.f.g<Uri>() {
            @Override
            public void a(Uri downloadUriResult) {

                // Builds a direct https link from the encoded path, with "?alt=media" appended
                // after it.
                String httpsDownloadUri = "https://firebasestorage.googleapis.com" + downloadUriResult.getEncodedPath() + "?alt=media";

                if (listener != null) {
                    reportSuccess();
                    listener.onSuccess(httpsDownloadUri);
                }
            }
        }).a(new f() {
            @Override
            public void a(Exception e) {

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

        Uri uri = Uri.fromFile(file);
        uploadUri(uri);
    }
}
