/*
 * Holds one grid cell's search state: cost and estimate start at Integer.MAX_VALUE and the parent
 * at -1 until a search fills them.
 */
package game.unit;

public final class PathNode
{
   final TileMap owner;

   public int cost;
   public int estimate;

   // 位置
   public byte col;
   public byte row;

   // 親の位置
   public byte parentCol;
   public byte parentRow;
   public byte flags;


   public PathNode( TileMap map, int c, int r )
   {
      owner = map;

      cost = Integer.MAX_VALUE;
      estimate = Integer.MAX_VALUE;
      // Coordinates are narrowed to byte, so values above 127 wrap to negatives.
      col = (byte)c;
      row = (byte)r;
      // 親不明
      parentCol = -1;
      parentRow = -1;
      flags = 0;
   }
}
