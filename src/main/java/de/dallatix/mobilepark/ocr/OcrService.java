/*
 * Keeps the license plate engine and its license state in a started foreground service that
 * activities bind to through LocalBinder. isActivated checks the engine's license once and caches
 * the answer, restoring a saved license file if needed. activateLicense and retrieveLicense fetch
 * a license from the configured server, activate it and save it, clearing the cache so the next
 * isActivated call checks again. getEngine lazily unpacks assets, creates the engine and
 * initialises it from the profile file, returning the same instance afterwards.
 */
package de.dallatix.mobilepark.ocr;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import at.dortavik.sdk.license.License;
import at.dortavik.sdk.lpr.LPR;
import at.dortavik.sdk.lpr.LPRException;
import at.dortavik.sdk.lpr.LicenseException;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class OcrService extends Service {

    private final IBinder binder = new LocalBinder();
    /**
     * Null means not yet checked; set by isActivated and cleared by both license requests.
     */
    private @Nullable Boolean isActivated = null;
    private LPR engine;

    /**
     * Lets a bound client in the same process fetch the service object directly.
     */
    public class LocalBinder extends Binder {
        OcrService getService() {
            return OcrService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Notification channels exist only from Android O on, where the notification below must
        // name one; this id matches the builder's channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "ocr_engine_service";
            CharSequence channelName = "OCR Engine";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(channelId, channelName, importance);
            mChannel.setDescription("Hält die OCR Engine damit die App schneller gestartet werden kann");

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(mChannel);
        }

        Notification foregroundNotification = new NotificationCompat.Builder(this, "ocr_engine_service")
                .setContentTitle("Kennzeichenerkennung")
                .setSilent(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setSmallIcon(R.drawable.ic_service).build();
        // Running in the foreground with notification id 100 keeps the started service and its
        // engine alive while no activity is bound.
        startForeground(100, foregroundNotification);

        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

    /**
     * Checks the engine's current state, then the license file in internal storage, then
     * "license.v2c" in external storage, and the first success wins. The result is cached, so a
     * false answer persists until a license request resets it.
     */
    public boolean isActivated() {
        // try to restore license from internal file
        if (this.isActivated == null) {
            this.isActivated = LPR.isActivated();

            if (!this.isActivated) {
                this.isActivated = this.restoreLicense(Helper.getLicenseFile(this));
            }

            if (!this.isActivated) {
                this.isActivated = this.restoreLicense(new File(Environment.getExternalStorageDirectory(), "license.v2c"));
            }
        }

        return this.isActivated;
    }

    /**
     * Checks creation and initialisation separately, so an engine created earlier whose init threw
     * is initialised again on the next call.
     */
    public LPR getEngine() throws LicenseException {
        if (this.engine == null) {
            // first,   unpack profile and classifiers from application asset -> internal storage
            Helper.unpackAssets(this);

            // second,  create the engine object
            this.engine = new LPR();
        }

        if (!this.engine.isInitialised()) {
            // third,   initialise the engine w/ the given classifier
            final File file = Helper.getProfileFile(this);
            this.engine.init(file.getAbsolutePath());
        }

        return this.engine;
    }

    /**
     * Builds an activation request from the device fingerprint and a description containing pin,
     * logs in, fetches the license text, activates it in the engine and only then saves it. Any
     * exception stops the sequence before saving.
     */
    public void activateLicense(String licenseKey, String pin) throws LicenseException, IOException {
        this.isActivated = null;

        String server = BuildConfig.LICENSE_PROXY;

        License licenseRequest = new License(licenseKey, server);
        Document xmlRequest = licenseRequest.buildActivationXML(LPR.getFingerprint(), "MobilePark OCR v1.4 - S/N: " + pin);
        boolean loginResponse = licenseRequest.login();
        Log.i("Activate", "licenseRequest.login: " + loginResponse);

        final String licenseResponse = licenseRequest.retireveLicense(xmlRequest);

        LPR.activateLicense(licenseResponse);

        Log.i("Activate", "saveLicense");
        Helper.saveLicense(this, licenseResponse);
    }

    /**
     * Looks up the activation ID for protectionKeyId in the license details and retrieves that
     * license. It writes the license to the app's external files directory, activates the engine
     * from that file and then saves it internally like activateLicense.
     */
    public void retrieveLicense(String serialNumber, String protectionKeyId) throws LicenseException, IOException {
        this.isActivated = null;

        String server = BuildConfig.LICENSE_PROXY;
        License license = new License(serialNumber, server);
        license.login();
        String activationId = this.getActivationId(license, protectionKeyId);
        // A missing ID, including any failure during the lookup, is reported as license not found.
        if (activationId == null) {
            throw new LicenseException(LicenseException.ErrorCode.LICENSE_LICENSE_NOT_FOUND.getCode());
        }

        final String licenseResponse = license.retrieveLicense(activationId);
        Helper.saveLicense(licenseResponse, new File(getExternalFilesDir(null), "license-retrieveLicense.v2c"));
        LPR.activateLicense(new File(getExternalFilesDir(null), "license-retrieveLicense.v2c"));

        Log.i("Activate", "saveLicense");
        Helper.saveLicense(this, licenseResponse);
    }

    /**
     * Returns the text of the first AID element whose protectionKeyId attribute equals the given
     * key, or null when none matches or fetching or parsing fails.
     */
    private String getActivationId(License license, String protectionKeyId) {
        String activationId = null;
        try {
            String licenseDetailsXml = license.retireveDetails();
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            try {
                // refuse DOCTYPE declarations so no external entities get resolved
                documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignored) {
                // feature not supported by this parser
            }
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            Document document = documentBuilder.parse(new InputSource(new StringReader(licenseDetailsXml)));
            XPath xpath = XPathFactory.newInstance().newXPath();
            // pass the key as a variable so it cannot alter the expression
            xpath.setXPathVariableResolver(variableName -> protectionKeyId);
            XPathExpression expr = xpath.compile("//AID[@protectionKeyId=$protectionKeyId]");

            Node nodeResult = (Node) expr.evaluate(document, XPathConstants.NODE);
            if (nodeResult != null) {
                activationId = nodeResult.getTextContent();
            }
        } catch (Exception e) {
            // ignore
        }

        return activationId;
    }

    /**
     * Returns true only when the file exists, is read completely and the engine accepts its
     * contents; read and license errors are logged and give false.
     */
    private boolean restoreLicense(File file) {
        Log.i("Activate", "restoreLicense from " + file.getPath());
        if (!file.exists()) {
            Log.w("Activate", "skipped " + file.getPath() + ". Not found");
            return false;
        }

        try {
            final DataInputStream stream = new DataInputStream(new FileInputStream(file));
            final byte[] bytes = new byte[stream.available()];
            stream.readFully(bytes);
            stream.close();

            LPR.activateLicense(new String(bytes));
            Log.d("restoreLicense", "restored from " + file);
            return true;
        } catch (IOException x) {
            Log.e("restoreLicense", x.toString());
        } catch (LicenseException x) {
            Log.e("restoreLicense", x.toString());
        } catch (LPRException x) {
            Log.e("restoreLicense", x.toString());
        }

        return false;
    }
}
