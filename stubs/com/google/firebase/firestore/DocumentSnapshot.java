// Stand-in for Firestore's DocumentSnapshot (see FirebaseFirestore).
package com.google.firebase.firestore;

import java.util.Map;

public class DocumentSnapshot {
  private final String id;
  private final Map<String, Object> data;

  @SuppressWarnings("unchecked")
  DocumentSnapshot(String id, Map<String, Object> data) {
    this.id = id;
    this.data = (Map<String, Object>) FirebaseFirestore.copy(data);
  }

  public boolean exists() {
    return data != null;
  }

  public String getId() {
    return id;
  }

  /** A mutable copy of the fields, or null when the document does not exist. */
  @SuppressWarnings("unchecked")
  public Map<String, Object> getData() {
    return (Map<String, Object>) FirebaseFirestore.copy(data);
  }

  public Object get(String field) {
    return data == null ? null : FirebaseFirestore.copy(data.get(field));
  }
}
