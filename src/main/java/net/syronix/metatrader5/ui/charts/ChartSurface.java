package net.syronix.metatrader5.ui.charts;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.TextureView;
import android.widget.Scroller;

import java.lang.ref.WeakReference;
import java.util.Vector;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

import net.syronix.metatrader5.terminal.ChartRenderer;
import net.syronix.metatrader5.terminal.Terminal;
import net.syronix.metatrader5.terminal.TerminalHistory;
import net.syronix.tools.Journal;
import net.syronix.ui.Publisher;

import unnamed.PublisherCallback;
import unnamed.TouchGestureHelper;
import unnamed.ChartStorage;

public class ChartSurface extends TextureView implements TextureView.SurfaceTextureListener
{

    interface ToolbarListener {

        /**
         * Called when a single tap on the surface was not consumed by the chart
         */
        boolean onSingleTap(ChartSurface surface, float x, float y);
        boolean onObjectTapped(ChartSurface surface, String obj_key);
        void onCursorModeEntered();
        void onScaleChanged();
        boolean isPanBlocked();
        void onScrolled();
        void onChartSelected();
    }

    interface StateListener {
        void onChartStateChanged(int state);
    }

    private static class GlRenderer implements Runnable, PublisherCallback
    {
        // Render thread
        private volatile boolean renderRequested = true;
        private final Object renderMonitor       = new Object();

        // Misc
        private EGL10        egl        = null;
        private EGLDisplay   eglDisplay = null;
        private EGLContext   eglContext = null;
        private EGLConfig    eglConfig  = null;

        /**
         * Choose EGLConfig for rendering. Requested parameters:
         * RED_SIZE = 5;
         * GREEN_SIZE = 6;
         * BLUE_SIZE = 5;
         * Render to window (SURFACE_TYPE = EGL10.EGL_WINDOW_BIT)
         * OpenGL ES 2 renderable (RENDERABLE_TYPE = 4)
         * @return null on error
         */
        private EGLConfig chooseConfig() {
            int rBits = 5, gBits = 6, bBits = 5;
            int surfaceType = EGL10.EGL_WINDOW_BIT;
            int renderable = EGL14.EGL_OPENGL_ES2_BIT;
            int[] configSpec = new int[] {
                    EGL10.EGL_RED_SIZE, rBits,
                    EGL10.EGL_GREEN_SIZE, gBits,
                    EGL10.EGL_BLUE_SIZE, bBits,
                    EGL10.EGL_SURFACE_TYPE, surfaceType,
                    EGL10.EGL_RENDERABLE_TYPE, renderable,
                    EGL10.EGL_NONE
            };
            int[] num_config = new int[1];
            EGLConfig[] configs;
            int         num;
            int         i;
            boolean     ok = false;
            // normally not null
            if (egl == null || eglDisplay == null) {
                return null;
            }
            // ask for number of configurations
            try {
                // The first call passes no array and only reads the number of matching
                // configurations into num_config.
                ok = egl.eglChooseConfig(eglDisplay, configSpec, null, 0, num_config);
            } catch (IllegalArgumentException e) {
                // this actually happens on broken devices
                return null;
            } finally {
                // The finally block also runs when the exception branch returns, so a throwing
                // call is logged as a failure too.
                if (!ok) {
                    Journal.add(CHARTS_TAG, "GLES config choose failed [%d]", egl.eglGetError());
                }
            }
            // check the configuration
            if (num_config[0] == 0) {
                Journal.add(CHARTS_TAG, "Can't find config matching specs");
                return null;
            }
            // retrieve configurations matching specified parameters
            num     = num_config[0];
            configs = new EGLConfig[num];
            try {
                ok = egl.eglChooseConfig(eglDisplay, configSpec, configs, num, num_config);
            } catch (IllegalArgumentException e) {
                ok = false;
                return null;
            } finally {
                if (!ok) {
                    Journal.add(CHARTS_TAG, "GLES config choose failed [%d]. Second attempt", egl.eglGetError());
                }
            }
            // choose configuration matching exactly
            for (i = 0; i < num; i++) {
                // eglChooseConfig returns configurations with at least the requested sizes, so
                // each one is checked for exact 5/6/5 channel sizes. A failed query returns -1 and
                // rejects the config.
                if (getConfigAttrib(configs[i], EGL10.EGL_RED_SIZE, -1) != rBits) {
                    continue;
                }
                if (getConfigAttrib(configs[i], EGL10.EGL_GREEN_SIZE, -1) != gBits) {
                    continue;
                }
                if (getConfigAttrib(configs[i], EGL10.EGL_BLUE_SIZE, -1) != bBits) {
                    continue;
                }
                // The surface type is a bit mask, and every requested bit must be set. A failed
                // query returns 0 and rejects the config.
                if ((getConfigAttrib(configs[i], EGL10.EGL_SURFACE_TYPE, 0) & surfaceType) != surfaceType) {
                    continue;
                }
                return configs[i];
            }
            // no matching configuration found
            Journal.add(CHARTS_TAG, "Can't create surface");
            return null;
        }

