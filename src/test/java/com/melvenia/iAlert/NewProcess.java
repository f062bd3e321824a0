package com.melvenia.iAlert;

import com.melvenia.charilaolaliotis.iAlert.Hub;
import com.melvenia.iAlert.AWS.AwsSyncManager;
import com.melvenia.iAlert.AWS.IoTManager;
import com.melvenia.iAlert.AWS.MqttConnection;
import com.melvenia.iAlert.routes.RoutesManager;

import java.lang.reflect.Field;

/**
 * Robolectric keeps static fields from one test to the next, with the threads of the earlier test
 * gone: this gives the cloud and route managers back as a newly started process has them (none
 * yet), besides the singletons Hub.freshProcess clears.
 */
public final class NewProcess {

    private NewProcess() {
    }

    public static void start() {
        Hub.freshProcess();
        clear(MqttConnection.class, "instance");
        clear(IoTManager.class, "instance");
        clear(RoutesManager.class, "instance");
        clear(AwsSyncManager.class, "instance");
        clear(AwsSyncManager.class, "syncPeripheralThread");
    }

    private static void clear(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
