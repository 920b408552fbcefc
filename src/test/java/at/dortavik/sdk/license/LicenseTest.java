/*
 * Checks the licence client against a stub activation server: the XML documents it builds for
 * activation and for updates, and how it reports a server that refuses requests. Each test
 * instance starts its own EmsServer in the constructor, and the @After hook closes it, so no
 * server outlives its test. The documents are read back through a small helper that returns the
 * string value of an XPath expression.
 */
package at.dortavik.sdk.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import javax.xml.xpath.XPathFactory;

import org.junit.After;
import org.junit.Test;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

import stubs.EmsServer;

public class LicenseTest {
    private final EmsServer ems;

    /**
     * JUnit builds a new instance for each test method, so every test starts a fresh stub server
     * here.
     */
    public LicenseTest() throws Exception {
        ems = new EmsServer();
    }

    @After
    public void stopServer() throws Exception {
        ems.close();
    }

    private static String xpath(Document document, String expression) throws Exception {
        // XPath string evaluation gives an empty string, not null, when the path matches nothing,
        // so a wrong element name shows up as an empty actual value.
        return XPathFactory.newInstance().newXPath().evaluate(expression, document);
    }

    @Test
    public void activationXmlCarriesFingerprintAsCdataAndComment() throws Exception {
        Document document = new License("KEY-1", ems.baseUrl()).buildActivationXML("<hasp id=\"1\"/>", "MobilePark OCR v1.4 - S/N: SN-1");
        assertEquals("C2V", xpath(document, "/activation/activationInput/activationAttribute/attributeName"));
        assertEquals("<hasp id=\"1\"/>", xpath(document, "/activation/activationInput/activationAttribute/attributeValue"));
        // Node type 4 is the DOM constant for a CDATA section, so the fingerprint must be wrapped
        // in CDATA rather than stored as escaped text.
        assertEquals(4, document.getElementsByTagName("attributeValue").item(0).getFirstChild().getNodeType());
        assertEquals("MobilePark OCR v1.4 - S/N: SN-1", xpath(document, "/activation/activationInput/comments"));
    }

    @Test
    public void updateXmlTakesFirstHaspIdOrGivesNull() throws Exception {
        License license = new License("KEY-1", ems.baseUrl());
        // Two hasp elements are given, and only the first one's id, 42, may end up in the request.
        Document document = license.buildUpdateXML("<info><hasp id=\"42\" time=\"1\"/><hasp id=\"43\"/></info>", "c");
        assertEquals("ProtectionKeyId", xpath(document, "/activation/activationInput/activationAttribute/attributeName"));
        assertEquals("42", xpath(document, "/activation/activationInput/activationAttribute/attributeValue"));
        // A hasp element without an id and a document with no hasp at all both give null instead
        // of a request document.
        assertNull(license.buildUpdateXML("<info><hasp/></info>", "c"));
        assertNull(license.buildUpdateXML("<info/>", "c"));
        assertThrows(SAXException.class, () -> license.buildUpdateXML("not xml", "c"));
    }

    @Test
    public void refusingServerFailsLoginAndThrowsItsErrorOnRetrieval() {
        License license = new License("KEY-1", ems.baseUrl());
        // The stub refuses the login, and login reports this as false instead of throwing.
        assertFalse(license.login());
        Document request = license.buildActivationXML("fp", "c");
        // The server's error text reaches the caller through EMSException.getError, and it names
        // the key or activation id that was sent.
        assertEquals("Product key KEY-1 not found", assertThrows(EMSException.class, () -> license.retireveLicense(request)).getError());
        assertEquals("Activation A-7 not found", assertThrows(EMSException.class, () -> license.retrieveLicense("A-7")).getError());
        assertEquals("Product key KEY-1 not found", assertThrows(EMSException.class, license::retireveDetails).getError());
    }

    @Test
    public void refusalWithoutErrorHeaderGivesNull() {
        // When the refusal carries no error header, details retrieval returns null instead of
        // throwing.
        assertNull(new License("KEY-1", ems.unknownUrl()).retireveDetails());
    }
}
