// Stands in for androidx.fragment.app.Fragment: a platform fragment, added and removed through FragmentActivity's platform FragmentManager.
package androidx.fragment.app;

@SuppressWarnings("deprecation")
public class Fragment extends android.app.Fragment {
}
