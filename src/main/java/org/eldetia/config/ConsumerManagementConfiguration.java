/*
 * Runs the consumer management client as a Spring lifecycle component. start hands initialization
 * to the TaskExecutor so context refresh is not blocked. Initialization resolves the instance IP
 * and name, builds the client, connects, waits on a latch up to the configured timeout, and then
 * starts periodic status reporting. A connection listener releases the latch and registers modules
 * from each ModuleConfigProvider bean on every connected event. The client is shared across the
 * executor thread, the listener and stop through a volatile field, and stop, also reached on
 * context close, shuts it down.
 */
package org.eldetia.config;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.eldetia.ModuleConfig;
import org.eldetia.client.ConsumerManagementClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.ApplicationContext;
import org.springframework.context.SmartLifecycle;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.core.env.Environment;
import org.springframework.core.task.SimpleAsyncTaskExecutor;
import org.springframework.core.task.TaskExecutor;

/**
 * 消费者管理客户端自动配置类
 * <p>
 * 自动配置消费者管理客户端，用于与管理中心建立连接，注册模块并定期汇报状态
 * 实现 SmartLifecycle 接口以控制启动顺序
 */
@Configuration
@EnableConfigurationProperties(ConsumerManagementProperties.class)
public class ConsumerManagementConfiguration implements SmartLifecycle {
    private static final Logger logger = LoggerFactory.getLogger(ConsumerManagementConfiguration.class);

    @Autowired
    private ConsumerManagementProperties properties;

    @Autowired
    private ApplicationContext applicationContext;

    /**
     * With required=false and no ModuleConfigProvider beans, injection is skipped and the empty
     * list stays, so registerAllModules only logs.
     */
    @Autowired(required = false)
    private List<ModuleConfigProvider> moduleConfigProviders = new ArrayList<>();

    @Autowired
    private TaskExecutor taskExecutor;

    /**
     * Written on the executor thread and read from stop, the listener and the bean method, hence
     * volatile; it is null until initialization reaches construction.
     */
    private volatile ConsumerManagementClient client;
    private final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Unlike running, this never resets, so a start after stop only logs a warning and never
     * builds a second client.
     */
    private final AtomicBoolean initialized = new AtomicBoolean(false);
    /**
     * One-shot: only the first connected event releases waiters, and later reconnects count down a
     * latch already at zero.
     */
    private final CountDownLatch connectionLatch = new CountDownLatch(1);
    /**
     * Integer.MAX_VALUE makes this lifecycle start after and stop before beans in lower phases.
     */
    private final AtomicInteger phase = new AtomicInteger(Integer.MAX_VALUE);

    /**
     * 创建任务执行器
     */
    @Bean
    @ConditionalOnMissingBean
    public static TaskExecutor consumerManagementTaskExecutor() {
        // Static, so the executor can be created without first instantiating this configuration,
        // which itself needs a TaskExecutor injected.
        SimpleAsyncTaskExecutor executor = new SimpleAsyncTaskExecutor("consumer-management-");
        // Caps concurrent threads at 10; SimpleAsyncTaskExecutor throttles, so an eleventh execute
        // blocks its caller until a thread finishes.
        executor.setConcurrencyLimit(10);
        return executor;
    }

    /**
     * 实现 SmartLifecycle 接口的方法
     */
    @Override
    public void start() {
        // Only the caller that flips running from false to true schedules initialization, so
        // repeated start calls do nothing.
        if (running.compareAndSet(false, true)) {
            logger.info("Starting consumer management client...");
            // Runs off the startup thread so a slow or unreachable server cannot delay context
            // refresh.
            taskExecutor.execute(this::initializeClient);
        }
    }

    @Override
    public void stop() {
        // Only the call that flips running to false shuts down, so the context-close listener and
        // the lifecycle stop never shut the client down twice.
        if (running.compareAndSet(true, false)) {
            logger.info("Stopping consumer management client...");
            // Null when stop comes before construction; initializeClient checks running right
            // after building the client to cover that case.
            if (client != null) {
                try {
                    client.shutdown();
                    logger.info("Consumer management client stopped.");
                } catch (Exception e) {
                    logger.error("Error stopping consumer management client", e);
                }
            }
        }
    }

    @Override
    public boolean isRunning() { return running.get(); }

    @Override
    public int getPhase() { return phase.get(); }

    @Override
    public boolean isAutoStartup() {
        // When the property is false, the context does not call start on its own.
        return properties.isEnabled();
    }

    /**
     * The callback runs even when stop did nothing, so the context's shutdown does not wait on
     * this bean.
     */
    @Override
    public void stop(Runnable callback) { stop(); callback.run(); }

