// Stand-in for the desugared library's j$.util.DesugarTimeZone (no package serves it): forwards to java.util.TimeZone.
package j$.util;

public final class DesugarTimeZone {
    private DesugarTimeZone() {}
    public static java.util.TimeZone getTimeZone(String id) { return java.util.TimeZone.getTimeZone(id); }
}
