package com.daltetra.dip.server.services;

/**
 * Tags on the objects of the instance.
 */
public interface ITaggingService {
    /** The kinds of objects that can be tagged. */
    enum TaggableType {
        PROJECT
    }
}