        /**
         * Draw all registered surfaces while rendering is requested, then wait for the next request
         * @return false if a surface could not be rendered
         */
        private boolean drawSurfaces() {
            ChartSurface view;
            for (;;) {
                if (!renderRequested) {
                    break;
                }
                // The flag is cleared before drawing, so a request that arrives while the surfaces
                // are drawn sets it again and forces one more full pass instead of being lost.
                renderRequested = false;
                synchronized (surfaces) {
                    for (int i = 0; i < surfaces.size(); i++) {
                        view = surfaces.get(i);
                        // Surfaces without a texture, or not attached, are skipped without ending
                        // the pass.
                        if (view.surfaceTexture == null || !view.attached || egl == null) continue;
                        // A failed surface ends this call with false, which stops renderLoop and
                        // lets the thread exit; the next requestRender starts a new thread. A
                        // surface with zero width or height, or a lost context, therefore also
                        // ends the thread.
                        if (!view.renderFrame(this)) return false;
                    }
                }
            }
            // wait until time to render next frame
            // use Object.wait which is interruptible (sleep is not)
            synchronized (renderMonitor) {
                try {
                    // A request made since the flag was last read is pending: it is not waited past.
                    if (!renderRequested) renderMonitor.wait();
                } catch (InterruptedException e) {
                    // ok, expected
                }
            }
            return true;
        }

        /**
         * Get configuration attribute
         * @param config        configuration
         * @param attribute     attribute type      (see defs EGL10.EGL_ *)
         * @param defaultValue  default value, if get attribute failed or attribute doesn't present
         * @return attribute value
         */
        private int getConfigAttrib(EGLConfig config, int attribute, int defaultValue) {
            int[] value = new int[1];
            try {
                if (egl.eglGetConfigAttrib(eglDisplay, config, attribute, value)) {
                    return value[0];
                }
            } catch (Exception e) {
                // It's possible to have crashes
            }
            return defaultValue;
        }

        /**
         * Create GL context
         * @return true on success
         */
        private boolean createContext() {
            // must have config
            if (eglConfig == null) {
                return false;
            }
            // check context
            if (eglContext != null)
                return true;
            // create rendering context
            try {
                // Client version 2 matches the OpenGL ES 2 renderable type requested in
                // chooseConfig. This one context is shared by every surface; each surface only
                // makes it current with its own window surface.
                eglContext = egl.eglCreateContext(eglDisplay, eglConfig, EGL10.EGL_NO_CONTEXT, new int[] {
                        EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                        EGL10.EGL_NONE
                });
            }
            catch(IllegalArgumentException e) {
                eglContext = null;
                return false;
            }
            finally {
                // EGL may report failure by returning EGL_NO_CONTEXT rather than null. In both
                // cases eglContext stays null, so a later call retries.
                if (eglContext == null || eglContext == EGL10.EGL_NO_CONTEXT) {
                    Journal.add(CHARTS_TAG, "Can't create context [%d].", egl.eglGetError());
                    eglContext = null;
                }
            }
            return (eglContext != null);
        }

        /**
         * The main render loop
         */
        private void renderLoop() {
            // start
            glInitialized = false;
            // init display
            if (!initDisplay()) {
                return;
            }
            // create context
            if (!createContext()) {
                return;
            }
            // render
            while (drawSurfaces()) {
                // no surfaces means no more rendering
                synchronized (surfaces) {
                    // Checked after each wake-up, so removing the last surface and notifying the
                    // monitor ends the thread.
                    if (surfaces.size() == 0)
                        break;
                }
            }
        }

        /**
         * Subscribe/unsubscribe to render requests from terminal
         * @param enable
         */
        private void subscribeEvents(boolean enable) {
            if (enable) {
                // Both onTerminalLoad and run subscribe; this check keeps the renderer from being
                // registered twice for the same event.
                if (!Publisher.hasHandler(1003, this)) {
                    Publisher.subscribe(1003, this);
                }
            }
            else {
                Publisher.unsubscribe(1003, this);
            }
        }

