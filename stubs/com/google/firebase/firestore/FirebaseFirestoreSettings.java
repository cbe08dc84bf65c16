// Stand-in for FirebaseFirestoreSettings: keeps what it is given.
package com.google.firebase.firestore;

public final class FirebaseFirestoreSettings {
  /**
   * Holds persistence alone; Firestore also stores host, SSL settings.
   */
  private final boolean persistenceEnabled;

  private FirebaseFirestoreSettings(Builder builder) {
    persistenceEnabled = builder.persistenceEnabled;
  }

  public static final class Builder {
    private boolean persistenceEnabled = true;

    public Builder setPersistenceEnabled(boolean value) {
      persistenceEnabled = value;
      return this;
    }

    public FirebaseFirestoreSettings build() {
      return new FirebaseFirestoreSettings(this);
    }
  }
}
