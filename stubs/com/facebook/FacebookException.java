// Stand-in for the Facebook SDK's exception that the app names (the Facebook SDK is not served
// here).
package com.facebook;

public class FacebookException extends RuntimeException {
}
