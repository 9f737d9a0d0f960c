// Stand-in for the content-management server's upload handler, which is not here: it takes the
// multipart POST that LCAJFileUploadThread writes, stores the file and answers with the XML
// message that the thread reads. Start it with: java -cp target/classes stubs.UploadServer PORT FOLDER
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.ds.lcajctntmgmt.lcajfileuploadapplet.LCAJFileUploadProgressListenerIF;

public class UploadServer {

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]));
    }

    /**
     * Listens on 127.0.0.1 (port 0 takes a free one) and answers the connections one after the
     * other on a background thread, until the returned socket is closed.
     */
    public static ServerSocket start(int port, File folder) throws IOException {
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        System.out.println("Upload server on " + server.getLocalSocketAddress() + ", storing in " + folder);
        new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    String reply = handle(socket.getInputStream(), folder);
                    OutputStream out = socket.getOutputStream();
                    out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/xml\r\n\r\n" + reply)
                                      .getBytes(StandardCharsets.UTF_8));
                    out.flush();
                } catch (IOException e) {
                    if (!server.isClosed()) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
        return server;
    }

    private static String handle(InputStream in, File folder) throws IOException {
        // Request line and headers, up to the blank line.
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            head.write(c);
            if (head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
                break;
            }
        }
        String headers = head.toString(StandardCharsets.ISO_8859_1);
        System.out.print(headers.substring(0, headers.indexOf("\r\n") + 2));
        String cookie = header(headers, "Cookie");
        System.out.println("Cookie: " + cookie);
        String length = header(headers, "Content-length");
        String body = new String(in.readNBytes(length == null ? 0 : Integer.parseInt(length)),
                                 StandardCharsets.ISO_8859_1);
        Matcher boundary = Pattern.compile("boundary=(\\S+)").matcher(String.valueOf(header(headers, "Content-type")));

        String fileName = null;
        String content = null;
        for (String part : boundary.find() ? body.split(Pattern.quote("--" + boundary.group(1))) : new String[0]) {
            int split = part.indexOf("\r\n\r\n");
            if (!part.startsWith("\r\n") || split < 0) {
                continue; // the preamble or the closing "--"
            }
            String partHead = part.substring(0, split);
            String value = part.substring(split + 4, part.length() - 2);
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(partHead);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(partHead);
            if (file.find()) {
                fileName = decode(file.group(1));
                content = value;
            } else if (name.find()) {
                System.out.println(decode(name.group(1)) + " = " + decode(value));
            }
        }

        if (fileName == null || fileName.isEmpty()) {
            return failure(LCAJFileUploadProgressListenerIF.MISSING_FILENAME, "No file in the request");
        }
        try {
            Files.write(new File(folder, fileName).toPath(), content.getBytes(StandardCharsets.ISO_8859_1));
        } catch (IOException e) {
            return failure(LCAJFileUploadProgressListenerIF.VAULT_WRITE_ERROR, "Cannot store " + xml(fileName) + ": " + xml(e.toString()));
        }
        System.out.println("Stored " + fileName + " (" + content.length() + " bytes)");
        return "<Message><Status value=\"success\"/><CustomMessage>Stored " + xml(fileName)
               + " (" + content.length() + " bytes)</CustomMessage></Message>";
    }

    private static String header(String headers, String name) {
        Matcher m = Pattern.compile("(?im)^" + name + ":\\s*([^\\r\\n]*)").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static String decode(String base64) {
        return new String(Base64.getDecoder().decode(base64.trim()), StandardCharsets.UTF_8);
    }

    private static String failure(int code, String why) {
        return "<Message><Status value=\"failure\"><Error>" + code + "</Error>\n</Status><CustomMessage>"
               + why + "</CustomMessage></Message>";
    }

    private static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;");
    }
}
