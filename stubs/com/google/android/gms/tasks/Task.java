// Stands in for Google Play services' com.google.android.gms.tasks.Task (not served): an asynchronous operation.
package com.google.android.gms.tasks;

public abstract class Task<TResult> {
}
