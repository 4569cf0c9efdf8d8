/*
 * Orders files by last-modified time, oldest first, so sorting puts the least recently written
 * files at the front.
 */
package com.rentavik.lib.component.networkcomponent.rentavik;

import java.io.File;
import java.util.Comparator;

final class FileAgeComparator implements Comparator<File> {

    @Override
    public int compare(final File object1, final File object2) {

        // A missing file reports zero, so it sorts before every existing file.
        long lastModified1 = object1.lastModified();
        long lastModified2 = object2.lastModified();

        if (lastModified1 > lastModified2) {
            return 1;
        }

        if (lastModified1 == lastModified2) {
            return 0;
        }

        return -1;
    }

}
