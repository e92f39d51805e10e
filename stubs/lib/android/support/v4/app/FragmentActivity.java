// Stand-in for the old Android support library's FragmentActivity, which Glide 3 names in its
// signatures and instanceof checks; Maven Central does not serve that library. The app's
// activities are AndroidX ones, so nothing here is ever one of these.
package android.support.v4.app;

public class FragmentActivity extends android.app.Activity {
}
