// Stand-in for the Kotlin standard library's MathKt under the renamed package l8 that the billing
// code (billing.PremiumDialog) calls: hands on to kotlin.math.MathKt.
package l8;

public final class MathKt {
    private MathKt() {
    }

    /** roundToLong */
    public static long c(double value) {
        return kotlin.math.MathKt.roundToLong(value);
    }
}
