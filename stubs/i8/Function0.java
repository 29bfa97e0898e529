// Stand-in for the Kotlin standard library's Function0 under the renamed package i8 that the
// billing code (billing.PremiumDialog) calls: the real kotlin.jvm.functions.Function0 under this
// name.
package i8;

public interface Function0<R> extends kotlin.jvm.functions.Function0<R> {
}
