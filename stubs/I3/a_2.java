// Stand-in for the Facebook SDK's share result under the obfuscated name I3.a_2 that the app names
// (the Facebook SDK is not served here).
package I3;

public final class a_2 {
}
