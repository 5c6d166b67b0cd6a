/*
 * Starts the backend in a fixed order. It resolves DIP_HOME, creates the data directory layout,
 * points ApplicationConfigurator at the data and install folders and sets up logging. It then
 * starts Spring with default properties, runs first-start setup and publishes a backend-started
 * event. Logging must be configured before the logger field is set. The configurator must be set
 * before the port is read from its params.
 */
package com.daltetra.dip.server;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.security.model.AbstractGlobalScopePublicAPIKey;
import com.daltetra.dip.server.api.auth.PublicAPIKeysService;
import com.daltetra.dip.server.notifications.backend.BackendEvent;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.utils.DKULogger;

/**
 * Starts the backend: the data directory from {@code DIP_HOME}, the install directory from
 * {@code DKUINSTALLDIR}, the port from {@code dku.backend.port} in {@code config/dip.properties}
 * (11200 by default). The first start lays out the data directory and creates the admin user and
 * one global admin API key, whose secret it prints once in the log.
 */
@SpringBootApplication(scanBasePackages = "com.daltetra.dip")
public class DSSBackendMain {
    /**
     * Created under DIP_HOME on every start; mkdirs leaves existing folders as they are and
     * creates missing parents.
     */
    public static final List<String> DATA_DIR_LAYOUT = List.of("config", "tmp", "run", "prepared_bundles", "apinode-packages", "data-catalog");

    /**
     * Null until start has configured logging; initializeIfFirstStart runs later and relies on it.
     */
    private static DKULogger logger;

    public static void main(String[] args) {
        start(args);
    }

    public static ConfigurableApplicationContext start(String[] args) {
        String home = System.getenv("DIP_HOME");
        // A blank value is refused as well as a missing one.
        if (home == null || home.isBlank()) throw new IllegalStateException("DIP_HOME is not set");
        File homeDir = new File(home).getAbsoluteFile();
        for (String dir : DATA_DIR_LAYOUT) new File(homeDir, dir).mkdirs();
        // Publishes the absolute path as a system property, so code reading the property sees the
        // resolved directory rather than a relative one.
        System.setProperty("DIP_HOME", homeDir.getPath());
        String installDir = System.getenv("DKUINSTALLDIR");
        // Without DKUINSTALLDIR the data directory serves as the install directory too.
        ApplicationConfigurator.setBaseFolder(homeDir.getPath(), installDir != null ? installDir : homeDir.getPath());
        configureLogging(new File(homeDir, "run/backend.log"));
        logger = DKULogger.getLogger("dku.backend");

        Map<String, Object> props = new HashMap<>();
        // Spring Boot gives default properties the lowest precedence, so a server.port set on the
        // command line or in application properties wins over this value.
        props.put("server.port", ApplicationConfigurator.getParams().getIntParam("dku.backend.port", 11200));
        props.put("spring.main.banner-mode", "off");
        // -1 removes the size limits on multipart uploads and whole multipart requests.
        props.put("spring.servlet.multipart.max-file-size", "-1");
        props.put("spring.servlet.multipart.max-request-size", "-1");
        SpringApplication app = new SpringApplication(DSSBackendMain.class);
        app.setDefaultProperties(props);
        ConfigurableApplicationContext ctx = app.run(args);

        // Runs after the context is up because it looks up DAO and service beans.
        initializeIfFirstStart(ctx);
        ctx.getBean(PubSubService.class).publish(new BackendEvent("backend-started"));
        logger.info("Backend started on port " + props.get("server.port"));
        return ctx;
    }

    /** Creates the admin user, its group and a global admin API key, unless users exist already. */
    private static void initializeIfFirstStart(ConfigurableApplicationContext ctx) {
        UsersDAO usersDAO = ctx.getBean(UsersDAO.class);
        try (RWTransaction t = ctx.getBean(TransactionService.class).beginWriteAsLoggedInUser(null)) {
            // An existing users.json marks a later start; returning here leaves the transaction
            // without a commit.
            if (t.exists("users.json")) return;
            UsersDAO.Group group = new UsersDAO.Group();
            group.name = "administrators";
            group.description = "Administrators of the instance";
            group.admin = true;
            // The group is created before the user that lists it in its groups.
            usersDAO.createGroup(group);
            UsersDAO.User admin = new UsersDAO.User();
            admin.login = "admin";
            admin.displayName = "Administrator";
            admin.groups.add(group.name);
            usersDAO.createUser(admin);
            AbstractGlobalScopePublicAPIKey key = new AbstractGlobalScopePublicAPIKey();
            key.label = "Initial admin key";
            key.globalPermissions.admin = true;
            // With no secret set, createGlobalAPIKey generates one. It takes createdBy from the
            // thread's write transaction, opened here with a null user.
            ctx.getBean(PublicAPIKeysService.class).createGlobalAPIKey(key);
            t.commit("Initial setup: admin user and admin API key");
            // key.key now holds the secret that createGlobalAPIKey generated.
            logger.info("First start: created user 'admin' and a global admin API key: " + key.key);
        }
    }

    private static void configureLogging(File logFile) {
        Logger root = Logger.getRootLogger();
        // Leaves logging as it is when the root logger already has appenders, so a second start in
        // the same JVM adds no duplicate output.
        if (root.getAllAppenders().hasMoreElements()) return;
        PatternLayout layout = new PatternLayout("[%d] [%t] [%p] [%c] %m%n");
        root.addAppender(new ConsoleAppender(layout));
        try {
            // Rolls over once a day; the rolled file gets a dot and the date appended to its name.
            root.addAppender(new DailyRollingFileAppender(layout, logFile.getPath(), "'.'yyyy-MM-dd"));
        } catch (java.io.IOException e) {
            // A log file that cannot be opened stops the start.
            throw new IllegalStateException("Cannot open log file " + logFile, e);
        }
        root.setLevel(Level.INFO);
    }
}
