// Stand-in for Firestore's CollectionReference (see FirebaseFirestore).
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;
import java.util.UUID;

public class CollectionReference extends Query {
  CollectionReference(FirebaseFirestore db, String collection) {
    super(db, collection);
  }

  public DocumentReference document(String documentPath) {
    return new DocumentReference(db, collection, documentPath);
  }

  public Task<DocumentReference> add(Map<String, Object> data) {
    // Ids here use only lowercase hex, while Firestore auto-ids also use uppercase letters.
    DocumentReference ref = document(UUID.randomUUID().toString().replace("-", "").substring(0, 20));
    ref.set(data);
    return Tasks.forResult(ref);
  }
}
