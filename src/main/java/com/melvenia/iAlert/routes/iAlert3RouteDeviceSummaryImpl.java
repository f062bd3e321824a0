/*
 * Declares paired getters and setters for a route device summary's advertising packet and system
 * structure; implementers decide how each value is stored and whether setters accept null.
 */
package com.melvenia.iAlert.routes;

import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3SystemStructure;
import com.melvenia.charilaolaliotis.iAlert.peripheral.iAlert3AdvertisingPacket;

public interface iAlert3RouteDeviceSummaryImpl {
    public iAlert3AdvertisingPacket getIAlert3AdvertisingPacket();
    public iAlert3SystemStructure getSystemStructure();
    public void setSystemStructure(iAlert3SystemStructure systemStructure);
    public void setIAlert3AdvertisingPacket(iAlert3AdvertisingPacket packet);
}
