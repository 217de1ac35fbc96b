// Stand-in for Firebase Authentication (a sign-in service, not served here): signInAnonymously()
// completes at once with an anonymous user whose uid is random.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseAuth {
  private static final FirebaseAuth instance = new FirebaseAuth();
  private FirebaseUser currentUser;

  public static FirebaseAuth getInstance() {
    return instance;
  }

  public FirebaseUser getCurrentUser() {
    return currentUser;
  }

  public Task<AuthResult> signInAnonymously() {
    currentUser = new FirebaseUser(UUID.randomUUID().toString());
    return Tasks.forResult(new AuthResult() {
    });
  }
}
