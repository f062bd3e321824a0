/*
 * Orders assets by assetTrainOrder from highest to lowest, so the largest train order comes first
 * when a list is sorted with it.
 */
package com.melvenia.charilaolaliotis.iAlert.diagnostics.models;

import com.melvenia.iAlert.uploadManager.getiAlertData.ITTiAlertGetiAlertData;

import java.util.Comparator;

public class AssetComparator implements Comparator<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> {

    @Override
    public int compare(ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset o1, ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset o2) {
        // If either order is null, the pair compares as equal and 0 is returned.
        if (o1.assetTrainOrder != null && o2.assetTrainOrder != null) {
            if (o1.assetTrainOrder.intValue() < o2.assetTrainOrder.intValue()) {
                return 1;
            }
            if (o1.assetTrainOrder.intValue() > o2.assetTrainOrder.intValue()) {
                return -1;
            }
        }
        return 0;
    }
}
