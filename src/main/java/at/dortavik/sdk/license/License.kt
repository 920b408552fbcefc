package at.dortavik.sdk.license

import java.io.ByteArrayOutputStream
import java.io.StringReader
import java.net.HttpCookie
import java.net.HttpURLConnection
import java.net.URL
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import javax.xml.xpath.XPathFactory
import org.w3c.dom.Document
import org.xml.sax.InputSource

/**
 * This class is used for communication with the EMS.<br/>
 * The typical use of this class looks like:<br/>
 * <code>
 * 	    #0: Detect the fingerprint of your dongle. E.g open http://127.0.0.1:1947/_int_/check.html
 * 	        The result looks like:<br/>\<hasp id="..." time="..."\>\<haspscope\>\<feature id="..."
 * 	        plain="..."/\> ...\</haspscope\>\</hasp\><br/>
 * 	    #1: Create new instance of this class with the product key received from the vendor.<br/>
 * 	        e.g <code>val license = License("product key", "https://license.vendor.example:8443/product/v80/ws")</code>
 * 	    #2: Call the <i>login</i> method to logon to EMS.<br/>
 * 	        e.g. <code>license.login()</code>
 * 	    #3a: Call the <i>buildActivationXML</i> method for new licenses.<br/>
 * 	        e.g. <code>val activationXML = license.buildActivationXML("fingerprint", "comment")</code>
 * 	    #3b: Call the <i>buildUpdateXML</i> method for update licenses.<br/>
 * 	        e.g. <code>val updateRequestXML = license.buildUpdateXML("fingerprint", "comment")</code>
 * 	    #4: Call the <i>retireveLicense</i> method with the created XML Document.<br/>
 * 	        e.g. <code>val activationString = license.retireveLicense(xmlDocument)</code>
 * 	    #5: Check the returned string for errors.<br/>
 * 	    #6: Update the local dongle by calling the updating method or disconnecting and reconnecting the dongle.
 *
 * @constructor Creates a License object based on the given productKey and baseURL.
 * @param productKey the productKey of the dongle which should be activated.
 * @param baseURL the base URL of the EMS web service.
 */
class License(val productKey: String, val baseURL: String) {

    /**
     * Creates a License object based on the given productKey and the default baseURL.
     */
    constructor(productKey: String) : this(productKey, "https://license.vendor.example:8443/ems/v80/ws")

    /**
     * Filled only by login and sent as the Cookie header by the retrieve methods, so login must
     * succeed before those calls.
     */
    private val cookies = ArrayList<HttpCookie>(3)

    /**
     * Creates a session to allow the client to connect to server as anonymous user by using the corresponding product key.
     * This method has to be the first method to call in a sequence of communication with the server.
     * Do the loggin only once before you want to do any other communication with the server.
     *
     * @return true, if the login was successfull.
     */
    fun login(): Boolean {
        var returnValue = false

        val urlStr = "$baseURL/loginByProductKey.ws"
        // The key is sent as the single form field productKey.
        val postDataBytes: ByteArray = ("productKey=$productKey").toByteArray()

        val url = URL(urlStr)
        val connection = url.openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        connection.useCaches = false
        connection.instanceFollowRedirects = true
        connection.doOutput = true

        // Getting the output stream already connects, so the later connect() has no further
        // effect; request properties must be set before this line.
        val outputStream = connection.outputStream

        outputStream.write(postDataBytes)
        outputStream.flush()

        connection.connect()

        // A non-2xx status returns false; only a network or stream error throws.
        if (connection.responseCode in 200..299) {
            // Clearing first makes a repeated login replace the earlier session cookies instead of
            // adding to them; a failed login leaves the old ones in place.
            cookies.clear()

            connection.headerFields["Set-Cookie"]?.let {
                for (cookie in it) {
                    // One Set-Cookie value can hold several cookies, so every parsed cookie is
                    // kept.
                    cookies.addAll(HttpCookie.parse(cookie))
                }
                // True needs both a 2xx status and a Set-Cookie header; a 2xx reply without
                // cookies returns false with the cookie list emptied.
                returnValue = true
            }
        }

        connection.disconnect()

        return returnValue
    }

