/*
 * Shows a sketch on a SurfaceView and turns touch, hover and pinch input into sketch-coordinate
 * calls on the editor activity. canvasMatrix maps sketch units to view pixels and inverseMatrix
 * maps back. Each zoom, pan and centring step edits canvasMatrix under lock and then calls
 * updateMatrices, which refreshes the inverse and re-lays out the grid, selection handles and
 * pointer spot. surfaceCreated starts a RenderThread with this view as its CanvasRenderer, and
 * drawFrame reads the same matrix and layer fields under that lock. ShapeSelector hit-tests shapes
 * by drawing them into a small offscreen bitmap centred on the touch point.
 */
package com.evritia.skedio.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.evritia.schedios.HighlightRenderer;
import com.evritia.schedios.grid.GridLines;
import com.evritia.schedios.grid.SketchRenderer;
import com.evritia.skedio.main.SketchEditorActivity;
import com.evritia.skedio.main.ZoomTooltipPopup;
import com.evritia.skedio.sketch.Group;
import com.evritia.skedio.sketch.SelectionBox;
import com.evritia.skedio.sketch.Shape;
import com.evritia.skedio.sketch.SketchDocument;
import com.evritia.skedio.sketch.Slab;
import com.evritia.skedio.symbols.SketchStyle;
import com.evritia.skedio.util.CanvasRenderer;
import com.evritia.skedio.util.RenderThread;
import com.evritia.skedio.util.ScaleTracker;
import com.evritia.skedio.util.ShapeIterator;
import com.evritia.skedio.util.Vertex;

