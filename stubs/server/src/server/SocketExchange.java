package server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * One HTTP/1.1 exchange read straight off a socket. The JDK's own server answers 400 to header names
 * such as "requests[0]", which the app sends, so the stand-in reads requests itself; handlers keep
 * the HttpExchange type. One request per connection ("Connection: close").
 */
class SocketExchange extends HttpExchange {
    private final Socket socket;
    private final String method;
    private final URI uri;
    private final Headers requestHeaders = new Headers();
    private final Headers responseHeaders = new Headers();
    private final Map<String, Object> attributes = new HashMap<>();
    private final OutputStream out;
    private int responseCode = -1;

    /** Reads the request line and headers; null when the peer sent nothing. */
    static SocketExchange read(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        String requestLine = readLine(in);
        if (requestLine == null || requestLine.isEmpty()) return null;
        String[] parts = requestLine.split(" ");
        SocketExchange exchange = new SocketExchange(socket, parts[0], URI.create(parts[1]));
        for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
            int colon = line.indexOf(':');
            if (colon > 0) exchange.requestHeaders.add(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
        }
        return exchange;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') line.write(c);
        }
        if (c == -1 && line.size() == 0) return null;
        return line.toString(StandardCharsets.UTF_8);
    }

    private SocketExchange(Socket socket, String method, URI uri) throws IOException {
        this.socket = socket;
        this.method = method;
        this.uri = uri;
        this.out = new BufferedOutputStream(socket.getOutputStream());
    }

    @Override
    public Headers getRequestHeaders() {
        return requestHeaders;
    }

    @Override
    public Headers getResponseHeaders() {
        return responseHeaders;
    }

    @Override
    public URI getRequestURI() {
        return uri;
    }

    @Override
    public String getRequestMethod() {
        return method;
    }

    @Override
    public HttpContext getHttpContext() {
        // Always null in this stub, while the JDK's HttpExchange gives the HttpContext that the
        // request was dispatched through.
        return null;
    }

    @Override
    public void close() {
        try {
            out.flush();
            socket.close();
        } catch (IOException ignored) {
            // the peer has gone
        }
    }

    @Override
    public InputStream getRequestBody() {
        try {
            // Hands out the raw socket stream, while the JDK server's request body stream ends at
            // the request's Content-Length.
            return socket.getInputStream();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public OutputStream getResponseBody() {
        return out;
    }

    @Override
    public void sendResponseHeaders(int code, long length) throws IOException {
        responseCode = code;
        // The reason phrase is only " OK" below 400 and " Error" otherwise, where the JDK server
        // writes the standard phrase of each code.
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(code).append(code < 400 ? " OK" : " Error").append("\r\n");
        for (Map.Entry<String, java.util.List<String>> h : responseHeaders.entrySet()) {
            for (String value : h.getValue()) head.append(h.getKey()).append(": ").append(value).append("\r\n");
        }
        // A length of 0 announces Content-Length: 0 here, whereas the JDK server takes 0 to mean a
        // chunked body of any length.
        if (length >= 0) head.append("Content-Length: ").append(length == 0 ? 0 : length).append("\r\n");
        if (length == -1) head.append("Content-Length: 0\r\n");
        // Every reply closes the connection, whereas the JDK server keeps HTTP/1.1 connections
        // open for further requests.
        head.append("Connection: close\r\n\r\n");
        out.write(head.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public InetSocketAddress getRemoteAddress() {
        return (InetSocketAddress) socket.getRemoteSocketAddress();
    }

    @Override
    public int getResponseCode() {
        return responseCode;
    }

    @Override
    public InetSocketAddress getLocalAddress() {
        return (InetSocketAddress) socket.getLocalSocketAddress();
    }

    @Override
    public String getProtocol() {
        // Fixed in this stub, where the JDK gives the protocol from the request line.
        return "HTTP/1.1";
    }

    @Override
    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    @Override
    public void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }

    @Override
    public void setStreams(InputStream i, OutputStream o) {
        // Always throws here, while the JDK's HttpExchange replaces its streams with the ones
        // given.
        throw new UnsupportedOperationException();
    }

    @Override
    public com.sun.net.httpserver.HttpPrincipal getPrincipal() {
        return null;
    }
}
