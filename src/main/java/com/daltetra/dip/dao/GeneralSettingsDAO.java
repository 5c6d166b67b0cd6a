/*
 * Maps the single instance-wide settings file to a tree of plain objects, each section a nested
 * class whose field initializers are its defaults. getUnsafe reads it in the thread's transaction
 * and falls back to a fresh default object when the file is missing or reads as null.
 * getUnsafeAutoTXN does the same for callers without a transaction. To change settings, read and
 * save them within one write transaction, since save writes the whole object back over the file.
 */
package com.daltetra.dip.dao;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

import com.daltetra.dip.cluster.SparkSettings;
import com.daltetra.dip.code.DSSInternalCodeEnvsService;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.eventserver.dssmodel.EventServerSettings;
import com.daltetra.dip.security.SSOSettings;
import com.daltetra.dip.security.azure.AzureADSettings;
import com.daltetra.dip.security.ldap.LdapSettings;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.google.gson.JsonObject;

/**
 * The instance-wide settings, stored in {@code config/general-settings.json}.
 */
@Service
public class GeneralSettingsDAO {
    /**
     * Relative to the transaction's root; reads and writes both use this name.
     */
    static final String FILE = "general-settings.json";

    /**
     * Used only to get a transaction when the caller has none.
     */
    private final TransactionService transactionService;

    public GeneralSettingsDAO(TransactionService transactionService) {
        this.transactionService = transactionService;
    }

    /**
     * Sections start as default objects, so a settings object built here has no null section.
     */
    public static class GeneralSettings {
        /** The URL at which users reach this instance, for links in messages. */
        public String studioExternalUrl;
        public GenerativeAISettings generativeAISettings = new GenerativeAISettings();
        public EventServerSettings eventServerSettings = new EventServerSettings();
        /** The WebHDFS address of the Hadoop cluster, such as {@code http://namenode:9870}; none when unset. */
        public String hadoopWebHDFSUrl;
        /** Where metric values are sent after each computation: a Graphite server ("host:port"), none when unset. */
        public String graphiteServerUrl;
        public String graphiteMetricPrefix;
        /** How often the instance's own metrics are sent to that Graphite server. */
        public int graphiteReportingIntervalSeconds = 60;
        /** The WebHDFS address of the Hadoop cluster; fails when none is set up. */
        public String getMandatoryWebHDFSUrl() {
            // Blank counts as unset: a null, empty or whitespace-only address all fail here.
            if (StringUtils.isBlank(hadoopWebHDFSUrl)) throw new IllegalStateException("No Hadoop cluster is set up (general setting hadoopWebHDFSUrl)");
            return hadoopWebHDFSUrl;
        }

        /** The HTTP address of the Hive metastore (e.g. http://host:port) datasets are synchronized with; none when unset. */
        public String hiveMetastoreUrl;

        /** The HTTP address of the plugin store plugins are installed from (e.g. http://host:port); none when unset. */
        public String pluginStoreUrl;

        /** Whether dashboards, flows and wikis may be exported as files (PDF or image). */
        public boolean graphicsExportsEnabled;
        /** The command that renders an export (arguments: content file, output file, file type, width, height). */
        public String graphicsExportsRendererCommand;
        /** The HTTP address of the Jupyter server that runs notebook kernels (e.g. http://localhost:PORT); none when unset. */
        public String jupyterServerUrl;
        /** The address the instance sends its mail from, when a channel sets none. */
        public String studioMailAddress;
        /** The command that starts the ML kernel (one process per training or computation); by default the kernel of the install directory. */
        public String mlKernelCommand;
        /** The Spark configurations work may run with. */
        public SparkSettings sparkSettings = new SparkSettings();
        public SecuritySettings security = new SecuritySettings();
        public NotificationsSettings notifications = new NotificationsSettings();
        public ContainerSettings containerSettings = new ContainerSettings();
        public GovernIntegrationSettings governIntegrationSettings = new GovernIntegrationSettings();
        public DeployerClientSettings deployerClientSettings = new DeployerClientSettings();
        /** The categories of global tags, which objects carry as "category:tag". */
        public List<GlobalTagCategory> globalTagsCategories = new ArrayList<>();
        public SSOSettings ssoSettings = new SSOSettings();
        public LdapSettings ldapSettings = new LdapSettings();
        public AzureADSettings azureADSettings = new AzureADSettings();
        public DeployerServerSettings apiDeployerServerSettings = new DeployerServerSettings();
        public DeployerServerSettings projectDeployerServerSettings = new DeployerServerSettings();
        /** The settings of API deployments onto fully managed Kubernetes infras; none when unset. */
        public JsonObject daltetraCloudK8SApiDeploymentSettings;
        public FeatureSettings hiveSettings = new FeatureSettings();
        public FeatureSettings impalaSettings = new FeatureSettings();
        public FeatureSettings daltetraStoriesSettings = new FeatureSettings();
        /** The custom-fields and custom-policy-hooks components of plugins, in the order they apply. */
        public List<String> customFieldsPluginComponentOrder = new ArrayList<>();
        public List<String> customPolicyHooksPluginComponentOrder = new ArrayList<>();
        public ProjectVisibilitySettings projectVisibility = new ProjectVisibilitySettings();
    }

