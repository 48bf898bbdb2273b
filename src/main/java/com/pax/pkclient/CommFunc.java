package com.pax.pkclient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class CommFunc {

    /**
     * The server list in MainActivity is hidden text, and this does not decode it: for every entry
     * it returns the address that the setting (Java system property) pkclient.server names.
     */
    public static String aw_endecrypt(String enurl, String deurl) {
        return System.getProperty("pkclient.server");
    }

    public static String InputStreamToString(InputStream inputStream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = inputStream.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        inputStream.close();
        return out.toString("UTF-8");
    }
}
