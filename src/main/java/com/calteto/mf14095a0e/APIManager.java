/*
 * Fetches one JSON document from the station API, at the api_url setting with the resource name
 * appended. The setting is read through ConfigSingleton's context, so setParentContext must run
 * first. The call blocks.
 */
package com.calteto.mf14095a0e;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * Client of the station's web API.
 */
public class APIManager {

    // Blocking GET of the named resource under the API base URL setting; null on any failure.
    public static JSONObject getDataFromServer(String name) {
        try {
            URL url = new URL(ConfigSingleton.getInstance().parentContext.getString(R.string.api_url) + name);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try (InputStream input = connection.getInputStream()) {
                // "\\A" matches only at the start of input, so next() returns the whole body. An
                // empty body gives "", which JSONObject rejects; the catch then returns null.
                Scanner scanner = new Scanner(input, "UTF-8").useDelimiter("\\A");
                return new JSONObject(scanner.hasNext() ? scanner.next() : "");
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
