/*
 * A mutable 2D float vector. The instance methods set and add change this vector in place and
 * return it, so calls can be chained. The static helpers subtract, getNormalized, getDistance and
 * getSignedAngleBetween build new vectors and leave their arguments unchanged. Distance is
 * computed from subtract and getLength, and the angle helper builds on getNormalized.
 */
package com.telbetor.math;

public class Vector2D {

    private float x;
    private float y;

    public Vector2D(){
        this.x = 0.0F;
        this.y = 0.0F;
    }
    public Vector2D(Vector2D vector2D){
        this.x = vector2D.x;
        this.y = vector2D.y;
    }
    public Vector2D(float x, float y){
        this.x = x;
        this.y = y;
    }

    public float getX(){
        return this.x;
    }
    public float getY(){
        return this.y;
    }

    /**
     * Euclidean length, computed in double and narrowed to float. For example, (3, 4) gives 5.
     */
    public float getLength(){
        return (float) Math.sqrt(this.x*this.x + this.y*this.y);
    }
    /**
     * Returns a new unit vector, so (3, 4) becomes (0.6, 0.8). A zero-length input gives (0, 0)
     * rather than dividing by zero.
     */
    public static Vector2D getNormalized(Vector2D vector2D){
        float length = vector2D.getLength();
        if(length == 0.0F){
            return new Vector2D();
        }
        return new Vector2D(vector2D.x/length, vector2D.y/length);
    }

    public Vector2D set(Vector2D vector2D){
        this.x = vector2D.getX();
        this.y = vector2D.getY();
        return this;
    }
    public Vector2D set(float x, float y) {
        this.x = x;
        this.y = y;
        return this;
    }
    public Vector2D add(Vector2D vector2D){
        this.x += vector2D.getX();
        this.y += vector2D.getY();
        return this;
    }

    /**
     * Returns a new vector equal to the first minus the second.
     */
    public static Vector2D subtract(Vector2D vector2D1, Vector2D vector2D2){
        return new Vector2D(vector2D1.x - vector2D2.x, vector2D1.y-vector2D2.y);
    }

    public static float getDistance(Vector2D vector1, Vector2D vector2){
        return subtract(vector1, vector2).getLength();
    }

    /**
     * Angle in radians from the first vector to the second, taken as the difference of their atan2
     * headings. The result is not wrapped, so it can fall anywhere from -2π to 2π. For example,
     * (1, 0) to (0, 1) gives π/2, and the reverse gives -π/2. Normalizing does not change the
     * headings, and a zero vector counts as heading 0.
     */
    public static float getSignedAngleBetween(Vector2D vector2D1, Vector2D vector2D2){
        vector2D1 = getNormalized(vector2D1);
        vector2D2 = getNormalized(vector2D2);
        double angle1 = Math.atan2(vector2D1.y, vector2D1.x);
        double angle2 = Math.atan2(vector2D2.y, vector2D2.x);
        return (float)(angle2 - angle1);
    }

    @Override
    public String toString() {
        return String.format("(%.4f, %.4f)", this.x, this.y);
    }
}
