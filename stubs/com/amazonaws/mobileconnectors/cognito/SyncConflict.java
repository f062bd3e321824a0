// Stand-in for the identity sync service's sync conflict (the library is not served here). The
// in-memory datasets have no remote copy, so no conflict is ever raised.
package com.amazonaws.mobileconnectors.cognito;

public class SyncConflict {
}
