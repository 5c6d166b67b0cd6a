/*
 * Builds a HiveMetastoreSynchronizer from the hiveMetastoreUrl general setting, reading it anew on
 * each call and failing before any connection when it is blank or whitespace only.
 */
package com.daltetra.dip.hive;

import org.apache.commons.lang.StringUtils;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.ErrorContext;

public class HiveMetastoreSynchronizerFactory {
    /** A synchronizer with the metastore of the general settings, for the caller. */
    public static HiveMetastoreSynchronizer getSynchronizer(AuthCtx authCtx) {
        String url = SpringUtils.getBean(GeneralSettingsDAO.class).getUnsafeAutoTXN().hiveMetastoreUrl;
        if (StringUtils.isBlank(url)) throw ErrorContext.iae("No Hive metastore is set: set hiveMetastoreUrl in the general settings");
        return new HiveMetastoreSynchronizer(authCtx, url);
    }
}
