// Stand-in for FirebaseAuth, a sign-in service that cannot be had here. In the real app the JS
// side signs in; here the start and the tests sign a user in by uid.
package com.google.firebase.auth;

public class FirebaseAuth {
  private static final FirebaseAuth INSTANCE = new FirebaseAuth();
  private volatile FirebaseUser currentUser;

  public static FirebaseAuth getInstance() {
    return INSTANCE;
  }

  public FirebaseUser getCurrentUser() {
    return currentUser;
  }

  public void signIn(String uid) {
    currentUser = new FirebaseUser(uid);
  }

  public void signOut() {
    currentUser = null;
  }
}
