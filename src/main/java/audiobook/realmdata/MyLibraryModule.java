package audiobook.realmdata;

import io.realm.annotations.RealmModule;

/**
 * The Realm module of the app's stored classes (this package).
 */
@RealmModule
public class MyLibraryModule {
}
