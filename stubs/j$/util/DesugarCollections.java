// Stand-in for the desugared library's j$.util.DesugarCollections (no package serves it): forwards to java.util.Collections.
package j$.util;

public final class DesugarCollections {
    private DesugarCollections() {}
    public static <T> java.util.Set<T> unmodifiableSet(java.util.Set<? extends T> s) { return java.util.Collections.unmodifiableSet(s); }
}
