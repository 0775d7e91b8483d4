/*
 * Both checks compare a vector's 3D length against the same fixed threshold: isOnGlobe uses
 * location, isGeoReferenced uses origin.
 */
package com.belteza.pointcloud;

public class PointCloudUtils {
    public static boolean isOnGlobe(PointCloudObject pco) {
        return pco.getLocationAsVec4().getLength3() > 5798306.363636363;
    }
    
    public static boolean isGeoReferenced(PointCloudObject pco) {
        return pco.getOriginAsVec4().getLength3() > 5798306.363636363;
    }
}
