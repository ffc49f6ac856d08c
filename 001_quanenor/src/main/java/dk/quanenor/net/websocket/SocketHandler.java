package dk.quanenor.net.websocket;

import dk.quanenor.bullseyegenerator.ConfigStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.DatatypeConverter;

import lombok.SneakyThrows;

public final class SocketHandler implements Runnable {

    private Socket socket; // the socket for this connection to the client
    private InputStream input; // reads from the socket
    private OutputStream output; // Writes to the socket

    private String requestPath; // In case of HTTP fetching - the path of the request is stored here

    private final Pattern requestLinePattern; // This pattern - used to extract the Path component of the URL
    private final Pattern hostPattern; // extracts the host
    private final Pattern upgradePattern; // Matches the [Upgrade: websocket] string
    private final Pattern connectionPattern; // Matches the [Connection: Upgrade] string
    private final Pattern webSocketKeyPattern; // Extracts the security key needed for the protocol switch
    private final Pattern webSocketProtocolPattern; // Extracts the sub protocol, if one was supplied by the client
    private final Pattern webSocketVersionPattern; // Matches the version string
    private final Pattern originPattern; // Match the client origin.. doesn't have to be a domain - can be anything
    private final Pattern webSocketExtensionsPattern; // unsupported atm
    private final Pattern crlfPattern; // The [\r\n] pattern
    private final Pattern linePattern; // The pattern match up to a line break expression

    private StringBuilder headerBuffer; // Helper buffer for extracting the http request header

    private WebsocketServer server;

