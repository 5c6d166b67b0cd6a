/*
 * Builds a Mail from the step's settings and hands it to the email service for the given channel,
 * as the run's user. The run's variables are copied before scenarioName is added, so the run's own
 * variable object stays unchanged. Nothing is retried or awaited here: whatever send throws fails
 * the step.
 */
package com.daltetra.dip.scheduler.steps;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

import com.daltetra.dip.integrations.mail.Mail;
import com.daltetra.dip.scheduler.reports.ReportItem;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.scheduler.scenarios.ScenarioRun;
import com.daltetra.dip.server.notifications.emails.IEmailService;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;
import com.google.gson.JsonObject;

/**
 * Scenario step that sends a message through a messaging channel, as the run's user; {@code ${var}}
 * in its subject and body is replaced by the run's and the project's variables, and
 * {@code ${scenarioName}} by the scenario's name.
 */
public class SendMessageStepRunner implements StepRunner {
    public static class SendMessageStepParams implements StepParams {
        public String channelId;
        /**
         * Recipients, copied into the mail when not null; an empty list is left out of the log
         * line.
         */
        public List<String> to = new ArrayList<>();
        public String subject;
        public String body;
        public boolean plainText = true;
    }

    public static final StepMeta META = new StepMeta() {
        @Override
        public String getType() {
            return "send_message";
        }

        @Override
        public Class<? extends StepParams> paramsClass() {
            return SendMessageStepParams.class;
        }

        @Override
        public StepRunner buildRunner(Scenario scenario, Step step) {
            return new SendMessageStepRunner(step.getParamsAs(SendMessageStepParams.class));
        }
    };

    @Autowired private IEmailService emailService;
    @Autowired private VariablesService variablesService;

    private final SendMessageStepParams params;

    public SendMessageStepRunner(SendMessageStepParams params) {
        this.params = params;
    }

    @Override
    public void run(StepRun stepRun, ReportItem.StepDone reportItem) throws Exception {
        ScenarioRun run = stepRun.getScenarioRun();
        // The channel is the only setting that must be given; a blank one fails before the mail is
        // built.
        if (StringUtils.isBlank(params.channelId)) throw new IllegalArgumentException("No messaging channel to send through");
        // deepCopy keeps the added scenarioName out of the run's own variables, which the later
        // steps of the run also read.
        JsonObject runVars = run.getVariables().deepCopy();
        runVars.addProperty("scenarioName", run.scenarioName);
        // Holds the project's variables and the copied run variables, with scenarioName, for
        // expanding subject and body.
        VariablesContext vc = new VariablesContext(List.of(variablesService.getForProject(run.projectKey).getAllVariablesTyped(), runVars));
        Mail mail = new Mail();
        if (params.to != null) mail.to.addAll(params.to);
        // A blank subject becomes "Scenario ${scenarioName}", which for a scenario named Daily
        // refresh expands to "Scenario Daily refresh".
        mail.subject = vc.expandAllowUnresolved(StringUtils.defaultIfBlank(params.subject, "Scenario ${scenarioName}"));
        // A null body is turned into an empty string before expansion.
        mail.body = vc.expandAllowUnresolved(StringUtils.defaultString(params.body));
        mail.plainText = params.plainText;
        emailService.send(run.getRunAsUser(), params.channelId, mail, null);
        reportItem.details.addProperty("channelId", params.channelId);
        // The log records the expanded subject and the recipients, never the body.
        stepRun.log("Sent \"" + mail.subject + "\" through channel " + params.channelId + (mail.to.isEmpty() ? "" : " to " + String.join(", ", mail.to)));
    }
}
