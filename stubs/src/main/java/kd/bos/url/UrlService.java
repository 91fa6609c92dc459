package kd.bos.url;

/** Stand-in for the host platform's URL service: the base URL the host side configured. */
public final class UrlService {
    private static String domainContextUrl = "http://127.0.0.1:8080/ierp";

    private UrlService() {
    }

    /** Host-side setup: the base URL of the platform. */
    public static void setDomainContextUrl(String url) {
        domainContextUrl = url;
    }

    public static String getDomainContextUrl() {
        return domainContextUrl;
    }
}