        /**
         * Event's dispatching
         * @param id     Event identifier
         * @param param1 First parameter of Event
         * @param param2 Second parameter of Event
         */
        @Override
        public void onEvent(int id, int param1, Object param2) {
            // Every received event only requests a frame; the id and parameters are not inspected.
            requestRender();
        }

        /**
         * Create EGL surface for given surface texture
         * @param st    application texture
         * @return EGL surface or null
         */
        public EGLSurface createWindowSurface(SurfaceTexture st) {
            // not prepared
            if (st == null || eglDisplay == null || eglDisplay.equals(EGL10.EGL_NO_DISPLAY)) {
                return null;
            }
            // wait until GL is still working
            egl.eglWaitGL();
            // create new window
            EGLSurface result = null;
            try {
                // Wraps this view's SurfaceTexture with the config chosen in initDisplay, so it
                // needs initDisplay to have succeeded first.
                result = egl.eglCreateWindowSurface(eglDisplay, eglConfig, st, null);
            }
            catch(IllegalArgumentException e) {
                result = null;
            }
            finally {
                if (result == null || result == EGL10.EGL_NO_SURFACE) {
                    Journal.add(CHARTS_TAG, "Can't create surface [%d]", egl.eglGetError());
                }
            }
            return result;
        }

        /**
         * Initialize GL display
         * @return true on success
         */
        public boolean initDisplay() {
            // normally not null and has display
            if (eglDisplay != EGL10.EGL_NO_DISPLAY && eglDisplay != null) {
                return true;
            }
            // egl instance
            egl = (EGL10)EGLContext.getEGL();
            // wait until GL is working
            if (eglConfig != null) {
                egl.eglWaitGL();
            }
            // obtain rendering display
            eglDisplay = egl.eglGetDisplay(EGL10.EGL_NO_DISPLAY);
            if (eglDisplay ==  EGL10.EGL_NO_DISPLAY || eglDisplay == null) {
                Journal.add(CHARTS_TAG, "Can't get GLES display");
                return false;
            }
            // open rendering display
            boolean initialized = false;
            try {
                // The array receives the major and minor EGL version, so the values put in are
                // overwritten.
                initialized = egl.eglInitialize(eglDisplay, new int[]{2, 0});
            } catch (IllegalArgumentException e) {
                return false;
            } finally {
                if (!initialized) {
                    Journal.add(CHARTS_TAG, "Can't initialize GLES display");
                    eglDisplay = null;
                }
            }
            // obtain default config
            eglConfig = chooseConfig();
            if (eglConfig == null) {
                try {
                    egl.eglTerminate(eglDisplay);
                } catch (IllegalArgumentException e) {
                    // broken devices emergency
                }
                // Cleared so that the next call starts over from eglGetDisplay.
                eglDisplay = null;
                return false;
            }
            return true;
        }

        /**
         * Activate GLES context
         *
         * @param eglSurface egl surface
         * @return true if can activate the context
         */
        public boolean makeCurrent(EGLSurface eglSurface) {
            // normally is not null
            try {
                // The same surface is used for both drawing and reading.
                return egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
            } catch (Exception ex) {
                Journal.debug("make current failed");
                return false;
            }
        }

        /**
         * Render request
         */
        public void requestRender() {
            synchronized (renderMonitor) {
                renderRequested = true;
                // Starting the thread here means any request, including a terminal event, revives
                // a render thread that has exited.
                startRenderThread();
                renderMonitor.notify();
            }
        }

        /**
         * Swap front and back buffers
         * @param eglSurface egl surface
         * @return result
         */
        public int swapBuffers(EGLSurface eglSurface) {
            try {
                egl.eglSwapBuffers(eglDisplay, eglSurface);
                // Returns the EGL error code after swapping, which is EGL_SUCCESS when it worked;
                // -1 means the call threw.
                return egl.eglGetError();
            }
            catch(IllegalArgumentException e) {
                // normally not here
            }
            return -1;
        }

