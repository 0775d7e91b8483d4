package com.belteza.pointcloud.export;

import com.belteza.api.ui.BeltezaFileChooser;
import com.belteza.api.ui.helpers.LayoutHelper;
import com.belteza.api.ui.helpers.LongRunningProcesses;
import com.belteza.api.xstreamengine.XStreamEngineBridge;
import com.belteza.pointcloud.PointCloudObject;
import com.belteza.pointcloud_api.KPoint;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.swing.JFileChooser;

/**
 * A plugin that writes selected {@link PointCloudObject} instances to .LAS files.
 * Note that the points are written with an offset, this is the converted centre of the
 * bounding box of the (first) point cloud, to keep the stored values closer to 0.
 * <br /><br />
 * The offset is stored in the LAS header, so readers add it back automatically.
 *
 */
public class LASExporter extends PointExporter{

    /**
     * Kept across batches and files so progress counts all clouds together.
     */
    private int count = 0;
    private final double scale = 10000d; //This defines the accuracy of points when writing to files (1/10000 of a unit)

    //These will hold the overall bounds of all the point clouds
    private final double bounds[] = new double[6]; //minX, minY, minZ, maxX, maxY, maxZ
    private final double offset[] = new double[3]; //This is the offset of all points to prevent precision loss when storing scaled integers
    private RandomAccessFile raf;

    public LASExporter(List<PointCloudObject> pointClouds) {
        this.pointClouds = pointClouds;

        for(PointCloudObject pco : pointClouds){
            System.out.println("NodesLAS: " + XStreamEngineBridge.INSTANCE.getNodeCount(pco.getUID()));
        }
    }

    /**
     * Sets the xyz offset data obtained by calculating the centre of the bounding box
     * then passed through the point conversion class to offset the point
     * @param pco The <code>PointCloudObject</code> instance.
     */
    private void setOffset(PointCloudObject pco){
        List<KPoint> points = new ArrayList<>();

        XEngine.getBoundingBox(pco.getUID(), bounds);

        KPoint offsetPoint = new KPoint((bounds[0] + bounds[3]) / 2d, (bounds[1]+bounds[4]) / 2d, (bounds[2] + bounds[5]) / 2d);

        //Set the offset to be the centre of the bounding box
        points.add(offsetPoint);

        convert(pco, points);

        //Set xyz values of the offset
        offset[0] = offsetPoint.x;
        offset[1] = offsetPoint.y;
        offset[2] = offsetPoint.z;

    }

    @Override
    public void run() {
        // Must be set before super.run, which shows this chooser.
        fileChooser = new BeltezaFileChooser(".las",this.getClass());
        fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

        super.run();
    }

    @Override
    protected void writeData(File outputFolder) {
        try{
            //If only merging into one file
            if(mergeFiles){
                // In a merged export every cloud shares the offset taken from the first cloud.
                File outputFile = new File(outputFolder.getAbsolutePath() + "/" + pointClouds.get(0).getName() + ".las"); //The merged file has the name of the first point cloud

                raf = new RandomAccessFile(outputFile, "rw");

                // setOffset fills bounds with the engine's bounding box, so the reset below must
                // come after it. Otherwise the header would keep that box instead of the extent of
                // the points actually written.
                setOffset(pointClouds.get(0));

                //Force minimum value to be set first
                bounds[0] = Double.MAX_VALUE;
                bounds[1] = Double.MAX_VALUE;
                bounds[2] = Double.MAX_VALUE;
                //Same for maximum value
                bounds[3] = -Double.MAX_VALUE;
                bounds[4] = -Double.MAX_VALUE;
                bounds[5] = -Double.MAX_VALUE;

                // Point records start right after the 227-byte header. The header is written last,
                // in writeHeader, with a positional write at 0.
                raf.seek(227); //The offset to start writing point data

                for(PointCloudObject pco : pointClouds){
                    for(int i = 0; i < XStreamEngineBridge.INSTANCE.getNodeCount(pco.getUID()); i++){
                        if(!isFinished()) writeBatch(pco, i);
                    }
                }

                //After all outputs have been written and bounds have been calculated, write the header
                writeHeader(raf.getChannel(), null); //Null as this is not a separate point cloud, it is a merged point cloud!

                // force(false) flushes file content without requiring metadata updates.
                raf.getChannel().force(false); //Force all outstanding writes to disk
                raf.close();
            }
            else {
                for (PointCloudObject pco : pointClouds) {
                    File outputFile = new File(outputFolder.getAbsolutePath() + "/" + pco.getName() + ".las");
                    raf = new RandomAccessFile(outputFile, "rw"); //Open the outputfile in read and write mode

                    // The file is opened, and created if absent, before this check, so a stopped
                    // export still produces it.
                    if(!isFinished()) {
                        setOffset(pco);

                        //Force minimum value to be set first
                        bounds[0] = Double.MAX_VALUE;
                        bounds[1] = Double.MAX_VALUE;
                        bounds[2] = Double.MAX_VALUE;
                        //Same for maximum value
                        bounds[3] = -Double.MAX_VALUE;
                        bounds[4] = -Double.MAX_VALUE;
                        bounds[5] = -Double.MAX_VALUE;

                        raf.seek(227); //The offset to start writing point data

                        for (int i = 0; i < XStreamEngineBridge.INSTANCE.getNodeCount(pco.getUID()); i++) {
                            if(!isFinished()) writeBatch(pco, i);
                        }

                        //After all outputs have been written and bounds have been calculated, write the header
                        writeHeader(raf.getChannel(), pco);
                    }
                    raf.getChannel().force(false); //Force all outstanding writes to disk
                    raf.close();
                }
            }
        }catch(Exception e){
            e.printStackTrace();
            showError(e);
        }finally{
            close(raf);
            stop();
            LongRunningProcesses.removeLongRunningProcess(this);
        }
    }

