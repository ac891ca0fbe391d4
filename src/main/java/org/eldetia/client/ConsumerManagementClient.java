package org.eldetia.client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import com.fasterxml.jackson.databind.ObjectMapper;
import lombok.Data;
import org.eldetia.ModuleConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client of the consumer management server.
 * <p>
 * Speaks TCP, one UTF-8 JSON object a line: REGISTER on each connect, MODULE for each module,
 * STATUS every report interval, answered by HEARTBEAT. A lost connection is retried after a
 * fixed delay until {@link #shutdown()}.
 */
public class ConsumerManagementClient {
    private static final Logger logger = LoggerFactory.getLogger(ConsumerManagementClient.class);

    private static final long RECONNECT_DELAY_SECONDS = 3;

    private final ObjectMapper objectMapper = new ObjectMapper();
    private final String serverHost;
    private final int serverPort;
    private final String instanceName;
    private final String instanceIp;
    private final int instancePort;

    private final List<ConnectionEventListener> listeners = new CopyOnWriteArrayList<>();
    private final Set<String> moduleIds = ConcurrentHashMap.newKeySet();
    /**
     * One thread holds the open connection and reads from it; the other sends status reports.
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable, "consumer-management-client");
        thread.setDaemon(true);
        return thread;
    });

    private volatile Socket socket;
    private volatile boolean connected;
    private volatile boolean shutdown;
    private volatile long lastHeartbeatTime;

    public ConsumerManagementClient(String serverHost, int serverPort, String instanceName, String instanceIp,
                                    int instancePort) {
        this.serverHost = serverHost;
        this.serverPort = serverPort;
        this.instanceName = instanceName;
        this.instanceIp = instanceIp;
        this.instancePort = instancePort;
    }

    public void addConnectionEventListener(ConnectionEventListener listener) {
        listeners.add(listener);
    }

    /**
     * Connects in the background; listeners hear of the outcome.
     */
    public void connect() {
        scheduler.execute(this::runConnection);
    }

    /**
     * Keeps the module, once per moduleId, and sends it to the server when connected.
     */
    public void addModule(ModuleConfig config) {
        moduleIds.add(config.getModuleId());
        if (connected) {
            send(message("MODULE", "moduleId", config.getModuleId()));
        }
    }

    /**
     * Sends STATUS every interval while connected; does nothing once shut down.
     */
    public void startStatusReporting(int intervalSeconds) {
        if (shutdown) {
            return;
        }
        scheduler.scheduleAtFixedRate(() -> {
            if (connected) {
                send(message("STATUS", "moduleIds", new ArrayList<>(moduleIds)));
            }
        }, 0, intervalSeconds, TimeUnit.SECONDS);
    }

    /**
     * Stops status reports and reconnects, and closes the connection.
     */
    public void shutdown() {
        shutdown = true;
        connected = false;
        scheduler.shutdownNow();
        closeSocket();
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Milliseconds since the epoch when the last heartbeat was read, or 0 before the first.
     */
    public long getLastHeartbeatTime() {
        return lastHeartbeatTime;
    }

    public int getModuleCount() {
        return moduleIds.size();
    }

    private void runConnection() {
        String reason;
        try (Socket openSocket = new Socket(serverHost, serverPort)) {
            socket = openSocket;
            send(message("REGISTER", "instanceIp", instanceIp, "instancePort", instancePort));
            connected = true;
            fire(new ConnectionEvent(true, null));
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(openSocket.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                if ("HEARTBEAT".equals(objectMapper.readTree(line).path("type").asText())) {
                    lastHeartbeatTime = System.currentTimeMillis();
                }
            }
            reason = "Connection closed by server";
        } catch (IOException e) {
            reason = e.toString();
        }
        connected = false;
        if (!shutdown) {
            fire(new ConnectionEvent(false, reason));
            scheduler.schedule(this::runConnection, RECONNECT_DELAY_SECONDS, TimeUnit.SECONDS);
        }
    }

    private Map<String, Object> message(String type, Object... fields) {
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("type", type);
        message.put("instanceName", instanceName);
        for (int i = 0; i < fields.length; i += 2) {
            message.put((String) fields[i], fields[i + 1]);
        }
        return message;
    }

    /**
     * Writes one line. A failed write closes the socket, so the reading thread reports the loss.
     */
    private synchronized void send(Map<String, Object> message) {
        try {
            OutputStream out = socket.getOutputStream();
            out.write((objectMapper.writeValueAsString(message) + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (IOException e) {
            logger.warn("Failed to send {} to consumer management server", message.get("type"), e);
            closeSocket();
        }
    }

    private void closeSocket() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            logger.debug("Error closing connection", e);
        }
    }

    /**
     * Listeners run on the connection thread, so what they send follows REGISTER.
     */
    private void fire(ConnectionEvent event) {
        for (ConnectionEventListener listener : listeners) {
            try {
                listener.onConnectionEvent(event);
            } catch (RuntimeException e) {
                logger.error("Connection event listener failed", e);
            }
        }
    }

    /**
     * Told of each connect, reconnect and loss of the connection.
     */
    public interface ConnectionEventListener {
        void onConnectionEvent(ConnectionEvent event);
    }

    /**
     * A connect or a disconnect; the reason says why the connection was lost.
     */
    @Data
    public static class ConnectionEvent {
        private final boolean connected;
        private final String reason;
    }
}
