/*
 * Loads the application's settings once from config.properties in the app data folder and caches
 * them in a static field. On the first call getConfigProperties reads the file. If that fails, it
 * creates the file, fills in defaults through initProperties and writes them back through
 * saveConfigProperties, which also stores later changes made to the cached object.
 */
package selrano.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Properties;

import org.apache.log4j.Logger;

public class PropertyProvider {

    private static final Logger log = Logger.getLogger(PropertyProvider.class);
    public static final String CONFIG_PROPERTIES = "config.properties";

    /**
     * Null until a load succeeds; once set, later calls return this same object without reading
     * the file again.
     */
    private static Properties configProperties;
    private static String configPropertiesPath;

    public static Properties getConfigProperties() {
        if (configProperties != null) {
            return configProperties;
        }
        final Properties props = new Properties();
        final File appDataFolder = AppDataFileManager.getAppDataFolder();
        try {
            // If getAppDataFolder returned null, this throws NullPointerException; the fallback
            // then also fails on the null path, and null is returned after a warning.
            final String appDataFolderPath = appDataFolder.getAbsolutePath() + "/";
            configPropertiesPath = appDataFolderPath + CONFIG_PROPERTIES;
            try (FileInputStream in = new FileInputStream(configPropertiesPath)) {
                props.load(in);
            }
            configProperties = props;
        } catch (Exception e) {
            try {
                // createNewFile leaves an existing file alone, so when the first load failed on an
                // existing file its contents are read again and the keys set in initProperties
                // overwrite them before saving.
                createPropertiesFile(configPropertiesPath);
                try (FileInputStream in = new FileInputStream(configPropertiesPath)) {
                    props.load(in);
                }
                initProperties(props);
                configProperties = props;
                saveConfigProperties();
            } catch (Exception innerException) {
                log.warn(innerException.getMessage(), innerException);
            }
        }
        return configProperties;
    }

    private static void initProperties(Properties props) throws URISyntaxException {
        props.setProperty("lotl.url",
                "https://ec.europa.eu/information_society/policy/esignature/trusted-list/tl-mp.xml");
        props.setProperty("lotl.code", "EU");
        props.setProperty("lotl.root.scheme.info.uri",
                "https://ec.europa.eu/information_society/policy/esignature/trusted-list/tl.html");
        props.setProperty("oj.url",
                "http://eur-lex.europa.eu/legal-content/EN/TXT/?uri=uriserv:OJ.C_.2016.233.01.0001.01.ENG");
        props.setProperty("last.known.file.directory", "");
        // The location of the running code: a class folder during a build, or the jar file when
        // packaged.
        final File pkcs11dll = new File(
                PropertyProvider.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        props.setProperty("pkcs11.dll.path", "");
        if (pkcs11dll.exists()) {
            // A path containing "target\classes" is treated as build output, and the library is
            // expected beneath it. Otherwise the library must sit in a dll folder next to the jar,
            // so <dir>/app.jar leads to <dir>/dll/pkcs11.dll. If neither applies, the path stays
            // empty.
            if (pkcs11dll.getAbsolutePath().contains("target\\classes")) {
                props.setProperty("pkcs11.dll.path", pkcs11dll.getAbsolutePath() + "/dll/pkcs11.dll");
            } else if (new File(pkcs11dll.getParent() + "/dll/pkcs11.dll").exists()) {
                props.setProperty("pkcs11.dll.path", pkcs11dll.getParent() + "/dll/pkcs11.dll");
            }
        }
    }

    private static void createPropertiesFile(String configPropertiesPath) throws IOException {
        final File configFile = new File(configPropertiesPath);
        configFile.createNewFile();
    }

    /**
     * Saves config properties to config.properties in the app data folder
     */
    public static void saveConfigProperties() {
        // Needs an earlier getConfigProperties call that set both the path and the cached
        // properties; store writes a date comment line before the entries.
        try (FileOutputStream out = new FileOutputStream(configPropertiesPath)) {
            configProperties.store(out, null);
        } catch (IOException e) {
            log.error(e.getMessage(), e);
        }
    }

}
