// Replacement for Realm's RealmResults (see Realm.java): the managed objects a query found.
package io.realm;

import java.util.ArrayList;

public class RealmResults<E> extends ArrayList<E> {
}
