package com.rentavik.lib.component.networkcomponent.rentavik;

import java.io.File;
import java.io.FileFilter;

/**
 * FileFilter implementation accepting files whose names do not start with an underscore
 * (files still being downloaded).
 */
final class CacheFileFilter implements FileFilter {

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean accept(File pathname) {
        // Names starting with "_" are downloads in progress; rejecting them keeps them out of
        // eviction.
        return !pathname.getName().startsWith("_");
    }
};
