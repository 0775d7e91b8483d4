/*
 * Streams scanner points into fixed-size direct buffers, draws them as a point layer and exports
 * snapshots to VPC files. While the toggle tool is active, a daemon thread polls the native
 * library every 50 ms, scales coordinates by 1/1000, turns intensity into grey and writes into a
 * ring buffer of LENGTH points under the vertexData lock. render draws the whole buffer each
 * frame. The capture tool copies the buffers into a new VPC file on a single worker thread and
 * hands the file to the first data handler that can read it.
 */
package com.belteza.pointcloud.livox;

import com.jogamp.opengl.GL2;
import com.sun.jna.WString;
import com.belteza.api.Api;
import com.belteza.api.data.DataObjectHandlerInterface;
import com.belteza.api.data.ToolInterface;
import com.belteza.api.rendering.RenderSettings;
import com.belteza.api.rendering.BeltezaRenderLayer;
import com.belteza.api.ui.helpers.LayoutHelper;
import com.belteza.api.ui.helpers.LocationHelper;
import com.belteza.api.ui.helpers.LogHelper;
import com.belteza.api.xstreamengine.XStreamEngineBridge;

import gov.nasa.worldwind.geom.Vec4;

import java.beans.PropertyChangeListener;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.lwjgl.BufferUtils;
import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

public class LivoxRenderer extends BeltezaRenderLayer
{
	/**
	 * Capacity in points; every buffer, the draw call and each export are sized from it.
	 */
	private final int LENGTH = 2000000 ;
	// four ints per scanned point: x, y, z, intensity
	private final int[] RECORDED_POINTS = new int[LENGTH * 4];
	/**
	 * Direct buffer of three floats per point for glVertexPointer; also the lock shared by the
	 * polling thread and setActive(false).
	 */
	private final FloatBuffer vertexData = BufferUtils.createFloatBuffer(LENGTH * 3);
	/**
	 * One RGB triple per point, all three bytes set to the intensity, so colours are grey.
	 */
	private final ByteBuffer colourData = BufferUtils.createByteBuffer(LENGTH * 3);
	/**
	 * Next ring slot to write, kept in 0 to LENGTH-1.
	 */
	private int SAVED_LENGTH = 0;

	/**
	 * Fixed extent for captures: the first three entries are -40 and the last three are 40.
	 */
	private final double[] bounds = new double[6];
	private final BundleContext context ;

