// Replacement for Realm's Sort (see Realm.java): the order of a sorted field.
package io.realm;

public enum Sort {
    ASCENDING, DESCENDING
}
