// Part of the cloud stand-in (see Cloud): hierarchy, assets, asset trains, sensors, registration and transfer.
package cloud;

final class Assets {

    Assets(Cloud cloud) {
    }
}
