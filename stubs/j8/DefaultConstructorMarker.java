// Stand-in for the Kotlin standard library's DefaultConstructorMarker under the renamed package j8
// that the billing code (billing.PremiumDialog) names: the parameter type that marks a synthetic
// constructor.
package j8;

public final class DefaultConstructorMarker {
    private DefaultConstructorMarker() {
    }
}
