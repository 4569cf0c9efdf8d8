package com.rentavik.lib.component.networkcomponent.rentavik;

import java.io.File;
import java.io.FileFilter;

/**
 * FileFilter implementation for filter files ending on .chunk.
 */
final class ChunkFileFilter implements FileFilter {

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean accept(File pathname) {
        // Matches leftover partial files by extension; removeChunks deletes every file it accepts.
        return pathname.getName().endsWith(ResourceLoader.CHUNK_EXT);
   }
}
