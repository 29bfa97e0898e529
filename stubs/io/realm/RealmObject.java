// Replacement for Realm's RealmObject (Realm's native core does not run on this JVM; see Realm.java):
// the base of the stored classes, which knows the Realm instance that manages it.
package io.realm;

public abstract class RealmObject {
    transient Realm realm;

    public final void deleteFromRealm() {
        if (realm == null) {
            throw new IllegalStateException("Object not managed by Realm");
        }
        realm.delete(this);
    }
}
