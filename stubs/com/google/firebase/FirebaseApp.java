// Stand-in for FirebaseApp: the real initializeApp needs its AARs' resources, which aapt against
// framework-res.apk cannot link. There is one default app.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
  private static final FirebaseApp DEFAULT = new FirebaseApp();

  public static FirebaseApp initializeApp(Context context) {
    return DEFAULT;
  }
}
