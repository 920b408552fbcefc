// Stand-in for the EMS licence server (reached through the licence proxy), which cannot be had: a
// small HTTP server on 127.0.0.1 that knows the EMS paths under /ems and refuses every request to
// them with 403 and an EMS_APPLICATION_ERROR header saying why. It grants nothing, for any key.
// Any other path is answered 404 without that header. The SDK's License is pointed at it by its
// baseURL argument. (It writes its own header lines, since the JDK's HttpServer would change the
// header name's case, which License's look-up keeps.)
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class EmsServer implements AutoCloseable {
    private static final Pattern ACTIVATION = Pattern.compile("/ems/activation/([^/]+)\\.ws");
    private static final Pattern PRODUCT_KEY = Pattern.compile("/ems/productKey/([^/]+?)(/activation)?\\.ws");

    private final ServerSocket socket;

    public EmsServer() throws IOException {
        socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve, "ems-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    /** The base URL of the EMS web service, for License's baseURL argument. */
    public String baseUrl() {
        return "http://127.0.0.1:" + socket.getLocalPort() + "/ems";
    }

    /** A base URL under which this server knows no path. */
    public String unknownUrl() {
        return "http://127.0.0.1:" + socket.getLocalPort() + "/unknown";
    }

    private void serve() {
        while (!socket.isClosed()) {
            try (Socket client = socket.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
                String path = in.readLine().split(" ")[1].replaceFirst("\\?.*", "");
                int length = 0;
                for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                    if (line.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(line.substring(15).trim());
                }
                in.skip(length);
                String error = refusal(path);
                String response = (error != null ? "HTTP/1.1 403 Forbidden\r\nEMS_APPLICATION_ERROR: " + error : "HTTP/1.1 404 Not Found")
                        + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n";
                OutputStream out = client.getOutputStream();
                out.write(response.getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
            } catch (IOException | RuntimeException e) {
                // a broken request or the closed socket: go on or end
            }
        }
    }

    private static String refusal(String path) {
        Matcher activation = ACTIVATION.matcher(path);
        Matcher productKey = PRODUCT_KEY.matcher(path);
        if (path.equals("/ems/loginByProductKey.ws")) return "Login refused: this licence server grants no product key";
        if (activation.matches()) return "Activation " + activation.group(1) + " not found";
        if (productKey.matches()) return "Product key " + productKey.group(1) + " not found";
        return null;
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
