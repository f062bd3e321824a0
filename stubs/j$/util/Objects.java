// Stand-in for the desugared library's j$.util.Objects (Android's build rewrites java.util to j$.util; no package serves it): forwards to java.util.
package j$.util;

public final class Objects {
    private Objects() {}
    public static boolean equals(Object a, Object b) { return java.util.Objects.equals(a, b); }
    public static int hash(Object... values) { return java.util.Objects.hash(values); }
}
