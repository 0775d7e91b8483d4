/*
 * Draws the point clouds each frame through XStreamEngineBridge. On the normal view pass it also
 * finds the cloud point nearest the mouse, which feeds snapping, ID labels and a magnifier dot.
 * The cloud list, the ID flag and the picked point are static, so every renderer instance shares
 * them. A daemon thread started in the constructor polls the engine's point count and flags data
 * caching while that count is changing. Shadow passes change each cloud's size and splat flag only
 * for the duration of the engine render, then restore them.
 */
package com.belteza.pointcloud;

import com.jogamp.opengl.GL2;
import com.belteza.api.Api;
import com.belteza.api.gl.GLUtil;
import com.belteza.api.rendering.PlaneShader;
import com.belteza.api.rendering.RenderSettings;
import com.belteza.api.rendering.BeltezaRenderLayer;
import com.belteza.api.screenshot.ScreenshotSettings;
import com.belteza.api.ui.InfoPanel;
import com.belteza.api.ui.helpers.LayoutHelper;
import com.belteza.api.ui.helpers.LocationHelper;
import com.belteza.api.ui.helpers.StereoHelper;
import com.belteza.api.video.VideoSettings;
import com.belteza.api.xstreamengine.XStreamEngineBridge;

import gov.nasa.worldwind.geom.Vec4;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;

public class PointCloudRenderer extends BeltezaRenderLayer {

    /**
     * Static, so every instance shares it; each cloud added through addPointCloud carries the pcl
     * listener until it is removed.
     */
    private static final List<PointCloudObject> pointClouds = new ArrayList<>();

    /**
     * RGB of the last snapped point; render fills it and the magnifier reads it, reusing the same
     * three slots every frame.
     */
    private final byte[] colour;

    /**
     * Draws a dot in the snapped point's colour beside the cursor, on top of the scene.
     */
    private class MagnificationOverlay {

        public void draw(GL2 gl, Point pickPoint) {

            //round points, no depth test for the magnifier
            gl.glEnable(GL2.GL_POINT_SMOOTH);
            gl.glDisable(GL2.GL_DEPTH_TEST);

            //PROJECTION
            gl.glMatrixMode(GL2.GL_PROJECTION);
            // With identity projection and modelview matrices the vertices below are clip
            // coordinates, so the dot's place does not depend on the camera.
            gl.glPushMatrix();
            gl.glLoadIdentity();

            //MODELVIEW
            gl.glMatrixMode(GL2.GL_MODELVIEW);
            gl.glPushMatrix();
            gl.glLoadIdentity();

            gl.glPointSize(40);


            gl.glColor3f(0, 1, 0);

            // Maps the cursor pixel to clip space. With w = 0.5 the vertex lands at twice xP, so x
            // = 2*px/width - 1 - 0.06. The y row is flipped because AWT counts down from the top,
            // and it is shifted up by the same fraction. Example: width 1000 and px 500 give xP =
            // -0.03, which is 30 pixels left of centre.
            float xP = (float) pickPoint.x / RenderSettings.viewport[2] - 0.5f - 0.03f;
            float yP = (float) (RenderSettings.viewport[3] - pickPoint.y) / RenderSettings.viewport[3] - 0.5f + 0.03f;

            gl.glBegin(GL2.GL_POINTS);

            gl.glVertex4f(xP, yP, 0.0f, 0.5f);
            gl.glEnd();

            // The 40 pixel green point drawn first, with the 38 pixel coloured point on top,
            // leaves a one pixel green ring.
            gl.glPointSize(38);
            gl.glColor3ub(colour[0], colour[1], colour[2]);

            gl.glBegin(GL2.GL_POINTS);
           

            gl.glVertex4f(xP, yP, 0.0f, 0.5f);
            gl.glEnd();

            //restore modelview
            gl.glPopMatrix();

            //restore projection
            gl.glMatrixMode(GL2.GL_PROJECTION);
            gl.glPopMatrix();

            // Ends with modelview selected, depth test on, smoothing off and colour white for
            // whatever draws next.
            gl.glMatrixMode(GL2.GL_MODELVIEW);

            //turn depth test back on
            gl.glEnable(GL2.GL_DEPTH_TEST);

            //disable point smoothing
            gl.glDisable(GL2.GL_POINT_SMOOTH);

            gl.glColor3f(1, 1, 1);
        }
    }

