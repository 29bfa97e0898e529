// Replacement for Realm's Case (see Realm.java): whether a string condition heeds letter case.
package io.realm;

public enum Case {
    SENSITIVE, INSENSITIVE
}
