/*
 * Exercises the messaging-channels public API end to end, checking delivery against a local SMTP
 * sink process and an in-process HTTP webhook. start() boots the backend, creates two users with
 * WRITE_CONF on project MAILS, launches the Python smtp_sink script (which saves each received
 * mail as an .eml file in a temp directory), and registers the SMTP channel "ops-mail" on the port
 * that script reports. send() hand-builds the multipart request used by the send action. The tests
 * share "ops-mail": the first test deletes it and then recreates it under the same id, and rules()
 * replaces its permissions.
 */
package com.daltetra.dip.server.api.integrations;

import static com.daltetra.dip.BackendHarness.adminKey;
import static com.daltetra.dip.BackendHarness.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.daltetra.dip.BackendHarness;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

class PublicAPIIntegrationChannelsControllerTest {
    /**
     * Base path of the channels API; channel ids and sub-paths such as "settings" or "permissions"
     * are appended to it.
     */
    static final String C = "/publicapi/messaging-channels/";
    /**
     * Set once in start() and read by every test; smtpPort is kept as the text printed by the sink
     * so it can be spliced into JSON bodies.
     */
    static String mailerKey, outsiderKey, smtpPort;
    static Path mailDir;
    static Process sink;

    @BeforeAll
    static void start() throws Exception {
        BackendHarness.start();
        mailerKey = BackendHarness.createUserWithKey("mailer");
        outsiderKey = BackendHarness.createUserWithKey("mail-outsider");
        SerializedProject p = new SerializedProject();
        p.projectKey = p.name = "MAILS";
        p.permissions.add(BackendHarness.item("mailer", ProjectLevelPrivilegeType.WRITE_CONF));
        p.permissions.add(BackendHarness.item("mail-outsider", ProjectLevelPrivilegeType.WRITE_CONF));
        BackendHarness.createProject(p);
        mailDir = Files.createTempDirectory("smtp-sink");
        // Port 0 is passed, so the real port must be read back from the script's output; stderr is
        // inherited so sink errors show in the test log.
        sink = new ProcessBuilder("python3", new File("../stubs/smtp_sink.py").getAbsolutePath(), "--port", "0", "--dir", mailDir.toString(),
                "--user", "bot", "--password", "s3cret").redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // readLine blocks until the sink prints its first line, so setup waits for it to be
        // listening; the port is the second space-separated token of that line.
        smtpPort = new BufferedReader(new InputStreamReader(sink.getInputStream(), StandardCharsets.UTF_8)).readLine().split(" ")[1];
        // The port is concatenated without quotes, so it reaches the server as a JSON number; the
        // type is given in upper case here and in lower case in later requests.
        ok(call("POST", C, adminKey(), "{\"id\":\"ops-mail\",\"type\":\"SMTP\",\"configuration\":{\"host\":\"localhost\",\"port\":" + smtpPort
                + ",\"login\":\"bot\",\"password\":\"s3cret\",\"sender\":\"dip@example.com\"}}"));
    }

    @AfterAll
    static void stop() {
        // sink is still null if start() failed before the process was launched.
        if (sink != null) sink.destroy();
    }

    /**
     * Fails with the response body as the message unless the status is 200, and returns the
     * response so calls can be chained.
     */
    static BackendHarness.Response ok(BackendHarness.Response r) {
        assertEquals(200, r.status(), r.body());
        return r;
    }

