/*
 * Returns the default Firestore instance. The first call through this helper applies settings that
 * disable local persistence, and a static flag makes later calls skip that step.
 */
package com.alsario.whiteboard.helper;

import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreSettings;

public class FirestoreHelper {
  private static boolean firestoreConfigured = false;

  public static FirebaseFirestore getFirestoreInstance() {
    FirebaseFirestore firestore = FirebaseFirestore.getInstance();
    if (!firestoreConfigured) {
      FirebaseFirestoreSettings settings = new FirebaseFirestoreSettings.Builder()
          .setPersistenceEnabled(false)
          .build();
      // Firestore accepts settings only before the instance is first used, so this helper must be
      // the first code to touch Firestore.
      firestore.setFirestoreSettings(settings);
      firestoreConfigured = true;
    }
    return firestore;
  }
}
