// Stand-in for the Facebook SDK's exception under the obfuscated name d3.k_2 that the app names
// (the Facebook SDK is not served here).
package d3;

public class k_2 extends RuntimeException {
}