        /**
         * Main thread routine
         */
        @Override
        public void run() {
            // subscribe to render requests
            subscribeEvents(true);
            // run until loop made
            renderLoop();
            // unsubscribe
            subscribeEvents(false);
            // clean - set that no render thread anymore
            synchronized (renderLock) {
                // Cleared under renderLock, the same lock startRenderThread checks, so the next
                // render request creates a fresh thread instead of returning this finished one.
                renderThread = null;
                // clean by renderer thread before ended if it was created
                if (glInitialized) {
                    // shutdown OpenGL and clean resources
                    TerminalHistory.shutdownOpenGL();
                    // deinit rendering context and display
                    if (eglDisplay != null && eglContext != null) {
                        egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
                        egl.eglDestroyContext(eglDisplay, eglContext);
                        eglContext = null;
                        // Clearing the display makes initDisplay on the next thread fetch and
                        // initialize it again, and makes createContext build a new context.
                        eglDisplay = null;
                    }
                    glInitialized = false;
                }
            }
        }

    }

    private class FlingRunnable implements Runnable {

        private Scroller scroller = null;
        private int      scroll_dir = 0;


        public void stopFling() {
            if (scroller != null) {
                scroller.forceFinished(true);
            }
            // Also drops a pending tick, so a stopped fling does not move the chart again.
            handler.removeCallbacks(this);
            scroll_dir = 0;
        }

        public void startFling(Context context, float velocity) {
            // The scroll direction is opposite to the fling velocity; the magnitude is read from
            // the scroller on each tick.
            if (velocity < 0) {
                scroll_dir = 1;
            }
            else if (velocity > 0) {
                scroll_dir = -1;
            }
            else {
                scroll_dir = 0;
            }
            if (scroller == null && context != null) {
                scroller = new Scroller(context);
            }
            if (scroller != null) {
                // Only the decay of the velocity is used, so the positions and the unbounded
                // limits have no effect.
                scroller.fling(0, 0, (int) velocity, 0, Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE);
            }
        }

        @Override
        public void run() {
            TerminalHistory history = Terminal.getInstance();
            // This requires startFling to have created the scroller, which is null until then.
            if (scroller.computeScrollOffset() && history != null) {
                // Each tick moves the chart by the distance covered in 10 ms at the current speed;
                // for example, 2000 px/s gives 20 px. getCurrVelocity is never negative, so
                // scroll_dir supplies the sign.
                if (!history.historyChartMove(chartId,
                        0, 0,                                // x1,y1
                        0, 0,                                // x2,y2
                        scroll_dir * scroller.getCurrVelocity() * 10 / 1000, 0)) {
                    // If the terminal refuses the move, the fling ends early.
                    scroller.forceFinished(true);
                }
                ChartSurface.requestRedraw();
            }
            if (!scroller.isFinished()) {
                // Repeats every 10 ms on the main thread, matching the 10 ms step used for the
                // distance above.
                handler.postDelayed(this, 10);
            }
            else {
                if (history != null) {
                    history.historyChartStopMove(chartId);
                }
            }
        }
    }


    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        private float downX;
        private float downY;

