/*
 * Stand-in for the platform's TX: opens a transaction on the in-memory store.
 */
package kd.bos.db.tx;

import kd.bos.dataentity.entity.DataStore;

public class TX {

    public static TXHandle requiresNew() {
        return new TXHandle(DataStore.snapshot());
    }
}
