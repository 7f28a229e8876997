/*
 * Turns a stream of MotionEvents into a two-finger pinch gesture: it picks a primary and a
 * secondary pointer, measures the vector between them against a saved earlier event, and calls the
 * Listener to begin, update and end the gesture. onTouchEvent is the single entry point and runs a
 * state machine on inProgress and invalidGesture. updateStateByEvent fills the span, focus, time
 * and pressure fields from previousEvent and the current event, and the span getters lazily derive
 * lengths and the scale factor from those fields. previousEvent and currentEvent are copies owned
 * and recycled here.
 */
package com.evritia.skedio.util;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;

/**
 * Tracks a two-pointer scale gesture in the manner of Android's ScaleGestureDetector
 * and reports it to a {@link Listener}.
 */
public class ScaleTracker {
    /**
     * Callbacks made from inside onTouchEvent; the booleans returned by onScaleBegin and onScale
     * decide whether the gesture runs and whether the baseline event moves forward.
     */
    public interface Listener {
        boolean onScaleBegin(ScaleTracker tracker);
        boolean onScale(ScaleTracker tracker);
        void onScaleEnd(ScaleTracker tracker);
    }

    private final Context context;
    private final Listener listener;

    /**
     * Set from onScaleBegin's return; while false, moves are ignored and only ACTION_DOWN,
     * ACTION_UP and ACTION_POINTER_DOWN are acted on.
     */
    private boolean inProgress;

	/**
	 * Pointer ids rather than indices, since indices shift as fingers lift; -1 means no pointer.
	 */
	private int primaryPointerId;
    private int secondaryPointerId;
	/**
	 * True after the primary pointer was last assigned, false after the secondary was; when a
	 * third finger lands mid-gesture it decides whether the old primary or the old secondary stays
	 * paired.
	 */
	private boolean primaryChanged;
    /**
     * Baseline that spans and pressures are compared against; it advances only when onScale
     * accepts a step or the pointers are re-paired, so refused steps add up into the next scale
     * factor.
     */
    private MotionEvent previousEvent;
    private MotionEvent currentEvent;

    private float focusX, focusY;
    private float spanX, spanY;
    private float prevSpanX, prevSpanY;
    /**
     * -1 marks a value not yet derived; updateStateByEvent resets all three and the getters fill
     * them on demand.
     */
    private float currentSpan, previousSpan, scaleFactor;
    private float previousPressure, currentPressure;
    private long timeDelta;
    /**
     * Once set, onTouchEvent returns false and does nothing until the next ACTION_DOWN clears it.
     */
    private boolean invalidGesture;

    public ScaleTracker(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
    }
            
    /**
     * Returns the first pointer index that is neither currPtrIdx nor the index of currPtrId, or
     * -1; with three pointers, currPtrId at index 0 and currPtrIdx 1 it returns 2. Passing -1
     * excludes only the given pointer.
     */
    private int findNewPointerIndex(MotionEvent ev, int currPtrId, int currPtrIdx) {
        for (int i = 0, count = ev.getPointerCount(); i < count; ++i) {
            if (i != currPtrIdx && i != ev.findPointerIndex(currPtrId)) {
                return i;
            }
        }
        return -1;
    }

