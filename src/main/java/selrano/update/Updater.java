package selrano.update;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

import javafx.concurrent.Task;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.stereotype.Component;

@Component
public class Updater {

    private static final Logger log = Logger.getLogger(Updater.class);

    private static final String UPDATE_URL = "https://downloads.example/storage/updates/";
    private static final String APP_INFO_JSON_NAME = "info.json";
    private static final String SETUP_ZIP_NAME = "clicksigner-setup.zip";

    public static final String CLICKSIGNER_SETUP_EXE_NAME = "clicksigner-setup.exe";

    private boolean mandatoryUpdate = false;
    private boolean newVersion;

    private int contentLength;

    private File tempSetupFile;

    /**
     * Needs "mandatory" and "version" keys: a missing key makes JSONObject.get throw
     * JSONException, and a non-numeric version part makes compareVersions throw
     * NumberFormatException. Only a strictly greater version sets newVersion, so an equal or older
     * version leaves it false.
     */
    public void getUpdateJson() throws JSONException, IOException {
        JSONObject json = readJsonFromUrl(UPDATE_URL + APP_INFO_JSON_NAME);
        // Parsing the text form means any value other than "true" (ignoring case) yields false.
        mandatoryUpdate = Boolean.parseBoolean(json.get("mandatory").toString());
        String version = json.get("version").toString();
        newVersion = (compareVersions(version, "1.0.0.1") == 1);
    }

    /**
     * Reads one char at a time until end of stream; the caller wraps the stream in a
     * BufferedReader, so each read does not go to the network.
     */
    private String readAll(Reader rd) throws IOException {
        StringBuilder sb = new StringBuilder();
        int cp;
        while ((cp = rd.read()) != -1) {
            sb.append((char) cp);
        }
        return sb.toString();
    }

    public JSONObject readJsonFromUrl(String urlString) throws IOException, JSONException {
        URL url = new URL(urlString);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Connecting and reading are each limited to 5000 ms, so an unreachable server fails with
        // an IOException instead of hanging.
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        connection.connect();

        try (InputStream is = connection.getInputStream();) {
            BufferedReader rd = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")));
            String jsonText = readAll(rd);
            return new JSONObject(jsonText);
        }

    }

    public Task<Void> createSetupFileDownloadTask() {
        URL url;
        try {
            url = new URL(UPDATE_URL + SETUP_ZIP_NAME);
            // A separate connection is opened only to learn the size; getContentLength is -1 when
            // the server sends no length.
            int contentLength = ((HttpURLConnection) url.openConnection()).getContentLength();
            setContentLength(contentLength);
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            // Callers must check for null, which means the size request failed and no task was
            // created.
            return null;
        }
        
        return new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                // The temporary file gets a random name that starts with the archive name and ends
                // in ".zip", and it is removed when the JVM exits.
                File tempSetupFile = File.createTempFile(Updater.SETUP_ZIP_NAME, ".zip");
                tempSetupFile.deleteOnExit();
                setTempSetupFile(tempSetupFile);
                try (BufferedInputStream in = new BufferedInputStream(url.openStream());
                     FileOutputStream fileOutputStream = new FileOutputStream(tempSetupFile);) {
                    byte dataBuffer[] = new byte[1024];
                    int bytesRead;
                    long len = 0;
                    while ((bytesRead = in.read(dataBuffer, 0, 1024)) != -1) {
                        // Cancelling stops before the chunk just read is written, so the file is
                        // left partly written.
                        if (isCancelled()) {
                            return null;
                        }
                        len += bytesRead;
                        // contentLength here is the field set above, because the local of that
                        // name is scoped to the try block. Example: with contentLength 2048, the
                        // first 1024-byte read reports 1024 of 2048.
                        updateProgress(len, contentLength);
                        fileOutputStream.write(dataBuffer, 0, bytesRead);
                    }
                    // Forces completed progress even when the byte count never matched a missing
                    // or wrong length.
                    updateProgress(1, 1);
                } catch (IOException e) {
                    log.error(e.getMessage(), e);
                    // Rethrowing puts the task in the failed state, so observers can see the
                    // exception.
                    throw e;
                }
                return null;
            }

        };
    }

    // Compares dotted version strings part by part; returns -1, 0 or 1
    private int compareVersions(String versionA, String versionB) {
        String[] aParts = versionA.split("\\.");
        String[] bParts = versionB.split("\\.");
        int length = Math.max(aParts.length, bParts.length);
        for (int i = 0; i < length; i++) {
            int aPart = i < aParts.length ? Integer.parseInt(aParts[i]) : 0;
            int bPart = i < bParts.length ? Integer.parseInt(bParts[i]) : 0;
            if (aPart < bPart)
                return -1;
            if (aPart > bPart)
                return 1;
        }
        return 0;
    }

    public boolean isMandatoryUpdate() {
        return mandatoryUpdate;
    }

    public boolean isNewVersion() {
        return newVersion;
    }

    public int getContentLength() {
        return contentLength;
    }

    public File getTempSetupFile() {
        return tempSetupFile;
    }

    private void setContentLength(int contentLength) {
        this.contentLength = contentLength;
    }

    private void setTempSetupFile(File tempSetupFile) {
        this.tempSetupFile = tempSetupFile;
    }

}
