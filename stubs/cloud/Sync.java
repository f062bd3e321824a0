// Part of the cloud stand-in (see Cloud): trends, spectra, diagnostics, baselines and scorecards; the broker's messages.
package cloud;

final class Sync {

    Sync(Cloud cloud) {
    }

    /** A message that the app published through the broker stand-in. */
    void received(String topic, byte[] data) {
    }
}
