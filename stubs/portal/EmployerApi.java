// Stand-in for the portal server, which cannot be had here: employer requests.
package portal;

public final class EmployerApi {
    private EmployerApi() {}

    public static void register(PortalServer server) {
    }
}
