/*
 * Drives a streaming session: start obtains a session token, addImage and result use it, and stop
 * ends it. The token is the only state. Methods that need it return null without sending a request
 * while it is empty, and start returns null while one is held. The third constructor takes an
 * existing token, so a session can be continued without calling start.
 */
package at.dortavik.sdk.webapi

import java.io.File
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

class Session : Request {

    var sessionToken : String = "";

    constructor(token: String) : super(token) {}
    constructor(token: String, baseURL: String) : super(token, baseURL) {}
    constructor(token: String, baseURL: String, sessionToken: String) : super(token, baseURL) {
        this.sessionToken = sessionToken;
    }

    // streams
    fun list() : JSONObject? {
        return super.getJSON("/sessions");
    }

    fun start(profileID: String?) : JSONObject? {
        // Keeps a second session from replacing a token that is still held.
        if(sessionToken.isNotEmpty()) return null;
        var path = "/stream/start";
        if(profileID != null) {
            path = String.format("/stream/%s/start", profileID);
        }
        var connection = super.openConnection(path);
        connection.requestMethod = "POST";
        connection.connect();
        var json = super.parseJSON(connection);
        connection.disconnect();
        // Only a successful reply stores the token. A reply without a sessiontoken key makes
        // getString throw.
        if(json != null) sessionToken = json.getString("sessiontoken");
        return json;
    }

    fun stop() : JSONObject? {
        if(sessionToken.isEmpty()) return null;
        val path = String.format("/stream/%s/stop", sessionToken);
        var connection = super.openConnection(path)
        connection.requestMethod = "DELETE";
        connection.connect();
        var json = parseJSON(connection);
        connection.disconnect();
        // A stopped session's token is dropped, so start can begin a new one.
        if(json != null) sessionToken = "";
        return json;
    }

    fun addImage(file: File) : JSONObject? {
        if(sessionToken.isEmpty()) return null;
        val path = String.format("/stream/%s/upload", sessionToken);
        // The file is sent as a multipart POST to the session's upload path.
        return uploadFile(file, "image", path);
    }

    fun addImage(url: URL) : JSONObject? {
        if(sessionToken.isEmpty()) return null;
        // The image URL is encoded as one segment after the session token, and the POST carries no
        // body.
        val path = String.format("/stream/%s/upload/%s", sessionToken, URLEncoder.encode(url.toString(), "UTF-8"));
        var connection = super.openConnection(path);
        connection.requestMethod = "POST";
        connection.connect();
        var json = super.parseJSON(connection);
        connection.disconnect();
        return json;
    }

    fun result() : JSONObject? {
        if(sessionToken.isEmpty()) return null;
        // Results are fetched for the held session with a plain GET.
        val path = String.format("/stream/%s/result", sessionToken);
        return super.getJSON(path);
    }

}
