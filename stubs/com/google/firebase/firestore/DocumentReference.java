// Stand-in for Firestore's DocumentReference (see FirebaseFirestore).
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class DocumentReference {
  private final FirebaseFirestore db;
  private final String collection;
  private final String id;

  DocumentReference(FirebaseFirestore db, String collection, String id) {
    this.db = db;
    this.collection = collection;
    this.id = id;
  }

  public Task<DocumentSnapshot> get() {
    synchronized (db) {
      Map<String, Object> data = db.documents(collection).get(id);
      return Tasks.forResult(new DocumentSnapshot(id, data));
    }
  }

  @SuppressWarnings("unchecked")
  public Task<Void> set(Map<String, Object> data) {
    synchronized (db) {
      db.documents(collection).put(id, (Map<String, Object>) FirebaseFirestore.copy(data));
    }
    // The task is already complete here, while Firestore completes it only once the write is
    // acknowledged.
    return Tasks.forResult(null);
  }

  /** Keys are field paths: "a.b" sets b inside the map a and keeps a's other keys. */
  @SuppressWarnings("unchecked")
  public Task<Void> update(Map<String, Object> data) {
    synchronized (db) {
      Map<String, Object> document = db.documents(collection).get(id);
      if (document == null) {
        // Firestore fails an update of a missing document with a FirebaseFirestoreException whose
        // code is NOT_FOUND, while this stub fails it with an IllegalStateException carrying that
        // text.
        return Tasks.forException(
            new IllegalStateException("NOT_FOUND: No document to update: " + collection + "/" + id));
      }
      for (Map.Entry<String, Object> e : data.entrySet()) {
        String[] path = e.getKey().split("\\.");
        Map<String, Object> target = document;
        for (int i = 0; i < path.length - 1; i++) {
          Object next = target.get(path[i]);
          if (!(next instanceof Map)) {
            next = new HashMap<String, Object>();
            target.put(path[i], next);
          }
          target = (Map<String, Object>) next;
        }
        target.put(path[path.length - 1], FirebaseFirestore.copy(e.getValue()));
      }
    }
    return Tasks.forResult(null);
  }
}