    /**
     * 初始化客户端
     */
    private void initializeClient() {
        try {
            if (!initialized.compareAndSet(false, true)) {
                logger.warn("Consumer management client already initialized");
                return;
            }

            logger.info("Initializing consumer management client...");

            // 获取实例IP
            String instanceIp = properties.getInstance().getIp();
            // A missing or blank configured IP falls back to the local host address, and to
            // loopback if the local host cannot be resolved.
            if (isEmpty(instanceIp)) {
                try {
                    instanceIp = InetAddress.getLocalHost().getHostAddress();
                    logger.info("Auto-detected instance IP: {}", instanceIp);
                } catch (UnknownHostException e) {
                    logger.warn("Failed to auto-detect instance IP, using 127.0.0.1", e);
                    instanceIp = "127.0.0.1";
                }
            }

            // 获取实例名称
            String instanceName = properties.getInstance().getName();
            // Name fallback order is the configured name, then spring.application.name, then the
            // local host name, and finally consumer- followed by the current millisecond
            // timestamp.
            if (isEmpty(instanceName)) {
                Environment env = applicationContext.getEnvironment();
                instanceName = env.getProperty("spring.application.name");
                if (isEmpty(instanceName)) {
                    try {
                        instanceName = InetAddress.getLocalHost().getHostName();
                    } catch (UnknownHostException e) {
                        instanceName = "consumer-" + System.currentTimeMillis();
                    }
                }
                logger.info("Using instance name: {}", instanceName);
            }

            // 创建客户端实例
            client = new ConsumerManagementClient(
                    properties.getServer().getHost(),
                    properties.getServer().getPort(),
                    instanceName,
                    instanceIp,
                    properties.getInstance().getPort()
            );
            // A stop that came before the client existed could not shut it down.
            if (!running.get()) {
                // Returning here leaves initialized true, so this instance never builds another
                // client.
                client.shutdown();
                return;
            }

            // 添加连接事件监听器
            client.addConnectionEventListener(event -> {
                // Runs on every connection event: each connected event registers all modules
                // again, while only the first one releases the latch.
                if (event.isConnected()) {
                    logger.info("Connected to consumer management server");
                    connectionLatch.countDown();
                    // 连接成功后注册所有模块
                    registerAllModules();
                } else {
                    logger.warn("Disconnected from consumer management server. Reason: {}", event.getReason());
                }
            });

            // 连接到服务器
            client.connect();

            // 等待连接建立，但不会阻塞Spring启动
            try {
                // Waits on the executor thread for up to the configured timeout. On timeout,
                // status reporting starts anyway and sends once the connection comes up later.
                boolean connected = connectionLatch.await(
                        properties.getConnection().getTimeoutSeconds(),
                        TimeUnit.SECONDS
                );

                if (!connected) {
                    logger.warn("Timeout waiting for connection to consumer management server");
                    client.startStatusReporting(properties.getStatus().getReport().getInterval());
                } else {
                    // 连接成功，启动状态汇报
                    int interval = properties.getStatus().getReport().getInterval();
                    logger.info("Starting status reporting with interval {} seconds", interval);
                    client.startStatusReporting(interval);
                }
            } catch (InterruptedException e) {
                logger.warn("Interrupted while waiting for connection", e);
                // Restores the interrupt flag for the executor thread; status reporting is not
                // started on this path.
                Thread.currentThread().interrupt();
            }

        } catch (Exception e) {
            // Catches everything so a failure on the executor thread is logged rather than lost;
            // running stays true afterwards.
            logger.error("Error initializing consumer management client", e);
        }
    }

    /**
     * 注册所有模块
     */
    private void registerAllModules() {
        try {
            if (moduleConfigProviders != null && !moduleConfigProviders.isEmpty()) {
                logger.info("Registering modules from {} providers", moduleConfigProviders.size());

                for (ModuleConfigProvider provider : moduleConfigProviders) {
                    try {
                        // Providers and modules are wrapped separately, so a failing provider or
                        // module skips only itself and the rest still register.
                        List<ModuleConfig> configs = provider.getModuleConfigs();
                        if (configs != null) {
                            for (ModuleConfig config : configs) {
                                try {
                                    // The field is set before the listener is attached, so it is
                                    // non-null whenever this runs.
                                    client.addModule(config);
                                    logger.info("Registered module: {}", config.getModuleId());
                                } catch (Exception e) {
                                    logger.error("Failed to register module: {} {}", config.getModuleId(), e.getMessage());
                                }
                            }
                        }
                    } catch (Exception e) {
                        logger.error("Error getting module configs from provider: " +provider.getClass().getName(), e);
                    }
                }
            } else {
                logger.info("No module config providers found");
            }
        } catch (Exception e) {
            logger.error("Error registering modules", e);
        }
    }

    /**
     * 处理容器关闭事件
     */
    @EventListener(ContextClosedEvent.class)
    public void onContextClosed() {
        logger.info("Application context closing, shutting down consumer management client");
        // Delegates to stop, whose compareAndSet makes this a no-op if the lifecycle already
        // stopped the client.
        stop();
    }

    /**
     * 提供ConsumerManagementClient bean
     */
    @Bean
    @ConditionalOnMissingBean
    @Lazy
    public ConsumerManagementClient consumerManagementClient() {
        // Because the bean is lazy this runs on first use, and it throws until the executor thread
        // has built the client.
        if (client == null) {
            throw new IllegalStateException("Consumer management client not initialized");
        }
        return client;
    }

    /**
     * 检查字符串是否为空
     */
    private boolean isEmpty(String str) {
        // Whitespace-only strings count as empty, so blank configured values also trigger the
        // fallbacks.
        return str == null || str.trim().isEmpty();
    }

    /**
     * 模块配置提供者接口
     */
    public interface ModuleConfigProvider {
        /**
         * 提供模块配置列表
         *
         * @return 模块配置列表
         */
        List<ModuleConfig> getModuleConfigs();
    }
}
