package com.evritia.skedio.util;

/**
 * A vector stored in Point2D's coordinates. Most methods change it in place instead of returning a
 * new one.
 */
public class Vect2D extends Point2D {

  /**
   * Generated serial version UID for the serializable class.
   */
  private static final long serialVersionUID = -1755185987080577402L;

  /**
   * Empty constructor. Components are 0 by default.
   */
  public Vect2D() {
  }

  /**
   * Vector construction from components. 
   */
  public Vect2D(float x, float y) {
    super(x, y);
  }

  /**
   * Initialize coordinates from another point. 
   */
  public Vect2D(final Point2D point) {
    super(point.x, point.y);
  }

  /**
   * Initialize this vector from two points.
   * It is not checked whether the points are equal.
   * Call isZero() to do this. 
   */
  public Vect2D(final Point2D startPoint, final Point2D endPoint) {
    super(endPoint.x - startPoint.x, endPoint.y - startPoint.y);
  }

  public static float dot(final Vect2D vect1, final Vect2D vect2) {
    return (vect1.x * vect2.x) + (vect1.y * vect2.y);
  }

  public float length() {
    // hypot avoids overflow in the intermediate squares. For example, (3, 4) gives 5.
    return (float) Math.hypot(x, y);
  }

  /**
   * Scale vector by a factor without checks. 
   */
  public void scale(float sizeScale) {
    x *= sizeScale;
    y *= sizeScale;
  }

  /**
   * Avoids the square root when only comparing lengths. Unlike length(), it can overflow for very
   * large components.
   */
  public float lengthSquared() {
    return (x * x) + (y * y);
  }

  public void subtract(final Point2D point) {
    x -= point.x;
    y -= point.y;
  }

  /**
   * Change vector length to a passed-in input value.
   * @return boolean true if resizing was performed successfully to the 
   * target value, false if it was not possible (vector was 0 vector).
   */
  public boolean setLength(float length) {
    boolean result = false;
    float oldLength = length();
    // A near-zero length counts as zero, to avoid dividing by a tiny value. The vector is then
    // left unchanged and false is returned.
    if (GeometryUtils.isNearZero(oldLength)) {
      result = false;
    } else {
      // For example, (3, 4) set to length 10 gives scale 2 and becomes (6, 8). A negative length
      // also reverses the direction.
      float scale = length / oldLength;
      x *= scale;
      y *= scale;
      result = true;
    }
    return result;
  }

  public void addComponents(float addX, float addY) {
    x += addX;
    y += addY;
  }

  public void add(final Point2D point) {
    x += point.x;
    y += point.y;
  }

  /**
   * Sets vector length to 1.0
   * If vector is zero, does nothing and false is returned.
   */
  public boolean normalize() {
    return setLength(1.0f);
  }

  public boolean isZero() {
    // Uses an exact comparison, unlike setLength(). A tiny vector can be non-zero here and still
    // fail normalize().
    return (x == 0) && (y == 0);
  }

  /**
   * (1, 0) becomes (0, -1). That is clockwise with y pointing up, and counterclockwise on a y-down
   * screen.
   */
  public void rotate90() {
    float xOld = x;
    x = y;
    y = -xOld;
  }

  public void negate() {
    x = -x;
    y = -y;
  }
}
