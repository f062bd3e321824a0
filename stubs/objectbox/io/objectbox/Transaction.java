// Stand-in for io.objectbox.Transaction, used where ObjectBox's native library is not served (see stubs/objectbox).
package io.objectbox;

/** The store a cursor works in; the stand-in runs every write under the store's lock instead. */
public class Transaction {
    final BoxStore store;

    Transaction(BoxStore store) {
        this.store = store;
    }
}
