/*
 * Stand-in for the platform's DispatchService: calls a service of another app.
 */
package kd.bos.service;

public interface DispatchService {

    Object invoke(String factory, String service, String method, Object... args);
}
