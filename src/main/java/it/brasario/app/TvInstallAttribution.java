/*
 * Calls the install-reward HTTP API with a ticket and reduces each JSON reply to an Outcome. The
 * base URL comes from the brasario.installApi system property, with a default. getName sends a GET
 * carrying the ticket in the query string, while claim and claimFriend send it as a JSON body in a
 * bearer-authenticated POST to different paths. All three go through call, which chooses GET or
 * POST by whether a bearer token is given.
 */
package it.brasario.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Chiamate REST reward installazione/invite. */
public final class TvInstallAttribution {
  private static final String API = System.getProperty("brasario.installApi", "https://api-service.example");

  /**
   * ok is true only for a 2xx status whose JSON body has ok set to true, and name is then
   * data.displayName if present, otherwise null.
   */
  public static final class Outcome {
    public final boolean ok;
    public final int httpCode;
    public final String name;

    Outcome(boolean ok, int httpCode, String name) {
      this.ok = ok;
      this.httpCode = httpCode;
      this.name = name;
    }
  }

  private TvInstallAttribution() {}

  private static Outcome call(String path, String ticket, String bearer) throws Exception {
    // A null bearer means a GET with no body and no Authorization header.
    boolean post = bearer != null;
    URL url = new URL(API + path);
    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
    conn.setConnectTimeout(12_000);
    conn.setReadTimeout(12_000);
    conn.setUseCaches(false);
    conn.setRequestProperty("Accept", "application/json");
    try {
      if (post) {
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        conn.setRequestProperty("Authorization", "Bearer " + bearer);
        byte[] body = new JSONObject().put("ticket", ticket).toString().getBytes(StandardCharsets.UTF_8);
        try (OutputStream os = conn.getOutputStream()) {
          os.write(body);
        }
      }
      int code = conn.getResponseCode();
      // Statuses of 400 or more deliver their body through the error stream; when none is
      // available the outcome is a failure carrying only the code.
      InputStream is = code < 400 ? conn.getInputStream() : conn.getErrorStream();
      if (is == null) return new Outcome(false, code, null);
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      try (InputStream in = is) {
        byte[] tmp = new byte[4096];
        int n;
        while ((n = in.read(tmp)) != -1) {
          // Caps the reply at 4096 bytes, throwing before a larger one is buffered.
          if (buf.size() + n > 4096) throw new IOException("Risposta API troppo grande");
          buf.write(tmp, 0, n);
        }
      }
      String text = buf.toString("UTF-8");
      // A body that is not a JSON object throws here instead of producing an Outcome.
      JSONObject json = new JSONObject(text);
      boolean ok = code >= 200 && code < 300 && json.optBoolean("ok", false);
      String name = null;
      if (ok && json.optJSONObject("data") != null) {
        name = json.getJSONObject("data").optString("displayName", null);
      }
      return new Outcome(ok, code, name);
    } finally {
      // Runs on every path, including early returns and exceptions.
      conn.disconnect();
    }
  }

  /**
   * The ticket is URL-encoded because it travels in the query string, and the null bearer makes
   * call issue a GET.
   */
  public static Outcome getName(String ticket) throws Exception {
    return call(
        "/v1/points/install/lookup?ticket="
            + URLEncoder.encode(ticket, "UTF-8"),
        ticket,
        null);
  }

  public static Outcome claim(String ticket, String bearer) throws Exception {
    return call("/v1/points/install/claim", ticket, bearer);
  }

  public static Outcome claimFriend(String ticket, String bearer) throws Exception {
    return call("/v1/friends/install/claim", ticket, bearer);
  }
}
