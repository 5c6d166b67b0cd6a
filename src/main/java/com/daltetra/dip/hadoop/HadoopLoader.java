/*
 * Reads the general settings on every call and caches nothing here; a blank or missing URL means
 * no cluster.
 */
package com.daltetra.dip.hadoop;

import org.apache.commons.lang.StringUtils;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.server.SpringUtils;

/**
 * Whether the instance has a Hadoop cluster: one is set up when the general setting
 * {@code hadoopWebHDFSUrl} points at its WebHDFS interface.
 */
public class HadoopLoader {
    public static boolean hadoopEnabled() {
        return StringUtils.isNotBlank(SpringUtils.getBean(GeneralSettingsDAO.class).getUnsafeAutoTXN().hadoopWebHDFSUrl);
    }
}
