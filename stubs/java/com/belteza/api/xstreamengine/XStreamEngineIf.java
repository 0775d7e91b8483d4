// Stand-in for the Belteza native point-cloud engine's interface: the members the plug-in calls.
package com.belteza.api.xstreamengine;

import com.sun.jna.WString;

public interface XStreamEngineIf {

	void initEngine(String key);

	int loadPointCloudFile(WString path, boolean flag);

	int loadPointCloudURL(WString url);

	void closePointCloud(int uid);

	int getVersion(int uid);

	long getPointCount(int uid);

	void getOrigin(int uid, double[] bounds);

	void getBoundingBox(int uid, double[] bounds);

	int getNodeCount(int uid);

	int getNodePoints(double[] positions, byte[] colours, int uid, int node, boolean transform);

	boolean headerChanged(int uid);

	void setEnabled(int uid, boolean enabled);

	void setPointCloudProperties(int uid, int quality, float pointSize, float ratio, int colourMode, boolean smoothing,
			float r, float g, float b, float brightness, float contrast, int opacity, boolean las, boolean clipSafe,
			float range, float strength, float whitePoint, float resolution, boolean gaussian,
			float masterR, float masterG, float masterB, float masterA);

	void setPointCloudPosition(int uid, double[] matrix);

	void setScale(int uid, double scale);

	int getWindowPointCount(int window);

	void activateShader(float[] planeNormal, float[] pointOnPlane, float opacity, float offset, float distance,
			boolean repeat, boolean hue, float[] colour1, float[] colour2, float[] colour3);

	void setCamera(int window, double[] viewMatrix, double[] projectionMatrix, double[] eye, double factor, int width,
			boolean video, boolean force);

	void setRenderCamera(int window, double[] viewMatrix, double[] projectionMatrix, int[] viewport, int[] renderViewport,
			int lighting, float[] lightDirection, boolean flag);

	void render();

	int findClosestPoint(double[] viewMatrix, double[] projectionMatrix, int[] viewport, int mouseX, int mouseY,
			double[] resultPosition, byte[] resultColour);

	WString listZappchaFiles();

	void uploadZappchaFile(WString path);

	float getZappchaUploadProgress();

	void abortZappchaUpload();

	boolean isProtected(int uid);

	boolean protectPointCloud(int uid, WString password);

	boolean unprotectPointCloud(int uid, WString password);

	void startHistoryRecording(WString folder, int type);

	boolean stopHistoryRecording();

	void bakeColours(int uid, double liftR, double liftG, double liftB, double gainR, double gainG, double gainB,
			double offsetR, double offsetG, double offsetB, double gammaR, double gammaG, double gammaB,
			double contrast, double pivot, double saturation, double hue, double temperature, boolean aces);

	void restorePointCloud(int uid);

	void clearHistory();

	void exportVoxelModel(int uid, int type, double resolution, WString file, boolean intensity, double scale);

	double getVoxelProgress();

	void SaveSplat(WString file, float[] floats, int count, boolean spz);

	void createVPC(WString path, double[] bounds, int length, String guid, int mode, float value);

	void addPoints(double[] positions, byte[] colours, float[] gaussian, int count);

	void indexVPC(float a, float b, float c);

	float getVPCProgress(int stage);
}
