/*
 * Holds the HTTP plumbing shared by the API clients: a base URL and an access token, plus helpers
 * that open a connection, send it and turn the reply into a JSONObject. openConnection prepares a
 * GET with the token header. Callers may change the method and write a body, then connect, call
 * parseJSON and disconnect. uploadFile wraps one file in a single-part multipart body with a
 * random boundary.
 */
package at.dortavik.sdk.webapi

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlin.random.Random
import org.json.JSONObject
import org.json.JSONTokener

abstract class Request {

    /**
     * Fixed at construction. Paths are joined to it by plain concatenation, so a base ending in /
     * plus /info gives //info.
     */
    val baseURL: String;
    var token: String = ""

    constructor(token: String, baseURL: String) {
        this.token = token;
        this.baseURL = baseURL;
    }

    /**
     * Falls back to a fixed demo host as the base URL.
     */
    constructor(token: String) : this(token, "https://demo.dortavik.net") {}

    internal fun openConnection(path: String) : HttpURLConnection {
        val endpoint = baseURL + path;
        val url = URL(endpoint);
        var connection = url.openConnection() as HttpURLConnection;
        with(connection) {
            requestMethod = "GET";
            // Every request carries the token in the AccessToken header, which subclasses never
            // need to set.
            setRequestProperty("AccessToken", token);
            useCaches = false;
            instanceFollowRedirects = true;
        }
        return connection;
    }

    internal fun parseJSON(connection: HttpURLConnection) : JSONObject? {
        var response : JSONObject? = null;
        // For any other status, the body is not read and null is returned.
        if( connection.responseCode in 200..299 ) {
            val inputStream = DataInputStream(connection.inputStream);
            // The whole body is read and decoded as UTF-8 JSON text.
            val jsonTokener = JSONTokener(inputStream.use { String(it.readBytes(), Charsets.UTF_8) });
            // The top-level value must be a JSON object; an array or bare value makes the cast
            // throw.
            response = jsonTokener.nextValue() as JSONObject;
        }
        return response;
    }

    internal fun getJSON(path: String) : JSONObject? {
        var connection = openConnection(path);
        connection.connect();
        val json = parseJSON(connection);
        connection.disconnect();
        return json;
    }

    /**
     * Builds a string of size random lowercase hex digits, for example 48 digits for an upload
     * boundary.
     */
    internal fun createBoundary(size: Int) : String {
        return StringBuilder(size).apply {
            (1..size).forEach { i ->
                append(String.format("%x", Random.nextInt(0, 15)));
            }
        }.toString();
    }

    internal fun uploadFile(file: File, filename: String, path: String, method: String = "POST") : JSONObject? {
        val boundary = createBoundary(48);
        var connection = openConnection(path);
        with(connection) {
            requestMethod = method;
            setRequestProperty("Content-Type", "multipart/form-data;boundary=${boundary}");
            setDoOutput(true);
        }
        var outputStream = DataOutputStream(connection.outputStream);
        // The part header has the opening boundary, then a disposition naming the form field and
        // the file's own name, then a blank line before the raw bytes.
        outputStream.writeBytes("--${boundary}\r\n")
        outputStream.write("Content-Disposition: form-data; name=\"${filename}\";filename=\"${file.name}\"\r\n".toByteArray());
        outputStream.writeBytes("Content-Transfer-Encoding: binary\r\n\r\n");
        FileInputStream(file).use { inputStream ->
            var data = ByteArray(4096);
            while (inputStream.available() > 0) {
                val count = inputStream.read(data);
                if (count > 0) outputStream.write(data, 0, count);
            }
        }
        // The CRLF ends the file data, and the boundary followed by -- closes the multipart body.
        outputStream.writeBytes("\r\n");
        outputStream.writeBytes("--${boundary}--\r\n");
        outputStream.flush();
        outputStream.close();
        connection.connect();
        val json = parseJSON(connection);
        connection.disconnect();
        return json;
    }

}
