/*
 * Sends images to the plate-reading and classification endpoints in one of two ways. A local file
 * goes as a multipart POST. A URL goes as a GET whose path carries the encoded address. Each
 * one-argument overload passes a null profile ID, which leaves the profile segment out of the
 * path.
 */
package at.dortavik.sdk.webapi

import java.io.File
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

class Recognition : Request {

    constructor(token: String) : super(token) {}
    constructor(token: String, baseURL: String) : super(token, baseURL) {}

    // image processing
    fun readPlate(file: File) : JSONObject? {
        return readPlate(file, null);
    }

    fun readPlate(file: File, profileID: String?) : JSONObject? {
        var path = "/upload";
        // A given profile ID adds a path segment; for example, p1 gives /upload/p1.
        if(profileID != null) path = String.format("/upload/%s", profileID);
        return uploadFile(file, "image", path);
    }

    fun readPlate(url: URL) : JSONObject? {
        return readPlate(url, null);
    }

    fun readPlate(url: URL, profileID: String?) : JSONObject? {
        // The URL is form-encoded into one segment, so its slashes become %2F and the whole
        // address stays a single path part.
        var path = String.format("/upload/%s", URLEncoder.encode(url.toString(), "UTF-8"));
        if(profileID != null) path = String.format("/upload/%s/%s", profileID, URLEncoder.encode(url.toString(), "UTF-8"));
        return super.getJSON(path);
    }

    fun classifyVehicle(file: File) : JSONObject? {
        return classifyVehicle(file, null);
    }

    fun classifyVehicle(file: File, profileID: String?) : JSONObject? {
        var path = "/classify";
        if(profileID != null) path = String.format("/classify/%s", profileID);
        return uploadFile(file, "image", path);
    }

    fun classifyVehicle(url: URL) : JSONObject? {
        return classifyVehicle(url, null);
    }

    fun classifyVehicle(url: URL, profileID: String?) : JSONObject? {
        var path = String.format("/classify/%s", URLEncoder.encode(url.toString(), "UTF-8"));
        // With a profile, the ID comes before the encoded URL, for example /classify/p1/<encoded
        // url>.
        if(profileID != null) path = String.format("/classify/%s/%s", profileID, URLEncoder.encode(url.toString(), "UTF-8"));
        return super.getJSON(path);
    }

}