    /** The deployer of this node: the stages its infras belong to. */
    public static class DeployerServerSettings {
        /**
         * Each settings object gets its own modifiable list of three stages, each with only an id
         * set and no description.
         */
        public List<DeployerStage> stages = new ArrayList<>(List.of(new DeployerStage("Development"), new DeployerStage("Test"),
                new DeployerStage("Production")));
    }

    public static class DeployerStage {
        public String id;
        public String desc;

        /**
         * desc stays null.
         */
        public DeployerStage(String id) {
            this.id = id;
        }
    }

    /** A feature of the instance an admin turns on. */
    public static class FeatureSettings {
        /**
         * Off unless set.
         */
        public boolean enabled;
    }

    /** Another node of the platform this one works with. */
    public static class NodeRef {
        public boolean enabled;
        /** Its HTTP address (e.g. http://host:port). */
        public String nodeExternalUrl;
    }

    /** Where this node's deployers are: none, in this program, or on another node reached over HTTP. */
    public enum DeployerMode { DISABLED, LOCAL, REMOTE }

    /** The deployer this node publishes to, as its clients need it. */
    public static class DeployerRef {
        /**
         * Filled by DeployerClientSettings.getRef with its mode, address and key.
         */
        public DeployerMode mode;
        public String nodeUrl;
        public String apiKey;
    }

    /** The deployer (API and project) this node publishes to. */
    public static class DeployerClientSettings {
        /**
         * LOCAL unless set, so a fresh settings object publishes within this program.
         */
        public DeployerMode mode = DeployerMode.LOCAL;
        /** With REMOTE: the deployer node's HTTP address (e.g. http://host:port) and the API key calls to it carry. */
        public String nodeUrl;
        public String apiKey;

        /** Fails if a remote deployer is set without its address. */
        public void check() {
            // Example: REMOTE with nodeUrl " " fails; LOCAL or DISABLED pass whatever nodeUrl
            // holds.
            if (mode == DeployerMode.REMOTE && (nodeUrl == null || nodeUrl.isBlank())) {
                throw new IllegalArgumentException("The deployer is remote but its URL is not set");
            }
        }

        /**
         * A new object holding the current values; later changes to these settings do not reach
         * it.
         */
        public DeployerRef getRef() {
            DeployerRef ref = new DeployerRef();
            ref.mode = mode;
            ref.nodeUrl = nodeUrl;
            ref.apiKey = apiKey;
            return ref;
        }
    }

    /** The Govern node this node sends its projects and deployer items to. */
    public static class GovernIntegrationSettings {
        public boolean enabled;
        /** The Govern node's HTTP address (e.g. http://host:port). */
        public String nodeExternalUrl;
        /** The API key calls to the Govern node carry. */
        public String apiKey;

        /**
         * Copies only enabled and the address; the API key is not put in the ref.
         */
        public NodeRef getRef() {
            NodeRef ref = new NodeRef();
            ref.enabled = enabled;
            ref.nodeExternalUrl = nodeExternalUrl;
            return ref;
        }
    }

    /** A tag defined for the whole instance, in a category. */
    public static class GlobalTag {
        public String name;
        /** A "#rrggbb" color. */
        public String color;
    }

    /** A category of global tags and the types of objects they apply to (compared by identity). */
    public static class GlobalTagCategory {
        public String name;
        public List<GlobalTag> globalTags = new ArrayList<>();
        public List<ITaggingService.TaggableType> appliesTo = new ArrayList<>();
    }

    /** How the instance builds images and runs containers. */
    public static class ContainerSettings {
        /** The docker command, with leading arguments if any (a stand-in: {@code python3 stubs/docker_stub.py --state DIR}). */
        public String dockerCommand = "docker";
        /** The kubectl command, with leading arguments if any (a stand-in: {@code python3 stubs/kubectl_stub.py --state DIR}). */
        public String kubectlCommand = "kubectl";
        /**
         * Empty by default: no execution config exists until one is added.
         */
        public List<ContainerExecRuntimeConfig> executionConfigs = new ArrayList<>();
        /** The config that code studios run in when their template names none. */
        public String defaultExecutionConfig;
        /** The image base images are built from. */
        public String baseImageFrom = "almalinux:9";
    }

