// Stand-in for NASA WorldWind Android (3D globe renderer): keeps what the app gives it, draws nothing.
package gov.nasa.worldwind.globe;

import java.util.ArrayList;
import java.util.List;

public class ElevationModel {
    private final List<ElevationCoverage> coverages = new ArrayList<>();

    public boolean addCoverage(ElevationCoverage coverage) {
        return coverages.add(coverage);
    }

    public void clearCoverages() {
        coverages.clear();
    }

    public int count() {
        return coverages.size();
    }

    public ElevationCoverage getCoverage(int index) {
        return coverages.get(index);
    }
}