    public SocketHandler(WebsocketServer server, Socket socket) {
        this.server = server;

        // Initialize all our regular expression patterns - so we can compile them once, and use them for every 
        // request that is made
        requestLinePattern = Pattern.compile("\\S+ (.*?) HTTP/1.[01]\r?\n");
        hostPattern = Pattern.compile("Host: (.*?)\r?\n");
        upgradePattern = Pattern.compile("Upgrade: websocket\r?\n");
        connectionPattern = Pattern.compile("Connection: .*?Upgrade.*?\r?\n");
        webSocketKeyPattern = Pattern.compile("Sec-WebSocket-Key: (.*?)\r?\n");
        webSocketProtocolPattern = Pattern.compile("Sec-WebSocket-Protocol: (.*?)\r?\n");
        webSocketVersionPattern = Pattern.compile("Sec-WebSocket-Version: (.*?)\r?\n");
        originPattern = Pattern.compile("Origin: (.*?)\r?\n");
        webSocketExtensionsPattern = Pattern.compile("Sec-WebSocket-Extensions: (.*?)\r?\n");
        crlfPattern = Pattern.compile("\r?\n");
        linePattern = Pattern.compile("(.*?)\r?\n");

        try {
            this.socket = socket;
            input = socket.getInputStream();
            output = socket.getOutputStream();
        } catch (IOException ex) {
            Logger.getLogger(WebsocketServer.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public final void run() {

        Thread.currentThread().setName("WebSocketClientThread - Init");

        int ch; // Contains the current character read, or -1 if EOF has been reached
        int response = 0; // 0 = 403, 1 = Websocket, 2 = http
        String secretKey = null;
        boolean isUpgrade = false;

        try {
            // Handing this handler to the 5 second handshake timer
            Delayer.runAfterDelay(this, 5000);

            headerBuffer = new StringBuilder(); // buffer for the raw request header
            Matcher match; // helper matcher object

            while (true) {
                ch = input.read();

                // The stream ended before the header was complete
                if (ch == -1) {
                    throw new IOException("End of stream");
                }

                // Putting that char to the buffer
                headerBuffer.append((char) ch);

                // Checking for such things as the request line
                String buffer = headerBuffer.toString();
                if ((match = requestLinePattern.matcher(buffer)).matches()) {
                    requestPath = match.group(1);
                    headerBuffer = new StringBuilder();
                } // The Host header
                else if ((match = hostPattern.matcher(buffer)).matches()) {
                    headerBuffer = new StringBuilder();
                } // http upgrade
                else if ((match = upgradePattern.matcher(buffer)).matches()) {
                    isUpgrade = true;
                    headerBuffer = new StringBuilder();
                } // Connection upgrade
                else if ((match = connectionPattern.matcher(buffer)).matches()) {
                    headerBuffer = new StringBuilder();
                } // websocket security key
                else if ((match = webSocketKeyPattern.matcher(buffer)).matches()) {
                    secretKey = match.group(1);
                    headerBuffer = new StringBuilder();
                } // websocket protocol... not used atm
                else if ((match = webSocketProtocolPattern.matcher(buffer)).matches()) {
                    headerBuffer = new StringBuilder();
                } // websocket protocol version
                else if ((match = webSocketVersionPattern.matcher(buffer)).matches()) {
                    headerBuffer = new StringBuilder();
                } // origin
                else if ((match = originPattern.matcher(buffer)).matches()) {
                    headerBuffer = new StringBuilder();
                } // websocket extensions - not used atm
                else if ((match = webSocketExtensionsPattern.matcher(buffer)).matches()) {
                    headerBuffer = new StringBuilder();
                } // reached the end of the http header
                else if ((match = crlfPattern.matcher(buffer)).matches()) {
                    break;
                } // we have a line check
                else if ((match = linePattern.matcher(buffer)).matches()) {
                    headerBuffer = new StringBuilder();
                }
            }

            headerBuffer = null;

            // If we're upgrading, we need to do a proper handshake
            if (isUpgrade) {
                if (secretKey == null) {
                    throw new IOException("Unable to read security key from request.");
                }

                // Fixed websocket GUID appended to the client key before hashing
                String magicString = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
                String hash = secretKey + magicString;

                // We need to send back a sha1 hash as BASE64 in the handshake
                MessageDigest md = MessageDigest.getInstance("SHA1");
                md.update(hash.getBytes());

                // Here's the encoded hash as BASE64
                String acceptKey = DatatypeConverter.printBase64Binary(md.digest());

                // Build our http response accept header
                StringBuilder handshake = new StringBuilder();
                handshake.append("HTTP/1.1 101 Switching Protocols").append("\r\n");
                handshake.append("Upgrade: websocket").append("\r\n");
                handshake.append("Connection: Upgrade").append("\r\n");
                handshake.append("Sec-WebSocket-Accept: ").append(acceptKey).append("\r\n\r\n");

                // Write response to output buffer
                output.write(handshake.toString().getBytes());
                output.flush();

                // Do a websocket connect
                response = 1;
            } // It wasn't an upgrade request, so it is handled as plain http
            else {
                response = 2;
            }

        } // Just log out if there's a connection error
        catch (IOException ex) {
            Logger.getLogger(WebsocketServer.class.getName()).log(Level.SEVERE, "Connection error during handshake", ex);
            close();
        } // If SHA1 is not a valid algorithm, then something broke badly
        catch (NoSuchAlgorithmException ex) {
            Logger.getLogger(WebsocketServer.class.getName()).log(Level.SEVERE, "SHA1 algorithm is not supported, cannot do websocket handshake", ex);
            close();
        }

        // If the websocket connection is a success
        if (response == 1) {
            // Setting the thread name
            Thread.currentThread().setName("WebSocketClientThread - Websocket");

            // [safety] We synchronize on the connections collection, 
            // so we know it will be a safe operation to add and remove
            // connections
            synchronized (server.connections) {
                // Now, we add ourselves to the list of clients
                server.connections.add(this);
            }

            // [Safety] A read error, or someone else closing our socket, ends the loop
            try {
                // While the connection is open...
                while (socket.isConnected() && !socket.isClosed()) {
                    // Reading the next frame
                    byte[] frame = readFrame();

                    // [safety] Once again, synchronized on the collection
                    synchronized (server.listeners) {
                        // Now let's go through the listeners and call onMessage for them all
                        for (MessageListener l : server.listeners) {
                            l.onMessage(frame);
                        }
                    }
                }
            } catch (IOException ex) {
                // Display the exception - sometimes it makes sense, if
                // it's a protocol error for example.
                System.out.println("[" + socket.getInetAddress() + "] Connection error: " + ex);
                // Terminating connection
                close();
            }
            System.out.println("[" + socket.getInetAddress() + "] Websocket closed: " + socket.getInetAddress() + ":" + socket.getPort());
            // Now, we remove ourselves from the list of clients
            synchronized (server.connections) {
                // Getting rid of the socket we're now closed
                server.connections.remove(this);
            }

        } // If we have been instructed that http serving is enabled...
        else if (response == 2 && server.shouldServeHttp()) {

            // Setting the thread name
            Thread.currentThread().setName("WebSocketClientThread - Http");

            // Build real local path, including the basepath in the file system
            String realPath = requestPath;

            // Take all the parameters out of the path
            if (requestPath.contains("?")) {
                realPath = requestPath.substring(0, requestPath.indexOf('?'));
            }

            // Now building the absolute path
            File file = new File(server.path + realPath);

            // Only files inside the base path are served
            boolean insideBase;
            try {
                String base = new File(server.path + File.separator).getCanonicalPath();
                if (!base.endsWith(File.separator)) {
                    base += File.separator;
                }
                insideBase = file.getCanonicalPath().startsWith(base);
            } catch (IOException ex) {
                insideBase = false;
            }

            // If the file lies inside the base path, exists, is readable and is actually a file
            if (insideBase && file.exists() && file.canRead() && file.isFile()) {

                // Building the response
                try (FileInputStream fis = new FileInputStream(file)) {
                    StringBuilder headers = new StringBuilder();
                    headers.append("HTTP/1.0 200 OK").append("\r\n");
                    headers.append("Content-Length: ").append(file.length()).append("\r\n\r\n");
                    output.write(headers.toString().getBytes());

                    // Now transferring the files content to the output buffer
                    byte[] b = new byte[65536];
                    int amount = fis.read(b, 0, b.length);
                    while (amount > 0) {
                        // writing to the output
                        output.write(b, 0, amount);

                        // reading the next part of the file
                        amount = fis.read(b, 0, b.length);
                    }

                    // Making sure [all] the file content is sent to the client
                    output.flush();
                } catch (IOException ex) {
                    Logger.getLogger(WebsocketServer.class.getName()).log(Level.SEVERE, null, ex);
                }
            } // The file may not be inside the root catalog or it may not exist
            else {
                try {
                    // The requested path is shown in the page, so html characters are escaped
                    String shownPath = requestPath.replace("&", "&amp;").replace("<", "&lt;")
                            .replace(">", "&gt;").replace("\"", "&quot;");

                    // Building the contents of the 404 page
                    StringBuilder page = new StringBuilder();
                    page.append("<html><body><h1>404 Move Along!</h1><p>The file [<code>").append(shownPath).append("</code>] was not found anywhere inside the EventBus</p></body></html>");

                    // Building real 404 page
                    StringBuilder headers = new StringBuilder();
                    headers.append("HTTP/1.0 404 Not Found").append("\r\n");
                    headers.append("Content-Length: ").append(page.toString().getBytes().length).append("\r\n\r\n");

                    // Write response to the output
                    output.write(headers.toString().getBytes());
                    output.write(page.toString().getBytes());

                    // Flushing to force it onto the client
                    output.flush();

                    // Notifying whoever is watching, that somebody went on a 404 hunt
                    System.out.println("404 - " + file.getAbsolutePath() + " does not exist");
                } catch (IOException ex) {
                    Logger.getLogger(WebsocketServer.class.getName()).log(Level.SEVERE, null, ex);
                }
            }

            // Terminating the connection
            close();
        } // Neither a websocket nor an allowed http request
        else {
            // Setting the thread name
            Thread.currentThread().setName("WebSocketClientThread - 403");

            try {
                // Building the contents of a 403 page
                StringBuilder page = new StringBuilder();
                page.append("<html><body><h1>403 Forbidden!</h1></body></html>");

                // Build the 403 response
                StringBuilder headers = new StringBuilder();
                headers.append("HTTP/1.0 403 Forbidden").append("\r\n");
                headers.append("Content-Length: ").append(page.toString().getBytes().length).append("\r\n\r\n");

                // Write the response to the client
                output.write(headers.toString().getBytes());
                output.write(page.toString().getBytes());

                // Force output to go to the client
                output.flush();
            } catch (IOException ex) {
                Logger.getLogger(WebsocketServer.class.getName()).log(Level.SEVERE, null, ex);
            }

            // Terminating the connection
            close();
        }
        Thread.currentThread().setName("WebSocketClientThread - Dead");

    }

    // Sending the payload as a frame
    @SneakyThrows
    public final void sendFrame(byte[] payload) throws IOException {

        // Utility variables for handling the frame header
        boolean isExtended = false;
        boolean isExtended64 = false;

        int payloadLength = payload.length;
        int lengthCode = payloadLength; // the 7 bit length field of the second header byte

        // If one byte isn't enough to indicate payload size
        if (payloadLength > 125) {
            // If we've been provided with more than 64k of data, we can't
            // use the 16 bit length, so we'll morph to the 64 bit one instead!
            if (payloadLength > 65535) {
                System.out.println("[" + socket.getInetAddress() + "] Using MEGA Payload - WATCH OUT, THIS COULD EASILY BREAK!!!!");
                lengthCode = 127;
                isExtended64 = true;
            } // Otherwise 126 tells that 2 extra length bytes follow
            else {
                lengthCode = 126;
                isExtended = true;
            }

        }

        // The first byte tells the following:
        // a) This is the final frame in message [bit 7]
        // b) We're not using extensions, so bit 4..6 are 0
        // c) The opcode is 1 - text data
        byte header = ConfigStore.setBit(ConfigStore.setBit((byte) 0, 7, true), 0, true);

        // Building the second byte... - Shouldn't be masked, so the mask bit stays zero,
        // and the lower 7 bits hold the length field
        byte lengthHeader = ConfigStore.copyBits((byte) 0, 0, 6, (byte) lengthCode);

        // The header is the two first bytes plus the extended length bytes
        int headerLength = 2;

        // 2 extra bytes for the 16 bit length
        if (isExtended) {
            headerLength += 2;
        } // 8 extra bytes for the 64 bit length
        else if (isExtended64) {
            headerLength += 8;
        }

        // Now we know the header length and the payload - so lets create the
        // data block
        byte[] block = new byte[headerLength + payloadLength];

        // The two first bytes are the header bytes..
        block[0] = header;
        block[1] = lengthHeader;

        // The extended length, most significant byte first
        if (isExtended) {
            block[2] = (byte) (payloadLength >> 8);
            block[3] = (byte) payloadLength;
        } // Realizing we're in mega mode
        else if (isExtended64) {
            block[2] = (byte) (((long) payloadLength >> 56) & 0xFF);
            block[3] = (byte) (((long) payloadLength >> 48) & 0xFF);
            block[4] = (byte) (((long) payloadLength >> 40) & 0xFF);
            block[5] = (byte) (((long) payloadLength >> 32) & 0xFF);
            block[6] = (byte) (((long) payloadLength >> 24) & 0xFF);
            block[7] = (byte) (((long) payloadLength >> 16) & 0xFF);
            block[8] = (byte) (((long) payloadLength >> 8) & 0xFF);
            block[9] = (byte) payloadLength;
        }

        // Now I'll simply copy the payload bytes onto the block
        System.arraycopy(payload, 0, block, headerLength, payloadLength);

        // Now for the final flush!!
        output.write(block);
        output.flush();
    }

    // Attempting to read single frame - it could be slightly hard, because of the way the 
    // protocol defines length of the payload
    private byte[] readFrame() throws IOException {
        // byte array for holding the decoded payload
        byte[] payload;

        byte fin_header_byte;

        // Are we doing fragmentation - meaning the program written on the client
        // has to handle reassembly, which we don't do
        if (!ConfigStore.getBit(fin_header_byte = readByte(), 7)) {
            throw new IOException("Unable to handle non finished packages!");
        }

        // The lowest 4 bits contain the opcode
        byte opcode;
        if ((opcode = ConfigStore.copyBits((byte) 0, 0, 3, fin_header_byte)) != 1) {
            throw new IOException("Unable to handle opcode [" + opcode + "], only opcode = 1 (Text data) is supported atm");
        }

        // The second byte holds the mask bit, which should be set on every frame sent from the client to the server
        byte header2 = readByte();
        boolean isPayloadMasked = ConfigStore.getBit(header2, 7);

        // The lowest 7 bits hold the payload length, or a marker for an extended length
        byte lengthCode = ConfigStore.copyBits((byte) 0, 0, 6, header2);
        int length = lengthCode;

        // If the header specified that this is extended mode... 
        if (lengthCode == 126) {
            // Reading the next two bytes and constructing the real length
            ByteBuffer bb = ByteBuffer.allocate(2);
            bb.put(readByte());
            bb.put(readByte());

            bb.flip(); // back to the start for reading

            // The 16 bit length is unsigned
            length = bb.getShort() & 0xFFFF;
            System.out.println("[" + socket.getInetAddress() + "] BIG PAYLOAD, 2 extra bytes");
        } // The server has been informed that we should expect a large message
        // We're talking 2gig tops here.
        else if (lengthCode == 127) {
            // Reading the next eight bytes and constructing the real length
            ByteBuffer bb = ByteBuffer.allocate(8);
            bb.put(readByte());
            bb.put(readByte());
            bb.put(readByte());
            bb.put(readByte());
            bb.put(readByte());
            bb.put(readByte());
            bb.put(readByte());
            bb.put(readByte());

            bb.flip(); // back to the start for reading

            long l = bb.getLong();

            // Anything bigger than what fits in an int is not gonna happen
            if (l < 0 || l > Integer.MAX_VALUE) {
                throw new IOException("Unsupported payload size of: " + l);
            }

            length = (int) l;

            System.out.println("[" + socket.getInetAddress() + "] ULTRA BIG PAYLOAD, 8 bytes extra");
        }

        // Reading the 4 byte masking key
        byte[] mask = new byte[4];
        mask[0] = readByte();
        mask[1] = readByte();
        mask[2] = readByte();
        mask[3] = readByte();

        // udregning af rå data
        // Collecting the actual payload in chunks, so memory only grows with the data received
        ByteArrayOutputStream received = new ByteArrayOutputStream(Math.min(length, 65536));
        byte[] chunk = new byte[Math.min(length, 65536)];

        // Now we know the length, reading the rest that we need to decode
        int remaining = length;
        while (remaining > 0) {
            int amount = input.read(chunk, 0, Math.min(remaining, chunk.length));
            if (amount == -1) {
                throw new IOException("End of stream");
            }
            received.write(chunk, 0, amount);
            remaining -= amount;
        }
        payload = received.toByteArray();

        // Unmasking the data
        if (isPayloadMasked) {
            return unmask(payload, mask);
        } else {
            return payload;
        }
    }

    private byte readByte() throws IOException {
        int d = input.read();
        if (d == -1) {
            throw new IOException("End of stream");
        }

        return (byte) d;
    }

    final void close() {
        try {
            socket.close();
        } catch (IOException ex) {
            Logger.getLogger(WebsocketServer.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    // This is used to unmask the message, every byte is xor'ed 
    // with the mask byte at its index modulus 4
    private static byte[] unmask(final byte[] data, byte[] mask) {
        byte[] unmasked = new byte[data.length];

        for (int i = 0; i < data.length; i++) {
            unmasked[i] = (byte) (data[i] ^ mask[i % 4]);
        }

        return unmasked;
    }

    public final void logInterruptedHeader() {
        if (headerBuffer != null) {
            System.out.println("Interrupted string: [" + headerBuffer.toString() + "]");
        }
    }
}
