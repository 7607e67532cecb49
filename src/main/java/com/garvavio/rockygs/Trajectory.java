/*
 * Keeps a bounded, lock-guarded history of 3D positions and skips samples that stay within a small
 * jitter threshold of the last stored one. add filters each sample, appends it, evicts the oldest
 * entry once the cap is reached and passes each stored point to an optional callback. get returns
 * an array snapshot, and clear empties the list and resets the jitter reference.
 */
package com.garvavio.rockygs;

import java.util.LinkedList;
import java.util.concurrent.locks.ReentrantLock;

public class Trajectory {
    private LinkedList<Point3D> points = new LinkedList<Point3D>();
    private ReentrantLock lockPoints = new ReentrantLock();
    private final int MAX_TRACE_NUM;
    private static final double ONE_METER_OFFSET = 0.00000899322;//防抖精度
    private Point3D lastPoint;

    public interface CallbackWithPoint3D {
        void addPoint(Point3D p);
    }

    public Trajectory(int size) {
        MAX_TRACE_NUM = size;
    }

    public void add(double latitude, double longitude,double altitude, CallbackWithPoint3D callback) {
        // Samples rejected by AMapUtil.checkGpsCoordinate are dropped before any lock is taken.
        if (!AMapUtil.checkGpsCoordinate(latitude, longitude)) {
            return;
        }

        lockPoints.lock();
        if (lastPoint != null) {
            double lastLatitude = lastPoint.latitude;
            double lastLongitude = lastPoint.longitude;
            double lastAltitude = lastPoint.altitude;

            // The check compares against the last stored point, not the last sample, so slow drift
            // is recorded once it passes ONE_METER_OFFSET degrees in latitude or longitude, or 1
            // in altitude.
            if (Math.abs(lastLatitude - latitude) > ONE_METER_OFFSET ||
                    Math.abs(lastLongitude - longitude) > ONE_METER_OFFSET || Math.abs(lastAltitude - altitude) > 1) {
                // ReentrantLock counts nested holds, and every lock here has a matching unlock, so
                // the count returns to zero at the end of add.
                lockPoints.lock();
                if (points.size() >= MAX_TRACE_NUM) {
                    points.removeFirst();
                }
                points.add(new Point3D(latitude, longitude, altitude));

                lastPoint = new Point3D(latitude, longitude, altitude);
                //添加轨迹回调
                if (callback != null) {
                    // The callback runs while the lock is held, so other threads calling get or
                    // clear wait until it returns; each call receives a new Point3D.
                    callback.addPoint(new Point3D(latitude, longitude, altitude));
                }
                lockPoints.unlock();
            }
        } else {
            // The first valid sample after construction or clear is always stored and reported.
            if (callback != null) {
                callback.addPoint(new Point3D(latitude, longitude, altitude));
            }

            lockPoints.lock();
            points.add(new Point3D(latitude, longitude, altitude));
            lockPoints.unlock();
            lastPoint = new Point3D(latitude, longitude, altitude);

        }
        lockPoints.unlock();

    }

    public void clear(){
        lockPoints.lock();
        points.clear();
        lastPoint = null;
        lockPoints.unlock();
    }
    public int size() {
        return points.size();
    }

    public Point3D[] get() {
        Point3D[] ret;
        lockPoints.lock();
        ret = new Point3D[points.size()];
        // toArray copies references only, so changing a returned Point3D also changes the stored
        // one.
        points.toArray(ret);
        lockPoints.unlock();
        return ret;
    }
}
