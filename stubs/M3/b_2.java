// Stand-in for the native-library loader's missing-library exception (obfuscated name), which
// RealmStore catches when Realm's native library cannot be loaded. The Realm replacement
// (io.realm.Realm) needs no native library, so nothing throws it here.
package M3;

public class b_2 extends RuntimeException {
}
