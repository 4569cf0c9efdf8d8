package com.rentavik.lib.component.networkcomponent.rentavik;

import java.io.File;
import java.util.Comparator;

/**
 * Orders files by ascending last-modified time, oldest first; equal timestamps compare as 0.
 */
final class FileAgeComparator implements Comparator<File> {

    @Override
    public int compare(final File object1, final File object2) {

        long lstm1 = object1.lastModified();
        long lstm2 = object2.lastModified();

        if (lstm1 > lstm2) {
            return 1;
        }

        if (lstm1 == lstm2) {
            return 0;
        }

        return -1;
    }

}
