/*
 * Stand-in for the consumer management server, for trying the starter locally.
 * Run with the JDK alone: java stubs/ManagementServer.java [port]   (port 9090 by default)
 *
 * Speaks the client's protocol: TCP, one UTF-8 JSON object a line. It prints each REGISTER,
 * MODULE and STATUS line with the instance it came from and answers STATUS with HEARTBEAT.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ManagementServer {

    private static final Pattern TYPE = Pattern.compile("\"type\"\\s*:\\s*\"([A-Z]+)\"");
    private static final Pattern INSTANCE = Pattern.compile("\"instanceName\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9090;
        try (ServerSocket server = new ServerSocket(port)) {
            System.out.println("Consumer management stand-in listening on port " + port);
            while (true) {
                Socket socket = server.accept();
                new Thread(() -> serve(socket)).start();
            }
        }
    }

    private static void serve(Socket socket) {
        String from = socket.getRemoteSocketAddress().toString();
        try (socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            OutputStream out = socket.getOutputStream();
            String line;
            while ((line = in.readLine()) != null) {
                Matcher instance = INSTANCE.matcher(line);
                Matcher type = TYPE.matcher(line);
                String kind = type.find() ? type.group(1) : "?";
                System.out.println("[" + (instance.find() ? instance.group(1) : "?") + " " + from + "] " + kind + " " + line);
                if (kind.equals("STATUS")) {
                    out.write("{\"type\":\"HEARTBEAT\"}\n".getBytes(StandardCharsets.UTF_8));
                    out.flush();
                }
            }
            System.out.println("[" + from + "] disconnected");
        } catch (IOException e) {
            System.out.println("[" + from + "] " + e);
        }
    }
}
