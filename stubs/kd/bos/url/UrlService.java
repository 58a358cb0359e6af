/*
 * Stand-in for the platform's UrlService: the base URL comes from the system property
 * "domain.url" (default http://localhost:8080), the same for every tenant.
 */
package kd.bos.url;

public class UrlService {

    public static String getDomainContextUrlByTenantCode(String tenantCode) {
        return System.getProperty("domain.url", "http://localhost:8080");
    }

    /** The base URL joined with the image path. */
    public static String getImageFullUrl(String path) {
        return getDomainContextUrlByTenantCode(null) + (path.startsWith("/") ? "" : "/") + path;
    }
}
