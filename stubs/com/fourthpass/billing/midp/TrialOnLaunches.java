/*
 * Stand-in for the trial library's TrialOnLaunches, which no registry serves. The trial runs out
 * after a fixed number of launches, counted in a record store of its own. It always answers as
 * unpaid: there is no key, setting or paid switch.
 */
package com.fourthpass.billing.midp;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class TrialOnLaunches {

    static final int LAUNCHES = 10;
    private static final String STORE = "TrialOnLaunches";
    private static boolean checked;

    /**
     * Counts this launch and answers true once the trial's launches are used up. A launch is
     * counted once: after setIsCheckedExpiration, later calls only read the count. A store that
     * cannot be read counts as expired.
     */
    public static boolean expirationOnLaunches(MIDlet midlet) {
        try {
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            try {
                int used = 0;
                if (store.getNumRecords() > 0) {
                    byte[] data = store.getRecord(1);
                    used = ((data[0] & 0xff) << 8) | (data[1] & 0xff);
                }
                if (used >= LAUNCHES) {
                    return true;
                }
                if (!checked) {
                    used++;
                    byte[] data = {(byte) (used >> 8), (byte) used};
                    if (store.getNumRecords() > 0) {
                        store.setRecord(1, data, 0, 2);
                    } else {
                        store.addRecord(data, 0, 2);
                    }
                }
                return false;
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            return true;
        }
    }

    public static void setIsCheckedExpiration() {
        checked = true;
    }
}
