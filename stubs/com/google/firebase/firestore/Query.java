// Stand-in for Firestore's Query (see FirebaseFirestore). Filters follow Firestore's rules: a
// filter never matches a document that lacks the field, != and range filters never match null,
// and range filters compare values of one type only.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

public class Query {
  final FirebaseFirestore db;
  final String collection;
  private final List<Predicate<Map<String, Object>>> filters;

  Query(FirebaseFirestore db, String collection) {
    this(db, collection, new ArrayList<>());
  }

  private Query(FirebaseFirestore db, String collection, List<Predicate<Map<String, Object>>> filters) {
    this.db = db;
    this.collection = collection;
    this.filters = filters;
  }

  private Query where(String field, Predicate<Object> test) {
    List<Predicate<Map<String, Object>>> next = new ArrayList<>(filters);
    next.add(doc -> doc.containsKey(field) && test.test(doc.get(field)));
    return new Query(db, collection, next);
  }

  public Query whereEqualTo(String field, Object value) {
    return where(field, v -> same(v, value));
  }

  public Query whereNotEqualTo(String field, Object value) {
    return where(field, v -> v != null && !same(v, value));
  }

  public Query whereArrayContains(String field, Object value) {
    return where(field, v -> v instanceof List && ((List<?>) v).stream().anyMatch(item -> same(item, value)));
  }

  /**
   * An empty list here simply matches nothing, while Firestore rejects an empty in-list with
   * IllegalArgumentException.
   */
  public Query whereIn(String field, List<?> values) {
    return where(field, v -> values.stream().anyMatch(item -> same(v, item)));
  }

  public Query whereGreaterThanOrEqualTo(String field, Object value) {
    return where(field, v -> comparable(v, value) && compare(v, value) >= 0);
  }

  public Query whereLessThanOrEqualTo(String field, Object value) {
    return where(field, v -> comparable(v, value) && compare(v, value) <= 0);
  }

  public Task<QuerySnapshot> get() {
    List<QueryDocumentSnapshot> result = new ArrayList<>();
    synchronized (db) {
      // Results always come in id order here, while Firestore orders a query that has a range or
      // != filter by that field first.
      for (Map.Entry<String, Map<String, Object>> e : db.documents(collection).entrySet()) {
        if (filters.stream().allMatch(f -> f.test(e.getValue()))) {
          result.add(new QueryDocumentSnapshot(e.getKey(), e.getValue()));
        }
      }
    }
    return Tasks.forResult(new QuerySnapshot(result));
  }

  private static boolean same(Object a, Object b) {
    if (a instanceof Number && b instanceof Number) {
      return ((Number) a).doubleValue() == ((Number) b).doubleValue();
    }
    return Objects.equals(a, b);
  }

  /** Range filters compare values of one type only: numbers, or two values of the same class. */
  private static boolean comparable(Object a, Object b) {
    return a instanceof Number && b instanceof Number
        || a instanceof Comparable && b != null && a.getClass() == b.getClass();
  }

  @SuppressWarnings("unchecked")
  private static int compare(Object a, Object b) {
    if (a instanceof Number) {
      return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
    }
    return ((Comparable<Object>) a).compareTo(b);
  }
}
