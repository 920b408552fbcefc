/*
 * Wraps the profile endpoints: server info, listing, viewing, creating, editing, marking a default
 * and deleting profiles. Each method builds a path that Request appends to its base URL, and
 * returns the parsed JSON reply, or null when the status is outside 200 to 299. Reads go through
 * getJSON. create and edit switch the connection to POST and write a JSON body before connecting,
 * while makeDefault and delete only change the method. The file and JSONObject overloads turn
 * their input into a string and pass it to the string overload.
 */
package at.dortavik.sdk.webapi

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import org.json.JSONObject

class Profile : Request {

    constructor(token: String) : super(token) {}
    constructor(token: String, baseURL: String) : super(token, baseURL) {}

    /**
     * The type string becomes the last path segment of create; for example, STM gives
     * /profile/create/STM.
     */
    enum class Type(val type: String) {
        LPR("LPR"), MM("MM"), STM("STM")
    }

    fun info() : JSONObject? {
        return super.getJSON("/info");
    }

    fun list() : JSONObject? {
        return super.getJSON("/profiles");
    }

    fun view(profileID: String) : JSONObject? {
        // The ID is inserted without escaping; for example, 42 gives /profile/42.
        var path = String.format("/profile/%s", profileID);
        return super.getJSON(path);
    }

    fun create(profileType: Type, jsonFile: File) : JSONObject? {
        // The whole file is read into memory and decoded with the platform default charset, and
        // use closes the stream even when reading fails.
        var data = DataInputStream(jsonFile.inputStream());
        return create(profileType, data.use { String(it.readBytes()) });
    }

    fun create(profileType: Type, jsonObject: JSONObject) : JSONObject? {
        return create(profileType, jsonObject.toString());
    }

    fun create(profileType: Type, jsonString: String) : JSONObject? {
        val path = String.format("/profile/create/%s", profileType.type);
        var connection = super.openConnection(path);
        with(connection) {
            // The method, header and output flag are set before outputStream is first touched,
            // because opening the body stream commits the request setup.
            requestMethod = "POST";
            setRequestProperty("Content-Type", "application/json");
            setDoOutput(true);
        }
        var outputStream = DataOutputStream(connection.outputStream);
        // The body is the JSON text itself, as UTF-8 bytes.
        outputStream.write(jsonString.toByteArray(Charsets.UTF_8));
        outputStream.flush();
        outputStream.close();
        // The reply is read only after the body stream is closed, and parseJSON gives null for
        // non-2xx statuses.
        connection.connect();
        val json = parseJSON(connection);
        connection.disconnect();
        return json;
    }

    fun edit(profileID: String, jsonFile: File) : JSONObject? {
        var data = DataInputStream(jsonFile.inputStream());
        return edit(profileID, data.use { String(it.readBytes()) });
    }

    fun edit(profileID: String, jsonObject: JSONObject) : JSONObject? {
        return edit(profileID, jsonObject.toString());
    }

    fun edit(profileID: String, jsonString: String) : JSONObject? {
        // Same flow as create, except that the profile ID goes in the path instead of a type.
        val path = String.format("/profile/%s/edit", profileID);
        var connection = super.openConnection(path);
        with(connection) {
            requestMethod = "POST";
            setRequestProperty("Content-Type", "application/json");
            setDoOutput(true);
        }
        var outputStream = DataOutputStream(connection.outputStream);
        outputStream.write(jsonString.toByteArray(Charsets.UTF_8));
        outputStream.flush();
        outputStream.close();
        connection.connect();
        val json = parseJSON(connection);
        connection.disconnect();
        return json;
    }

    fun makeDefault(profileID: String) : JSONObject? {
        val path = String.format("/profile/%s/default", profileID);
        var connection = super.openConnection(path)
        // No body is sent; only the method differs from the GET that openConnection prepared.
        connection.requestMethod = "PATCH";
        connection.connect();
        var json = parseJSON(connection);
        connection.disconnect();
        return json;
    }

    fun delete(profileID: String) : JSONObject? {
        val path = String.format("/profile/%s/delete", profileID);
        var connection = super.openConnection(path)
        connection.requestMethod = "DELETE";
        connection.connect();
        var json = parseJSON(connection);
        connection.disconnect();
        return json;
    }

}