        @Override
        public boolean onDown(MotionEvent e) {
            // select this chart if another one is selected
            TerminalHistory history = Terminal.getInstance();

            ToolbarListener listener = null;
            if (toolbarListenerRef != null)
                listener = toolbarListenerRef.get();
            if (history != null && listener != null) {
                int sel_chartid = history.historySelectedChart();
                int mychart = chartId;
                // Touching a chart that is not selected selects it first and tells the listener.
                if (sel_chartid != mychart) {
                    history.historySelectChart(mychart);
                    listener.onChartSelected();
                }
            }
            // In cursor mode 1000 the pointer-down goes to the terminal, and no pan position is
            // tracked.
            if (history != null && history.historyChartCursorMode(chartId) == 1000) {
                if (listener != null) listener.onCursorModeEntered();
                history.historyChartPointerDown(chartId, e.getX(), e.getY());
                return true;
            }
            else {
                if (history != null) {
                    history.historyChartPointerDown(chartId, e.getX(), e.getY());
                }
                // no panning and no tap while panning is blocked
                if (listener != null && listener.isPanBlocked()) {
                    // Suppresses the tap that would end this touch; the flag stays set until the
                    // next onDown.
                    tapSuppressed = true;
                    return true;
                }
                // otherwise track the initial position for movement
                downX = e.getX();
                downY = e.getY();
                // A new touch stops any fling still in progress.
                flingRunnable.stopFling();
                tapSuppressed = false;
                // The detector only delivers scroll, fling and tap events for this touch when
                // onDown returns true.
                return true; // panning mode
            }
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            flingRunnable.startFling(getContext(), velocityX);

            TerminalHistory history = Terminal.getInstance();
            if (history != null && history.historyChartCursorMode(chartId) == 0) {
                // The fling is only driven in cursor mode 0; in any other mode the scroller is set
                // up but never ticks. Running it once here starts the 10 ms chain.
                flingRunnable.run();
            }
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            Terminal term = Terminal.getInstance();

            if (term != null &&
                term.historyChartCursorMode(chartId) == 0 &&
                    scaleDetector != null && !scaleDetector.isInProgress()) {
                // Tests the position recorded in onDown, not the long-press event's position.
                // downX and downY are not updated when onDown returns early.
                String key = term.objectTapTest(chartId, downX, downY);
                if (key != null) {
                    ToolbarListener listener = null;
                    if (toolbarListenerRef != null) listener = toolbarListenerRef.get();
                    if (listener != null) listener.onObjectTapped(ChartSurface.this, key);
                } else {
                    // With no object under the finger, the cursor mode is set to 2000; the next
                    // single tap sets it back to 0.
                    term.historyChartCursorMode(-1, 2000);
                }
            }

            requestRedraw();
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            TerminalHistory history = Terminal.getInstance();
            if (history != null) {
                // Zero movement is not sent to the terminal, and the listener is not told.
                if (distanceX == 0.0f && distanceY == 0.0f) {
                    // nothing to move
                    return true;
                }
                history.historyChartMove(chartId,
                        e1.getX(), e1.getY(),                // x1,y1
                        e2.getX(), e2.getY(),                // x2,y2
                        distanceX, distanceY);
                ChartSurface.requestRedraw();
            }
            ToolbarListener listener = null;
            if (toolbarListenerRef != null) {
                listener = toolbarListenerRef.get();
            }
            if (listener != null) {
                listener.onScrolled();
            }
            return true;
        }

        /**
         * Single tap "click"?
         */
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Set by onDown when panning is blocked, and by onScaleBegin for a pinch.
            if (tapSuppressed) return true;

            TerminalHistory history = Terminal.getInstance();
            if (history != null && history.historyChartClick(chartId, e.getX(), e.getY())) {
                // click consumed by the chart
                ChartSurface.requestRedraw();
                return true;
            }
            // Read after the click test and before the listener runs, so a 2000 mode is reset only
            // after the listener has seen the tap.
            int mode = history == null ? 0 : history.historyChartCursorMode(chartId);

