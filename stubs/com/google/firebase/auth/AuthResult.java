// Stand-in for the result of a Firebase Authentication sign-in (sign-in service not served here).
package com.google.firebase.auth;

public interface AuthResult {
}
