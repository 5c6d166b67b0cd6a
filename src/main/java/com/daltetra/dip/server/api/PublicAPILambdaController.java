/*
 * Serves the public REST API for a project's API services: listing them, creating one, reading and
 * replacing its settings, and managing its packages (list, summary, archive download, generation,
 * deletion, publishing). Each handler authenticates the request and checks a project privilege:
 * READ_CONF for reads and publishing, WRITE_CONF for changes. Creation and settings saves run in a
 * write transaction opened as the authenticated user and are committed with a message. Some reads
 * hold their read transaction open for the whole handler, while others close it after the
 * privilege check and then work on package files outside it. Results are written straight to the
 * servlet response as JSON, a message or a zip stream.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.lambda.mgmt.LambdaServicesCRUDService;
import com.daltetra.dip.lambda.mgmt.PackagesMgmtServiceImpl;
import com.daltetra.dip.lambda.mgmt.PackagesService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ZipUtils;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.daltetra.lambda.model.serverconfig.LambdaAuthMethod;
import com.daltetra.lambda.model.serverconfig.LambdaEndpointConfig;
import com.daltetra.lambda.model.serverconfig.LambdaServiceGenTag;
import com.daltetra.lambda.model.studioconfig.DSSLambdaEndpointConfig;
import com.daltetra.lambda.model.studioconfig.LambdaService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping("/publicapi/projects/{projectKey}/apiservices")
public class PublicAPILambdaController extends PublicAPIControllerBase {

    @Autowired private MetaAuthService authService;
    @Autowired private IPermissionsService permissionsService;
    @Autowired private LambdaServicesCRUDService crudService;
    @Autowired private PackagesMgmtServiceImpl packagesMgmtService;
    @Autowired private PackagesService packagesService;
    @Autowired private FutureService futureService;
    @Autowired protected TransactionService transactionService;
    @Autowired private PasswordEncryptionService passwordEncryptionService;
    @Autowired private VariablesService variablesService;
    @Autowired private ProjectsService projectsService;

    /**
     * Trimmed list entry for one service: identity, auth method and endpoint ids and types,
     * without the full settings.
     */
    static class ServiceHead {
        String id;
        String projectKey;
        String name;
        /**
         * Kept alongside authMethod and derived from it: true only when authMethod is PUBLIC.
         */
        @Deprecated
        boolean publicAccess;
        LambdaAuthMethod authMethod;

        List<EndpointHead> endpoints = new ArrayList<>();
    }

    /**
     * Per-endpoint summary nested inside ServiceHead.
     */
    static class EndpointHead {
        String id;
        LambdaEndpointConfig.EndpointType type;
    }

    /**
     * Package description sent to clients. createdOn is the tag's createdOn in the summary call
     * but the package's mtime in the list call, and releaseNotes is only filled by the summary
     * call.
     */
    static class Package {
        String id;
        long createdOn;
        @Nullable String releaseNotes;
    }

    @AuditedCall({"msgType", "api-services-list", "projectKey", "${projectKey}"})
    @RequestMapping(value="/", method=RequestMethod.GET)
    public void list(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey
    ) throws Exception {
        // The read transaction spans both the privilege check and the whole listing, so the
        // services are read within that single transaction.
        try(Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);

            List<LambdaService> services = crudService.list(projectKey);
            List<ServiceHead> res = new ArrayList<>(services.size());
            for(LambdaService service: services) {
                ServiceHead s = new ServiceHead();
                s.id = service.id;
                s.projectKey = service.projectKey;
                s.name = service.name;
                // Computed here rather than copied, so the deprecated flag follows the current
                // auth method, e.g. PUBLIC gives true and any other method gives false.
                s.publicAccess = service.authMethod == LambdaAuthMethod.PUBLIC;
                s.authMethod = service.authMethod;
                for(DSSLambdaEndpointConfig endpoint: service.endpoints) {
                    EndpointHead e = new EndpointHead();
                    e.id = endpoint.id;
                    e.type = endpoint.type;
                    s.endpoints.add(e);
                }
                res.add(s);
            }
            writeJSON(resp, res);
        }
    }

    @AuditedCall({"msgType", "api-services-create", "projectKey", "${projectKey}", "serviceId", "${serviceId}"})
    @RequestMapping(value="/{serviceId:.+}", method=RequestMethod.POST)
    public void create(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey,
            @PathVariable String serviceId
    ) throws Exception {
        // Auth and the WRITE_CONF check happen in a read transaction first, and the resulting
        // context is then used to open the write transaction as that user.
        AuthCtx authCtx;
        try(Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }

        try(RWTransaction rwt = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            crudService.create(projectKey, serviceId);
            // Without the commit the creation is not persisted when the write transaction closes.
            rwt.commit("Created API service " + serviceId);
        }
    }

    @AuditedCall({"msgType", "api-services-get", "projectKey", "${projectKey}", "serviceId", "${serviceId}"})
    @RequestMapping(value="/{serviceId}/settings", method=RequestMethod.GET)
    public void getServiceSettings(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey,
            @PathVariable String serviceId
    ) throws Exception {
        try(Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);

            LambdaService config = crudService.getOrNull(projectKey, serviceId);
            if(config == null) {
                throw new NotFoundException("Service " + serviceId + " not found");
            }
            // Keys are decrypted in the loaded config before it is serialised, so the response
            // carries them in decrypted form; skipped when there is no auth realm.
            if(config.authRealm != null) {
                config.authRealm.decryptKeysIfEncrypted(passwordEncryptionService);
            }
            writeJSON(resp, config);
        }
    }

    @AuditedCall({"msgType", "api-services-save", "projectKey", "${projectKey}", "serviceId", "${serviceId}"})
    @RequestMapping(value="/{serviceId}/settings", method=RequestMethod.PUT)
    public void saveServiceSettings(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey,
            @PathVariable String serviceId
    ) throws Exception {
        // The body is parsed before any authentication. Its projectKey and id are then overwritten
        // from the path, so the path, not the body, decides which service is saved.
        LambdaService config = getRequestBodyAs(req, LambdaService.class);
        config.projectKey = projectKey;
        config.id = serviceId;

        AuthCtx authCtx;
        try(Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }

        // The saved config replaces the stored one as sent. Fields missing from the body are not
        // merged from the existing settings here.
        try(RWTransaction rwt = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            crudService.save(config);
            rwt.commit("Updated API service config (serviceId=" + serviceId + ") from API");
        }
    }

    @AuditedCall({"msgType", "api-services-get-package-summary", "projectKey", "${projectKey}", "serviceId", "${serviceId}", "packageId", "${packageId}"})
    @RequestMapping(value="/{serviceId}/packages/{packageId}/summary", method=RequestMethod.GET)
    public void getPackageSummary(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey,
            @PathVariable String serviceId,
            @PathVariable String packageId
    ) throws Exception {
        // Only the privilege check runs inside the read transaction; the package directory and
        // archive are read after it closes.
        try(Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }
        File dir = packagesService.get(projectKey, serviceId, packageId);
        // The summary is read from the generated archive, so a package directory without
        // package.zip is reported as missing.
        File packageArchive = new File(dir, "package.zip");
        if(!packageArchive.exists()) {
            throw new FileNotFoundException("Package archive does not exist: "+packageArchive.getAbsolutePath());
        }

        // The summary needs tag.json inside the zip. A null result is turned into
        // FileNotFoundException so the caller sees a clear error rather than a
        // NullPointerException.
        LambdaServiceGenTag tagInfo = ZipUtils.readFileContentJSON(packageArchive, "tag.json", LambdaServiceGenTag.class);
        if (tagInfo == null) {
            throw new FileNotFoundException(String.format("Package '%s' doesn't contain required details", packageId));
        }
        Package packageSummary = new Package();
        packageSummary.id = packageId;
        packageSummary.createdOn = tagInfo.createdOn;
        packageSummary.releaseNotes = tagInfo.releaseNotes;

        writeJSON(resp, packageSummary);
    }

    @AuditedCall({"msgType", "api-services-get", "projectKey", "${projectKey}", "serviceId", "${serviceId}"})
    @RequestMapping(value="/{serviceId}/packages", method=RequestMethod.GET)
    public void getPackages(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey,
            @PathVariable String serviceId
    ) throws Exception {
        try(Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);

            // Unlike the summary call, this uses the stored package summaries and never opens the
            // archives, so releaseNotes stays null in each entry.
            List<LambdaService.LambdaServiceSummary.Package> packageSummaries = packagesService.listSummaries(projectKey, serviceId);
            List<Package> res = new ArrayList<>(packageSummaries.size());
            for(LambdaService.LambdaServiceSummary.Package summary: packageSummaries) {
                Package p = new Package();
                p.id = summary.id;
                // The file modification time stands in for the creation time in this listing.
                p.createdOn = summary.mtime;
                res.add(p);
            }
            writeJSON(resp, res);
        }
    }

    @AuditedCall({"msgType", "api-services-download", "projectKey", "${projectKey}", "serviceId", "${serviceId}", "packageId", "${packageId}"})
    @RequestMapping(value="/{serviceId}/packages/{packageId}/archive", method=RequestMethod.GET)
    public void downloadPackage(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey,
            @PathVariable String serviceId,
            @PathVariable String packageId
    ) throws Exception {
        try(Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);

            File dir = packagesService.get(projectKey, serviceId, packageId);
            File zip = new File(dir, "package.zip");
            if(!zip.exists()) {
                throw new FileNotFoundException("Package archive does not exist " + zip.getAbsolutePath());
            }

            // Length and type are set before any bytes are written, because headers cannot change
            // once the output stream starts committing the response. For example, service "svc"
            // and package "v1" download as "svc_v1.zip".
            resp.setHeader("Content-Length", ""+zip.length());
            resp.setContentType("application/zip");
            resp.setHeader("Content-Disposition", "attachment; filename=\""+serviceId+"_"+packageId+".zip\"");

            // Streams the archive in chunks instead of loading it into memory; the input stream is
            // closed on exit, while the servlet output stream is left to the container.
            try (FileInputStream fis = new FileInputStream(zip)) {
                IOUtils.copyLarge(fis, resp.getOutputStream());
            }
        }
    }

    @AuditedCall({"msgType", "api-services-package", "projectKey", "${projectKey}", "serviceId", "${serviceId}", "packageId", "${packageId}"})
    @RequestMapping(value="/{serviceId}/packages/{packageId:.+}", method=RequestMethod.POST)
    public void createPackage(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey,
            @PathVariable String serviceId,
            @PathVariable String packageId,
            @RequestParam(required=false) @Nullable String releaseNotes
    ) throws Exception {
        // Authentication happens before any transaction, and the privilege check then runs inside
        // the write transaction opened as this user.
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        FutureResponse<InfoMessage.InfoMessages> fr;
        try(RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            LambdaService service = crudService.getOrNull(projectKey, serviceId);
            if(service == null) {
                throw new NotFoundException("Service " + serviceId + " not found");
            }
            // The package directory is created before generation starts and is handed to the
            // generator as its output location.
            File pdir = packagesService.mkdir(projectKey, serviceId, packageId);
            // Blank or missing notes leave the service's existing releaseNotes unchanged.
            // Otherwise project variables are expanded, with unresolved ones allowed, and the
            // result is trimmed.
            if(StringUtils.isNotBlank(releaseNotes)) {
                VariablesContext context = variablesService.getForProject(projectKey);
                // The change is made on the loaded service object passed to the generator. No
                // commit is called here, so this handler does not save it to the stored settings.
                service.releaseNotes = context.expandAllowUnresolved(releaseNotes).trim();
            }
            SerializedProject project = projectsService.getMandatory(projectKey);
            // Only the generation is started inside the transaction. The future is awaited after
            // the transaction closes, so the write transaction is not held during the build.
            fr = packagesMgmtService.startGeneratingPackage(pdir, projectKey, service, project.permissions, t.getUser(), false);
        }
        // Blocks the request until generation finishes. The final response is assigned but its
        // messages are not inspected before the success message is written.
        fr = futureService.waitForFinalResponse(fr);
        writeMessage(resp, "Created package %s", packageId);
    }

    @AuditedCall({"msgType", "api-services-package-delete", "projectKey", "${projectKey}", "serviceId", "${serviceId}", "packageId", "${packageId}"})
    @RequestMapping(value="/{serviceId}/packages/{packageId:.+}", method=RequestMethod.DELETE)
    public void deletePackage(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey,
            @PathVariable String serviceId,
            @PathVariable String packageId
    ) throws Exception {
        // As in createPackage, authentication is done outside the transaction and the privilege
        // check inside the write transaction.
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        try(RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            packagesService.delete(projectKey, serviceId, packageId);
        } catch (FileNotFoundException fne) {
            throw new NotFoundException("Package does not exist: " + packageId);
        }
        writeMessage(resp, "Deleted package %s", packageId);
    }

    @AuditedCall({"msgType", "api-services-publish", "projectKey", "${projectKey}", "serviceId", "${serviceId}", "packageId", "${packageId}"})
    @RequestMapping(value="/{serviceId}/packages/{packageId}/publish", method=RequestMethod.POST)
    public void publishVersionToDeployer(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey,
            @PathVariable String serviceId,
            @PathVariable String packageId,
            @RequestParam(required=false) String publishedServiceId
    ) throws Exception {
        // Publishing needs only READ_CONF on the project. The read transaction is closed before
        // the publish call, which runs outside any transaction opened here.
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        try(Transaction t = transactionService.beginRead()) {
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }

        // When publishedServiceId is omitted it is passed on as null, and packagesService decides
        // the target service id.
        packagesService.publish_NT(authCtx, projectKey, serviceId, packageId, publishedServiceId);
    }

    /**
     * Static logger under the "dip.api.lambda" category.
     */
    static DKULogger logger = DKULogger.getLogger("dip.api.lambda");
}
