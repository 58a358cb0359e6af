/*
 * Stand-in for the platform's RequestContext: the tenant of the current request, from the system
 * property "tenant.code" (default "local").
 */
package kd.bos.context;

public class RequestContext {

    private static final RequestContext CURRENT = new RequestContext();

    public static RequestContext get() {
        return CURRENT;
    }

    public String getTenantCode() {
        return System.getProperty("tenant.code", "local");
    }
}
