/*
 * Mutable three-component float vector with in-place set and componentwise add. The no-argument
 * constructor starts it at zero.
 */
package ralrarex.android.math2;

public final class Vector3 {
   public float z;
   public float y;
   public float x;

   public Vector3() {
      this.z = this.y = this.x = 0.0F;
   }

   public Vector3(float x, float y, float z) {
      this.set(x, y, z);
   }

   public final void add(float x, float y, float z) {
      this.x += x;
      this.y += y;
      this.z += z;
   }

   public final void set(float x, float y, float z) {
      this.x = x;
      this.y = y;
      this.z = z;
   }
}
