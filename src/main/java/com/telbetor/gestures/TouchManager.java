package com.telbetor.gestures;

import android.view.MotionEvent;

import com.telbetor.math.Vector2D;

/**
 * Keeps the current and previous positions of up to N pressed pointers, in the order they are
 * held in the event. A pointer that was not pressed on the previous event has its current
 * position as its previous one, so it never jumps.
 */
public class TouchManager {

    private final Vector2D[] points;
    private final Vector2D[] previousPoints;
    private final int[] pointerIds;

    public TouchManager(int maxNumberOfTouchPoints) {
        points = new Vector2D[maxNumberOfTouchPoints];
        previousPoints = new Vector2D[maxNumberOfTouchPoints];
        pointerIds = new int[maxNumberOfTouchPoints];
    }

    public void update(MotionEvent event) {
        int action = event.getActionMasked();
        // The pointer going up in this event is no longer pressed; a cancel lifts them all.
        int lifted = (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) ? event.getActionIndex() : -1;
        int count = 0;
        for (int i = 0; i < event.getPointerCount() && count < points.length && action != MotionEvent.ACTION_CANCEL; i++) {
            if (i == lifted)
                continue;
            Vector2D now = new Vector2D(event.getX(i), event.getY(i));
            boolean same = points[count] != null && pointerIds[count] == event.getPointerId(i);
            previousPoints[count] = same ? points[count] : now;
            points[count] = now;
            pointerIds[count] = event.getPointerId(i);
            count++;
        }
        for (; count < points.length; count++) {
            points[count] = null;
            previousPoints[count] = null;
        }
    }

    public int getPressCount() {
        int count = 0;
        for (Vector2D point : points) {
            if (point != null)
                count++;
        }
        return count;
    }

    /**
     * Pointer index's move since the previous event; zero when it is not pressed.
     */
    public Vector2D moveDelta(int index) {
        if (points[index] == null || previousPoints[index] == null)
            return new Vector2D();
        return Vector2D.subtract(points[index], previousPoints[index]);
    }

    /**
     * From pointer indexA to pointer indexB now; zero when either is not pressed.
     */
    public Vector2D getVector(int indexA, int indexB) {
        return between(points, indexA, indexB);
    }

    public Vector2D getPreviousVector(int indexA, int indexB) {
        return between(previousPoints, indexA, indexB);
    }

    private static Vector2D between(Vector2D[] at, int indexA, int indexB) {
        if (at[indexA] == null || at[indexB] == null)
            return new Vector2D();
        return Vector2D.subtract(at[indexB], at[indexA]);
    }
}
