// Replacement for Realm's RealmList (see Realm.java): a plain list; the store keeps the managed
// objects that it links.
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {
}
