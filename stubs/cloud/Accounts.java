// Part of the cloud stand-in (see Cloud): users, accounts, log-in tokens and the account calls (issue: log-in from the start).
package cloud;

final class Accounts {

    Accounts(Cloud cloud) {
    }
}
