package com.garvavio.rockygs;

import android.content.Context;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Test only: a PhotoMetricUser whose given privileges (PRIV_TYPE_* codes) are paid, for tests that reach code
 * behind a licence gate. Everything else is the app's stand-in (stubs/jni), which refuses every privilege.
 * A test puts it in CaptureApplication's place, e.g.
 * ReflectionHelpers.setStaticField(CaptureApplication.class, "mUser", new PaidUser(app, PRIV_TYPE_FACADE)).
 * (A Robolectric shadow of PhotoMetricUser would not do: it turns all its other natives into no-ops.)
 */
public class PaidUser extends PhotoMetricUser {
    private static final Date PAID_UNTIL = new Date(4102444800000L); // 2100-01-01, permanent

    private final List<Integer> paid;

    public PaidUser(Context context, Integer... types) {
        super(context);
        paid = Arrays.asList(types);
    }

    private Date priv(int type, Date refused) {
        return paid.contains(type) ? PAID_UNTIL : refused;
    }

    @Override public Date privFlight() { return priv(PRIV_TYPE_FLIGHT, super.privFlight()); }
    @Override public Date privCamera() { return priv(PRIV_TYPE_CAMERA, super.privCamera()); }
    @Override public Date privPos() { return priv(PRIV_TYPE_POS, super.privPos()); }
    @Override public Date privKml() { return priv(PRIV_TYPE_KML, super.privKml()); }
    @Override public Date privFacade() { return priv(PRIV_TYPE_FACADE, super.privFacade()); }
    @Override public Date privTerrain() { return priv(PRIV_TYPE_TERRAIN, super.privTerrain()); }
    @Override public Date privStrip() { return priv(PRIV_TYPE_STRIP, super.privStrip()); }
    @Override public Date privOrbit() { return priv(PRIV_TYPE_ORBIT, super.privOrbit()); }

    // The feature each gate sells, as ProjectManagerView's buyFeature codes name it.
    @Override public boolean canFly() { return paid.contains(PRIV_TYPE_FLIGHT); }
    @Override public boolean exportPos(boolean op_ok) { return paid.contains(PRIV_TYPE_POS); }
    @Override public boolean loadKml(boolean op_ok) { return paid.contains(PRIV_TYPE_KML); }
    @Override public boolean createFacadeMission(boolean op_ok) { return paid.contains(PRIV_TYPE_FACADE); }
    @Override public boolean createTerrainMission(boolean op_ok) { return paid.contains(PRIV_TYPE_TERRAIN); }
    @Override public boolean createStripMission(boolean op_ok) { return paid.contains(PRIV_TYPE_STRIP); }
    @Override public boolean createLidarMission(boolean op_ok) { return paid.contains(PRIV_TYPE_CAMERA); }
    @Override public boolean createOrbitMission(boolean op_ok) { return paid.contains(PRIV_TYPE_ORBIT); }
    @Override public boolean customizeCamera(boolean op_ok) { return paid.contains(PRIV_TYPE_CAMERA); }
    @Override public boolean createPanoMission(boolean op_ok) { return paid.contains(PRIV_TYPE_FLIGHT); }
}
