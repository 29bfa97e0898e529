// Stand-in for the Facebook SDK's result callback under the obfuscated name d3.h_2 that the app
// implements (the Facebook SDK is not served here).
package d3;

public interface h_2<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    /** onError */
    void a(k_2 error);
}
