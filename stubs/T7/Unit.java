// Stand-in for the Kotlin standard library's Unit under the renamed package T7 that the billing
// code (billing.PremiumDialog) calls (the renamed copy is not served): the one value that a
// Function0 returns.
package T7;

public final class Unit {
    public static final Unit a = new Unit();

    private Unit() {
    }
}