    /**
     * Builds a multipart/form-data body with a JSON "message" part and, only when fileName is
     * non-null, one "attachments" part typed text/csv; the key is sent as the Basic auth user with
     * an empty password, and projectKey=MAILS is always added.
     */
    static HttpResponse<String> send(String channelId, String key, String message, String fileName, String content) throws Exception {
        // nanoTime makes it unlikely that the boundary text also appears inside the message or
        // attachment.
        String boundary = "----channels-" + System.nanoTime();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"message\"\r\nContent-Type: application/json\r\n\r\n" + message + "\r\n")
                .getBytes(StandardCharsets.UTF_8));
        if (fileName != null) {
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"attachments\"; filename=\"" + fileName
                    + "\"\r\nContent-Type: text/csv\r\n\r\n" + content + "\r\n").getBytes(StandardCharsets.UTF_8));
        }
        // The closing delimiter, with its trailing "--", marks the end of the multipart body after
        // all parts.
        body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        HttpRequest r = HttpRequest.newBuilder(URI.create(BackendHarness.baseUrl() + C + channelId + "/actions/send?projectKey=MAILS"))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString((key + ":").getBytes(StandardCharsets.UTF_8)))
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build();
        return HttpClient.newHttpClient().send(r, HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void mailChannelSettingsPermissionsSendAndDelete() throws Exception {
        // mailer is not the admin, yet can read the channel head; the family "mail" is reported
        // for a channel created with type SMTP.
        JsonObject head = ok(call("GET", C + "ops-mail", mailerKey, null)).json();
        assertEquals("mail", head.get("family").getAsString());
        assertEquals("dip@example.com", head.get("sender").getAsString());
        assertTrue(ok(call("GET", C + "?channelFamily=mail&channelType=smtp", mailerKey, null)).body().contains("\"ops-mail\""));

        // The settings the admin reads back hold the password in a form prefixed "e:AES:" rather
        // than the literal; the whole string is PUT back with only the sender replaced, so that
        // stored password value goes back unchanged.
        String settings = ok(call("GET", C + "ops-mail/settings", adminKey(), null)).body();
        assertFalse(settings.contains("s3cret"), settings);
        assertTrue(settings.contains("\"password\":\"e:AES:"), settings);
        ok(call("PUT", C + "ops-mail/settings", adminKey(), settings.replace("\"sender\":\"dip@example.com\"", "\"sender\":\"reports@example.com\"")));

        // The empty permission entry is dropped, as the GET that follows shows only the mailer
        // entry.
        ok(call("PUT", C + "ops-mail/permissions", adminKey(), "[{\"user\":\"mailer\"},{}]"));
        assertEquals("[{\"user\":\"mailer\"}]", ok(call("GET", C + "ops-mail/permissions", adminKey(), null)).body());

        HttpResponse<String> r = send("ops-mail", mailerKey, "{\"to\":[\"ops@example.com\"],\"subject\":\"Weekly report\",\"body\":\"See attached\",\"plainText\":true}",
                "report.csv", "region,total\nnorth,42\n");
        assertEquals(200, r.statusCode(), r.body());
        // Exactly one .eml is expected; this holds because the only other send to this channel, in
        // rules(), must be refused with 403.
        File[] mails = mailDir.toFile().listFiles((d, n) -> n.endsWith(".eml"));
        assertEquals(1, mails.length);
        String mail = Files.readString(mails[0].toPath());
        assertTrue(mail.contains("X-Envelope-From: reports@example.com") && mail.contains("X-Envelope-To: ops@example.com"), mail);
        assertTrue(mail.contains("Subject: Weekly report") && mail.contains("filename=report.csv") && mail.contains("north,42"), mail);

        ok(call("DELETE", C + "ops-mail", adminKey(), null));
        assertEquals(404, call("GET", C + "ops-mail", adminKey(), null).status());
        // Recreates "ops-mail" without credentials, so the id still exists for rules() if that
        // test runs afterwards.
        ok(call("POST", C, adminKey(), "{\"id\":\"ops-mail\",\"type\":\"smtp\",\"configuration\":{\"host\":\"localhost\",\"port\":" + smtpPort + "}}"));
    }

    @Test
    void slackChannelPostsToItsWebhook() throws Exception {
        // Carries request bodies from the server's handler thread to the test thread; poll below
        // waits up to 10 seconds.
        LinkedBlockingQueue<String> received = new LinkedBlockingQueue<>();
        HttpServer hook = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        hook.createContext("/hook", ex -> {
            received.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 sends the 200 status with no response body.
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        hook.start();
        try {
            // No id is given, so the server generates one, which must be 8 characters long.
            JsonObject head = ok(call("POST", C, adminKey(), "{\"type\":\"slack\",\"configuration\":{\"webhookUrl\":\"http://localhost:"
                    + hook.getAddress().getPort() + "/hook\"}}")).json();
            assertEquals(8, head.get("id").getAsString().length());
            HttpResponse<String> r = send(head.get("id").getAsString(), adminKey(), "{\"to\":[\"#ops\"],\"subject\":\"Build done\",\"body\":\"All green\"}", null, null);
            assertEquals(200, r.statusCode(), r.body());
            JsonObject posted = JsonParser.parseString(received.poll(10, TimeUnit.SECONDS)).getAsJsonObject();
            // The subject is wrapped in asterisks and joined to the body by a newline in the
            // posted "text" field.
            assertEquals("*Build done*\nAll green", posted.get("text").getAsString());
        } finally {
            // Stopped in finally so the listening port is released even when an assertion fails.
            hook.stop(0);
        }
    }

    @Test
    void rules() throws Exception {
        // WRITE_CONF on the project is not enough to create a channel; an unknown type is rejected
        // both at creation and as a list filter.
        assertEquals(403, call("POST", C, mailerKey, "{\"id\":\"mine\",\"type\":\"smtp\",\"configuration\":{\"host\":\"localhost\"}}").status());
        assertEquals(400, call("POST", C, adminKey(), "{\"id\":\"odd\",\"type\":\"pigeon\",\"configuration\":{}}").status());
        assertEquals(400, call("GET", C + "?channelType=pigeon", mailerKey, null).status());
        // Only the group mail-senders is granted access, so outsider gets 403 on send despite its
        // project WRITE_CONF.
        ok(call("PUT", C + "ops-mail/permissions", adminKey(), "[{\"group\":\"mail-senders\"}]"));
        HttpResponse<String> r = send("ops-mail", outsiderKey, "{\"to\":[\"ops@example.com\"],\"subject\":\"Hi\"}", null, null);
        assertEquals(403, r.statusCode(), r.body());
    }
}
