/*
 * Sorts peripherals so that those with a most recent packet come before those without, and among
 * peripherals that both have one, a higher alarm mode comes first. Two peripherals that both lack
 * a packet compare equal.
 */
package com.melvenia.charilaolaliotis.iAlert.dummy;

import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;

import java.util.Comparator;

public class ScanStatusComparator implements Comparator<ITTPeripheral> {

    @Override
    public int compare(ITTPeripheral p1, ITTPeripheral p2) {

        // A peripheral without a packet sorts after one that has a packet.
        if (p1.mostRecentPacket() == null && p2.mostRecentPacket() != null)
        {
            return 1;
        } else if (p1.mostRecentPacket() != null && p2.mostRecentPacket() == null) {
            return -1;
        }

        if (p1.mostRecentPacket() == null && p2.mostRecentPacket() == null )
              return 0;


        // Comparing in reverse gives descending order, for example mode 3 before mode 1.
        if (p1.getAlarmMode() < p2.getAlarmMode()) {
            return 1;
        } else if (p1.getAlarmMode() > p2.getAlarmMode()) {
            return -1;
        }
        return 0;

    }

}
