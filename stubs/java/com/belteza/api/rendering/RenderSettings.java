// Stand-in for the Belteza viewer's render settings: layers, the render view, camera, matrices and flags.
package com.belteza.api.rendering;

import com.belteza.api.ui.helpers.LayoutHelper;
import com.belteza.api.ui.helpers.LocationHelper;
import com.jogamp.opengl.GL2;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.implementation.StubMethod;
import net.bytebuddy.matcher.ElementMatchers;

import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class RenderSettings {

	public static final String CACHE_OBJ = "Point clouds";

	public static boolean SMOOTHING = false;
	public static int LIGHTING = 0;
	public static boolean magnification = false;
	public static boolean animating = false;
	public static boolean captureImage = false;
	public static boolean shadowPass = false;
	public static int eyeIndex = 0;
	public static int[] viewport = {0, 0, 800, 600};
	public static Camera camera = new Camera();
	public static Camera lightCamera = new Camera();
	public static double[] modelViewMatrix = identity();
	public static double[] projectionMatrix = identity();
	public static Clipbox activeClipbox = null;

	private static boolean snap = false;
	private static boolean ortho = false;
	private static final List<BeltezaRenderLayer> layers = new CopyOnWriteArrayList<>();
	private static JPanel component;
	private static boolean rendering = false;
	private static final GL2 gl = createGL();

	// GL2 has too many methods for java.lang.reflect.Proxy, so a class whose methods do nothing is generated.
	private static GL2 createGL() {
		try {
			return new ByteBuddy().subclass(Object.class).implement(GL2.class).method(ElementMatchers.not(ElementMatchers.isDeclaredBy(Object.class)))
					.intercept(StubMethod.INSTANCE).make().load(GL2.class.getClassLoader()).getLoaded().asSubclass(GL2.class).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static double[] identity() {
		return new double[] {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
	}

	public static void addRenderLayer(BeltezaRenderLayer layer) {
		layers.add(layer);
	}

	public static List<BeltezaRenderLayer> getRenderLayers() {
		return layers;
	}

	public static synchronized JComponent getRenderingComponent() {
		if (component == null) {
			component = new JPanel() {
				@Override
				protected void paintComponent(Graphics g) {
					super.paintComponent(g);
					if (getWidth() > 0 && getHeight() > 0) {
						viewport[2] = getWidth();
						viewport[3] = getHeight();
					}
					renderFrame();
				}
			};
			component.setFocusable(true);
			MouseAdapter mouse = new MouseAdapter() {
				@Override
				public void mouseMoved(MouseEvent e) {
					LocationHelper.setMousePosition(e.getPoint());
					LayoutHelper.forceRedraw();
				}

				@Override
				public void mouseDragged(MouseEvent e) {
					mouseMoved(e);
				}

				@Override
				public void mousePressed(MouseEvent e) {
					component.requestFocusInWindow();
				}
			};
			component.addMouseMotionListener(mouse);
			component.addMouseListener(mouse);
		}
		return component;
	}

	/** Renders every layer once, render-first layers first, then by order; a call from inside a render is ignored. */
	public static void renderFrame() {
		synchronized (RenderSettings.class) {
			if (rendering) {
				return;
			}
			rendering = true;
		}
		try {
			List<BeltezaRenderLayer> sorted = new ArrayList<>(layers);
			sorted.sort(Comparator.comparing((BeltezaRenderLayer l) -> !l.isRenderFirst()).thenComparingInt(BeltezaRenderLayer::getOrder));
			for (BeltezaRenderLayer layer : sorted) {
				layer.render(gl, camera.eye, false);
			}
		} finally {
			rendering = false;
		}
	}

	public static void toggleSmoothing(boolean smoothing) {
		SMOOTHING = smoothing;
		LayoutHelper.forceRedraw();
	}

	public static boolean getSnap() {
		return snap;
	}

	public static void setSnap(boolean snapOn) {
		snap = snapOn;
	}

	public static boolean isOrtho() {
		return ortho;
	}

	public static void setOrtho(boolean orthographic) {
		ortho = orthographic;
	}

	public static double[] getModelViewMatrix(boolean a) {
		return modelViewMatrix;
	}

	public static double[] getProjectionMatrix() {
		return projectionMatrix;
	}
}