    /**
     * This method creates a new XML-Document to retrieve a new license. The generated Document can be
     * send by using the <i>retireveLicense</i> method and allows the client to do a connection between the Fingerprint and the product it self.
     * The retrieved license will lock on the fingerprint of the client dongle, so that the license is restricted to this dongle.
     *
     * @param fingerprint the fingerprint of the client dongle.<br/>
     * It can be derived by examining the xml-result of a http GET-Request on the the local License Manager:<br/>
     * e.g. http://127.0.0.1:1947/_int_/check.html
     * @param comment this parameter can be an empty string or an comment which is not interpreted by the EMS.
     * <br/>It is even possible to add some control informations for post processing on this field.
     * @return A XML-Document which describes a new activation.
     */
    fun buildActivationXML(fingerprint: String, comment: String): Document {
        val xmlb = DocumentBuilderFactory.newInstance().newDocumentBuilder()

        val document = xmlb.newDocument()
        // Children are attached before the root is added, so the returned document always has
        // exactly this one activation tree.
        val root = document.createElement("activation")

        val activationinput = document.createElement("activationInput")
        val activationattribute = document.createElement("activationAttribute")
        val attributename = document.createElement("attributeName")
        val attributevalue = document.createElement("attributeValue")
        val commentnode = document.createElement("comments")

        // CDATA keeps the fingerprint's own XML markup as plain text inside attributeValue instead
        // of child elements.
        val cdat = document.createCDATASection(fingerprint)

        attributename.textContent = "C2V"
        attributevalue.appendChild(cdat)

        activationattribute.appendChild(attributename)
        activationattribute.appendChild(attributevalue)
        commentnode.textContent = comment

        activationinput.appendChild(activationattribute)
        activationinput.appendChild(commentnode)
        root.appendChild(activationinput)
        document.appendChild(root)

        return document
    }

    /**
     * This method creates a new XML-Document to retrieve an updated license. The generated Document can be
     * send by using the <i>retireveLicense</i> method. It allows to prove the producer, that the client dongle is correctly licenced or get an update.
     * The retrieved updated licence will lock on the fingerprint of the client dongle, so that the update is restricted to this dongle.
     *
     * @param fingerprint the fingerprint of the client dongle. This string should look like:<br/>
     * *&lt;hasp id="..." .../&gt;*<br/>
     * It can be derived by examining the xml-result of a http GET-Request on the the local License Manager:<br/>
     * e.g. http://127.0.0.1:1947/_int_/check.html
     * @param comment this parameter can be an empty string or an comment which is not interpreted by the EMS.
     * <br/>It is even possible to add some control informations for post processing on this field.
     * @return A XML-Document which describes an update, or null if the fingerprint has no <i>hasp</i> element with attributes.
     */
    fun buildUpdateXML(fingerprint: String, comment: String): Document? {
        val xmlb = DocumentBuilderFactory.newInstance().newDocumentBuilder()

        val document = xmlb.newDocument()
        val root = document.createElement("activation")

        val activationinput = document.createElement("activationInput")
        val activationattribute = document.createElement("activationAttribute")
        val attributename = document.createElement("attributeName")
        val attributevalue = document.createElement("attributeValue")
        val commentnode = document.createElement("comments")

        // A second builder parses the caller's fingerprint; the first one only creates the
        // outgoing document.
        val dbFactory = DocumentBuilderFactory.newInstance()
        val dBuilder = dbFactory.newDocumentBuilder()
        // External entities resolve to nothing
        dBuilder.setEntityResolver { _, _ -> InputSource(StringReader("")) }
        // A fingerprint that is not well-formed XML makes parse throw to the caller. The string is
        // read as UTF-8.
        val doc = dBuilder.parse(fingerprint.byteInputStream())

        val nodeList = doc.getElementsByTagName("hasp")

        // Only the first hasp element is used; a fingerprint without any hasp element, or whose
        // first one has no attributes, yields null rather than an exception.
        if (nodeList.length > 0 && nodeList.item(0).hasAttributes()) {
            val id = nodeList.item(0).attributes.getNamedItem("id").nodeValue

            // Same activation/activationInput layout as buildActivationXML; only the attribute
            // name and value differ.
            attributename.textContent = "ProtectionKeyId"
            attributevalue.textContent = id

            activationattribute.appendChild(attributename)
            activationattribute.appendChild(attributevalue)
            commentnode.textContent = comment

            activationinput.appendChild(activationattribute)
            activationinput.appendChild(commentnode)
            root.appendChild(activationinput)
            document.appendChild(root)

            return document
        }

        return null
    }

    /**
     * Joins the cookies in list order, e.g. cookies A=1 and B=2 give "A=1; B=2". Without a
     * successful login this is an empty string and the Cookie header is sent empty.
     */
    private fun getCookieHeader(): String {
        val thisCookies = StringBuilder()
        for (aCookie in cookies) {
            if (thisCookies.isNotEmpty()) {
                thisCookies.append("; ")
            }
            thisCookies.append(aCookie.toString())
        }
        return thisCookies.toString()
    }