	public LivoxRenderer(BundleContext context)
	{
		super(2, false, false);
		this.context = context;
		RenderSettings.addRenderLayer(this);

		// livoxView and livoxCapture are already set here because field initialisers run before
		// the constructor body.
		context.registerService(ToolInterface.class, livoxView, Api.addToolbarComponent(LayoutHelper.TOOLBAR_CONTROLLER, false));
		context.registerService(ToolInterface.class, livoxCapture, Api.addToolbarComponent(LayoutHelper.TOOLBAR_CONTROLLER, false));

		setName("Livox");

		bounds[0] = -40;
		bounds[1] = -40;
		bounds[2] = -40;
		bounds[3] = 40;
		bounds[4] = 40;
		bounds[5] = 40;

		// The polling loop runs until Api.applicationRunning turns false; as a daemon it does not
		// keep the JVM alive.
		Thread t = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				while (Api.applicationRunning)
				{
					try
					{
						// Holding the lock across fetch and copy stops setActive(false) from
						// clearing the buffer halfway through a batch.
						synchronized (vertexData)
						{
							if(livoxView.getActive())
							{
								// Returns how many points were written into RECORDED_POINTS; a
								// count of zero or less skips the copy loop.
								int value = LivoxBridge.INSTANCE.GetScannedPoints(RECORDED_POINTS, LENGTH);

								for (int i = 0 ; i < value ; i ++)
								{
									// Absolute puts leave the buffer position at 0, where the GL
									// pointer starts reading; for example, a raw 1500 becomes
									// 1.5f.
									vertexData.put((SAVED_LENGTH * 3) + 0, RECORDED_POINTS[i * 4 + 0] / 1000f);
									vertexData.put((SAVED_LENGTH * 3) + 1, RECORDED_POINTS[i * 4 + 1] / 1000f);
									vertexData.put((SAVED_LENGTH * 3) + 2, RECORDED_POINTS[i * 4 + 2] / 1000f);

									// The byte cast keeps only the low 8 bits, so an intensity of
									// 300 becomes 44.
									colourData.put((SAVED_LENGTH * 3) + 0, (byte)RECORDED_POINTS[i * 4 + 3]);
									colourData.put((SAVED_LENGTH * 3) + 1, (byte)RECORDED_POINTS[i * 4 + 3]);
									colourData.put((SAVED_LENGTH * 3) + 2, (byte)RECORDED_POINTS[i * 4 + 3]);

									// ring buffer: wrap around and overwrite the oldest points
									SAVED_LENGTH++;
									// Example: with 10 slots left and a batch of 25, the last 15
									// points overwrite slots 0 to 14.
									if (SAVED_LENGTH == LENGTH)
									{
										SAVED_LENGTH = 0;
									}
								}
								LayoutHelper.forceRedraw();
							}
						}

						// Sleeping outside the synchronized block lets setActive(false) take the
						// lock between polls.
						Api.sleep(50);
					}
					catch (Exception e)
					{
						// The exception is printed and polling continues.
						e.printStackTrace ();
					}
				}
			}
		});
		t.setDaemon(true);
		t.start();
	}

	@Override
	public void render(GL2 gl, Vec4 eyePoint, boolean pickMode)
	{
		// Nothing is drawn while streaming is off, so the cleared buffer is never shown.
		if(livoxView.getActive())
		{
			gl.glMatrixMode(GL2.GL_MODELVIEW);
			gl.glPushMatrix();

			gl.glTranslated(-eyePoint.x, -eyePoint.y, -eyePoint.z);

			gl.glPointSize(2);
			gl.glEnableClientState(GL2.GL_VERTEX_ARRAY);
			gl.glEnableClientState(GL2.GL_COLOR_ARRAY);

			gl.glVertexPointer(3, GL2.GL_FLOAT, 0, vertexData);
			gl.glColorPointer(3, GL2.GL_UNSIGNED_BYTE, 0, colourData);
			// Draws all LENGTH slots, filled or not, so unwritten slots appear as points at zero
			// coordinates.
			gl.glDrawArrays(GL2.GL_POINTS, 0, LENGTH);

			gl.glDisableClientState(GL2.GL_VERTEX_ARRAY);
			gl.glDisableClientState(GL2.GL_COLOR_ARRAY);

			gl.glPopMatrix();
		}
	}

	/**
	 * Toggle tool whose state gates both polling and drawing; activating it starts the native
	 * scanner.
	 */
	private LivoxView livoxView = new LivoxView();
	private class LivoxView implements ToolInterface
	{
		private Icon icon = new ImageIcon(LivoxRenderer.class.getClassLoader().getResource("icons/smooth.png"));
		private boolean isActive = false;

		@Override
		public boolean isToggle()
		{
			return true;
		}

		@Override
		public Icon getIcon()
		{
			return icon;
		}

		@Override
		public void addPropertyChangeListener(PropertyChangeListener listener)
		{
		}

		@Override
		public boolean isExclusive()
		{
			return false;
		}

		@Override
		public void setActive(boolean active)
		{
			isActive = active;

			if (isActive)
			{
				LivoxBridge.INSTANCE.StartScanner();
			}
			else
			{
				LivoxBridge.INSTANCE.StopScanner();
				// Stopping zeroes the positions but leaves the colours, and the next stream
				// refills from slot 0. The polling thread holds the same lock while it writes.
				synchronized (vertexData)
				{
					// Zeroes all 6,000,000 floats, one triple per slot.
					for (int i = 0 ; i < LENGTH; i ++)
					{
						vertexData.put((i * 3) + 0, 0f);
						vertexData.put((i * 3) + 1, 0f);
						vertexData.put((i * 3) + 2, 0f);
					}
					SAVED_LENGTH = 0;
				}
				// With isActive now false, the redraw clears the points from view.
				LayoutHelper.forceRedraw();
			}

		}

		@Override
		public boolean getActive()
		{
			return isActive;
		}

		@Override
		public String getToolName()
		{
			return "Livox Stream";
		}

		@Override
		public String getEnglishToolName()
		{
			return "Livox Stream";
		}

		@Override
		public String getLicense()
		{
			return "";
		}

		@Override
		public List<ToolInterface> getSubTools()
		{
			return new ArrayList<ToolInterface>();
		}		
	}

	/**
	 * Button tool: each press queues an export of the current buffers to a numbered VPC file and
	 * adds that file to the data tree.
	 */
	private class LivoxCapture implements ToolInterface
	{
		private Icon icon = new ImageIcon(LivoxRenderer.class.getClassLoader().getResource("icons/smooth.png"));

		private int captureNumber = 0;

		// Presses wait their turn on this one thread, so each export gets its own number.
		private final ExecutorService exports = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

		@Override
		public boolean isToggle()
		{
			return false;
		}

		@Override
		public Icon getIcon()
		{
			return icon;
		}

		@Override
		public void addPropertyChangeListener(PropertyChangeListener listener)
		{
		}

		@Override
		public boolean isExclusive()
		{
			return false;
		}

		@Override
		public void setActive(boolean active)
		{
			// Presses export one after another; captureNumber advances when each export ends,
			// giving livox_0.vpc, livox_1.vpc and so on.
			exports.execute(new Runnable() 
			{
				public void run() 
				{
					// Example: the third finished export writes C:/temp/livox_2.vpc; the native
					// writer receives the path as a WString, and the handler lookup receives it as
					// a File.
					final String path = "C:/temp/livox_" + captureNumber + ".vpc";
					final File file = new File(path);
					final WString wpath = new WString(path);
					
					System.out.println ("Create File");
					// Sizes the file for all LENGTH points inside the fixed ±40 bounds.
					XStreamEngineBridge.INSTANCE.createVPC(wpath, bounds, LENGTH, "7500E2DC-66D1-4B77-823D-07649D368466", 1, 0f);

					// The whole ring buffer is copied, filled or not: floats widen to doubles, and
					// colours move to a five-byte stride.
					double[] posDat = new double[LENGTH*3];
					byte[] colDat = new byte[LENGTH*5];

					for (int t = 0 ; t < LENGTH ; t++)
					{
						posDat[t * 3 + 0] = vertexData.get(t * 3 + 0);
						posDat[t * 3 + 1] = vertexData.get(t * 3 + 1);
						posDat[t * 3 + 2] = vertexData.get(t * 3 + 2);

						// Bytes 0 to 2 take the RGB triple, byte 3 repeats the third and byte 4
						// stays 0, so grey 44 gives 44,44,44,44,0.
						colDat[t * 5 + 0] = colourData.get(t * 3 + 0);
						colDat[t * 5 + 1] = colourData.get(t * 3 + 1);
						colDat[t * 5 + 2] = colourData.get(t * 3 + 2);
						colDat[t * 5 + 3] = colourData.get(t * 3 + 2);
					}

					System.out.println ("Add Points");
					XStreamEngineBridge.INSTANCE.addPoints(posDat, colDat, null, LENGTH);

					System.out.println ("Process");
					// Indexing starts, then the worker waits 500 ms before the first progress
					// check.
					XStreamEngineBridge.INSTANCE.indexVPC(0.f, 0.f, 1.f);
					Api.sleep(500);

					System.out.println ("Progress 1: " + XStreamEngineBridge.INSTANCE.getVPCProgress(2));						

					// Polls every 100 ms until progress reads 0; later presses stay queued behind
					// this worker until it returns.
					while (XStreamEngineBridge.INSTANCE.getVPCProgress(2) != 0)
					{
						System.out.println ("Progress 2: " + XStreamEngineBridge.INSTANCE.getVPCProgress(2));						
						Api.sleep(100);
					}

					//add the file to the tree
					try
					{
						// A tracker is opened and closed for each export, taking a snapshot of the
						// handler services registered at this moment.
						ServiceTracker dataToolTracker = new ServiceTracker(context, DataObjectHandlerInterface.class.getName(), null);
						dataToolTracker.open();
						Object[] tools = dataToolTracker.getServices();
						// getServices returns null when no handler is registered; the file is then
						// written but not added to the tree.
						if (tools != null)
						{
							for (Object tool : tools)
							{
								if (((DataObjectHandlerInterface)tool).canRead(file))
								{
									((DataObjectHandlerInterface)tool).createObjectWithProperties(new File[] { file }, LocationHelper.getSavedPosition(), Boolean.FALSE);
									break;
								}
							}
						}
						dataToolTracker.close();
					}
					catch (Exception e)
					{
						// A failure here is logged, and captureNumber still advances.
						LogHelper.logError (this.getClass(), e.getStackTrace());
					}
					captureNumber++;
				}
			});
		}

		@Override
		public boolean getActive()
		{
			// A non-toggle button never reports itself as pressed.
			return false;
		}

		@Override
		public String getToolName()
		{
			return "Livox Capture";
		}

		@Override
		public String getEnglishToolName()
		{
			return "Livox Capture";
		}

		@Override
		public String getLicense()
		{
			return "";
		}

		@Override
		public List<ToolInterface> getSubTools()
		{
			return new ArrayList<ToolInterface>();
		}
	}
	private LivoxCapture livoxCapture = new LivoxCapture();
}
