// Stands in for androidx.recyclerview.widget.c_2, an obfuscated holder of three values that no AndroidX release names; written from its callers.
package androidx.recyclerview.widget;

public class c_2 {
    public Object b;
    public Object c;
    public Object d;
}
