// Stand-in for the Firestore server: one in-memory database per process that runs the real
// queries and updates. Firestore's server cannot be had here.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseFirestore {
  private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();
  /** collection name to (document id to document), documents sorted by id as Firestore returns them. */
  private final Map<String, TreeMap<String, Map<String, Object>>> collections = new HashMap<>();
  private FirebaseFirestoreSettings settings = new FirebaseFirestoreSettings.Builder().build();

  public static FirebaseFirestore getInstance() {
    return INSTANCE;
  }

  public synchronized void setFirestoreSettings(FirebaseFirestoreSettings settings) {
    this.settings = settings;
  }

  public CollectionReference collection(String collectionPath) {
    return new CollectionReference(this, collectionPath);
  }

  /** Deletes every document. */
  public synchronized Task<Void> clearPersistence() {
    collections.clear();
    return Tasks.forResult(null);
  }

  synchronized TreeMap<String, Map<String, Object>> documents(String collection) {
    return collections.computeIfAbsent(collection, k -> new TreeMap<>());
  }

  /** A deep copy, with server timestamps replaced by the time of the write. */
  @SuppressWarnings("unchecked")
  static Object copy(Object value) {
    if (value == FieldValue.SERVER_TIMESTAMP) {
      return new Date();
    }
    if (value instanceof Map) {
      Map<String, Object> copy = new HashMap<>();
      for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
        copy.put(e.getKey(), copy(e.getValue()));
      }
      return copy;
    }
    if (value instanceof List) {
      List<Object> copy = new ArrayList<>();
      for (Object item : (List<Object>) value) {
        copy.add(copy(item));
      }
      return copy;
    }
    return value;
  }
}
