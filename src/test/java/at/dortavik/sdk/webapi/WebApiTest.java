/*
 * Drives the web API clients Profile, Recognition and Session against a local stub server that is
 * started before each test and closed after it. AndroidHttp.install runs before the server and any
 * client are created. Each client is built from a token and the stub's base URL, and requests the
 * stub refuses come back as null rather than as exceptions. The images are gray PNGs whose first
 * pixel row spells the plate text, so the stub's answers can be checked against that text.
 */
package at.dortavik.sdk.webapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import de.dallatix.mobilepark.ocr.AppHost;

import stubs.AndroidHttp;
import stubs.WebApiServer;

public class WebApiTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * A fresh server is made for each test, so profiles and sessions made in one test are not seen
     * in another.
     */
    private WebApiServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        AndroidHttp.install();
        server = new WebApiServer();
        base = server.baseUrl();
    }

    @After
    public void stopServer() {
        server.close();
    }

    private File plateImage(String text) throws Exception {
        return AppHost.plateImage(folder.getRoot(), text);
    }

    private static JSONObject plate(JSONObject answer) throws Exception {
        // Returns the first plate of an answer and throws if plates is empty, so tests that expect
        // no plates check the array's length instead.
        return answer.getJSONArray("plates").getJSONObject(0);
    }

    @Test
    public void profilesAreCreatedListedViewedEditedMadeDefaultAndDeleted() throws Exception {
        Profile profiles = new Profile("token", base);
        File file = folder.newFile();
        Files.write(file.toPath(), "{\"minConfidence\": 80}".getBytes(StandardCharsets.UTF_8));
        // Profiles are created from a file, a JSONObject and a JSON string, and each answer
        // carries the new profile's id.
        String fromFile = profiles.create(Profile.Type.LPR, file).getString("id");
        String fromObject = profiles.create(Profile.Type.MM, new JSONObject().put("minConfidence", 70)).getString("id");
        String fromString = profiles.create(Profile.Type.STM, "{}").getString("id");

        // All three creations are listed, whatever their type.
        assertEquals(3, profiles.list().getJSONArray("profiles").length());
        assertEquals(80, profiles.view(fromFile).getJSONObject("settings").getInt("minConfidence"));
        assertEquals("MM", profiles.view(fromObject).getString("type"));
        profiles.edit(fromObject, "{\"minConfidence\": 90}");
        // edit replaces the stored setting, so view now reports 90 instead of 70.
        assertEquals(90, profiles.view(fromObject).getJSONObject("settings").getInt("minConfidence"));

        // Making one profile the default clears the flag on the others, here the profile made from
        // the file.
        assertTrue(profiles.makeDefault(fromString).getBoolean("default"));
        assertFalse(profiles.view(fromFile).getBoolean("default"));
        profiles.delete(fromFile);
        // Once a profile is deleted, view and a second delete both give null.
        assertNull(profiles.view(fromFile));
        assertNull(profiles.delete(fromFile));
        // info counts the two profiles that remain.
        assertEquals(2, profiles.info().getInt("profiles"));
    }

    @Test
    public void platesAreReadAndVehiclesClassifiedFromFilesAndUrls() throws Exception {
        Recognition recognition = new Recognition("token", base);
        File image = plateImage("CH CHE ZH 123456 92");
        // The profile is created only so that its id can be passed along and echoed back.
        String profile = new Profile("token", base).create(Profile.Type.LPR, "{}").getString("id");

        JSONObject read = plate(recognition.readPlate(image));
        assertEquals("ZH123456", read.getString("value"));
        assertEquals("ZH 123456", read.getString("valueWithSpaces"));
        assertEquals(92, read.getInt("confidence"));
        assertEquals(profile, recognition.readPlate(image, profile).getString("profile"));
        // A file URL is accepted wherever a File is, and it yields the same plate.
        assertEquals("CHE", plate(recognition.readPlate(image.toURI().toURL())).getString("stateAlpha3"));
        assertEquals(profile, recognition.readPlate(image.toURI().toURL(), profile).getString("profile"));
        // Text without a plate gives an answer with an empty plates array, not null.
        assertEquals(0, recognition.readPlate(plateImage("no plate here")).getJSONArray("plates").length());

        JSONObject classified = recognition.classifyVehicle(image);
        // classifyVehicle also reports the image size, 64 by 8, as AppHost writes it.
        assertEquals(64, classified.getInt("width"));
        assertEquals("ZH", plate(classified).getString("regionAbbreviation"));
        assertEquals(8, recognition.classifyVehicle(image, profile).getInt("height"));
        assertEquals(64, recognition.classifyVehicle(image.toURI().toURL()).getInt("width"));
        assertEquals(profile, recognition.classifyVehicle(image.toURI().toURL(), profile).getString("profile"));
    }

    @Test
    public void sessionCollectsReadingsUntilStopped() throws Exception {
        Session session = new Session("token", base);
        // Before start, result, stop and addImage all give null.
        assertNull(session.result());
        assertNull(session.stop());
        assertNull(session.addImage(plateImage("DE DEU B AB123 90")));

        // A null profile starts a session without one, and the client keeps the returned token.
        String token = session.start(null).getString("sessiontoken");
        assertEquals(token, session.getSessionToken());
        // A second start while a session runs is refused with null.
        assertNull(session.start(null));
        session.addImage(plateImage("DE DEU B AB123 90"));
        session.addImage(plateImage("AT AUT W 12345 88").toURI().toURL());
        // Results come back in the order the images were added, with the first plate's spaced
        // value intact.
        assertEquals("B AB123", session.result().getJSONArray("results").getJSONObject(0).getJSONArray("plates").getJSONObject(0).getString("valueWithSpaces"));
        assertEquals(2, session.result().getJSONArray("results").length());
        assertEquals(1, session.list().getJSONArray("sessions").length());

        assertTrue(session.stop().getBoolean("stopped"));
        assertNull(session.stop());
        // A new client given the stopped session's token gets null.
        assertNull(new Session("token", base, token).result());
        // After stop, start is allowed again and returns a new token.
        assertNotEquals(token, session.start(null).getString("sessiontoken"));
    }

    @Test
    public void sessionStartsWithProfile() throws Exception {
        String profile = new Profile("token", base).create(Profile.Type.LPR, "{}").getString("id");
        assertEquals(profile, new Session("token", base).start(profile).getString("profile"));
    }

    @Test
    public void missingTokenAndUnknownProfileAreRefused() throws Exception {
        // An empty token, or the unknown profile id p404, is refused with null by each client.
        assertNull(new Profile("", base).info());
        assertNull(new Recognition("", base).readPlate(plateImage("CH CHE ZH 123456 92")));
        assertNull(new Session("", base).start(null));
        assertNull(new Recognition("token", base).readPlate(plateImage("CH CHE ZH 123456 92"), "p404"));
        assertNull(new Session("token", base).start("p404"));
        assertNull(new Profile("token", base).edit("p404", "{}"));
    }
}
