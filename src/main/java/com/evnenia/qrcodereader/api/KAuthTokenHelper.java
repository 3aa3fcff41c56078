/*
 * Fetches an authentication token from a fixed HTTP endpoint and returns it as a string.
 * getTokenKey calls getJSON, which opens the connection through safelyOpenConnection, connects and
 * reads the status through safelyConnect, then reads the body with consume in the charset chosen
 * by getEncoding. Any failure inside getJSON ends as one IOException after the connection is
 * closed. No state is shared between calls.
 */
package com.evnenia.qrcodereader.api;

import android.util.Log;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONObject;

public class KAuthTokenHelper {
  private static final String TAG = "KAuthTokenHelper";

  private static final String HTTP_QR_EVNENIA_KR_API_KAUTH_URL = "http://qr.example/api/kauth.json";

  /**
   * Succeeds only when resultCode is 1 and resultData.token is non-null; a missing key or a
   * malformed body makes the JSON parser throw JSONException instead.
   */
  public static String getTokenKey() throws Exception {
    String tokenKey = "";
    CharSequence result = getJSON(HTTP_QR_EVNENIA_KR_API_KAUTH_URL);
    JSONObject responseJson = new JSONObject(result.toString());

    if (responseJson.getInt("resultCode") == 1) {
      if (responseJson.getJSONObject("resultData").isNull("token")) {
        throw new Exception("token is empty!!");
      } else {
        tokenKey = responseJson.getJSONObject("resultData").getString("token");
      }
    } else {
      throw new Exception("Server Runtime Error!!");
    }

    return tokenKey;
  }

  private static CharSequence getJSON(String firstRequestUrl) throws IOException {
    HttpURLConnection connection = safelyOpenConnection(new URL(firstRequestUrl));
    // Connecting may take up to 10 s, and each read may wait up to 5 s.
    connection.setConnectTimeout(10000);
    connection.setReadTimeout(5000);
    try {
      int responseCode = safelyConnect(connection);
      if (responseCode == HttpURLConnection.HTTP_OK) {
        return consume(connection, Integer.MAX_VALUE);
      } else {
        throw new IOException("Bad HTTP response: " + responseCode);
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      connection.disconnect();
    }

    throw new IOException("Not response");
  }

  private static String getEncoding(URLConnection connection) {
    String contentType = connection.getHeaderField("Content-Type");
    if (contentType != null) {
      int index = contentType.indexOf("charset=");
      if (index >= 0) {
        // Everything after "charset=" is returned, so "application/json; charset=euc-kr" yields
        // "euc-kr".
        return contentType.substring(index + "charset=".length());
      }
    }
    return "UTF-8";
  }

  /**
   * Reads the response body; stops once maxResponseBytes characters have been read.
   *
   * @param connection HTTP Connect
   * @param maxResponseBytes Max buffer size
   * @return connect response
   */
  private static CharSequence consume(URLConnection connection,
      int maxResponseBytes) throws IOException {
    String charsetName = getEncoding(connection);
    StringBuilder result = new StringBuilder();
    Reader reader = null;
    try {
      reader = new InputStreamReader(connection.getInputStream(), charsetName);
      char[] buffer = new char[1 << 10];
      // read buffer
      while (result.length() < maxResponseBytes) {
        int count = reader.read(buffer);
        if (count <= 0) {
          break;
        }
        result.append(buffer, 0, count);
      }
    } finally {
      try {
        reader.close();
      } catch (IOException e) {
        // ignore - Problem closing
      } catch (NullPointerException e) {
        // ignore - reader was never opened
      }
    }
    return result;
  }

  private static HttpURLConnection safelyOpenConnection(URL uri)
      throws IOException {
    URLConnection conn;
    try {
      conn = uri.openConnection();
    } catch (NullPointerException npe) {
      Log.w(TAG, "Bad URI? " + uri);
      throw new IOException(npe);
    }

    // Rejecting non-HTTP connections keeps the cast below from failing.
    if (!(conn instanceof HttpURLConnection)) {
      throw new IOException();
    }

    return (HttpURLConnection) conn;
  }

  /**
   * Use for connect
   *
   * @return Response Code
   */
  private static int safelyConnect(HttpURLConnection con)
      throws IOException {
    try {
      con.connect();
    } catch (NullPointerException
        | IllegalArgumentException | IndexOutOfBoundsException ex) {
      throw new IOException(ex);
    } catch (SecurityException se) {
      throw new IOException(se);
    }

    try {
      return con.getResponseCode();
    } catch (NullPointerException
        | StringIndexOutOfBoundsException
        | IllegalArgumentException ex) {
      throw new IOException(ex);
    }
  }
}
