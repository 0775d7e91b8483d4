/*
 * Exports point clouds to E57 through a native writer that takes a total point count and an x, y,
 * z offset when it is opened. writeData takes the offset from a cloud's location, passed through
 * convert. It then either opens one file for all clouds, named after the first and sized by their
 * summed point counts, or opens one file per cloud. Between openWriter and closeWriter, every node
 * goes through writeBatch, which packs the points the inherited writeBatch loads into native
 * buffers and hands them to the open writer. count drives progress reporting across all nodes and
 * clouds.
 */
package com.belteza.pointcloud.export;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.belteza.api.ui.BeltezaFileChooser;
import com.belteza.api.ui.helpers.LayoutHelper;
import com.belteza.api.xstreamengine.XStreamEngineBridge;
import com.belteza.pointcloud.PointCloudObject;
import com.belteza.pointcloud.export.e57.E57LibBridge;
import com.belteza.pointcloud_api.KPoint;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFileChooser;

/**
 * 
 * Class that exports the point cloud to E57
 *
 */
public class E57Exporter extends PointExporter {

    /**
     * Points since the last progress step, carried across nodes and clouds.
     */
    private int count;

    public E57Exporter(List<PointCloudObject> pointClouds) {
        this.pointClouds = pointClouds;
        count = 0;
        for (PointCloudObject pco : pointClouds) {
            System.out.println("NodesE57: " + XStreamEngineBridge.INSTANCE.getNodeCount(pco.getUID()));
        }
    }

    @Override
    protected void writeData(File outputFolder) {

        // offPoint is filled with a cloud location and passed to convert inside a one-element
        // list; the list's first element then supplies the writer offset.
        KPoint offPoint = new KPoint();
        List<KPoint> kpoints = new ArrayList<KPoint>();
        kpoints.add(offPoint);

        if (mergeFiles) {
            File outputFile = new File(outputFolder.getAbsolutePath() + "/" + pointClouds.get(0).getName() + ".e57");
            long totalPoints = 0;

            for (PointCloudObject pco : pointClouds) {
                // Runs only while no points have been summed, so the offset comes from the first
                // cloud, or from a later one if the leading clouds report zero points.
                if (totalPoints == 0) {
                    offPoint.x = pco.getLocationAsVec4().x;
                    offPoint.y = pco.getLocationAsVec4().y;
                    offPoint.z = pco.getLocationAsVec4().z;
                    convert(pco, kpoints);
                }
                // The total is needed before any data is written, because openWriter takes the
                // point count up front.
                totalPoints += pco.getPointCount();
            }

            // Only one writer is open at a time: writeBatch writes to it, and closeWriter must
            // follow the last batch.
            E57LibBridge.INSTANCE.openWriter(outputFile.getAbsolutePath(), totalPoints, kpoints.get(0).x, kpoints.get(0).y,
                    kpoints.get(0).z);

            for (PointCloudObject pco : pointClouds) {
                for (int i = 0; i < XStreamEngineBridge.INSTANCE.getNodeCount(pco.getUID()); i++) {
                    if (!isFinished())
                        writeBatch(pco, i);
                }
            }
            E57LibBridge.INSTANCE.closeWriter();
        } else {
            for (PointCloudObject pco : pointClouds) {
                // Each file gets its own offset from its own cloud's location.
                offPoint.x = pco.getLocationAsVec4().x;
                offPoint.y = pco.getLocationAsVec4().y;
                offPoint.z = pco.getLocationAsVec4().z;
                convert(pco, kpoints);
                File outputFile = new File(outputFolder.getAbsolutePath() + "/" + pco.getName() + ".e57");
                E57LibBridge.INSTANCE.openWriter(outputFile.getAbsolutePath(), pco.getPointCount(), kpoints.get(0).x,
                        kpoints.get(0).y, kpoints.get(0).z);
                for (int i = 0; i < XStreamEngineBridge.INSTANCE.getNodeCount(pco.getUID()); i++) {
                    if (!isFinished())
                        writeBatch(pco, i);
                }
                E57LibBridge.INSTANCE.closeWriter();
            }
        }
    }

    @Override
    protected void writeBatch(PointCloudObject pco, int nodeNumber) {
        super.writeBatch(pco, nodeNumber);
        if (points.size() > 0) {
            // Three doubles per point for coordinates and four bytes for colour: with 8-byte
            // doubles, 100 points need 2400 bytes of coordinates and 400 bytes of colour.
            Memory memory = new Memory(points.size() * 3 * Native.getNativeSize(double.class));
            Memory colourMemory = new Memory(points.size() * 4 * Native.getNativeSize(byte.class));

            int p = 0;
            int c = 0;
            for (KPoint point : points) {
                // p counts doubles, so multiplying by the double size gives byte offsets; with
                // 8-byte doubles, point k lands at 24k, 24k+8 and 24k+16.
                memory.setDouble(p * Native.getNativeSize(double.class), point.x);
                memory.setDouble((p + 1) * Native.getNativeSize(double.class), point.y);
                memory.setDouble((p + 2) * Native.getNativeSize(double.class), point.z);

                // Colour bytes are interleaved as red, green, blue and intensity, four per point.
                colourMemory.setByte(c, point.r);
                colourMemory.setByte(c + 1, point.g);
                colourMemory.setByte(c + 2, point.b);
                colourMemory.setByte(c + 3, point.intensity);
                p += 3;
                c += 4;
                count++;
                if (count == limit) {
                    count = 0;
                    LayoutHelper.incrementProgressBar();
                }
            }
            // Each node is handed to the writer as one block.
            E57LibBridge.INSTANCE.writeData(points.size(), memory, colourMemory);

        }
    }

    @Override
    public void run() {
        // Set before the inherited run, choosing only folders; writeData names the .e57 files
        // inside the chosen folder.
        fileChooser = new BeltezaFileChooser(".e57", this.getClass());
        fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        super.run();
    }

}
