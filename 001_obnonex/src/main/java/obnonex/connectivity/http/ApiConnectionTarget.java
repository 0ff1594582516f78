/*
 * Holds a named, non-empty list of destination base strings and one currently selected
 * destination. The selection starts as the first entry and can be switched by index. The volatile
 * field lets a switch made on one thread be seen by readers on other threads.
 */
package obnonex.connectivity.http;

import java.util.List;

public final class ApiConnectionTarget {
    private final String name;
    private final List<String> allDestinations;
    /**
     * UrlFactory reads this on every getUrl call, so changing it redirects later requests without
     * rebuilding any factory.
     */
    private volatile String currentDestination;

    public ApiConnectionTarget(String name, List<String> allDestinations) {
        if (allDestinations.isEmpty()) {
            throw new IllegalArgumentException("The list of destinations could not be empty");
        }
        this.name = name;
        this.allDestinations = allDestinations;
        this.currentDestination = this.allDestinations.get(0);
    }

    public String getName() {
        return name;
    }

    public String getCurrentDestination() {
        return currentDestination;
    }

    public int getDestinationCount() {
        return allDestinations.size();
    }

    public void setCurrentDestination(int index) {
        // Valid indices run from 0 to count minus one; with three destinations, index 3 is
        // rejected and the message reports the range [0, 2].
        if (index < 0 || index >= getDestinationCount()) {
            throw new IllegalArgumentException("Destination index " + index
                    + " is outside of the allowed range [0, " + (getDestinationCount() - 1) + "]");
        }
        this.currentDestination = allDestinations.get(index);
    }

}
