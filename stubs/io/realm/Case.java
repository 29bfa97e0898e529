// Replacement for Realm's Case (see Realm.java): a string condition that ignores letter case, the
// one case that the app asks for.
package io.realm;

public enum Case {
    INSENSITIVE
}
