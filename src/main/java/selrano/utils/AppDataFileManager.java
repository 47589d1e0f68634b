/*
 * Resolves and creates the per-user data folder ClickSigner by operating system: under APPDATA on
 * Windows, under Library/Application Support in the home folder on macOS, and as a hidden
 * ".ClickSigner" folder in the working directory on Linux. Any other system gets null.
 */
package selrano.utils;

import java.io.File;

public class AppDataFileManager {

    private static final String APP_DIRECTORY = "ClickSigner";
    private static final String WIN_SEPARATOR = "\\";
    private static final String MAC_SEPARATOR = "/";
    private static final String LINUX_SEPARATOR = "/.";

    public static File getAppDataFolder() {
        String appDataDirectory;

        if (Utils.OperatingSystem.WIN.equals(Utils.getOperatingSystem())) {
            appDataDirectory = System.getenv("APPDATA") + WIN_SEPARATOR + APP_DIRECTORY;
        } else if (Utils.OperatingSystem.MAC.equals(Utils.getOperatingSystem())) {
            appDataDirectory = System.getProperty("user.home") + MAC_SEPARATOR + "Library/Application Support"
                    + MAC_SEPARATOR + APP_DIRECTORY;
        } else if (Utils.OperatingSystem.LINUX.equals(Utils.getOperatingSystem())) {

            appDataDirectory = System.getProperty("user.dir") + LINUX_SEPARATOR + APP_DIRECTORY;
        } else {
            return null;
        }
        File directory = new File(appDataDirectory);
        if (!directory.exists()) {
            // mkdir creates only the last folder and its result is ignored, so the returned File
            // may not exist when the parent is missing.
            directory.mkdir();
        }
        return directory;
    }

}
