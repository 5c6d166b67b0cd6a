/*
 * Holds the settings of that target: which topics and routing keys it takes, the connection and
 * path it writes under, whether topic and routing key each add a folder level, the period of the
 * time partitions, and how often it flushes.
 */
package com.daltetra.dip.processors;

import java.util.ArrayList;
import java.util.List;

import com.daltetra.dip.filters.RoutingKeyFiltering;
import com.daltetra.dip.filters.TopicsFiltering;
import com.daltetra.dip.partitioning.TimeDimension;

/**
 * An event server target writing the events it takes as files under a path of a file-like connection:
 * {@code <path>[/<topic>][/<routing key>]/<time partition>/...}, flushed every {@code flushEveryS} seconds.
 */
public class ConnectionPathTargetProcessorSettings {
    public TopicsFiltering topicsFiltering = TopicsFiltering.ALL;
    public List<String> topics = new ArrayList<>();
    public RoutingKeyFiltering routingKeysFiltering = RoutingKeyFiltering.ALL;
    public List<String> routingKeys = new ArrayList<>();

    public String fileLikeConnectionName;
    public String fileLikePathWithinConnection;
    public boolean folderByTopic = true;
    public boolean folderByRoutingKey = true;
    public TimeDimension.Period partitioningPeriod = TimeDimension.Period.DAY;
    public int flushEveryS = 60;
}
