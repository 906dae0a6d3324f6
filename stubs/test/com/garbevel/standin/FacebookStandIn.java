// Stand-in for Facebook's servers and web pages, which tests cannot reach. The Graph API is a plain
// in-memory graph answered in-process through a URL handler for https (the only network here); the
// same handler serves other hosts' files (picture URLs) from `files`. The web pages that the SDK
// shows in a WebDialog are answered by the redirect that the page would make.
package com.garbevel.standin;

import android.app.Dialog;
import android.net.Uri;
import android.webkit.WebView;

import com.facebook.widget.WebDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.zip.GZIPInputStream;

public class FacebookStandIn
{   public static String userId = "u1", userName = "Una";
    public static final List<JSONObject> friends = new ArrayList<JSONObject>(), invitable = new ArrayList<JSONObject>();
    public static final Set<String> likes = new HashSet<String>();
    /** Profile pictures by user id, and files of other hosts by URL without its query. */
    public static final Map<String, byte[]> pictures = new HashMap<String, byte[]>(), files = new HashMap<String, byte[]>();
    public static final List<byte[]> photos = new ArrayList<byte[]>();
    /** Access tokens issued, and the permissions that the user granted the app. */
    public static final Set<String> tokens = new HashSet<String>(), granted = new TreeSet<String>();
    private static boolean installed;

    public static void reset()
    {   userId = "u1"; userName = "Una";
        friends.clear(); invitable.clear(); likes.clear(); pictures.clear(); files.clear(); photos.clear(); tokens.clear(); granted.clear();
        if (!installed) URL.setURLStreamHandlerFactory(p -> p.equals("https") ? new URLStreamHandler()
        {   protected URLConnection openConnection(URL url) { return new Connection(url); }
        } : null);
        installed = true;
    }

    // ------------------------------------------------------------------------
    // Web pages: the dialog showing now answers with the redirect of its page.

    public static WebView page()
    {   Dialog dialog = ShadowDialog.getLatestDialog();
        return (dialog instanceof WebDialog && dialog.isShowing()) ? ReflectionHelpers.getField(dialog, "webView") : null;
    }

    public static void redirect(String url)
    {   WebView view = page();
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
    }

    /** The login page: the user grants the scopes asked for and a new token is issued. */
    public static void acceptLogin()
    {   granted.addAll(Arrays.asList(Uri.parse(shadowOf(page()).getLastLoadedUrl()).getQueryParameter("scope").split(",")));
        // Tokens never expire here, whatever expires_in says, because answer only checks that the
        // token was issued; Facebook's tokens do expire.
        String token = "token" + tokens.size();
        tokens.add(token);
        redirect("fbconnect://success#access_token=" + token + "&expires_in=3600&granted_scopes=" + String.join(",", granted));
    }

    // ------------------------------------------------------------------------
    // Graph API

    static Object[] answer(String method, String path, Map<String, Object> params) throws Exception
    {           if (path.endsWith("/picture"))
        {   byte[] picture = pictures.get(path.substring(0, path.length() - 8));
            // A known picture comes back as 200 with its bytes, while Graph API by default answers
            // a picture request with a redirect to the image.
            return (picture != null) ? new Object[] { 200, picture } : error(404, "no picture");
        }
        // No access token is checked for a batch, and each item's result has no headers, while
        // Graph API requires a token and returns headers for each item.
        if (path.isEmpty() && params.containsKey("batch"))
        {   JSONArray batch = new JSONArray((String) params.get("batch")), out = new JSONArray();
            for (int i = 0; i < batch.length(); ++i)
            {   JSONObject item = batch.getJSONObject(i);
                Uri url = Uri.parse("/" + item.getString("relative_url"));
                Map<String, Object> itemParams = new HashMap<String, Object>(params);
                for (String name : url.getQueryParameterNames()) itemParams.put(name, url.getQueryParameter(name));
                Object[] result = answer(item.getString("method"), url.getPath().replaceFirst("^/(v\\d+\\.\\d+/)?", ""), itemParams);
                out.put(new JSONObject().put("code", result[0]).put("body", new String((byte[]) result[1], StandardCharsets.UTF_8)));
            }
            return new Object[] { 200, out.toString().getBytes(StandardCharsets.UTF_8) };
        }
        if (!tokens.contains(params.get("access_token"))) return error(400, "Invalid OAuth access token.");
        JSONObject out = new JSONObject();
        if (path.equals("me")) out.put("id", userId).put("name", userName);
        else if (path.equals("me/friends")) out.put("data", new JSONArray(friends));
        else if (path.equals("me/invitable_friends")) out.put("data", new JSONArray(invitable));
        else if (path.startsWith("me/likes/"))
        {   String page = path.substring(9);
            out.put("data", likes.contains(page) ? new JSONArray().put(new JSONObject().put("id", page)) : new JSONArray());
        }
        else if (path.equals("me/permissions"))
        {   JSONArray list = new JSONArray();
            for (String scope : granted) list.put(new JSONObject().put("permission", scope).put("status", "granted"));
            out.put("data", list);
        }
        else if (path.equals("me/photos") && method.equals("POST") && granted.contains("publish_actions"))
        {   photos.add((byte[]) params.get("picture"));
            out.put("id", "photo" + photos.size());
        }
        else return error(400, "Unsupported " + method + " request: " + path);
        return new Object[] { 200, out.toString().getBytes(StandardCharsets.UTF_8) };
    }