            ToolbarListener listener = null;
            if (toolbarListenerRef != null) listener = toolbarListenerRef.get();
            if (listener != null && !tapSuppressed) {
                listener.onSingleTap(ChartSurface.this, e.getX(), e.getY());
            }
            if (history != null && mode == 2000) {
                history.historyChartCursorMode(-1, 0);
            }
            return true;
        }
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
    {
        private int   baseScale = 0;      //!< base value for scale recovery
        private float startSpan = 0.0f;   //!< base value for span recovery

        /**
         * Compute new scale from the gesture's parameters
         */
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            TerminalHistory history = Terminal.getInstance();
            if (history == null) return false;
            // small span changes are ignored
            float spanScale = detector.getCurrentSpan() / startSpan;
            // Doubles the deviation from 1: a span ratio of 1.2 gives 1.4, and 0.9 gives 0.8.
            spanScale     = (spanScale - 1) * 2 + 1;
            // After doubling, raw span ratios between 0.975 and 1.025 leave the scale unchanged.
            if (Math.abs(1 - spanScale) < 0.05) {
                spanScale = 1.0f;
            }
            // set new scale
            history.historyChartScaleSet(chartId, baseScale * spanScale);
            // redraw
            ChartSurface.requestRedraw();
            // callback
            ToolbarListener listener = null;
            if (toolbarListenerRef != null) {
                listener = toolbarListenerRef.get();
            }
            if (listener != null) listener.onScaleChanged();
            return true;
        }

        /**
         * Initialize gesture's parameters
         */
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // disable taps for the entire gesture
            TerminalHistory history = Terminal.getInstance();
            // Pinch scaling is only accepted in cursor mode 0; returning false keeps the detector
            // from calling onScale.
            if (history != null && history.historyChartCursorMode(chartId) == 0) {
                // Keeps the finger lift after a pinch from counting as a tap.
                tapSuppressed = true;
                // Each onScale sets baseScale times the span ratio since this point, so scale
                // changes are not accumulated between calls.
                startSpan = detector.getPreviousSpan();
                baseScale = history.historyChartScale(chartId);
                history.historyChartScale(chartId, detector.getFocusX(), 0);
                history.historyChartScaleSet(chartId, baseScale);
                return true;    // scaling accepted
            }
            return false;
        }

        /**
         * Finished gesture
         */
        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            TerminalHistory history = Terminal.getInstance();
            if (history != null) {
                history.historyChartScale(chartId, detector.getFocusX(), 2);
            }
        }
    }

    private class RulerListener implements TouchGestureHelper.TouchCallback {
        @Override
        public void onTouchUp(int nPointers, float x, float y) {
        }

        /**
         * Move event
         *
         */
        @Override
        public boolean onTouchMove(int nPointers, float x, float y, float mx, float my) {
            TerminalHistory term = Terminal.getInstance();
            if (term == null) return false;

            switch (nPointers) {
                case 1:
                    // Moves with one pointer are forwarded whatever the cursor mode, and the
                    // terminal's result decides whether the move counts as handled.
                    boolean handled = term.historyChartRuler(chartId, 1, mx, my);
                    ChartSurface.requestRedraw();
                    return handled;
            }
            // not handled
            return false;
        }

        @Override
        public void onTouchDown(int nPointers, float x, float y) {
            TerminalHistory term = Terminal.getInstance();
            // The ruler starts only in cursor mode 1 and only for a single pointer.
            if (term == null || term.historyChartCursorMode(chartId) != 1) return;
            switch (nPointers) {
                case 1:
                    term.historyChartRuler(chartId, 0, x, y);
                    break;
                default:
            }
        }
    }

    private static final String CHARTS_TAG = "ChartView";
    // render thread and all surfaces
    private static Thread              renderThread      = null;
    private static final Object        renderLock        = new Object();
    /**
     * One renderer and one thread draw all surfaces with a single EGL context.
     */
    private static final GlRenderer    renderer          = new GlRenderer();
    /**
     * Every loop over the list synchronizes on the list itself, and so does the render thread
     * while drawing.
     */
    private static final Vector<ChartSurface> surfaces          = new Vector<>();
    /**
     * Shared by all surfaces. It is true once OpenGL has been initialized on the current render
     * thread.
     */
    private static boolean             glInitialized     = false;
    private SurfaceTexture             surfaceTexture    = null;
    private EGLSurface                 eglSurface        = null;
    private WeakReference<ToolbarListener> toolbarListenerRef;
    private WeakReference<StateListener>   stateListenerRef;

    /**
     * Chart identifier used to identify chart this holder is displaying.
     */
    private int chartId = -1;
    // Surface is registered for rendering
    // It is not equal to View.isVisible property
    private volatile boolean                    attached          = false;
    /**
     * Main-thread handler that drives the fling ticks.
     */
    private final Handler                       handler           = new Handler(Looper.getMainLooper());
    private final ChartSurface.GestureListener  gestureListener   = new ChartSurface.GestureListener();
    private final ChartSurface.ScaleListener    scaleListener     = new ChartSurface.ScaleListener();
    private final ChartSurface.RulerListener    rulerListener     = new ChartSurface.RulerListener();
    private final ChartSurface.FlingRunnable    flingRunnable     = new ChartSurface.FlingRunnable();
    private GestureDetector             gestureDetector   = null;      //!< tap, scroll, fling and long press
    private ScaleGestureDetector        scaleDetector     = null;      //!< pinch scale
    private TouchGestureHelper            touchHelper       = null;      //!< ruler gesture handler instance
    /**
     * Set when panning is blocked or a pinch starts, and cleared in onDown when panning proceeds.
     */
    private boolean                     tapSuppressed     = false;


    public ChartSurface(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Force signal that chart redraws.
     */
    static void requestRedraw() {
        signalRender();
    }

    /**
     * Broadcasts a chart state change to the listeners of the surfaces.
     * Posted to the main thread because the change may come from another thread.
     */
    public static void onStateChanged(final int state, final int chartId) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                TerminalHistory history = Terminal.getInstance();

                synchronized (surfaces) {
                    for (ChartSurface it : surfaces) {
                        StateListener listener = null;
                        if (it.stateListenerRef != null) {
                            listener = it.stateListenerRef.get();
                        }

                        if (listener != null) {
                            // state of this particular chart has changed
                            if (it.getChartId() == chartId) {
                                listener.onChartStateChanged(state);
                            }

                            // negative chart id - notify every chart listener
                            if (history != null && chartId < 0) {
                                // A negative chartId refreshes every listener with its own chart's
                                // current state rather than the passed value.
                                listener.onChartStateChanged(history.historyChartState(it.getChartId()));
                            }
                        }

                    }
                }
            }
        });
    }

    /**
     * Subscribes the renderer to terminal events and requests rendering.
     */
    public static void onTerminalLoad() {
        if (renderer != null) {
            renderer.subscribeEvents(true);
        }
        signalRender();
    }

    /**
     * Resets chart ids of all surfaces.
     */
    public static void onTerminalUnload() {
        synchronized (surfaces) {
            for (ChartSurface it : surfaces) {
                // The ids are set to 0, not to the -1 that getChartId documents as unknown.
                it.chartId = 0;
            }
        }
    }

    private void registerSurface() {
        synchronized (surfaces) {
            // Called from both onAttachedToWindow and onWindowVisibilityChanged; this check keeps
            // a surface from being listed twice.
            if (surfaces.indexOf(this) < 0) {
                surfaces.add(this);
            }
            // Set under the list lock. The render thread skips surfaces whose flag is false.
            this.attached = true;
        }
        // start render thread and notify about surface
        startRenderThread();
        signalRender();
    }

    private void unregisterSurface() {
        // already unregistered
        if (!attached) {
            return;
        }
        synchronized (surfaces) {
            // can't render, so remove from the list of surfaces
            surfaces.removeElement(this);
            attached = false;
            // The EGL surface is destroyed while holding the list lock, which drawSurfaces holds
            // while drawing, so it is never destroyed in the middle of a frame.
            if (renderer != null) {
                // destroy current surface
                if (renderer.eglDisplay != null && eglSurface != null &&
                        !eglSurface.equals(EGL10.EGL_NO_SURFACE)) {
                    // destroy EGL surface
                    renderer.egl.eglDestroySurface(renderer.eglDisplay, eglSurface);
                    eglSurface = null;
                }
                // wake up render thread
                synchronized (renderer.renderMonitor) {
                    // Wakes the render thread so that renderLoop checks the list and ends once it
                    // is empty.
                    renderer.renderMonitor.notify();
                }
                return;
            }
        }
        signalRender();
    }
    /**
     * Render frame for this surface
     * @param renderer render
     * @return false on error or unavailable display
     */
    private boolean renderFrame(GlRenderer renderer) {
        if (surfaceTexture == null || getWidth() == 0 || getHeight() == 0) {
            // can't render
            return false;
        }
        // obtain current EGL surface, create if not yet created
        if (eglSurface == null) {
            eglSurface = renderer.createWindowSurface(surfaceTexture);
        }
        // and activate current context
        if (eglSurface == null || !renderer.makeCurrent(eglSurface)) {
            // recover surface on next iteration
            eglSurface = null;
            // eglSurface has been cleared, so the next pass creates a new window surface.
            return false;
        }
        // opengl is not initialized?
        if (!glInitialized) {
            // first surface in this thread, initialize OpenGL
            TerminalHistory.initializeOpenGL();
            // Runs once per render thread. glInitialized is static, shared by all surfaces and
            // reset at the start of each renderLoop, so the first surface drawn on a new thread
            // initializes OpenGL for all of them while its own context is current.
            ChartRenderer.createAlphabet();
            ChartRenderer.setBanner(getContext());
            glInitialized = true;
        }
        // Render this surface
        TerminalHistory.drawOpenGl(chartId, getWidth(), getHeight());
        // swap front and back buffers
        int error = renderer.swapBuffers(eglSurface);
        // and check result
        switch (error) {
            // -1 means swapping threw, so another frame is requested as a retry.
            case -1:
                // request render for next frame
                renderer.requestRender();
                break;
            case EGL10.EGL_SUCCESS:
                // This runs on the render thread, so the view is invalidated through the
                // thread-safe post variant.
                postInvalidate();
                break;
            case EGL11.EGL_CONTEXT_LOST:
                // surface become invalid
                Journal.add(CHARTS_TAG, "GLES context lost - try to restore");
                // Returning false ends the render thread. When OpenGL was initialized, run then
                // destroys the context, and the next thread creates a new one.
                return false;
            default:
                // other errors are ignored
                break;
        }
        return true;
    }

    /**
     * Start or obtain render thread instance
     * @return thread instance that was created or obtained
     */
    private static Thread startRenderThread() {
        // creates new thread if none created yet
        // or return last created
        synchronized (renderLock) {
            if (renderThread == null) {
                renderThread = new Thread(renderer, "ChartRenderer");
                renderThread.start();
            }
            return renderThread;
        }
    }

    /**
     * Broadcast request for render thread
     */
    private static void signalRender() {
        if (renderer == null) return;
        // request next render frame
        renderer.requestRender();
    }

    /**
     * Return chart id for this surface
     * @return chart identifier, -1 if unknown
     */
    public int getChartId() {
        return chartId;
    }

    /**
     * Return chart's period
     * @return period
     */
    public int getPeriod() {
        TerminalHistory history = Terminal.getInstance();
        if (history != null) {
            return history.historyChartPeriod(chartId);
        }
        // Returns 1 when no terminal is available.
        return 1;
    }

    /**
     * When view is inserted to the hierarchy.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        registerSurface();
    }

    /**
     * When view is removed from the hierarchy.
     */
    @Override
    protected void onDetachedFromWindow() {
        unregisterSurface();
        super.onDetachedFromWindow();
    }

    /**
     * Notify the surface that first frame has become available
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture st, int width, int height) {
        // apply surface
        surfaceTexture = st;
        // notify render thread about surface created
        signalRender();
    }

    /**
     * Notify the surface that backing texture has been destroyed
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
        // release the texture only if it is the one used by this surface
        if (surfaceTexture == st) {
            // A callback for a texture other than the current one leaves the current texture
            // alone.
            if (surfaceTexture != null) {
                surfaceTexture.release();
            }
            surfaceTexture = null;
            // The EGL surface was made for the released texture. Clearing it makes renderFrame
            // create a new one once a texture is available again.
            eglSurface     = null;
        }
        // Returning true tells TextureView that no more rendering will happen into this texture.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        // notify render thread about surface
        signalRender();
    }

    /**
     * Just a notification
     * @param st api surface
     */
    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture st) {
    }

    /**
     * Gesture input events.
     */
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // The scale detector sees every event, so it can detect a second pointer at any time.
        boolean handled = scaleDetector.onTouchEvent(motionEvent);
        // other gestures only while not scaling
        if (!scaleDetector.isInProgress()) {
            handled = touchHelper.onTouchEvent(motionEvent) || handled;
            if (!touchHelper.isTracking()) {
                // The gesture detector is skipped while the ruler helper is tracking, so a ruler
                // drag does not also pan the chart.
                handled = gestureDetector.onTouchEvent(motionEvent) || handled;
            }
        }
        // notify terminal about pointer up
        TerminalHistory term = Terminal.getInstance();
        // ACTION_MASK strips the pointer index. Only the last finger lifting (ACTION_UP, not
        // ACTION_POINTER_UP) is reported, whichever detector handled the event.
        if (term != null && (motionEvent.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
            term.historyChartPointerUp(chartId, motionEvent.getX(), motionEvent.getY());
        }
        return handled;
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        if (visibility == VISIBLE) {
            registerSurface();
        }
        else {
            unregisterSurface();
        }
    }

    /**
     * If chart id < 0 means new chart, let the terminal allocate a new id for us
     */
    public void setChartId(int id) {
        chartId = id;
        if (id < 0) {
            TerminalHistory history = Terminal.getInstance();
            if (history != null) {
                // A negative id asks the terminal to allocate a chart from saved storage. Without
                // a terminal, the negative id is kept.
                chartId = history.historyAllocChart(ChartStorage.load(getContext()));
            }
        }
        signalRender();
    }

    /**
     * Sets timeframe chart.
     *
     * @param period chart timeframe
     */
    public void setPeriod(int period) {
        TerminalHistory history = Terminal.getInstance();
        if (history != null) {
            history.historyChartPeriod(chartId, period);
            // repaint
            ChartSurface.requestRedraw();
            invalidate();
        }
    }

    public void setStateListener(StateListener stateListener) {
        this.stateListenerRef = new WeakReference<StateListener>(stateListener);
    }

    public void setToolbarListener(ToolbarListener toolbarListener) {
        this.toolbarListenerRef = new WeakReference<ToolbarListener>(toolbarListener);
    }

    public ChartSurface(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The view is its own texture listener; rendering depends on these callbacks setting
        // surfaceTexture.
        setSurfaceTextureListener(this);
        gestureDetector = new GestureDetector(getContext(), gestureListener);
        gestureDetector.setIsLongpressEnabled(true);
        scaleDetector = new ScaleGestureDetector(getContext(), scaleListener);
        touchHelper = new TouchGestureHelper(getContext(), rulerListener);
    }

}