    /**
     * This method is used to retrieve a specific license based on the given XML-document.
     *
     * @param document an XML-Document, which was generated with <i>buildActivationXML()</i>, <i>buildUpdateXML()</i> or is any other valid one.
     */
    fun retireveLicense(document: Document): String? {
        var returnValue: String? = null

        // Serialize the XML document
        val memoryOut = ByteArrayOutputStream()
        val transformerfactory = TransformerFactory.newInstance()
        val transformer = transformerfactory.newTransformer()
        val source = DOMSource(document)
        val result = StreamResult(memoryOut)
        // Serializing with an identity transformer gives the XML text posted as the request body.
        transformer.transform(source, result)
        val postDataBytes = memoryOut.toByteArray()

        val allCookies = getCookieHeader()

        // The product key goes into the path here, while login sends it as a form field.
        val urlStr = "$baseURL/productKey/$productKey/activation.ws"

        val url = URL(urlStr)
        val connection = url.openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.setRequestProperty("Content-Type", "application/xml")
        connection.setRequestProperty("Cookie", allCookies)
        connection.useCaches = false
        connection.instanceFollowRedirects = true
        connection.doInput = true
        connection.doOutput = true

        val outputStream = connection.outputStream

        outputStream.write(postDataBytes)
        outputStream.flush()

        connection.connect()

        if (connection.responseCode in 200..299) {
            val builderFactory = DocumentBuilderFactory.newInstance()
            val docBuilder = builderFactory.newDocumentBuilder()
            // As in buildUpdateXML, external entities in the response resolve to empty input.
            docBuilder.setEntityResolver { _, _ -> InputSource(StringReader("")) }

            val xmldoc = docBuilder.parse(connection.inputStream)

            val xpf = XPathFactory.newInstance()
            val path = xpf.newXPath()
            val expr = path.compile("/activation/activationOutput/activationString")

            // Evaluated as a string, a missing activationString node gives an empty string, not
            // null; null is returned only for a non-2xx reply without the error header.
            returnValue = expr.evaluate(xmldoc)
        } else {
            if (connection.headerFields.containsKey("EMS_APPLICATION_ERROR")) {
                val errorText = connection.getHeaderField("EMS_APPLICATION_ERROR")
                // Disconnect here because the throw skips the disconnect at the end of the method.
                connection.disconnect()
                throw EMSException(errorText)
            }
        }

        connection.disconnect()

        return returnValue
    }

    /**
     * This method is used to retrieve a specific license based on a given activationID.
     *
     * @param activationID the ID of the activation to retrieve.
     */
    fun retrieveLicense(activationID: String): String? {
        var returnValue: String? = null
        val allCookies = getCookieHeader()

        // The activation is addressed by its ID in the path, so this GET sends no body.
        val urlStr = "$baseURL/activation/$activationID.ws"
        val url = URL(urlStr)
        val connection = url.openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        connection.setRequestProperty("Cookie", allCookies)
        connection.useCaches = false
        connection.instanceFollowRedirects = true
        connection.doInput = true

        connection.connect()

        if (connection.responseCode in 200..299) {
            val builderFactory = DocumentBuilderFactory.newInstance()
            val docBuilder = builderFactory.newDocumentBuilder()
            docBuilder.setEntityResolver { _, _ -> InputSource(StringReader("")) }

            val xmldoc = docBuilder.parse(connection.inputStream)

            val xpf = XPathFactory.newInstance()
            val path = xpf.newXPath()
            val expr = path.compile("/activation/activationOutput/activationString")

            returnValue = expr.evaluate(xmldoc)
        } else {
            // Any non-2xx status without this header returns null instead of throwing.
            if (connection.headerFields.containsKey("EMS_APPLICATION_ERROR")) {
                val errorText = connection.getHeaderField("EMS_APPLICATION_ERROR")
                connection.disconnect()
                throw EMSException(errorText)
            }
        }

        connection.disconnect()

        return returnValue
    }

    /**
     * This method is used to retrieve the product details.
     */
    fun retireveDetails(): String? {
        var returnValue: String? = null
        val allCookies = getCookieHeader()

        val urlStr = "$baseURL/productKey/$productKey.ws"
        val url = URL(urlStr)
        val connection = url.openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        connection.setRequestProperty("Cookie", allCookies)
        connection.useCaches = false
        connection.instanceFollowRedirects = true
        connection.doInput = true

        connection.connect()

        if (connection.responseCode in 200..299) {
            val builderFactory = DocumentBuilderFactory.newInstance()
            val docBuilder = builderFactory.newDocumentBuilder()
            docBuilder.setEntityResolver { _, _ -> InputSource(StringReader("")) }

            val responseDocument = docBuilder.parse(connection.inputStream)

            // Transform document to String
            val memoryOut = ByteArrayOutputStream()
            val transformerfactory = TransformerFactory.newInstance()
            val transformer = transformerfactory.newTransformer()
            val source = DOMSource(responseDocument)
            val result = StreamResult(memoryOut)
            transformer.transform(source, result)
            val rawOutputData = memoryOut.toByteArray()

            // The whole response document is returned as text; no single node is extracted as in
            // the retrieve methods.
            returnValue = String(rawOutputData)
        } else {
            if (connection.headerFields.containsKey("EMS_APPLICATION_ERROR")) {
                val errorText = connection.getHeaderField("EMS_APPLICATION_ERROR")
                connection.disconnect()
                throw EMSException(errorText)
            }
        }

        connection.disconnect()

        return returnValue
    }
}
