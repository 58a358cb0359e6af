/*
 * Stand-in for the platform's ServiceLookup: gives the service registered for an app number. The
 * other apps are not here, so the example and the tests register their services with register; an
 * app without one gives a service that fails when invoked.
 */
package kd.bos.service.lookup;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDException;
import kd.bos.service.DispatchService;

public class ServiceLookup {

    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    public static void register(String appNumber, Object service) {
        SERVICES.put(appNumber, service);
    }

    public static <T> T lookup(Class<T> type, String appNumber) {
        DispatchService missing = (factory, service, method, args) -> {
            throw new KDException("no service of app " + appNumber);
        };
        return type.cast(SERVICES.getOrDefault(appNumber, missing));
    }
}