    private final MagnificationOverlay magnifyOverlay = new MagnificationOverlay();

  
    /**
     * video and ortho remember the state seen on the last non-picking render, so render can detect
     * a change.
     */
    private boolean video = false;
    /**
     * ID mode: when true, the snapped cloud is marked picked and its name is drawn at the point.
     */
    private static boolean idCloud = false;
    private boolean ortho = false;

    /**
     * Holds the snapped cloud and point. It is reset on every left-eye normal pass and exposed
     * through getPointInCloud.
     */
    private static final PointInCloud pointInCloud = new PointInCloud();
    /**
     * pointSizes and splatStatus hold each cloud's values during a shadow pass, indexed in
     * pointClouds order.
     */
    private final List<Float> pointSizes;
    private final List<Boolean> splatStatus = new ArrayList<>();

    /**
     * Registered on each added cloud, so any property change schedules a redraw.
     */
    private final PropertyChangeListener pcl = evt -> LayoutHelper.forceRedraw();

    public static boolean isIdCLoud() {
        return idCloud;
    }

    /**
     * Turning ID mode off clears picked on every cloud so no highlight stays; a redraw is
     * requested either way.
     */
    public static void setIDCloud(boolean id) {
        idCloud = id;
        if (!idCloud) {
            for (int i = 0; i < pointClouds.size(); i++) {
                pointClouds.get(i).setPicked(false);
            }
        }
        LayoutHelper.forceRedraw();
    }


    public PointCloudRenderer() {
        super(2, false, false);

        colour = new byte[3];
        pointSizes = new ArrayList<>();

        setName("PointClouds");

        // While the engine's point count for window 0 keeps changing and video is off, this loop
        // marks OBJ data caching on and redraws every 25 ms; once the count holds, caching is
        // cleared. Example: counts 0, 500, 500 give one pass through the inner loop, then caching
        // goes off. Exceptions are printed and the loop continues until Api.applicationRunning is
        // false.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                int pointCount = 0;

                while (Api.applicationRunning) {
                    try {
                        while (pointCount != XStreamEngineBridge.INSTANCE.getWindowPointCount(0)
                                && !VideoSettings.enabled) {
                            InfoPanel.getInstance().setDataCaching(RenderSettings.CACHE_OBJ, true);
                            pointCount = XStreamEngineBridge.INSTANCE.getWindowPointCount(0);
                            LayoutHelper.forceRedraw();
                            Api.sleep(25);
                        }
                        InfoPanel.getInstance().setDataCaching(RenderSettings.CACHE_OBJ, false);
                        Api.sleep(25);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

        });
        // Daemon, so this thread does not keep the JVM alive on exit.
        t.setDaemon(true);
        t.start();
    }

    /**
     * Returns the live shared list itself.
     */
    public List<PointCloudObject> getPointClouds() {
        return pointClouds;
    }

    public void addPointCloud(PointCloudObject node) {
        pointClouds.add(node);

        node.addPropertyChangeListener(pcl);

        LayoutHelper.forceRedraw();
    }

    public void removePointCloud(PointCloudObject node) {
        pointClouds.remove(node);

        node.removePropertyChangeListener(pcl);
        LayoutHelper.forceRedraw();
    }

    /**
     * Each cloud's listener is removed before the list is emptied, so cleared clouds no longer
     * trigger redraws.
     */
    public void removeAllPointClouds() {
        for (int i = 0; i < pointClouds.size(); i++) {
            PointCloudObject pco = pointClouds.get(i);
            pco.removePropertyChangeListener(pcl);
        }
        pointClouds.clear();
        LayoutHelper.forceRedraw();
    }