    /**
     * Encryption of secrets is on unless turned off.
     */
    public static class SecuritySettings {
        /** Secrets in stored settings (such as those of messaging channels) are kept encrypted. */
        public boolean secureSecretKeys = true;
    }

    public static class NotificationsSettings {
        /** The messaging channel that notification emails go through; none when unset. */
        public String emailChannelId;
    }

    /** Reads the settings in the thread's transaction, without permission check. */
    public GeneralSettings getUnsafe() {
        Transaction t = TransactionContext.retrieve();
        // A missing file gives defaults without a read; an existing file that reads as null gives
        // defaults too.
        GeneralSettings gs = t.exists(FILE) ? t.readObjectUnsafe(FILE, GeneralSettings.class) : null;
        return gs == null ? new GeneralSettings() : gs;
    }

    public GeneralSettings getUnsafeAutoTXN() {
        // Uses the thread's transaction if there is one, else a read begun here; the try closes it
        // before returning.
        try (Transaction t = transactionService.retrieveOrBeginRead()) {
            return getUnsafe();
        }
    }

    /** Reads the settings in the thread's transaction (a write one to then save them). */
    public GeneralSettings read() {
        // Same as getUnsafe; the name marks the read that comes before a save.
        return getUnsafe();
    }

    public void save(GeneralSettings gs) {
        // Writes the whole object over the file in the thread's write transaction, so every field
        // replaces the stored one, defaults included.
        TransactionContext.retrieveWrite().writeObject(FILE, gs);
    }

    /** How the instance reaches LLMs. */
    /** Whether the inputs and outputs of agent tool invocations go to the audit trail. */
    public static class AgentsToolsSettings {
        /**
         * Both off unless set.
         */
        public boolean auditToolsInputs;
        public boolean auditToolsOutputs;
    }

    public static class GenerativeAISettings {
        /** Base URL of the OpenAI-compatible provider that "openai:" LLM ids name, with its version path (e.g. http://host:port/v1). */
        public String openAICompatibleBaseURL;
        /** The LLM id ("openai:<model>") that writes AI explanations of projects and flows; none turns them off. */
        public String aiExplanationsLLMId;
        /** The code env new knowledge banks are pinned to; none: the internal RAG code env. */
        public String defaultRetrievableKnowledgeCodeEnv;
        public AgentsToolsSettings agentsToolsSettings = new AgentsToolsSettings();
        /** The cost limits of LLM queries; each query counts against every quota that covers its connection. */
        public List<LLMCostLimitingQuota> costLimitingQuotas = new ArrayList<>();

        public String getDefaultRetrievableKnowledgeCodeEnv() {
            // A blank value (null, empty or spaces only) falls back to the name of the internal
            // RAG code env.
            return StringUtils.isNotBlank(defaultRetrievableKnowledgeCodeEnv) ? defaultRetrievableKnowledgeCodeEnv
                    : DSSInternalCodeEnvsService.getCodeEnvName(DSSInternalCodeEnvsService.DSSInternalCodeEnvType.RAG_CODE_ENV);
        }
    }


    /** A cost limit of LLM queries: the queries it covers are blocked once the cost of those it let through reaches the limit. */
    public static class LLMCostLimitingQuota {
        public String id;
        public String name;
        public double costLimit;
        /** The LLM connections it covers; all (and the provider of these settings) when none is named. */
        public List<String> connections = new ArrayList<>();
    }

    /** Kinds of processes that may be put in a cgroup. */
    public enum CGrouppableProcessType {
        LAMBDA_DEV_SERVER
    }

    /**
     * A setting each project may turn on or off, or leave to the instance: the instance turns it on
     * or off for all projects, or gives the value of the projects that leave it (INHERIT).
     */
    public enum InheritableEnabledSetting {
        ALL_ENABLED, ALL_DISABLED, ENABLED_BY_DEFAULT, DISABLED_BY_DEFAULT;

        /** The project's own value. */
        public enum LocalValue {
            ENABLED, DISABLED, INHERIT
        }
    }

    /** Whether projects are shown to users who are not their members (limited visibility). */
    public static class ProjectVisibilitySettings {
        /**
         * With DISABLED_BY_DEFAULT, a project gets limited visibility only if it turns it on
         * itself.
         */
        public InheritableEnabledSetting visibilityMode = InheritableEnabledSetting.DISABLED_BY_DEFAULT;
    }
}
