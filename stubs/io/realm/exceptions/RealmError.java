// Replacement for Realm's RealmError (see io.realm.Realm): an unrecoverable store failure.
package io.realm.exceptions;

public class RealmError extends Error {
}