    @Override
    public void render(GL2 gl, Vec4 eye, boolean picking) {
        // True only while an image capture or video is running and the screenshot settings ask for
        // a forced draw; it is passed to setCamera.
        boolean forceRender = (RenderSettings.captureImage || VideoSettings.enabled)
          && ScreenshotSettings.getForceDraw();

        if (!picking) {
            if (PlaneShader.enabled && !RenderSettings.shadowPass) {
                XStreamEngineBridge.INSTANCE.activateShader(PlaneShader.planeNormal, PlaneShader.pointOnPlane, 1.0f - (float) PlaneShader.blend / 100.0f, (float) PlaneShader.offset, (float) PlaneShader.distance, PlaneShader.repeat, PlaneShader.hue == 1, PlaneShader.colour1, PlaneShader.colour2, PlaneShader.colour3);
            }

            // When video mode or orthographic projection has changed since the last frame, engine
            // properties are pushed again for every enabled cloud.
            if (VideoSettings.enabled != video || ortho != RenderSettings.isOrtho()) {
                video = VideoSettings.enabled;
                ortho = RenderSettings.isOrtho();
                for (PointCloudObject pco : pointClouds) {
                    if (pco.isEnabled()) {
                        pco.setEngineProperties(false);
                    }
                }
            }

            double[] eyePos = new double[]{RenderSettings.camera.eye.x, RenderSettings.camera.eye.y, RenderSettings.camera.eye.z};
            double[] viewMatrix = RenderSettings.getModelViewMatrix(false);
            double[] projectionMatrix = RenderSettings.getProjectionMatrix();

            // Shadow passes render from the light, but only the eye position is swapped; the
            // matrices stay the ones RenderSettings returns.
            if (RenderSettings.shadowPass) {
                eyePos[0] = RenderSettings.lightCamera.shadowEye.x;
                eyePos[1] = RenderSettings.lightCamera.shadowEye.y;
                eyePos[2] = RenderSettings.lightCamera.shadowEye.z;
            }

            // Camera, shadow adjustments and clipbox are set up only when eyeIndex is 0.
            if (RenderSettings.eyeIndex == 0) {
                if (!RenderSettings.shadowPass) {
                    XStreamEngineBridge.INSTANCE.setCamera(0, viewMatrix, projectionMatrix, eyePos, 1.0, RenderSettings.viewport[2], video || RenderSettings.captureImage, forceRender);
                } else {
                    // The shadow pass saves each cloud's size and splat flag, then doubles the
                    // size and turns splats off, with peer notification and history off so each
                    // cloud changes alone. Example: size 3 becomes 6 until restored after render.
                    pointSizes.clear();
                    splatStatus.clear();
                    for (PointCloudObject pco : pointClouds) {
                        pointSizes.add(pco.getPointSize());
                        splatStatus.add(pco.getRenderGaussian());

                        pco.setNotifySelectedPeers(false);
                        pco.enableHistoryTracking(false);
                        pco.setPointSize(pco.getPointSize() * 2.0f);
                        pco.setRenderGaussian(false);
                        pco.enableHistoryTracking(true);
                        pco.setNotifySelectedPeers(true);
                    }
                }
                if (RenderSettings.activeClipbox != null) {
                    RenderSettings.activeClipbox.activateXStreamEngine();
                }
            }

            
            // The direction runs from the light camera's eye to its centre, normalized. Lighting
            // is passed as 0 during shadow passes.
            Vec4 lightDirection = RenderSettings.lightCamera.center.subtract3(RenderSettings.lightCamera.eye).normalize3();

            XStreamEngineBridge.INSTANCE.setRenderCamera(0, viewMatrix, projectionMatrix, RenderSettings.viewport, RenderSettings.viewport, RenderSettings.shadowPass ? 0 : RenderSettings.LIGHTING, new float[]{(float) lightDirection.x, (float) lightDirection.y, (float) lightDirection.z}, false);
            XStreamEngineBridge.INSTANCE.render();

            // Values are restored by position, so pointClouds must hold the same clouds in the
            // same order as when they were saved above.
            if (RenderSettings.shadowPass) {
                int index = 0;
                for (PointCloudObject pco : pointClouds) {
                    pco.setNotifySelectedPeers(false);
                    pco.enableHistoryTracking(false);
                    pco.setPointSize(pointSizes.get(index));
                    pco.setRenderGaussian(splatStatus.get(index));
                    pco.enableHistoryTracking(true);
                    pco.setNotifySelectedPeers(true);
                    index++;
                }
            }

            // Picking runs only on the normal left-eye pass. The previous result and all picked
            // flags are cleared first, so with snap off nothing stays picked.
            if (!RenderSettings.shadowPass && StereoHelper.isLeftEye()) {
                pointInCloud.cloud = null;
                pointInCloud.closestPointToCursor = null;

                for (PointCloudObject pco : pointClouds) {
                    pco.setPicked(false);
                }

                if (RenderSettings.getSnap() && RenderSettings.eyeIndex == 0) {
                    if (RenderSettings.activeClipbox != null) {
                        RenderSettings.activeClipbox.activateXStreamEngine();
                    }

                    Point mousePoint = LocationHelper.getMousePosition();

                    // findClosestPoint fills both arrays; colour bytes 0 to 2 are used as RGB and
                    // byte 3 as intensity.
                    double[] resultPosition = new double[]{0.0, 0.0, 0.0, 9999.0};
                    byte[] resultColour = new byte[5];

                    int cloudUID = XStreamEngineBridge.INSTANCE.findClosestPoint(viewMatrix, projectionMatrix, RenderSettings.viewport, mousePoint.x, mousePoint.y, resultPosition, resultColour);

                    // -1 means no point was found; otherwise the returned UID is matched against
                    // each cloud's getUID.
                    if (cloudUID != -1) {
                        for (PointCloudObject pco : pointClouds) {
                            if (pco.getUID() == cloudUID) {
                                //gather all info about this cloud
                                pointInCloud.cloud = pco;
                                pointInCloud.closestPointToCursor = new Vec4(resultPosition[0], resultPosition[1], resultPosition[2]);
                                LocationHelper.setSnapPoint(pointInCloud.closestPointToCursor);
                                colour[0] = resultColour[0];
                                colour[1] = resultColour[1];
                                colour[2] = resultColour[2];

                                // greyscale from intensity when forced, or in intensity mode unless RGB is forced
                                if (pco.getColourOveride() == PointCloudTool.PointColour.INTENSITY_MODE || (pco.getColourMode().equals(PointCloudObject.INTENSITY) && pco.getColourOveride() != PointCloudTool.PointColour.COLOUR_MODE)) {
                                    colour[0] = resultColour[3];
                                    colour[1] = resultColour[3];
                                    colour[2] = resultColour[3];
                                }

                                //show this cloud on ID
                                pco.setPicked(idCloud);
                            }
                        }

                    }
                }

                // Draws the cloud's name in green at the screen position of the snapped point,
                // then resets the colour to white.
                if (idCloud && pointInCloud != null && pointInCloud.cloud != null) {
                    Vec4 point = LocationHelper.project(pointInCloud.closestPointToCursor);

                    GLUtil.renderText(gl, pointInCloud.cloud.getName(), point, Color.GREEN.darker().darker(), Color.GREEN, Float.MAX_VALUE, true);
                    gl.glColor3f(1, 1, 1);
                }

                // The magnifier needs a snapped point, since its colour comes from that point.
                if (RenderSettings.magnification && pointInCloud.closestPointToCursor != null) {
                    magnifyOverlay.draw(gl, LocationHelper.getMousePosition());
                }
            }
        }

        // Runs for picking passes too. Clearing the depth buffer after drawing keeps layers drawn
        // later from being hidden behind the cloud depths.
        if (isRenderFirst()) {
            gl.glClear(GL2.GL_DEPTH_BUFFER_BIT);
        }
    }

    public static PointInCloud getPointInCloud() {
        return pointInCloud;
    }

    /**
     * Convert a Swing ImageIcon object to a Java BufferedImage object.
     *
     */
    public BufferedImage toBufferedImage(ImageIcon ii) {
        // Convenience variables
        int w = ii.getIconWidth();
        // An icon reporting a width or height below 1 makes the BufferedImage constructor throw
        // IllegalArgumentException.
        int h = ii.getIconHeight();

        // Create a buffered image
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = (Graphics2D) im.getGraphics();

        // Paint the image onto the buffered image
        ii.paintIcon(null, g2d, 0, 0);
        // Disposing the graphics context frees it; the painted pixels stay in the image.
        g2d.dispose();

        return im;
    }
}
