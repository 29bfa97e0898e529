// Stand-in for the Facebook SDK's sharer, whose share result the app names (the Facebook SDK is not
// served here).
package com.facebook.share;

public interface Sharer {
    final class Result {
    }
}
