package com.belteza.pointcloud.export;

import com.belteza.api.Api;
import com.belteza.api.Language;
import com.belteza.api.coordinates.CoordinateConvertor;
import com.belteza.api.ui.BeltezaFileChooser;
import com.belteza.api.ui.helpers.LayoutHelper;
import com.belteza.api.ui.helpers.LongRunningProcess;
import com.belteza.api.ui.helpers.LongRunningProcesses;
import com.belteza.api.xstreamengine.XStreamEngineBridge;
import com.belteza.api.xstreamengine.XStreamEngineIf;
import com.belteza.pointcloud.PointCloudObject;
import com.belteza.pointcloud_api.KPoint;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

public abstract class PointExporter extends LongRunningProcess {

    private final CoordinateConvertor cc = new CoordinateConvertor();

    //Stores a list of point cloud objects on which to operate on.
    protected List<PointCloudObject> pointClouds;

    //File chooser for the output folder
    protected BeltezaFileChooser fileChooser;

    //The limit for the number of points after which the progress bar should update
    protected int limit = 0;

    protected boolean mergeFiles = true;

    private final ImageIcon icon = new ImageIcon(PointExporter.class.getClassLoader().getResource("icons/pointcloud.png"));

    //Maximum bytes of attribute data per point (56 floats for gaussian points) and maximum points per node
    protected static final int MAX_COLOUR_SIZE = 224;
    /**
     * A node must not return more than MAX_POINT_COUNT points. Buffers are 300000 doubles and 224
     * * 100000 = 22,400,000 bytes.
     */
    protected static final int MAX_POINT_COUNT = 100000;

    //Our positions array, this will hold x,y,z positions
    protected final double[] positions = new double[MAX_POINT_COUNT * 3];

    //Our colours array, this will hold the per point attribute bytes (rgb, intensity, classification or gaussian floats)
    protected final byte[] colours = new byte[MAX_COLOUR_SIZE * MAX_POINT_COUNT];

    //A reference to the Xstream Engine instance
    protected final XStreamEngineIf XEngine = XStreamEngineBridge.INSTANCE;

    protected final List<KPoint> points = new ArrayList<>();

    public boolean queryCoordinateSystem()
    {
        //The default state when asking to merge or not.
        mergeFiles = true;

        // With a single cloud no question is asked and mergeFiles stays true, so that cloud goes
        // through the merged path.
        if(pointClouds.size() > 1) {
            int result = JOptionPane.showConfirmDialog(LayoutHelper.getMainFrame(), Language.getTranslatedText("PointCloud", "merge") + "?", Language.getTranslatedText("PointCloud","export"), JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE, Api.resizeIcon(icon,32));

            //Query cancelled
            if (result < 0){
                // A negative result means the dialog was closed without an answer; 0 is YES.
                return false;
            }

            //Just set a boolean to determine whether to merge or not
            mergeFiles = result == 0;
        }

        //Configure the convertor object, returns false if the query dialog is cancelled.
        return cc.configureConvertor();
    }

    /**
     * Uses the <code>CoordinateConvertor</code> instance to convert a points data to the form specified.
     */
    protected void convert(PointCloudObject pco, List<KPoint> points){

        // Interleaved x, y, z; 2 points give 6 values, empty input gives an empty array.
        double[] result = new double[points.size() * 3]; //For xyz values

        for(int i = 0; i < points.size(); i++){
            KPoint point = points.get(i);

            result[i*3 + 0] = point.x;
            result[i*3 + 1] = point.y;
            result[i*3 + 2] = point.z;
        }

        //Transform all points in one call
        cc.transformValuesFromXYZ(result);

        for(int i = 0; i < points.size(); i++){
            KPoint point = points.get(i);

            point.x = result[i*3 + 0];
            point.y = result[i*3 + 1];
            point.z = result[i*3 + 2];
        }
    }

    public void run() {
        try {
            // Short-circuit: the folder chooser only opens if the merge and coordinate queries
            // were not cancelled.
            if (queryCoordinateSystem() && fileChooser.showSaveDialog(LayoutHelper.getMainFrame()) == JFileChooser.APPROVE_OPTION) {
                File outputFolder = fileChooser.getSelectedFile();

                outputFolder.mkdirs();

                long pointCount = 0l;

                for (PointCloudObject pco : pointClouds) {
                    pointCount += pco.getPointCount();
                }

                // E.g. 1,234,567 points give a limit of 12,345 points per progress step.
                limit = (int) (pointCount / 100l); //Limit equals point count of point cloud divided by 100 to get to 100%

                LayoutHelper.setupProgressBar("Exporting Point Cloud(s)", 100);

                writeData(outputFolder);
            }
        }finally{
            LayoutHelper.setupProgressBar(null,100);
            LongRunningProcesses.removeLongRunningProcess(this);
            stop();
        }
    }

    protected abstract void writeData(File outputFolder);

    //Tells the user that the export failed
    protected void showError(Exception e) {
        JOptionPane.showMessageDialog(LayoutHelper.getMainFrame(), e.toString(), Language.getTranslatedText("PointCloud", "export"), JOptionPane.ERROR_MESSAGE, Api.resizeIcon(icon, 32));
    }

    //Closes an output file that a failed export left open
    protected static void close(Closeable output) {
        try {
            if (output != null) output.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    protected void writeBatch(PointCloudObject pco, int nodeNumber){
        int pointCount = XEngine.getNodePoints(positions, colours, pco.getUID(), nodeNumber, true);

        // Shared list: subclasses read it right after this call and the next batch overwrites it.
        points.clear();

        boolean isGaussian = pco.isGaussian();
        int colourStep = 5;

        // View over the attribute bytes, rewound each batch. Each Gaussian point uses 56 floats
        // (224 bytes) in order.
        FloatBuffer buf = ByteBuffer.wrap(colours).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer();

        buf.rewind();

        for(int t = 0; t < pointCount; t++){

            KPoint p = new KPoint(positions[t * 3 + 0], positions[t * 3 + 1], positions[t * 3 + 2]);

            if(isGaussian){
                //We now have to store 59 floats
                p.gaussian = new float[59];

                //Get the XYZ values
                p.gaussian[0] = (float)p.x;
                p.gaussian[1] = (float)p.y;
                p.gaussian[2] = (float)p.z;

                //Now read in all values into the gaussian array
                for(int i = 0; i < 56; i++){
                    p.gaussian[3 + i] = buf.get();
                }
            }
            else{

                // Non-Gaussian attributes take 5 bytes per point: r, g, b, intensity,
                // classification.
                p.r = colours[t * colourStep + 0];
                p.g = colours[t * colourStep + 1];
                p.b = colours[t * colourStep + 2];
                p.intensity = colours[t * colourStep + 3];
                p.classification = colours[t * colourStep + 4];

                // Unsigned 0..255 copies of the signed bytes.
                p.raw_r = Byte.toUnsignedInt(p.r);
                p.raw_g = Byte.toUnsignedInt(p.g);
                p.raw_b = Byte.toUnsignedInt(p.b);
                p.raw_intensity = Byte.toUnsignedInt(p.intensity);
            }

            //Add point to the point list
            points.add(p);
        }

        // Changes the positions of the KPoints in place.
        convert(pco, points); //Convert points to the required coordinate system
    }
}
