package audiobook.realmdata;

import io.realm.RealmMigration;

/**
 * Migration of the stored data up to schema version 7 (RealmStore.buildRealmConfiguration). The
 * store keeps rows by field name, so older files need no step: fields they lack read as defaults.
 */
public class MyMigration implements RealmMigration {
}
