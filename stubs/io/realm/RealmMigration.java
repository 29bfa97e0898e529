// Replacement for Realm's RealmMigration (see Realm.java): the store keeps rows by field name, so
// it runs no migration step.
package io.realm;

public interface RealmMigration {
}