    static Object[] error(int code, String message) throws Exception
    {   JSONObject error = new JSONObject().put("message", message).put("type", "OAuthException").put("code", code == 404 ? 803 : 190);
        return new Object[] { code, new JSONObject().put("error", error).toString().getBytes(StandardCharsets.UTF_8) };
    }

    /** A request to an https URL, answered in-process when it is read. */
    static class Connection extends HttpURLConnection
    {   private final ByteArrayOutputStream body = new ByteArrayOutputStream();
        private Object[] response;

        Connection(URL url) { super(url); }

        /**
         * Nothing is opened; the request is answered in-process only when the response code or a
         * stream is read.
         */
        public void connect() {}
        public void disconnect() {}
        public boolean usingProxy() { return false; }
        /**
         * The body is accepted even when doOutput is unset, while the JDK connection throws
         * ProtocolException.
         */
        public OutputStream getOutputStream() { return body; }

        public int getResponseCode() throws IOException
        {   if (response != null) return (Integer) response[0];
            try {
                String query = url.getQuery(), key = url.toString().replaceFirst("\\?.*", "");
                if (!url.getHost().equals("graph.facebook.com"))
                    response = files.containsKey(key) ? new Object[] { 200, files.get(key) } : error(404, "not found");
                else
                {   Map<String, Object> params = new HashMap<String, Object>();
                    parseForm(query, params);
                    parseBody(params);
                    response = answer(method, url.getPath().replaceFirst("^/(v\\d+\\.\\d+/?)?", ""), params);
                }
            } catch (Exception e) { throw new IOException(e); }
            responseCode = (Integer) response[0];
            return responseCode;
        }

        public InputStream getInputStream() throws IOException
        {   if (getResponseCode() >= 400) throw new FileNotFoundException(url.toString());
            return new ByteArrayInputStream((byte[]) response[1]);
        }

        public InputStream getErrorStream()
        {   try { return (getResponseCode() >= 400) ? new ByteArrayInputStream((byte[]) response[1]) : null;
            } catch (IOException e) { return null; }
        }

        private void parseBody(Map<String, Object> params) throws IOException
        {   byte[] bytes = body.toByteArray();
            if (bytes.length > 0 && "gzip".equals(getRequestProperty("Content-Encoding")))
                bytes = new GZIPInputStream(new ByteArrayInputStream(bytes)).readAllBytes();
            String text = new String(bytes, StandardCharsets.ISO_8859_1), type = getRequestProperty("Content-Type");
            if (type == null || !type.contains("boundary=")) { parseForm(text, params); return; }
            for (String part : text.split("--" + type.replaceFirst(".*boundary=", "")))
            {   int header = part.indexOf("\r\n\r\n"), name = part.indexOf("name=\"");
                if (header < 0 || name < 0) continue;
                byte[] value = part.substring(header + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
                String key = part.substring(name + 6, part.indexOf('"', name + 6));
                params.put(key, part.substring(0, header).contains("filename=") ? value : new String(value, StandardCharsets.UTF_8));
            }
        }

        private static void parseForm(String form, Map<String, Object> params)
        {   if (form != null && !form.isEmpty())
                for (String pair : form.split("&"))
                {   String[] kv = pair.split("=", 2);
                    params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
                }
        }
    }
}
