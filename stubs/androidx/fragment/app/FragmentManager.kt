// Stands in for androidx.fragment.app.FragmentManager: the platform's, which FragmentActivity hands out.
package androidx.fragment.app

typealias FragmentManager = android.app.FragmentManager
