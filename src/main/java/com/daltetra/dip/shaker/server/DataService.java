package com.daltetra.dip.shaker.server;

import org.springframework.stereotype.Service;

/**
 * The data side of dataset exploration. The meanings of a sample are computed by
 * {@link RefreshTableService}; nothing else of exploration is served yet.
 */
@Service
public class DataService {
}
