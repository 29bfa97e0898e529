// Replacement for Realm's RealmObject (Realm's native core does not run on this JVM; see Realm.java):
// the base of the stored classes.
package io.realm;

public abstract class RealmObject {
}
