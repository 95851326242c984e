// Stand-in for the Realm database library (io.realm): a query that filters a copy of a class's stored objects.
package io.realm;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Predicate;

public class RealmQuery<E extends RealmObject> {

    private final Realm realm;
    private final List<E> items;

    RealmQuery(Realm realm, List<E> table) {
        this.realm = realm;
        // Results are a copy taken when the query is made, so later writes don't show in them,
        // unlike Realm's live results.
        this.items = new ArrayList<>(table);
    }

    private RealmQuery<E> filter(String field, Predicate<Object> test) {
        items.removeIf(e -> !test.test(Realm.get(e, field)));
        return this;
    }

    public RealmQuery<E> equalTo(String field, String value) {
        return filter(field, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> equalTo(String field, Integer value) {
        return filter(field, v -> value == null ? v == null : v instanceof Number && ((Number) v).longValue() == value);
    }

    public RealmQuery<E> equalTo(String field, Boolean value) {
        return filter(field, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> contains(String field, String value, Case casing) {
        if (casing == Case.INSENSITIVE) {
            String lower = value.toLowerCase(Locale.ROOT);
            return filter(field, v -> v instanceof String && ((String) v).toLowerCase(Locale.ROOT).contains(lower));
        }
        return filter(field, v -> v instanceof String && ((String) v).contains(value));
    }

    public RealmQuery<E> greaterThan(String field, int value) {
        return filter(field, v -> v instanceof Number && ((Number) v).longValue() > value);
    }

    public RealmQuery<E> sort(String field, Sort order) {
        items.sort(comparator(field, order));
        return this;
    }

    /**
     * A limit below 1 empties the query here, while Realm throws IllegalArgumentException.
     */
    public RealmQuery<E> limit(long limit) {
        while (items.size() > limit) items.remove(items.size() - 1);
        return this;
    }

    public Number max(String field) {
        Number max = null;
        for (E e : items) {
            Object v = Realm.get(e, field);
            if (v instanceof Number && (max == null || ((Number) v).doubleValue() > max.doubleValue())) max = (Number) v;
        }
        return max;
    }

    public E findFirst() {
        return items.isEmpty() ? null : items.get(0);
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(realm, items);
    }

    // Orders by a field's natural order, nulls first when ascending.
    @SuppressWarnings({"unchecked", "rawtypes"})
    static <E> Comparator<E> comparator(String field, Sort order) {
        Comparator<E> ascending = (a, b) -> {
            Comparable x = (Comparable) Realm.get(a, field);
            Comparable y = (Comparable) Realm.get(b, field);
            return x == null ? (y == null ? 0 : -1) : y == null ? 1 : x.compareTo(y);
        };
        return order == Sort.DESCENDING ? ascending.reversed() : ascending;
    }
}