//*****************************************************************************
// SketchView
//*****************************************************************************
public class SketchView
        extends SurfaceView
        implements SurfaceHolder.Callback,CanvasRenderer
{

    //-----------------------------------------------------------------------
    // GestureHandler
    //-----------------------------------------------------------------------
    private class GestureHandler
            implements GestureDetector.OnGestureListener
    {
        @Override
        public boolean onDown(MotionEvent motionEvent)
        {
            // Returning false here leaves ACTION_DOWN unconsumed, so onTouchEvent still runs its
            // own ACTION_DOWN branch and calls onTouchStart.
            return false;
        }
        @Override
        public boolean onFling(MotionEvent motionEvent,MotionEvent motionEvent1,float v,float v1)
        {
            // A fling is not consumed, so its closing ACTION_UP can still reach onTouchEnd in
            // onTouchEvent.
            return false;
        }
        @Override
        public void onLongPress(MotionEvent motionEvent)
        {
        }

        //-------------------------------------------------------------------
        // onScroll
        //-------------------------------------------------------------------
        @Override
        public boolean onScroll(MotionEvent motionEvent,
                                MotionEvent motionEvent1,
                                float       distanceX,
                                float       distanceY)
        {
            // Scroll distances are view-pixel deltas, previous minus current. Mapping both the
            // origin and the delta through inverseMatrix and subtracting cancels the translation
            // part and leaves a sketch-unit distance. The subtraction order flips the sign, so the
            // activity gets current minus previous. Example: with a pure scale of 2 and distanceX
            // 10, the mapped delta is 5 and the activity receives -5.
            float[] points=new float[]{0,0,distanceX,distanceY};
            inverseMatrix.mapPoints(points);
            // The activity's answer decides whether onTouchEvent skips its own ACTION_MOVE
            // handling for this event.
            return activity.dragSelectionPoint(points[0]-points[2],
                    points[1]-points[3]);
        }
        @Override
        public void onShowPress(MotionEvent motionEvent)
        {
        }

        //-------------------------------------------------------------------
        // onSingleTapUp
        //-------------------------------------------------------------------
        @Override
        public boolean onSingleTapUp(MotionEvent motionEvent)
        {
            // A tap ends the press, so the pointer spot drops its highlight before the tap is
            // passed on.
            if(pointerSpot!=null) {
                pointerSpot.setHighlighted(false);
            }

            float coords[]={motionEvent.getX(),motionEvent.getY()};
            float pressure=motionEvent.getPressure();
            // Only the position is mapped from view pixels to sketch units; pressure is passed on
            // unchanged.
            inverseMatrix.mapPoints(coords);
            activity.onTap(coords[0],coords[1],pressure);
            return true;
        }
    }
    //-----------------------------------------------------------------------
    // ScaleHandler
    //-----------------------------------------------------------------------
    @SuppressWarnings("WeakerAccess")
    private class ScaleHandler
            implements ScaleTracker.Listener
    {

        //-------------------------------------------------------------------
        // onScale
        //-------------------------------------------------------------------
        @SuppressWarnings("all")
        @Override
        public boolean onScale(ScaleTracker scaleDetector)
        {
            // Pinches whose current span is under MIN_SPAN view pixels are ignored and reported as
            // unhandled.
            final float MIN_SPAN=200.0f;
            boolean     handled=false;
            if(!(scaleDetector.getCurrentSpan()<MIN_SPAN)) {
                float coords[] = new float[]{scaleDetector.getFocusX(),
                        scaleDetector.getFocusY()};

                // The focus is mapped into sketch units so it can be compared with focusPoint,
                // which holds the sketch point stored at onScaleBegin or at the last zoom step.
                inverseMatrix.mapPoints(coords);
                float dx = coords[0] - focusPoint.x;
                float dy = coords[1] - focusPoint.y;
                float translation = (float) Math.sqrt(dx * dx + dy * dy);
                // Each step is either a pan or a zoom, never both. If the focus moved further in
                // sketch units than the span changed, converted to sketch units, the step is a
                // pan. Example: the span goes from 400 to 430 px at currentScale 3, so the
                // threshold is 10. A focus move of 12 pans; a move of 8 zooms.
                float threshold = Math.abs(scaleDetector.getCurrentSpan()
                        -scaleDetector.getPreviousSpan()) /currentScale;

                if(translation>threshold) {
                    // focusPoint is left unchanged here. Pre-translating by the focus offset
                    // therefore brings the original sketch focus back under the fingers. panView
                    // only posts the change.
                    panView(dx,dy);
                } else {
                    // The new focus becomes the pivot that applyZoom reads when the posted zoomBy
                    // runs.
                    focusPoint.set(coords[0],coords[1]);
                    zoomBy(scaleDetector.getScaleFactor());
                }
                handled=true;
            }

            return handled;
        }

        //-------------------------------------------------------------------
        // onScaleBegin
        //-------------------------------------------------------------------
        @SuppressWarnings("all")
        @Override
        public boolean onScaleBegin(ScaleTracker scaleDetector)
        {
            // Stores the starting focus in sketch units as the first pivot and pan reference.
            setFocusPoint(scaleDetector.getFocusX(),scaleDetector.getFocusY());

            return true;
        }

        //-------------------------------------------------------------------
        // onScaleEnd
        //-------------------------------------------------------------------
        @Override
        public void onScaleEnd(ScaleTracker scaleDetector)
        {
        }

    }
    //-----------------------------------------------------------------------
    // ShapeSelector
    //-----------------------------------------------------------------------
    public class ShapeSelector
    {

        /**
         * Only the centre pixel at (50,50) is tested. The rest of the window receives whatever
         * parts of the shapes fall around the touch point.
         */
        private final int      bufferWidth=100;             //-- pixels
        private final int      bufferHeight=100;            //-- pixels
        private Bitmap         bufferBitmap=null;
        private Canvas         bufferCanvas=null;
        private Paint          fillPaint=new Paint();
        private Paint          highlightPaint;
        private Paint          outlinePaint=null;
        private PointF         lastTouchPoint=new PointF(0,0);
        /**
         * dirty is set by startStroke and consumed by resetBuffer. awaitingHit is true from such a
         * reset until a hit is found or the next startStroke.
         */
        private boolean        dirty=false;
        private boolean        awaitingHit=false;

        //-------------------------------------------------------------------
        // Constructor
        //-------------------------------------------------------------------
        public ShapeSelector()
        {
            // ARGB_8888 keeps an alpha channel, which drawShapeToBuffer reads as the hit flag.
            bufferBitmap=Bitmap.createBitmap(bufferWidth,
                                             bufferHeight,
                                             Bitmap.Config.ARGB_8888);

            bufferCanvas=new Canvas(bufferBitmap);
            // This save records the untranslated state that startStroke returns to with restore
            // before applying each new offset.
            bufferCanvas.save();
            // The first fill is opaque, but no hit is read from it because awaitingHit stays false
            // until resetBuffer erases the bitmap to transparent.
            bufferCanvas.drawColor(0xff000000);
            // The stroke width is selectionStepSize millimetres converted to view pixels. With
            // FILL_AND_STROKE, a touch within half that width outside an outline still counts as a
            // hit. Example: dpiScale 10 gives a 50 px stroke, so the margin is 25 px.
            fillPaint.setStrokeWidth(selectionStepSize*dpiScale);
            fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            // With antialiasing off, each pixel is painted fully or not at all, so edges leave no
            // fringe of partial alpha.
            fillPaint.setAntiAlias(false);
            fillPaint.setAlpha(0xff);
            fillPaint.setColor(0xff0000ff);
            // This copies fillPaint but fills only, so Slab shapes are hit only inside their area,
            // with no stroke margin.
            highlightPaint=new Paint(fillPaint);
            highlightPaint.setStyle(Paint.Style.FILL);
            outlinePaint=new Paint();
            outlinePaint.setStyle(Paint.Style.STROKE);
            outlinePaint.setStrokeWidth(0.0f);
            outlinePaint.setColor(0xff00ff00);
        }

        //-------------------------------------------------------------------
        // drawShapeToBuffer
        //-------------------------------------------------------------------
        @SuppressWarnings("all")
        private Shape drawShapeToBuffer(Shape shape)
        {
            // The copy lets the path be transformed without changing the shape's own path.
            // canvasMatrix brings it into view pixels, the space in which startStroke set up the
            // buffer's translation.
            Path           path=new Path(shape.getPath());
            Paint          paint=(shape instanceof Slab)?highlightPaint :
                                    fillPaint;

            path.transform(canvasMatrix);
            bufferCanvas.drawPath(path,paint);

            //-- Our stylus center is in the middle of the buffer.
            //-------------------------------------------------------
            if(Color.alpha(bufferBitmap.getPixel(bufferWidth/2,bufferHeight/2))==0) {
                shape=null;
            } else {
                // Clearing awaitingHit makes later findShapeAt calls return null until the next
                // startStroke and resetBuffer.
                awaitingHit=false;
            }

            return shape;
        }
        //-------------------------------------------------------------------
        // findShapeAt
        //-------------------------------------------------------------------
        public synchronized Shape findShapeAt(Group shape)
        {
            Shape selected=null;
            // awaitingHit is only set by resetBuffer after a startStroke, so the expected order is
            // startStroke, resetBuffer, findShapeAt; otherwise this returns null without drawing.
            if(awaitingHit) {
                // Shapes from the group are drawn one at a time until the first hit. The result is
                // null when none covers the point.
                for(ShapeIterator it=new ShapeIterator(shape,true,true);
                                  it.hasNext();) {
                    selected=drawShapeToBuffer(it.nextShape());
                    if(selected!=null) {
                        break;
                    }
                }
            }

            return selected;
        }

        //-------------------------------------------------------------------
        // resetBuffer
        //-------------------------------------------------------------------
        public synchronized void resetBuffer()
        {
            // The hit test is armed only when a startStroke happened since the last reset. A
            // second reset without a new stroke leaves awaitingHit false. Erasing to transparent
            // means only shapes drawn after the reset count.
            awaitingHit=false;
            if(dirty) {
                bufferBitmap.eraseColor(0x00000000);
                awaitingHit=true;
                dirty=false;
            }
        }
        //-------------------------------------------------------------------
        // startStroke
        //-------------------------------------------------------------------
        public synchronized void startStroke(float x,float y)
        {
            // The sketch point is mapped to view pixels, and the buffer canvas is then shifted so
            // that point lands at the buffer centre. Example: a touch at view (300,120) gives
            // translate(-250,-70), so (300,120) draws at (50,50).
            float coords[]=new float[]{x,y};
            canvasMatrix.mapPoints(coords);
            lastTouchPoint.x=coords[0];
            lastTouchPoint.y=coords[1];
            // restore and then save drops the previous stroke's offset and returns to the
            // constructor's saved state, so translations never pile up.
            bufferCanvas.restore();
            bufferCanvas.save();
            //-- Move to our selection source (or first) point.
            //--------------------------------------------------
            bufferCanvas.translate(-(coords[0]-(bufferWidth/2)),
                                   -(coords[1]-(bufferHeight/2)));
            // dirty marks the buffer to be erased by the next resetBuffer. awaitingHit is cleared
            // so findShapeAt does nothing until that reset.
            dirty=true;
            awaitingHit=false;
        }
    }
    private final float      tapSlop=5.0f;
    private final float      maxZoomPercent=500;
    /**
     * selectionStepSize, stylusSelectionRadius, selectionRectExtension, endpointSnapZoneRadius,
     * minShapeSize and vertexDragZoneRadius are screen lengths in millimetres. The getScaled
     * methods multiply them by dpiScale and divide by currentScale to get sketch units.
     */
    private final float      selectionStepSize=5.0f;
    private final float      stylusSelectionRadius=2.5f;
    private final float      baseLineWidth=1.0f;
    private final float      vertexDragZoneRadius=15.0f;
    private final float      selectionRectExtension=5.0f;
    private final float      endpointSnapZoneRadius=3.0f;
    private final float      minShapeSize=0.01f;
    private final float      handleSize=10.0f;
    private final float      defaultHandleSize=5.0f;
    /**
     * Painted first in every frame; setSketch replaces it with the sketch's paper colour.
     */
    private int              backgroundColor=0xff000000;
    private SketchEditorActivity
                             activity;
    /**
     * Stays true from a pinch until the next ACTION_UP. Meanwhile, touch events bypass the gesture
     * detector.
     */
    private boolean          scaling;
    /**
     * Set by surfaceCreated and cleared by surfaceDestroyed; zoomToFit and setSketch check it
     * before using the view size.
     */
    private boolean          surfaceReady;
    private CursorDot        pointerSpot;
    /**
     * Pixels per millimetre: the mean of xdpi and ydpi divided by 25.4. Example: 254 dpi on both
     * axes gives 10. Field initialisers run in order, so this is set before selector below is
     * built, and the ShapeSelector constructor reads it.
     */
    private final float      dpiScale=((getResources().getDisplayMetrics().xdpi+
                                        getResources().getDisplayMetrics().ydpi)/
                                           25.4f)/2.0f;
    private RenderThread     renderThread=null;
    private HighlightRenderer
                             renderer;                   //-- Renderer
    private SketchRenderer   shapeLayer;                 //-- Renderer
    private SketchPainter    vertexLayer;                //-- Renderer
    private GridLines        gridLines;
    private SketchDocument   sketch;
    private SelectionBox     selectionOverlay;
    /**
     * Maps sketch units to view pixels; changed only under lock.
     */
    private Matrix           canvasMatrix=new Matrix();
    private Matrix           identityMatrix;
    /**
     * Maps view pixels to sketch units. updateMatrices replaces it with a new matrix instead of
     * editing it in place.
     */
    private Matrix           inverseMatrix=new Matrix();
    private Context          context;
    /**
     * Guards canvasMatrix, currentScale and the layer fields shared by the UI thread and
     * drawFrame.
     */
    private final Object     lock=new Object();
    private ScaleTracker     scaleDetector;
    private GestureDetector  gestureDetector;
    private GestureHandler   gestureListener;
    /**
     * View pixels per sketch unit at 100% zoom; minScale and maxScale are 5% and maxZoomPercent of
     * it.
     */
    private float            densityScale;
    private float            minScale;
    private float            maxScale;
    /**
     * Mirrors the scale held in canvasMatrix. Every preScale updates it, so the clamps compare
     * against the real scale.
     */
    private float            currentScale;
    /**
     * Zoom pivot in sketch units, read by applyZoom.
     */
    private PointF           focusPoint=new PointF();
    private ZoomTooltipPopup zoomPopup;
    private long             creationTime;
    private Paint            textPaint=new Paint(),strokePaint=new Paint();
    private ShapeSelector    selector=new ShapeSelector();


    //-----------------------------------------------------------------------
    // Constructor
    //-----------------------------------------------------------------------
    public SketchView(SketchEditorActivity activity)
    {
        super(activity);
        this.activity=activity;
        context=activity;
        // Registers this view for surface lifecycle calls, which start and stop the render thread.
        getHolder().addCallback(this);
        textPaint.setColor(0xff00ffff);
        textPaint.setTextSize(30);
        textPaint.setAntiAlias(true);
        strokePaint.setColor(0xff00ff00);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(0.0f);
        strokePaint.setAntiAlias(true);
        scaleDetector=new ScaleTracker(getContext(),new ScaleHandler());
        gestureListener=new GestureHandler();
        gestureDetector=new GestureDetector(context,gestureListener);
        // Long press is disabled, so a held finger stays in the raw ACTION_MOVE and ACTION_UP
        // path.
        gestureDetector.setIsLongpressEnabled(false);
        identityMatrix=new Matrix();
        identityMatrix.reset();
        zoomPopup=new ZoomTooltipPopup(activity,this);
        // 160 times density is the pixels per inch, and dividing by 72 gives pixels per point.
        // Example: density 2 gives 320/72, about 4.44.
        densityScale=160.0f*getResources().getDisplayMetrics().density;
        densityScale/=72.0f;
        minScale=densityScale*5/100;
        maxScale=densityScale*maxZoomPercent/100;
        // The view starts at 100% zoom, where currentScale equals densityScale.
        currentScale=densityScale;
        synchronized(lock) {
            canvasMatrix.setScale(currentScale,currentScale);
            // sketch is still null here, so updateMatrices only computes the inverse.
            updateMatrices();
        }
        creationTime=System.currentTimeMillis();
    }

    /**
     * Posts a zoom around the given sketch point to the UI thread.
     *
     * @param zoom scale factor relative to the current scale
     * @param x x coord (sketch) of focus point
     * @param y y coord (sketch) of focus point
     */
    private void zoomAtPointAsync(final float zoom,
                                  final float x,
                                  final float y)
    {
        // Runs the zoom later on the UI thread instead of inside the caller.
        post(new Runnable() {
            @Override
            public void run()
            {
                zoomAtPoint(x,y,zoom);
            }
        });
    }
    //-----------------------------------------------------------------------
    // applyZoom
    //-----------------------------------------------------------------------
    private void applyZoom(float scale)
    {
        synchronized(lock) {
            // The target scale is clamped, and t is the factor actually applied. Example:
            // currentScale 9, scale 2, maxScale 10 gives clampedScale 10 and t about 1.11.
            float clampedScale = Math.max(Math.min(scale*currentScale,maxScale),minScale),
                    t          = clampedScale / currentScale;

            // Scaling about focusPoint in sketch units keeps that point at the same place on
            // screen.
            canvasMatrix.preScale(t,t,focusPoint.x,focusPoint.y);
            currentScale=clampedScale;
            updateMatrices();
        }

        zoomPopup.showPercent(getZoom());
    }
    //-----------------------------------------------------------------------
    // zoomAtPoint
    //-----------------------------------------------------------------------
    private void zoomAtPoint(float x,float y,float scale)
    {
        synchronized(lock) {
            // The view centre is mapped to sketch units.
            float[] point=new float[]{getWidth()/2.0f,
                                      getHeight()/2.0f};

            inverseMatrix.mapPoints(point);
            // Pre-translating by centre minus target moves the target to the view centre. Scaling
            // about (x,y) then keeps it there. Example: centre at sketch (100,50) and target
            // (40,20) give preTranslate(60,30).
            canvasMatrix.preTranslate(point[0]-x,point[1]-y);
            float clampedScale=Math.max(Math.min(scale*currentScale,maxScale),minScale),
                    t          =clampedScale/currentScale;

            canvasMatrix.preScale(t,t,x,y);
            currentScale=clampedScale;
            updateMatrices();
        }
        zoomPopup.showPercent(getZoom());
    }
    //-----------------------------------------------------------------------
    // translateView
    //-----------------------------------------------------------------------
    private void translateView(float dx,float dy)
    {
        synchronized(lock) {
            canvasMatrix.preTranslate(dx,dy);
            updateMatrices();
        }
    }

    //-----------------------------------------------------------------------
    // updateMatrices
    //-----------------------------------------------------------------------
    private void updateMatrices()
    {
        // The inverse is built in a fresh matrix and kept only if inversion succeeds. A singular
        // canvasMatrix leaves the previous inverse in use.
        Matrix inverseMatrix=new Matrix();

        if(canvasMatrix.invert(inverseMatrix)) {
            this.inverseMatrix=inverseMatrix;
        } else {
            Log.e("SketchView","Unable to invert transformation matrix!");
        }
        // gridLines exists only once setSketch has installed a sketch, so the grid and handle work
        // is skipped before then.
        if(sketch!=null) {
            gridLines.layout(getClip(),currentScale);
            if(selectionOverlay!=null) {
                selectionOverlay.setHandleSize(getScaledSelectionRectExtension(),
                                               getScaledSelectionRadius());
            }
            if(pointerSpot!=null) {
                pointerSpot.setScale(currentScale);
            }
        }
    }
    //-----------------------------------------------------------------------
    // centerOnPointAsync
    //-----------------------------------------------------------------------
    public void centerOnPointAsync(final float x,final float y)
    {
        // Posts the centring to the UI thread.
        post(new Runnable() {
            @Override
            public void run()
            {
                centerOnPoint(x,y);
            }
        });
    }
    //-----------------------------------------------------------------------
    // centerOnPoint
    //-----------------------------------------------------------------------
    private void centerOnPoint(float x,float y)
    {
        synchronized(lock) {
            float[] point=new float[]{getWidth()/2.0f,
                                      getHeight()/2.0f};

            inverseMatrix.mapPoints(point);
            // This is the same centring step as in zoomAtPoint, without the scale.
            canvasMatrix.preTranslate(point[0]-x,point[1]-y);
            updateMatrices();
        }
    }
    //-----------------------------------------------------------------------
    // setFocusPoint
    //-----------------------------------------------------------------------
    private void setFocusPoint(float sx,float sy)
    {
        float focusPoint[]=new float[]{sx,sy};

        // Converts the view-pixel focus into sketch units.
        inverseMatrix.mapPoints(focusPoint);
        this.focusPoint.set(focusPoint[0],focusPoint[1]);
    }

    //-----------------------------------------------------------------------
    // pauseRendering
    //-----------------------------------------------------------------------
    public void pauseRendering()
    {
        // renderThread is null before surfaceCreated and after surfaceDestroyed, so these calls do
        // nothing then.
        if(renderThread!=null) {
            renderThread.pause();
        }
    }
    //-----------------------------------------------------------------------
    // resumeRendering
    //-----------------------------------------------------------------------
    public void resumeRendering()
    {
        if(renderThread!=null) {
            renderThread.resumeRendering();
        }
    }
    //-----------------------------------------------------------------------
    // zoomBy
    //-----------------------------------------------------------------------
    public void zoomBy(final float scale)
    {
        // The pivot is whatever focusPoint holds when the posted runnable runs.
        post(new Runnable() {
            @Override
            public void run()
            {
                applyZoom(scale);
            }
        });
    }

    public void panView(final float dx,final float dy)
    {
        // preTranslate puts dx and dy in sketch units, not pixels.
        post(new Runnable() {
            @Override
            public void run()
            {
                translateView(dx,dy);
            }
        });
    }
    //-----------------------------------------------------------------------
    // zoomToPercent
    //-----------------------------------------------------------------------
    public void zoomToPercent(int zoomPercentage)
    {
        // desired is the factor from the current scale to the requested one. Example: at 100% a
        // request of 200 gives 200*densityScale/(100*densityScale) = 2.
        float currentZoom=100*currentScale,
                desired=zoomPercentage*densityScale/currentZoom;

        zoomBy(desired);
    }
    //-----------------------------------------------------------------------
    // drawFrame
    //-----------------------------------------------------------------------
    @Override
    public void drawFrame(Canvas canvas)
    {
        synchronized(lock) {
            if(sketch!=null) {
                renderer.setCanvas(canvas);
                // A local copy keeps the null check and the draw on the same object even if
                // setPointerSpot, which does not take the lock, swaps the field.
                CursorDot pointer=pointerSpot;
                canvas.drawColor(backgroundColor);
                canvas.save();
                // The grid and shapes are drawn in sketch units through canvasMatrix.
                canvas.setMatrix(canvasMatrix);
                gridLines.draw(renderer);
                shapeLayer.render(renderer);
                canvas.restore();
                // After restore, vertexLayer gets the matrix explicitly and draws on the
                // untransformed canvas.
                vertexLayer.draw(canvas,canvasMatrix);
                if(pointer!=null){
                    // The pointer spot is drawn last, in view pixels, on top of everything.
                    pointer.draw(canvas);
                }
            }
        }
    }

    //-----------------------------------------------------------------------
    // zoomToFit
    //-----------------------------------------------------------------------
    public void zoomToFit(RectF bounds,boolean animate)
    {
        //-- Nothing to do until the surface exists.
        //---------------------------------------------------
        if(surfaceReady) {
            if (!bounds.isEmpty()) {
                // The fit scale is the smaller of the two axis ratios, so the whole box fits.
                // Example: a 1000x800 view and 500x200 bounds give min(2,4) = 2; desired converts
                // that into a factor relative to currentScale.
                float z0 = Math.min((float) (getWidth()) / bounds.width(),
                        (float) (getHeight()) / bounds.height()),
                        cx = bounds.centerX(),
                        cy = bounds.centerY(),
                        desired = z0 / currentScale;

                if (animate) {
                    // When animated, the zoom is posted to run later on the UI thread.
                    zoomAtPointAsync(desired,cx,cy);
                } else {
                    zoomAtPoint(cx,cy,desired);
                }
            } else {
                if(animate) {
                    // Empty bounds only centre on the origin, with no change of scale.
                    centerOnPointAsync(0,0);
                } else {
                    centerOnPoint(0,0);
                }
            }
        }
    }
    //-----------------------------------------------------------------------
    // setSelectionOverlay
    //-----------------------------------------------------------------------
    public void setSelectionOverlay(SelectionBox overlay,boolean animate)
    {
        // The overlay is stored even when vertexLayer does not exist yet, so updateMatrices can
        // still size its handles.
        selectionOverlay=overlay;
        if(vertexLayer!=null) {
            vertexLayer.setSelectionBox(selectionOverlay,animate);
        }
    }
    //-----------------------------------------------------------------------
    // zoomToActual
    //-----------------------------------------------------------------------
    public void zoomToActual()
    {
        // The centre here uses integer division, so odd sizes round down.
        float[] local=new float[]{getWidth()/2,
                                  getHeight()/2};

        inverseMatrix.mapPoints(local);
        focusPoint.set(local[0],local[1]);
        // This factor brings currentScale back to densityScale, which is 100%.
        zoomBy(densityScale/currentScale);
    }
    //-----------------------------------------------------------------------
    // getClip
    //-----------------------------------------------------------------------
    public RectF getClip()
    {
        RectF clip=new RectF(0,0,getWidth(),getHeight());

        // mapRect returns the bounding box of the mapped corners, so the clip is in sketch units.
        inverseMatrix.mapRect(clip);

        return clip;
    }
    //-----------------------------------------------------------------------
    // getScaledEndpointSnapZoneRadius
    //-----------------------------------------------------------------------
    public float getScaledEndpointSnapZoneRadius()
    {
        // Example: 3 mm with dpiScale 10 at currentScale 4.44 gives about 6.75 sketch units.
        return endpointSnapZoneRadius*dpiScale/currentScale;
    }

    //-----------------------------------------------------------------------
    // getScaledMinShapeSize
    //-----------------------------------------------------------------------
    public float getScaledMinShapeSize()
    {
        return minShapeSize*dpiScale/currentScale;
    }

    //-----------------------------------------------------------------------
    // getScaledSelectionRadius
    //-----------------------------------------------------------------------
    public float getScaledSelectionRadius()
    {
        // This uses selectionStepSize, the same length ShapeSelector uses for its hit stroke
        // width.
        return selectionStepSize*dpiScale/currentScale;
    }
    //-----------------------------------------------------------------------
    // getScaledSelectionRectExtension
    //-----------------------------------------------------------------------
    public float getScaledSelectionRectExtension()
    {
        return selectionRectExtension*dpiScale/currentScale;
    }
    //-----------------------------------------------------------------------
    // getScaledStylusSelectionRadius
    //-----------------------------------------------------------------------
    public float getScaledStylusSelectionRadius()
    {
        return stylusSelectionRadius*dpiScale/currentScale;
    }
    //-----------------------------------------------------------------------
    // getScaledVertexDragZoneRadius
    //-----------------------------------------------------------------------
    public float getScaledVertexDragZoneRadius()
    {
        return vertexDragZoneRadius*dpiScale/currentScale;
    }

    //-----------------------------------------------------------------------
    // getSelector
    //-----------------------------------------------------------------------
    public ShapeSelector getSelector()
    {
        return selector;
    }
    //-----------------------------------------------------------------------
    // getZoom returns zoom in percent
    //-----------------------------------------------------------------------
    public int getZoom()
    {
        // Example: currentScale 8.89 with densityScale 4.44 gives 200.
        return Math.round((currentScale/densityScale)*100);
    }
    //-----------------------------------------------------------------------
    // onHoverEvent
    //-----------------------------------------------------------------------
    @Override
    public boolean onHoverEvent(MotionEvent motionEvent)
    {
        boolean handled=true;

        // Events whose meta state equals PointerIcon.META_FAKE_EVENT are skipped but still
        // reported as handled.
        if(motionEvent.getMetaState()!=PointerIcon.META_FAKE_EVENT) {
            float coords[]={motionEvent.getX(),motionEvent.getY()};
            if(pointerSpot!=null) {
                // The pointer spot is positioned in view pixels, before the coordinates are mapped
                // to sketch units.
                pointerSpot.setPosition(coords[0],coords[1]);
                switch(motionEvent.getActionMasked()) {
                    case MotionEvent.ACTION_HOVER_ENTER:
                        pointerSpot.setHighlighted(false);
                        pointerSpot.setPressed(true);
                        break;
                    case MotionEvent.ACTION_HOVER_EXIT:
                        pointerSpot.setPressed(false);
                        break;
                }
            }

            inverseMatrix.mapPoints(coords);

            // Holding the secondary button while hovering is passed on as a flag.
            boolean secondary=(motionEvent.getButtonState()&
                            MotionEvent.BUTTON_SECONDARY)!=0;

            handled=activity.onHover(motionEvent,coords[0],coords[1],secondary);
        }

        return handled;
    }
    //-----------------------------------------------------------------------
    // onTouchEvent
    //-----------------------------------------------------------------------
    @SuppressWarnings("all")
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent)
    {
        int action =motionEvent.getActionMasked();

        // The scale tracker sees every event first, so a pinch can take over at any point.
        scaleDetector.onTouchEvent(motionEvent);
        if(scaleDetector.isInProgress()) {
            if(pointerSpot!=null) {
                pointerSpot.setHighlighted(false);
            }
            // During a pinch, any shape in progress is dropped.
            activity.clearActiveShapes();
            scaling=true;
        } else {
            // After a pinch, events skip the gesture detector until ACTION_UP. Otherwise, when the
            // detector consumes an event, such as a scroll the activity accepted or a tap, the raw
            // handlers below are skipped.
            if(scaling || !gestureDetector.onTouchEvent(motionEvent)) {

                float[] touchPoints=new float[]{motionEvent.getX(),
                                                motionEvent.getY()};

                float pressure=motionEvent.getPressure();
                if(pointerSpot!=null) {
                    pointerSpot.setPosition(touchPoints[0],touchPoints[1]);
                }
                inverseMatrix.mapPoints(touchPoints);

                switch(action) {
                    case MotionEvent.ACTION_DOWN:
                        if(pointerSpot!=null) {
                            pointerSpot.setHighlighted(true);
                        }
                        // Only the first pointer's tool type decides the stylus flag.
                        boolean stylus=(motionEvent.getToolType(0)==
                                MotionEvent.TOOL_TYPE_STYLUS);
                        activity.onTouchStart(touchPoints[0],touchPoints[1],
                                              pressure,stylus);
                        break;

                    case MotionEvent.ACTION_UP:
                        if(pointerSpot!=null) {
                            pointerSpot.setHighlighted(false);
                        }
                        // ACTION_UP ends any pinch, so the next gesture goes through the detector
                        // again.
                        scaling=false;
                        // The editor's onTouchEnd ends the touch: it commits the
                        // stroke, the lasso or the drag.
                        activity.onTouchEnd(touchPoints[0],touchPoints[1]);
                        break;

                    case MotionEvent.ACTION_MOVE:
                        activity.onTouchMove(motionEvent,touchPoints[0],
                                             touchPoints[1],pressure );
                        break;
                }
            }
        }

        // Every touch event is reported as consumed, so the view keeps receiving the rest of the
        // gesture.
        return true;
    }
    //-----------------------------------------------------------------------
    // setActiveLassoShape
    //-----------------------------------------------------------------------
    public void setActiveLassoShape(Shape shape)
    {
        if(vertexLayer!=null) {
            vertexLayer.setShape(shape);
        }
    }
    //-----------------------------------------------------------------------
    // setActiveShape
    //-----------------------------------------------------------------------
    public void setActiveShape(Shape shape)
    {
        if(shapeLayer!=null) {
            shapeLayer.setOverlay(shape);
        }
    }
    //-----------------------------------------------------------------------
    // setBackgroundColor
    //-----------------------------------------------------------------------
    @Override
    public void setBackgroundColor(int backgroundColor)
    {
        this.backgroundColor=backgroundColor;
    }
    //-----------------------------------------------------------------------
    // setDrawTransformVertices
    //-----------------------------------------------------------------------
    public void setDrawTransformVertices(boolean drawTransform)
    {
        if(vertexLayer!=null) {
            vertexLayer.setClosed(drawTransform);
        }
    }
    //-----------------------------------------------------------------------
    // setPointerSpot
    //-----------------------------------------------------------------------
    public void setPointerSpot(CursorDot pointerSpot)
    {
        this.pointerSpot=pointerSpot;

        if(pointerSpot!=null) {
            // Gives a new spot the current scale right away instead of waiting for the next
            // updateMatrices.
            pointerSpot.setScale(currentScale);
        }
    }
    //-----------------------------------------------------------------------
    // setSelectedVertex
    //-----------------------------------------------------------------------
    public void setSelectedVertex(Vertex selectedVertex)
    {
        if(vertexLayer!=null) {
            vertexLayer.setSelected(selectedVertex);
        }
    }
    //-----------------------------------------------------------------------
    // setSketch
    //-----------------------------------------------------------------------
    public void setSketch(SketchDocument sketch)
    {
        if(sketch==null) {
            // Clearing under the lock lets drawFrame see a null sketch and skip drawing.
            synchronized(lock) {
                this.sketch     =null;
                renderer        =null;
                gridLines       =null;
                shapeLayer      =null;
                vertexLayer     =null;
            }
        } else {
            SketchStyle style=sketch.getStyle();
            // The layers are built apart and set with sketch under the lock, so drawFrame never
            // draws a mix of the old sketch's layers and the new ones.
            HighlightRenderer renderer   =new HighlightRenderer(null);

            // Grid colours go to the renderer only when the style has a grid.
            if(style.getGrid()!=SketchStyle.Grid.NO_GRID) {
                int color  =(style.getGridColor()!=0)?
                                    style.getGridColor():
                                     0,
                    strokeColor=(style.getGridStrokeColor()!=0)?
                                    style.getGridStrokeColor():
                                      0;

                renderer.setColors(color,strokeColor);
            }
            GridLines gridLines =new GridLines(context,sketch);
            // The grid's target spacing is 10 density-independent pixels.
            gridLines.setTargetSpacing(getResources().getDisplayMetrics().
                                                                density*10);
            gridLines.setListener(activity);
            SketchRenderer shapeLayer=new SketchRenderer(sketch,sketch.getRoot());
            SketchPainter vertexLayer     =new SketchPainter(context,sketch);
            // The marker radius is vertexDragZoneRadius and the handle size is baseLineWidth, both
            // millimetres converted to pixels.
            vertexLayer.setMarkerRadius(vertexDragZoneRadius*dpiScale);
            vertexLayer.setHandleSize(baseLineWidth*dpiScale);
            synchronized(lock) {
                this.renderer=renderer;
                this.gridLines=gridLines;
                this.shapeLayer=shapeLayer;
                this.vertexLayer=vertexLayer;
                backgroundColor =sketch.getStyle().getPaperColor();
                this.sketch=sketch;
                // If the surface already exists, the selection and grid are set up now; otherwise
                // surfaceCreated does it.
                if((sketch!=null) && surfaceReady) {
                    setSelectionOverlay(activity.getSelection(),false);
                    gridLines.layout(getClip(),currentScale);
                }
            }
        }
    }
    //-----------------------------------------------------------------------
    // setVertexEditableShape
    //-----------------------------------------------------------------------
    public void setVertexEditableShape(Shape shape)
    {
        if(vertexLayer!=null) {
            vertexLayer.setGuide(shape);
        }
    }
    //-----------------------------------------------------------------------
    // Interface SurfaceHolder.Callback
    //-----------------------------------------------------------------------
    //-----------------------------------------------------------------------
    // surfaceChanged
    //-----------------------------------------------------------------------
    @Override
    public void surfaceChanged(SurfaceHolder holder,int format,int width,int height)
    {
    }
    //-----------------------------------------------------------------------
    // surfaceCreated
    //-----------------------------------------------------------------------
    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        surfaceReady=true;
        // A sketch set before the surface existed gets its selection overlay and grid layout here.
        if(sketch!=null) {
            setSelectionOverlay(activity.getSelection(),false);
            gridLines.layout(getClip(),currentScale);
        }

        //-- Start the render thread
        //------------------------------------------------
        renderThread=new RenderThread(holder,this);
        // The render thread runs one step below normal priority.
        renderThread.setPriority(Thread.NORM_PRIORITY-1);
        renderThread.startRendering();

        final int yPositionDip=5;
        int       location[]=new int[2];
        getLocationOnScreen(location);

        // The popup offset is the view's top on screen plus yPositionDip times dpiScale pixels.
        // Example: dpiScale 10 adds 50 px.
        int offset=location[1]+(int) (yPositionDip*dpiScale);

        zoomPopup.setOffsetY(offset);
        zoomPopup.setHoverEnabled(true);
    }
    //-----------------------------------------------------------------------
    // surfaceDestroyed
    //-----------------------------------------------------------------------
    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        surfaceReady=false;
        if(renderThread!=null) {
            // Rendering stops before the surface is gone; nulling the reference then turns
            // pauseRendering and resumeRendering into no-ops.
            renderThread.stopRendering();
        }
        renderThread=null;
        zoomPopup.setHoverEnabled(false);
        zoomPopup.dismiss();
    }
}
