// Part of the cloud stand-in (see Cloud): routes and their reports.
package cloud;

final class Routes {

    Routes(Cloud cloud) {
    }
}
