/*
 * Tests the consumer management client and its auto-configuration against a plain ServerSocket on
 * a free port that plays the server. The first test drives the client by hand through REGISTER,
 * MODULE, STATUS, HEARTBEAT, loss and reconnect. The other two start a context with both
 * auto-configurations and two provided modules, then check registration, health, shutdown on close
 * and a server that appears late. Peer wraps each accepted connection to read one JSON line at a
 * time and to write heartbeats.
 */
package starter;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.eldetia.ConsumerManagementAutoConfiguration;
import org.eldetia.ModuleConfig;
import org.eldetia.NormalizationAutoConfiguration;
import org.eldetia.client.ConsumerManagementClient;
import org.eldetia.client.ConsumerManagementClient.ConnectionEvent;
import org.eldetia.config.ConsumerManagementConfiguration.ModuleConfigProvider;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.actuate.health.Health;
import org.springframework.boot.actuate.health.HealthIndicator;
import org.springframework.boot.actuate.health.Status;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

class ConsumerManagementTest {

    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * Modules supplies orders and billing, so every context this runner starts should register
     * exactly those two ids.
     */
    private final ApplicationContextRunner runner = new ApplicationContextRunner()
            .withConfiguration(AutoConfigurations.of(
                    NormalizationAutoConfiguration.class, ConsumerManagementAutoConfiguration.class))
            .withUserConfiguration(Modules.class);

    private ServerSocket server;

    @Configuration
    static class Modules {
        @Bean
        ModuleConfigProvider modules() {
            return () -> List.of(new ModuleConfig("orders"), new ModuleConfig("billing"));
        }
    }

    private static final class Peer implements AutoCloseable {
        private final Socket socket;
        private final BufferedReader in;

        Peer(Socket socket) throws IOException {
            this.socket = socket;
            // A ten-second read timeout turns a line that never comes into a
            // SocketTimeoutException instead of a hung test.
            socket.setSoTimeout(10_000);
            in = new BufferedReader(new InputStreamReader(socket.getInputStream(), UTF_8));
        }

        JsonNode read() throws IOException {
            String line = in.readLine();
            // Null marks the end of the stream, which the check after the context closes relies on
            // to stop reading.
            return line == null ? null : JSON.readTree(line);
        }

        void heartbeat() throws IOException {
            // The client looks only at the type field, so a bare HEARTBEAT object is enough to
            // update its timestamp.
            socket.getOutputStream().write("{\"type\":\"HEARTBEAT\"}\n".getBytes(UTF_8));
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }
    }

    @BeforeEach
    void openServer() throws IOException {
        // Port 0 lets the system pick a free port; the accept timeout fails a test whose client
        // never connects within ten seconds.
        server = new ServerSocket(0);
        server.setSoTimeout(10_000);
    }

    @AfterEach
    void closeServer() throws IOException {
        server.close();
    }

    private static JsonNode json(String text) throws IOException {
        return JSON.readTree(text);
    }

    @Test
    void clientRegistersSendsModulesAndStatusAndReconnectsAfterLoss() throws Exception {
        ConsumerManagementClient client =
                new ConsumerManagementClient("localhost", server.getLocalPort(), "orders-app", "10.1.2.3", 8081);
        BlockingQueue<ConnectionEvent> events = new LinkedBlockingQueue<>();
        // Events fire on the client's connection thread; the queue hands them to this thread,
        // which polls with a five-second limit.
        client.addConnectionEventListener(events::add);
        client.connect();
        try {
            try (Peer peer = new Peer(server.accept())) {
                // REGISTER is the first line on each connect; comparing parsed trees ignores the
                // order of fields.
                assertThat(peer.read()).isEqualTo(json("{\"type\":\"REGISTER\",\"instanceName\":\"orders-app\","
                        + "\"instanceIp\":\"10.1.2.3\",\"instancePort\":8081}"));
                assertThat(events.poll(5, SECONDS).isConnected()).isTrue();
                client.addModule(new ModuleConfig("orders"));
                // The second add keeps the id count at one, yet each call still sends MODULE while
                // connected, so two identical lines arrive.
                client.addModule(new ModuleConfig("orders"));
                assertThat(client.getModuleCount()).isEqualTo(1);
                JsonNode module = json("{\"type\":\"MODULE\",\"instanceName\":\"orders-app\",\"moduleId\":\"orders\"}");
                assertThat(peer.read()).isEqualTo(module);
                assertThat(peer.read()).isEqualTo(module);

                // With no initial delay the first STATUS is sent at once and lists the single
                // orders id.
                client.startStatusReporting(1);
                assertThat(peer.read()).isEqualTo(
                        json("{\"type\":\"STATUS\",\"instanceName\":\"orders-app\",\"moduleIds\":[\"orders\"]}"));
                assertThat(client.getLastHeartbeatTime()).isZero();
                // Taking the time before writing means any value at least this large came from
                // this heartbeat, not from the initial zero.
                long before = System.currentTimeMillis();
                peer.heartbeat();
                await().until(() -> client.getLastHeartbeatTime() >= before);
            }
            // Leaving the try closed the peer, so the client's readLine returned null and it
            // reports this fixed reason.
            ConnectionEvent lost = events.poll(5, SECONDS);
            assertThat(lost.isConnected()).isFalse();
            assertThat(lost.getReason()).isEqualTo("Connection closed by server");
            assertThat(client.isConnected()).isFalse();

            // The client retries three seconds after the loss, well inside the ten-second accept
            // timeout.
            try (Peer again = new Peer(server.accept())) {
                assertThat(again.read().get("type").asText()).isEqualTo("REGISTER");
                assertThat(events.poll(5, SECONDS).isConnected()).isTrue();
            }
        } finally {
            // Shutdown stops the reconnect and status threads so none outlives the test.
            client.shutdown();
        }
    }

