// Replacement for Realm's @RealmModule (see io.realm.Realm): marks the app's module of stored
// classes; the store needs no schema from it.
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
public @interface RealmModule {
}
