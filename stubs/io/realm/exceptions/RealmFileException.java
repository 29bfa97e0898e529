// Replacement for Realm's RealmFileException (see io.realm.Realm): the store's file cannot be read
// or written.
package io.realm.exceptions;

public class RealmFileException extends RuntimeException {
    public RealmFileException(String path, Throwable cause) {
        super(path, cause);
    }
}