    @Test
    void configurationRegistersProvidedModulesReportsHealthAndShutsDownOnClose() throws Exception {
        int port = server.getLocalPort();
        // A one-element array lets the lambda pass the peer out of run for the check after the
        // context closes.
        Peer[] peer = new Peer[1];
        // A one-second interval keeps status reports fast; the application name is expected to
        // appear as instanceName.
        runner.withPropertyValues("consumer.management.server.port=" + port,
                "consumer.management.status.report.interval=1", "spring.application.name=orders-app").run(context -> {
            peer[0] = new Peer(server.accept());
            assertThat(peer[0].read().get("instanceName").asText()).isEqualTo("orders-app");
            // Reports start once connected, so the first may come before the modules are registered.
            Set<String> registered = new HashSet<>();
            JsonNode status;
            // The loop ends on a STATUS line read after both MODULE ids have been seen, collecting
            // the ids along the way.
            do {
                status = peer[0].read();
                if (status.has("moduleId")) {
                    registered.add(status.get("moduleId").asText());
                }
            } while (registered.size() < 2 || !status.has("moduleIds"));
            assertThat(registered).containsExactlyInAnyOrder("orders", "billing");
            assertThat(status.get("moduleIds")).extracting(JsonNode::asText).containsExactlyInAnyOrder("orders", "billing");

            peer[0].heartbeat();
            HealthIndicator indicator = context.getBean("consumerManagementHealthIndicator", HealthIndicator.class);
            // Retried until the heartbeat has been read and the indicator reports UP with the
            // server address, two modules and a positive heartbeat time.
            await().untilAsserted(() -> {
                Health health = indicator.health();
                assertThat(health.getStatus()).isEqualTo(Status.UP);
                assertThat(health.getDetails()).containsEntry("server", "localhost:" + port)
                        .containsEntry("moduleCount", 2);
                assertThat((Long) health.getDetails().get("lastHeartbeat")).isPositive();
            });
        });
        // Run has closed the context by now; the client's socket must reach end of stream, and any
        // lines still in flight may only be STATUS.
        try (Peer closed = peer[0]) {
            JsonNode line;
            while ((line = closed.read()) != null) {
                assertThat(line.get("type").asText()).isEqualTo("STATUS");
            }
        }
    }

    @Test
    void healthIsDownWhileServerIsUnreachableAndReportsStartWhenItComesUpAfterTheTimeout() throws Exception {
        int port = server.getLocalPort();
        // Closing the server first makes every connect attempt fail, so start waits out the
        // one-second timeout while the client keeps retrying.
        server.close();
        runner.withPropertyValues("consumer.management.server.port=" + port,
                "consumer.management.connection.timeout-seconds=1", "consumer.management.status.report.interval=1").run(context -> {
            HealthIndicator indicator = context.getBean("consumerManagementHealthIndicator", HealthIndicator.class);
            // Exceptions from the health check are retried as well as failed assertions.
            await().ignoreExceptions().untilAsserted(() -> {
                Health health = indicator.health();
                assertThat(health.getStatus()).isEqualTo(Status.DOWN);
                assertThat(health.getDetails()).containsEntry("server", "localhost:" + port);
            });
            // The server comes up only after the connection timeout has passed.
            Thread.sleep(1500);
            // Rebinding the same port gives the retrying client a server again; its three-second
            // reconnect falls inside the accept timeout.
            server = new ServerSocket(port);
            server.setSoTimeout(10_000);
            try (Peer late = new Peer(server.accept())) {
                JsonNode line;
                // Reading up to the first STATUS line shows reports run even though the first
                // connection came after start stopped waiting.
                do {
                    line = late.read();
                } while (!line.has("moduleIds"));
            }
        });
    }
}