    private void updateStateByEvent(MotionEvent ev) {
        if(currentEvent != null) {
			currentEvent.recycle();
		}
        // The incoming event is copied so it can be kept; the copy is recycled on the next call or
        // on reset.
        this.currentEvent = MotionEvent.obtain(ev);

        currentSpan = previousSpan = scaleFactor = -1f;

        final MotionEvent prev = this.previousEvent;
        final int pIdx0 = prev.findPointerIndex(primaryPointerId), pIdx1 = prev.findPointerIndex(secondaryPointerId),
                cIdx0 = ev.findPointerIndex(primaryPointerId), cIdx1 = ev.findPointerIndex(secondaryPointerId);

        // Either tracked pointer missing from either event marks the gesture invalid and ends it;
        // the span and focus fields keep their earlier values.
        if (pIdx0 < 0 || pIdx1 < 0 || cIdx0 < 0 || cIdx1 < 0) {
            invalidGesture = true;
            Log.e("ScaleGestureDetector", "Invalid MotionEvent stream detected.", new Throwable());
            if (inProgress) {
                listener.onScaleEnd(this);
            }
            return;
        }

        final float pX0 = prev.getX(pIdx0), pY0 = prev.getY(pIdx0),
                pX1 = prev.getX(pIdx1), pY1 = prev.getY(pIdx1),
                cX0 = ev.getX(cIdx0), cY0 = ev.getY(cIdx0),
                cX1 = ev.getX(cIdx1), cY1 = ev.getY(cIdx1);

        // Spans are the vector from primary to secondary, so they may be negative; focus is the
        // midpoint. Primary at (100, 200) and secondary at (300, 260) give spanX 200, spanY 60 and
        // focus (200, 230).
        final float cvX = cX1 - cX0, cvY = cY1 - cY0, pvX = pX1 - pX0, pvY = pY1 - pY0;
        prevSpanX = pvX;
        prevSpanY = pvY;
        spanX = cvX;
        spanY = cvY;
        focusX = 0.5f * cvX + cX0;
        focusY = 0.5f * cvY + cY0;
        // Milliseconds since the baseline event.
        timeDelta = ev.getEventTime() - prev.getEventTime();
        // Summed over both pointers; onTouchEvent compares the two sums to filter moves.
        currentPressure = ev.getPressure(cIdx0) + ev.getPressure(cIdx1);
        previousPressure = prev.getPressure(pIdx0) + prev.getPressure(pIdx1);
    }

    /**
     * Clears both events and both ids; callers needing the old ids or a new baseline must save or
     * set them around this call.
     */
    private void resetTouchHistory() {
        if (previousEvent != null) {
            previousEvent.recycle();
            previousEvent = null;
        }
        if (currentEvent != null) {
            currentEvent.recycle();
            currentEvent = null;
        }
        inProgress = false;
		primaryPointerId = -1;
        secondaryPointerId = -1;
        invalidGesture = false;
    }
    
    public boolean isInProgress() {
        return inProgress;
    }
    
