// Stand-in for the Kotlin standard library's Ref.IntRef under the renamed package j8 that the
// billing code (billing.PremiumDialog) uses: an int that a lambda can change.
package j8;

public final class IntRef {
    public int a;
}
