package org.eldetia.config;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Settings of the consumer management client, under consumer.management.
 */
@Data
@ConfigurationProperties(prefix = "consumer.management")
public class ConsumerManagementProperties {

    private boolean enabled = true;

    private Server server = new Server();

    private Instance instance = new Instance();

    private Connection connection = new Connection();

    private Status status = new Status();

    /**
     * Where the management server listens.
     */
    @Data
    public static class Server {
        private String host = "localhost";
        private int port = 9090;
    }

    /**
     * How this instance presents itself. An empty ip or name is detected at start.
     */
    @Data
    public static class Instance {
        private String ip;
        private String name;
        private int port = 8080;
    }

    @Data
    public static class Connection {
        /**
         * How long start waits for the first connection before starting status reports anyway.
         */
        private int timeoutSeconds = 10;
    }

    @Data
    public static class Status {
        private Report report = new Report();

        @Data
        public static class Report {
            /**
             * Seconds between status reports.
             */
            private int interval = 30;
        }
    }
}