    /**
     * Pass a MotionEvent to the tracker.
     *
     * @param event The event to process
     * @return false if the event stream of the current gesture was found invalid; true otherwise
     */
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // A new first touch starts clean, and this is the only place invalidGesture is
            // cleared.
            resetTouchHistory();
        }
		
		boolean handled = true;
        if (invalidGesture) {
            handled = false;
        } else if (!inProgress) {
            switch (action) {
				case MotionEvent.ACTION_DOWN:
                    primaryPointerId = event.getPointerId(0);
                    primaryChanged = true;
					break;
					
                case MotionEvent.ACTION_UP:
                    resetTouchHistory();
                    break;
					
                case MotionEvent.ACTION_POINTER_DOWN: {
                    if (previousEvent != null) {
                        previousEvent.recycle();
                    }
                    previousEvent = MotionEvent.obtain(event);
                    timeDelta = 0;
                    
                    final int index1 = event.getActionIndex();
					// The new finger becomes secondary; if the primary is gone or is the new
					// finger itself, another pointer is promoted.
					final int index0 = event.findPointerIndex(primaryPointerId);
                    secondaryPointerId = event.getPointerId(index1);
                    if (index0 < 0 || index0 == index1) {
                        primaryPointerId = event.getPointerId(findNewPointerIndex(event, secondaryPointerId, -1));
                    }
                    primaryChanged = false;
                    updateStateByEvent(event);

                    // A false return leaves inProgress off, so the next ACTION_POINTER_DOWN tries
                    // to begin again.
                    inProgress = listener.onScaleBegin(this);
                    break;
				}
            }
        }
		else {
            switch (action) {
            case MotionEvent.ACTION_MOVE:
                updateStateByEvent(event);
                // Moves where the summed pressure falls to 67% of the baseline's or less are not
                // reported; 0.6 after 1.0 is skipped. The baseline only advances when the listener
                // returns true.
                if (currentPressure / previousPressure > 0.67f) {
                    if(listener.onScale(this)) {
                        previousEvent.recycle();
                        previousEvent = MotionEvent.obtain(event);
                    }
                }
                break;
				
            case MotionEvent.ACTION_UP:
                resetTouchHistory();
                break;

            case MotionEvent.ACTION_POINTER_DOWN: {
                // A third finger ends the running gesture and starts a new one pairing the
                // newcomer with one old pointer; the ids are saved first because resetTouchHistory
                // clears them.
                listener.onScaleEnd(this);
                final int oldPrimaryId = primaryPointerId;
                final int oldSecondaryId = secondaryPointerId;
                resetTouchHistory();

                previousEvent = MotionEvent.obtain(event);
                primaryPointerId = primaryChanged ? oldPrimaryId : oldSecondaryId;
                secondaryPointerId = event.getPointerId(event.getActionIndex());
                primaryChanged = false;
                if (event.findPointerIndex(primaryPointerId) < 0 || primaryPointerId == secondaryPointerId) {
                    primaryPointerId = event.getPointerId(findNewPointerIndex(event, secondaryPointerId, -1));
                }
                updateStateByEvent(event);
                inProgress = listener.onScaleBegin(this);
                break;
            }
				
            case MotionEvent.ACTION_POINTER_UP: {
                // ACTION_POINTER_UP still counts the lifting finger, so more than two means at
                // least two remain.
                final int pointCount = event.getPointerCount();
                final int actionIndex = event.getActionIndex();
                final int actionId = event.getPointerId(actionIndex);

                boolean gestureEnded = false;
                if (pointCount > 2) {
                    // Only a lifted finger of the tracked pair is replaced, ending and restarting
                    // the gesture; lifting an untracked finger just moves the baseline.
                    if (actionId == primaryPointerId) {
                        final int newIndex = findNewPointerIndex(event, secondaryPointerId, actionIndex);
                        if (newIndex >= 0) {
                            listener.onScaleEnd(this);
                            primaryPointerId = event.getPointerId(newIndex);
							primaryChanged = true;
                            previousEvent.recycle();
                            previousEvent = MotionEvent.obtain(event);
                            updateStateByEvent(event);
                            inProgress = listener.onScaleBegin(this);
                        } else {
                            gestureEnded = true;
                        }
                    }
					else if (actionId == secondaryPointerId) {
                        final int newIndex = findNewPointerIndex(event, primaryPointerId, actionIndex);
                        if (newIndex >= 0) {
                            listener.onScaleEnd(this);
                            secondaryPointerId = event.getPointerId(newIndex);
							primaryChanged = false;
                            previousEvent.recycle();
                            previousEvent = MotionEvent.obtain(event);
                            updateStateByEvent(event);
                            inProgress = listener.onScaleBegin(this);
                        } else {
                            gestureEnded = true;
                        }
                    }
                    // The baseline moves to this event in every case here, so the next move
                    // measures from the new pointer layout.
                    previousEvent.recycle();
                    previousEvent = MotionEvent.obtain(event);
                    updateStateByEvent(event);
                }
				else {
                    gestureEnded = true;
                }

                // The gesture stops; focus is set to the surviving finger before onScaleEnd, and
                // that finger becomes primary so a new finger pairs with it.
                if (gestureEnded) {
                    updateStateByEvent(event);
                    final int remainingPointerId = (actionId == primaryPointerId) ?
                            secondaryPointerId : primaryPointerId;
                    final int index = event.findPointerIndex(remainingPointerId);
                    focusX = event.getX(index);
                    focusY = event.getY(index);
                    listener.onScaleEnd(this);
                    resetTouchHistory();
                    primaryPointerId = remainingPointerId;
					primaryChanged = true;
                }
                break;
            }
                
            case MotionEvent.ACTION_CANCEL:
                // Cancel is only acted on mid-gesture, ending it before clearing state.
                listener.onScaleEnd(this);
                resetTouchHistory();
                break;
            }
        }
        
        // True unless the gesture was already invalid when this event arrived.
        return handled;
    }
    
    public float getFocusX() {
        return focusX;
    }

    public float getFocusY() {
        return focusY;
    }

    /**
     * Euclidean length of the span vector, computed once per event; spans 3 and 4 give 5.
     */
    public float getCurrentSpan() {
        if(currentSpan == -1f) {
            currentSpan = (float)Math.sqrt(spanX * spanX + spanY * spanY);
        }
		return currentSpan;
    }

    public float getPreviousSpan() {
		if(previousSpan == -1f) {
            previousSpan = (float)Math.sqrt(prevSpanX * prevSpanX + prevSpanY * prevSpanY);
		}
        return previousSpan;
    }
    
    /**
     * Ratio of current to previous span, e.g. 300 / 200 = 1.5 as fingers spread; a previous span
     * of zero gives Infinity or NaN.
     */
    public float getScaleFactor() {
		if(scaleFactor == -1f) {
            scaleFactor = getCurrentSpan() / getPreviousSpan();
		}
        return scaleFactor;
    }
}
