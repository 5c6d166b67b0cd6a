/*
 * Declares one operation that starts generating a package for a project's lambda service into a
 * destination directory and returns a future of info messages.
 */
package com.daltetra.dip.lambda.mgmt;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.lambda.model.studioconfig.LambdaService;

import java.io.File;
import java.util.List;

public interface IPackagesMgmtService {

    /**
     * The result arrives through the returned future. Setup problems can still surface as the
     * declared exception before any future exists.
     */
    FutureResponse<InfoMessage.InfoMessages> startGeneratingPackage(File destdir, String projectKey,
                                                                    LambdaService service, List<SerializedProject.PermissionItem> permissions,
                                                                    AuthCtx authCtx, boolean forDev) throws Exception;

}
