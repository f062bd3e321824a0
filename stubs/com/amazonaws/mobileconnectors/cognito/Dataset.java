// Stand-in for the identity sync service's dataset (the library is not served here): key/value
// records held in memory; synchronize() hands the records changed since the last sync to
// onSuccess.
package com.amazonaws.mobileconnectors.cognito;

import com.amazonaws.mobileconnectors.cognito.exceptions.DataStorageException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Dataset {

    public interface SyncCallback {
        void onSuccess(Dataset dataset, List<Record> updatedRecords);

        boolean onConflict(Dataset dataset, List<SyncConflict> conflicts);

        boolean onDatasetDeleted(Dataset dataset, String datasetName);

        boolean onDatasetsMerged(Dataset dataset, List<String> datasetNames);

        void onFailure(DataStorageException dse);
    }

    private final Map<String, Record> changed = new LinkedHashMap<>();

    public synchronized void put(String key, String value) {
        changed.put(key, new Record(key, value));
    }

    public void synchronize(SyncCallback callback) {
        List<Record> updated;
        synchronized (this) {
            updated = new ArrayList<>(changed.values());
            changed.clear();
        }
        // Runs onSuccess at once on the caller's thread, unlike the SDK, which syncs in the
        // background.
        callback.onSuccess(this, updated);
    }
}