    @Override
    protected void writeBatch(PointCloudObject pco, int nodeNumber) {
        super.writeBatch(pco, nodeNumber);

        //Only write if points to write
        if(points.size() > 0){

            // 26 bytes per record: 12 for xyz, 2 intensity, 4 single bytes, 2 source ID and 6 RGB.
            // This must match dataRecordLength in the header.
            ByteBuffer outputBuffer = ByteBuffer.allocate(26 * points.size()).order(ByteOrder.LITTLE_ENDIAN);

            for(KPoint point : points){
                if(!isFinished()) {
                    //Update bounds
                    bounds[0] = Math.min(bounds[0], point.x);
                    bounds[1] = Math.min(bounds[1], point.y);
                    bounds[2] = Math.min(bounds[2], point.z);

                    bounds[3] = Math.max(bounds[3], point.x);
                    bounds[4] = Math.max(bounds[4], point.y);
                    bounds[5] = Math.max(bounds[5], point.z);

                    //Offset values
                    point.x -= offset[0];
                    point.y -= offset[1];
                    point.z -= offset[2];

                    //Write point to the file as scaled four byte integers
                    outputBuffer.putInt((int)(point.x * scale)); //x
                    outputBuffer.putInt((int)(point.y * scale)); //y
                    outputBuffer.putInt((int)(point.z * scale)); //z

                    // Masking turns the signed byte into 0..255 before widening, so 0xFF becomes
                    // 255, not -1.
                    outputBuffer.putShort((short)(point.intensity & 0xFF)); //Intensity
                    outputBuffer.put((byte)0);    //Return number, number of returns, scan direction and edge of flight line bits - Store as zero value
                    outputBuffer.put((byte)point.classification); //Classification
                    outputBuffer.put((byte)0); //Scan angle rank
                    outputBuffer.put((byte)0); //User data
                    outputBuffer.putShort((short)0); //Point source ID

                    //Write RGB Colour
                    outputBuffer.putShort((short)(point.r & 0xFF));
                    outputBuffer.putShort((short)(point.g & 0xFF));
                    outputBuffer.putShort((short)(point.b & 0xFF));

                    count++;
                    // With limit = total points / 100 this gives about 100 progress steps. With
                    // limit 0 (under 100 points) count is never 0 after incrementing, so the bar
                    // never moves.
                    if(count == limit){
                        count = 0;
                        LayoutHelper.incrementProgressBar();
                    }
                }
            }

            outputBuffer.rewind();

            try{
                raf.getChannel().write(outputBuffer);
            }catch(Exception e){
                e.printStackTrace();
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Writes a LAS header to the specified {@link java.nio.channels.FileChannel}.
     * This is done at the end, once the bounds of all written points are known.
     * @param fc The <code>FileChannel</code> instance.
     * @param cloud The exported point cloud, or null for a merged export.
     */
    private void writeHeader(FileChannel fc, PointCloudObject cloud){

        // Header layout sums to 227: 4 signature, 2+2 IDs, 16 GUID, 2 version, 32+32 IDs, 2+2
        // date, 2 size, 4 data offset, 4 VLR count, 1 format, 2 record length, 4 count, 20
        // by-return, 24 scale, 24 offset, 48 bounds.
        ByteBuffer bb = ByteBuffer.allocate(227).order(ByteOrder.LITTLE_ENDIAN); //LAS Files are saved in little endian format! 227 bytes for a v1.2 LAS file

        String signature = "LASF"; //Write the signature bytes
        bb.put((byte)signature.charAt(0));
        bb.put((byte)signature.charAt(1));
        bb.put((byte)signature.charAt(2));
        bb.put((byte)signature.charAt(3));

        short sourceID = 0;
        bb.putShort(sourceID);
        short encoding = 0;
        bb.putShort(encoding);
        int guid1 = 0;
        short guid2 = 0, guid3 = 0;
        long guid4 = 0;
        bb.putInt(guid1);
        bb.putShort(guid2);
        bb.putShort(guid3);
        bb.putLong(guid4);
        byte versionMajor = 1, versionMinor = 2;
        bb.put(versionMajor);
        bb.put(versionMinor);

        bb.put((byte)'V');
        bb.put((byte)'e');
        bb.put((byte)'e');
        bb.put((byte)'s');
        bb.put((byte)'u');
        bb.put((byte)'s');
        // allocate() zero-fills, so the skipped bytes stay zero and pad the field to 32 bytes.
        bb.position(bb.position() + 26); //Skip 26 bytes (32 for the full system ID)

        bb.put((byte)'A');
        bb.put((byte)'r');
        bb.put((byte)'e');
        bb.put((byte)'n');
        bb.put((byte)'a');
        bb.put((byte)'4');
        bb.put((byte)'D');

        bb.position(bb.position() + 25); //Skip 25 bytes (32 for the full software ID)

        // Calendar.getInstance() uses the default time zone and locale.
        short day = (short)Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        bb.putShort(day); //Day of year
        short year = (short)Calendar.getInstance().get(Calendar.YEAR);
        bb.putShort(year); //Year
        short headerSize = 227;
        bb.putShort(headerSize); //227 byte header size
        int pointDataOffset = 227; //Offset of point data from beginning of file
        bb.putInt(pointDataOffset);
        int noOfVLR = 0;
        bb.putInt(noOfVLR);
        byte pointFormatID = 2; //PointDataFormatID 2 includes RGB values
        bb.put(pointFormatID);
        short dataRecordLength = 26; //PointDataRecordLength, included RGB values so 26 bytes (20-byte for legacy points)
        bb.putShort(dataRecordLength);

        // The count comes from getPointCount, not from the records written. The int cast keeps
        // only the low 32 bits of larger counts.
        if(cloud == null) {
            int numberOfPoints = 0;
            for (PointCloudObject pco : pointClouds) {
                numberOfPoints += (int) pco.getPointCount();
            }
            bb.putInt(numberOfPoints); //If a merged point cloud, this value is the sum of all individual point cloud counts
        }
        else{
            bb.putInt((int) cloud.getPointCount()); //Legacy point count
        }
        byte[] noOfPointsByReturn = new byte[20];
        bb.put(noOfPointsByReturn); //Number of points by return, irrelevant for a single return LAS, set to zero (legacy)
        // Readers compute value = stored int * 0.0001 + offset, reversing the writing in
        // writeBatch.
        bb.putDouble(1d / scale); //X-Scale factor
        bb.putDouble(1d / scale); //Y-Scale factor
        bb.putDouble(1d / scale); //Z-Scale factor
        bb.putDouble(offset[0]); //X-Offset
        bb.putDouble(offset[1]); //Y-Offset
        bb.putDouble(offset[2]); //Z-Offset
        // LAS orders each axis max before min; bounds holds minX, minY, minZ, maxX, maxY, maxZ.
        bb.putDouble(bounds[3]); //Max X-Bounds
        bb.putDouble(bounds[0]); //Min X-Bounds
        bb.putDouble(bounds[4]); //Max Y-Bounds
        bb.putDouble(bounds[1]); //Min Y-Bounds
        bb.putDouble(bounds[5]); //Max Z-Bounds
        bb.putDouble(bounds[2]); //Min Z-Bounds

        bb.rewind();

        try {
            // A positional write does not move the channel position.
            fc.write(bb, 0); //Write the header, 227 bytes - NO VLR's
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }

    }
}
