/*
 * Orders aquariums by name with String.compareTo, so the ordering is case-sensitive.
 */
package de.ralteto.proscan;

import java.util.Comparator;

class AquariumComparator implements Comparator<History.Aquarium> {
    @Override
    public int compare(History.Aquarium aquarium1, History.Aquarium aquarium2) {
        return aquarium1.getName().compareTo(aquarium2.getName());
    }
}
