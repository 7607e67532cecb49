// Stand-in for the DJI Mobile SDK: aircraft models the app tells apart; the simulated aircraft is one of them
// (system property dji.sim.model, see Aircraft).
package dji.common.product;

public enum Model {
    MAVIC_2_PRO("Mavic 2 Pro"), MAVIC_2_ZOOM("Mavic 2 Zoom"), MAVIC_AIR_2("Mavic Air 2"), DJI_AIR_2S("Air 2S"),
    MAVIC_MINI("Mavic Mini"), DJI_MINI_SE("Mini SE"), DJI_MINI_2("Mini 2"), MATRICE_300_RTK("Matrice 300 RTK"),
    MATRICE_350_RTK("Matrice 350 RTK"), Phantom_3_SE("Phantom 3 SE"), PHANTOM_3_ADVANCED("Phantom 3 Advanced"),
    PHANTOM_3_PROFESSIONAL("Phantom 3 Professional"), PHANTOM_3_STANDARD("Phantom 3 Standard");

    private final String displayName;

    Model(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
