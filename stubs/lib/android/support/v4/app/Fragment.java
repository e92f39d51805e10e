// Stand-in for the old Android support library's Fragment, which Glide 3 names in its
// signatures; Maven Central does not serve that library. The app's fragments are AndroidX ones.
package android.support.v4.app;

public class Fragment {
}
