/*
 * Stand-in for the licence server, which we cannot have. It always refuses: no module is enabled,
 * every helpdesk's licence has expired, and the edition is neither MSP nor SCP. There is no key and
 * no setting that changes these answers.
 */
package standin;

public final class LicenseServer {

    private LicenseServer() {
    }

    public static boolean isModuleEnabled(String moduleName) {
        return false;
    }

    public static boolean isLicenseExpired(Object helpdeskId) {
        return true;
    }

    public static boolean isMSPEdition() {
        return false;
    }

    public static boolean isSCPEdition() {
        return false;
    }
}
