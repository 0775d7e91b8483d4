/*
 * Mutable holder pairing a snapped cloud with its point nearest the cursor.
 */
package com.belteza.pointcloud;

import gov.nasa.worldwind.geom.Vec4;

public class PointInCloud {
    public Vec4 closestPointToCursor;
    public PointCloudObject cloud;
}
