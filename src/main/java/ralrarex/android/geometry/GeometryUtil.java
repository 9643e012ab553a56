package ralrarex.android.geometry;

import ralrarex.android.math2.Vector3;

/**
 * 幾何学計算ライブラリです。
 */
public final class GeometryUtil
{
    private static int[] intBuffer        = new int[2];
    private static float[] floatPair      = new float[2];
    private static float[] floatTriple    = new float[3];
    private static Vector3 origin         = new Vector3(0.0f, 0.0f, 0.0f);
    private static Vector3 scratch        = new Vector3();
    private static Vector3[] pointPair    = new Vector3[]{ new Vector3(), new Vector3() };
    private static float[] tempFloats     = new float[2];


    /**
     * Returns 2 to the power max when max is positive, otherwise 1; max 3 gives 8. Past max 30 the
     * int overflows.
     */
    public static final int powerOfTwo(int n, int max)
    {
        int power = (0 < max) ? 2 : 1;

        for (int i = 1; i < max; i++)
            power *= 2;

        return power;
    }


    /** 点がrect中にあるかを判定します。*/
    public static final boolean containsPoint(int cx, int cy, int left, int top, int width, int height)
    {
        // Comparisons are strict, so points on the edge are outside: with left 0 and width 10,
        // only cx 1 to 9 count.
        return (left < cx && cx < left + width && top < cy && cy < top + height);
    }


    /**
     * 3頂点からベクトル計算をします。
     * @param x0    頂点0のx座標
     * @param y0    頂点0のy座標
     * @param x1    頂点1のx座標
     * @param y1    頂点1のy座標
     * @param x2    頂点2のx座標
     * @param y2    頂点2のy座標
     * @return      内積
     */
    public static final int dotProduct(int x0, int y0, int x1, int y1, int x2, int y2) {
        // Both vectors start at vertex 0. Points (0,0), (1,0), (0,1) give 0, a right angle. Large
        // coordinates can overflow int.
        return (x1-x0) * (x2-x0) + (y1-y0) * (y2-y0);
    }


    /**
     * 2つの矩形領域が重なっているかを判定します。矩形領域1の位置は(0, 24)として扱います。
     * @param viewX      未使用
     * @param viewY      未使用
     * @param viewWidth  矩形領域1の幅
     * @param viewHeight 矩形領域1の高さ
     * @param x          矩形領域2のx座標
     * @param y          矩形領域2のy座標
     * @param width      矩形領域2の幅
     * @param height     矩形領域2の高さ
     */
    public static final boolean rectsOverlap(int viewX, int viewY, int viewWidth, int viewHeight, int x, int y, int width, int height)
    {
        // Uses >= on every side, so rectangles that only touch at an edge count as overlapping.
        return (x + width >= 0 && 24 <= y + height && viewWidth + 0 >= x && viewHeight + 24 >= y);
    }
}
