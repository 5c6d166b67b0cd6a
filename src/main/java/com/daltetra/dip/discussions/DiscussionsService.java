package com.daltetra.dip.discussions;

import org.springframework.stereotype.Service;

/**
 * The discussions held on objects. The projects API holds a reference to it; its members come with
 * the discussions API.
 */
@Service
public class DiscussionsService {
}
