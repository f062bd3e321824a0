// Stand-in for the identity sync service's client (the library is not served here): keeps each
// named dataset of this device in memory; nothing is signed in or sent anywhere.
package com.amazonaws.mobileconnectors.cognito;

import android.content.Context;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Regions;

import java.util.HashMap;
import java.util.Map;

public class CognitoSyncManager {

    private final Map<String, Dataset> datasets = new HashMap<>();

    /**
     * Ignores all three arguments, unlike the SDK, which uses them to store datasets and reach the
     * sync service.
     */
    public CognitoSyncManager(Context context, Regions region, CognitoCachingCredentialsProvider provider) {
    }

    public synchronized Dataset openOrCreateDataset(String name) {
        Dataset dataset = datasets.get(name);
        if (dataset == null) {
            dataset = new Dataset();
            datasets.put(name, dataset);
        }
        return dataset;
    }
}
