/*
 * Holds the tile grid of one stage layer of a TileMap, indexed [row][column]. load reads the
 * tiles, registers spawn positions, and then calls updateBounds, which works out per-row edges,
 * the content rectangle inside the marker tiles and the start row. insertRows rebuilds the grid
 * with extra rows: rows from startRow move down, and new rows are cloned from the row above, with
 * sprites, elevators and spawn rows shifted to match. isInsideContent and isNearContent read the
 * content rectangle that updateBounds leaves behind.
 */
package game.unit;

import app.game.GameScreen;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.util.Vector;
import ralrarex.android.io.DataStreams;

public final class StageGrid
{
   /**
    * Set on the first construction and shared by all instances. load, insertRows and
    * getEntitiesOnStage read tile kinds and helpers through it.
    */
   private static GameScreen game;

   // コンテンツ内部の位置
   public int contentBottom;
   public int contentLeft;
   public int contentRight;
   public int contentTop;

   // 空でないタイルの左、上、右、下端
   public int left;
   public int top;
   public int right;
   public int bottom;

   // 最大寸法
   public int maxX;
   public int maxY;

   // 最小寸法
   public int minX;
   public int minY;

   // 所属マップ
   public TileMap owner;

   // ステージ層
   public int stageIndex;
   public int startRow;

   // タイル(行, 列)
   public Unit[][] tiles;
   // 行ごとの左右端
   public int[][] rowBounds;

   public StageGrid( TileMap t, int l )
   {
      this( t, l, 0, 0 );
   }

   public StageGrid( TileMap t, int l, int w, int h )
   {
      if ( game == null )
      {
         game = GameScreen.getInstance();
      }

      owner = t;
      stageIndex = l;

      // With w = h = 0 from the two-argument constructor, the grid is empty and maxX and maxY are
      // -1 until load replaces tiles.
      tiles = (Unit[][])Array.newInstance( Unit.class, new int[]
      {
         h, w
      } );
      minX = ( minY = 0 );
      maxX = w - 1;
      maxY = h - 1;
   }

   /**
    * Runs only when owner.variant is 0. On the last layer it takes the first row, scanning row by
    * row, with a typeId 19, stance 8 tile. On layers at or above the default layer it looks for
    * typeId 110, stance 0. Lower layers always get 4. If no match is found, startRow keeps its
    * previous value.
    */
   private void locateStartRow()
   {
      if ( owner.variant != 0 )
         return;

      // 最終階層
      if ( stageIndex == owner.layers.length - 1 )
      {
         // スタート検索
         for ( int r = 0; r < tiles.length; r++ )
            for ( int c = 0; c < tiles[ r ].length; c++ )
               if ( tiles[ r ][ c ] != null && tiles[ r ][ c ].getTypeId() == 19 && tiles[ r ][ c ].getStance() == 8 )
               {
                  startRow = r;
                  return;
               }
      }
      // 地上
      else if ( stageIndex >= owner.getDefaultLayer() )
      {
         // スタート検索
         for ( int r = 0; r < tiles.length; r++ )
            for ( int c = 0; c < tiles[ r ].length; c++ )
               if ( tiles[ r ][ c ] != null && tiles[ r ][ c ].getTypeId() == 110 && tiles[ r ][ c ].getStance() == 0 )
               {
                  startRow = r;
                  return;
               }
      }
      // 地下
      else
      {
         // スタート位置は4固定
         startRow = 4;
      }
   }

   /**
    * The content rectangle first resets to left and top 0, right and bottom -1, where -1 means "no
    * content" to isInsideContent. When owner.variant is not 0 the method returns early, so
    * rowBounds and startRow are left as they were. Otherwise it ends by calling locateStartRow.
    */
   public final void updateBounds()
   {
      minX = ( minY = 0 );
      maxX = tiles[ 0 ].length - 1;
      maxY = tiles.length - 1;

      contentLeft = ( contentTop = 0 );// 0始まり
      contentRight = ( contentBottom = -1 );

      if ( owner.variant != 0 )
         return;

      rowBounds = (int[][])Array.newInstance( Integer.TYPE, new int[]
      {
         tiles.length, 2
      } );

      // 各行の左右端を検索
      for ( int i = 0; i < rowBounds.length; i++ )
      {
         // 先端・終端
         int min, max;
         // min becomes the first column with a non-idle tile. Null and idle tiles are skipped, so
         // a row without one gives min = width.
         for ( min = 0; min < tiles[ i ].length; min++ )
         {
            if ( tiles[ i ][ min ] != null )
            {
               if ( !tiles[ i ][ min ].isIdle() ) break;
            }
         }
         // max stops at min. For an empty 10-wide row, min is 10 and max is 9. A row whose only
         // non-idle tile is at column 3 gives 3 and 3.
         for ( max = tiles[ i ].length - 1; max > min; max-- )
         {
            if ( tiles[ i ][ max ] != null )
            {
               if ( !tiles[ i ][ max ].isIdle() ) break;
            }
         }

         rowBounds[ i ][ 0 ] = min;
         rowBounds[ i ][ 1 ] = max;
      }

      // 地上のみ
      if ( stageIndex >= owner.getDefaultLayer() )
      {
         // 上検索
         searchTop:
         for ( contentTop = 0; contentTop < tiles.length - 1; contentTop++ )
         {
            // contentTop ends at the first row holding a typeId 108, 110 or 111 tile, plus one, so
            // a marker in row 2 gives 3. With no marker the loop stops at the last row index
            // without the extra step.
            for ( int i = 0; i < tiles[ contentTop ].length; i++ )
            {
               // ユニット
               Unit hTile = tiles[ contentTop ][ i ];
               if ( hTile != null )
               {
                  int hId = hTile.getTypeId();
                  // 対象ブロック発見で終了
                  if ( hId == 108 || hId == 110 || hId == 111 )
                  {
                     // 1行進めて終わり
                     contentTop++;
                     break searchTop;
                  }
               }
            }
         }

         // 下検索
         searchBottom:
         for ( contentBottom = tiles.length - 1; contentBottom > 0; contentBottom-- )
         {
            // Likewise, contentBottom is the last marker row minus one, or 0 when no marker
            // exists. The rectangle therefore lies strictly inside the marker frame.
            for ( int i = 0; i < tiles[ contentBottom ].length; i++ )
            {
               // ユニット
               Unit hTile = tiles[ contentBottom ][ i ];
               if ( hTile != null )
               {
                  int hId = hTile.getTypeId();
                  // 対象ブロック発見で終了
                  if ( hId == 108 || hId == 110 || hId == 111 )
                  {
                     // 1行戻して終わり
                     contentBottom--;
                     break searchBottom;
                  }
               }
            }
         }

         // 左検索
         searchLeft:
         for ( contentLeft = 0; contentLeft < tiles[ 0 ].length - 1; contentLeft++ )
         {
            // The same search runs column-wise. A marker first seen in column 1 gives contentLeft
            // 2.
            for ( int i = 0; i < tiles.length; i++ )
            {
               // ユニット
               Unit vTile = tiles[ i ][ contentLeft ];
               if ( vTile != null )
               {
                  int vId = vTile.getTypeId();
                  // 対象ブロック発見で終了
                  if ( vId == 108 || vId == 110 || vId == 111 )
                  {
                     // 1列進めて終わり
                     contentLeft++;
                     break searchLeft;
                  }
               }
            }
         }

         // 右検索
         searchRight:
         for ( contentRight = tiles[ 0 ].length - 1; contentRight > 0; contentRight-- )
         {
            // contentRight is the last marker column minus one, or 0 with no marker, which differs
            // from the -1 "empty" value.
            for ( int i = 0; i < tiles.length; i++ )
            {
               // ユニット
               Unit vTile = tiles[ i ][ contentRight ];
               if ( vTile != null )
               {
                  int vId = vTile.getTypeId();
                  // 対象ブロック発見で終了
                  if ( vId == 108 || vId == 110 || vId == 111 )
                  {
                     // 1列戻して終わり
                     contentRight--;
                     break searchRight;
                  }
               }
            }
         }
      }

      // 開始行の判定
      locateStartRow();
   }


   // 行を挿入する(追加行数, リトライか)
   public final void insertRows( int rowCount, boolean isRetry )
   {
      // 表示を停止し
      owner.loading = true;

      // 開始位置の最新を確認
      locateStartRow();

      // Width and height are taken before the arrays are replaced. The old arrays stay reachable
      // through oldTiles and oldBounds for copying.
      int sw = tiles[ 0 ].length;
      int sh = tiles.length;
      Unit[][] oldTiles = tiles;
      int[][] oldBounds = rowBounds;

      tiles = (Unit[][])Array.newInstance( Unit.class, new int[]
      {
         (sh+rowCount), sw
      } );
      rowBounds = (int[][])Array.newInstance( Integer.TYPE, new int[]
      {
         sh + rowCount, 2
      } );

      // Without retry, the old row arrays are shared into the first sh rows. The extra rows stay
      // as null tiles with bounds {0,0}, and maxY, bottom and the spawn table are not adjusted.
      if ( !isRetry )
      {
         // 全行コピー
         for ( int i = 0; i < sh; i++ )
         {
            tiles[ i ] = oldTiles[ i ];
            rowBounds[ i ] = oldBounds[ i ];
         }
      }
      else
      {
         // 既定階層ならtrue
         boolean isTop = owner.getDefaultLayer() == stageIndex;

         // マップの最大Y値を進める
         maxY += rowCount;

         bottom += rowCount;
         contentBottom += rowCount;

         // 同じ階層のユニットを移動
         for ( int i = 0; i < owner.effects.size(); i++ )
         {
            // Each effects entry is treated as a BattleUnit. Only those on this layer whose
            // isometric row is at or past startRow are moved.
            BattleUnit bu = ((BattleUnit)owner.effects.elementAt( i ));
            // 一致の階層の場合
            if ( bu.floor == stageIndex )
            {
               // スタート行以降なら移動
               if ( startRow <= owner.toIsoCoords( (int)bu.posX, (int)bu.posY )[ 1 ] )
               {
                  // One row step in the isometric view moves a sprite 22 left and 11 down per
                  // inserted row; for rowCount = 2 that is (-44, +22).
                  bu.setPosition( bu.posX - 22 * rowCount, bu.posY + 11 * rowCount, bu.facing );
               }
            }
         }

         // 0行目からスタート行の手前までコピー
         for ( int r = 0; r < startRow; r++ )
         {
            for ( int c = 0; c < sw; c++ )
            {
               tiles[ r ][ c ] = oldTiles[ r ][ c ];
            }
            rowBounds[ r ][ 0 ] = oldBounds[ r ][ 0 ];
            rowBounds[ r ][ 1 ] = oldBounds[ r ][ 1 ];
         }

         // スタート行から後ろを挿入分ずらしてコピー
         for ( int r = startRow; r < sh; r++ )
         {
            // Rows from startRow move down by rowCount, and the same Unit objects are
            // repositioned. With startRow 4 and rowCount 2, old row 4 becomes row 6.
            int rd = r + rowCount;

            for ( int c = 0; c < sw; c++ )
            {
               // 参照のみ変更
               tiles[ rd ][ c ] = oldTiles[ r ][ c ];
               // 位置変更
               if ( tiles[ rd ][ c ] != null )
               {
                  tiles[ rd ][ c ].setPosition( c, rd );
               }
            }

            rowBounds[ rd ][ 0 ] = oldBounds[ r ][ 0 ];
            rowBounds[ rd ][ 1 ] = oldBounds[ r ][ 1 ];
         }


         // 挿入行を生成
         for ( int i = 0; i < rowCount; i++ )
         {
            // 複製元の行
            int sourceRow = GameScreen.maxOf( startRow - 1, 0 );
            // The new rows fill the gap from startRow to startRow + rowCount - 1. Each one is
            // cloned from the row just above startRow, or from row 0 when startRow is 0.
            int newRow = startRow + i;

            for ( int c = 0; c < sw; c++ )
            {
               // The clone reads oldTiles, so it copies the row as it was before the insertion.
               Unit source = oldTiles[ sourceRow ][ c ];
               if ( source == null ) continue;

               int type = source.getTypeId();
               // On the default layer, columns 0 and 1 of every inserted row except the last skip
               // typeId 109 sources.
               if ( isTop && c <= 1 && i < rowCount - 1 && type == 109 )
               {
                  continue;
               }

               int stance = source.getStance();
               if ( source.getTypeId() == 108 &&
                     (stance == 36 || stance == 4) )
               {
                  // A typeId 108 source with stance 36 or 4 is placed with stance 7.
                  stance = 7;
               }

               // single records whether a tile now stands at this cell, so that the following
               // orders are appended to it instead of placing another tile.
               boolean single = false;

               // 構造物のみ配置する
               if ( type == 109 || type == 108 || type == 111 || type == 110 ||
                     source.hasFlag( 1024 ) || source.getUnitType().category == 1 )
               {
                  single = true;

                  owner.placeTileWithMode( source.getTypeId(), stageIndex, c, newRow, true, stance );
               }


               // オーダーの複製
               for ( int k = 0; k < source.getOrderCount(); k++ )
               {
                  // The first order whose tile kind has flag 1048576 is placed as a tile of its
                  // own. After the first order, single is true, so the rest are appended. In the
                  // skipped corner cells described above, appending stops at the first such order.
                  short[] cmd = source.getOrder( k );

                  // 先頭の階層間アンカーはそのまま配置
                  if ( k == 0 && game.tileKinds[ cmd[ 0 ] ].hasFlag( 1048576 ) )
                  {
                     owner.placeTileWithMode( cmd[ 0 ], stageIndex, c, newRow, true, cmd[ 1 ] );
                  }
                  else
                  {
                     // 配置済みならオーダーを追加
                     if ( single )
                     {
                        if ( !( isTop && c <= 1 && i < rowCount - 1 ) )
                        {
                           tiles[ newRow ][ c ].appendOrder( cmd[ 0 ], cmd[ 1 ] );
                           continue;
                        }
                        else break;
                     }
                     // 無い場合作成
                     else
                     {
                        owner.placeTileWithMode( cmd[ 0 ], stageIndex, c, newRow, true, cmd[ 1 ] );
                     }
                  }
                  // 以降は追加扱い
                  single = true;
               }
		        }

            // The new row takes the left and right edges of its source row.
            rowBounds[ newRow ][ 0 ] = oldBounds[ sourceRow ][ 0 ];
            rowBounds[ newRow ][ 1 ] = oldBounds[ sourceRow ][ 1 ];

            if ( isTop && i < rowCount - 1 )
            {
               // Non-final inserted rows on the default layer take their bounds from two rows
               // above startRow, or from row 0 when startRow is 0 or 1.
               rowBounds[ newRow ][ 0 ] = oldBounds[ GameScreen.maxOf( sourceRow - 1, 0 ) ][ 0 ];
               rowBounds[ newRow ][ 1 ] = oldBounds[ GameScreen.maxOf( sourceRow - 1, 0 ) ][ 1 ];
            }
        }// 拡張


         // 既定階層ではエレベーターの位置を調整
         if ( stageIndex == owner.getDefaultLayer() )
         {
            // 下からエレベーター探査
            for ( int r = tiles.length - 1; r >= 0; r-- )
            {
               // 末尾列
               Unit elevator = tiles[ r ][ tiles[ r ].length - 1 ];
               // スタート行より前のエレベーターなら入れ替え
               if ( elevator != null && elevator.getUnitType().category == 5 && startRow > r )
               {
                  // The scan runs from the bottom. A category 5 tile in the last column above
                  // startRow swaps places with the tile rowCount rows below it. With startRow 5
                  // and rowCount 2, an elevator at row 3 moves to row 5. Targets lie at higher
                  // indexes already visited, so no tile moves twice.
                  Unit displaced = tiles[ r + rowCount ][ tiles[ r ].length - 1 ];

                  tiles[ r + rowCount ][ tiles[ r ].length - 1 ] = elevator;
                  elevator.setPosition( tiles[ r ].length - 1, r + rowCount );
                  tiles[ r ][ tiles[ r ].length - 1 ] = displaced;
                  if ( displaced != null )
                     displaced.setPosition( tiles[ r ].length - 1, r );
               }
            }

            for ( int i = 0; i < owner.spawnTable.length; i++ )
            {
               // Every spawn entry's row, at index 2, is pushed down by rowCount, whatever its
               // current row.
               owner.spawnTable[ i ][ 2 ] += rowCount;
            }
         }
      }

      // 表示を復帰
      owner.loading = false;
   }



   /**
    * Tiles are read row by row. Each cell is a byte count followed by that many entries, and a
    * count of 0 leaves the cell null.
    */
   public final void load( InputStream in, int w, int h )
   {
      // 2次元配列をロード
      tiles = (Unit[][])Array.newInstance( Unit.class, new int[]
      {
         h, w,
      } );

      for ( int r = 0; r < tiles.length; r++ )
      {
         for ( int c = 0; c < tiles[ r ].length; c++ )
         {
            // 項目数
            byte recSize = DataStreams.readByte( in );

            if ( recSize == 0 ) continue;

            tiles[ r ][ c ] = new Unit( owner, stageIndex, c, r );
            tiles[ r ][ c ].setType( 0, 0 );


            for ( int i = 0; i < recSize; i++ )
            {
               short id = DataStreams.readShort( in );
               // -1なら設定無し
               byte stance = 0;

               // An id of -1 has no stance byte after it and is stored as id 0 with stance 0.
               if ( id == -1 )
                  id = 0;
               else stance = DataStreams.readByte( in );


               if ( i == 0 )
               {
                  // 最初の項目はタイプ
                  tiles[ r ][ c ].setType( id, stance );

                  // A category 5 kind writes its layer, column and row into the spawn slot chosen
                  // by gridIndex[0]. A later tile of the same slot overwrites the earlier one.
                  if ( game.tileKinds[ id ].category == 5 )
                  {
                     // スポーン表に登録
                     int[] slot = owner.spawnTable[ game.tileKinds[ id ].gridIndex[ 0 ] ];
                     slot[ 0 ] = tiles[ r ][ c ].layer;
                     slot[ 1 ] = c;
                     slot[ 2 ] = r;
                  }
                  // Id 137 always records its position in spawn slot 0.
                  if ( id == 137 )
                  {
                     // スポーン表に登録
                     int[] slot = owner.spawnTable[ 0 ];
                     slot[ 0 ] = tiles[ r ][ c ].layer;
                     slot[ 1 ] = c;
                     slot[ 2 ] = r;
                  }
               }
               // 以降はオーダーとして追加
               else tiles[ r ][ c ].appendOrder( id, stance );
            }// for
         }// c
      }// r


      // Bounds, row edges and the start row are rebuilt from the newly loaded tiles.
      updateBounds();
   }


   public final boolean isInsideContent( int x, int y )
   {
      // Both ends are inclusive. With content columns 3..7 and rows 2..9, the point (3, 2) is
      // inside and (8, 2) is not.
      return contentRight != -1 && contentLeft <= x && x <= contentRight &&
             contentTop <= y && y <= contentBottom;
   }

   // この階層上のMapUnitを列挙する
   public final MapUnit[] getEntitiesOnStage( int stage )
   {
      // Keeps the sprites of kind 8388608 whose tile layer equals this grid's stageIndex.
      MapUnit[] sprites = owner.getSpritesOfType( 8388608 );
      Vector found = new Vector();

      for ( int i = 0; i < sprites.length; i++ )
      {
         if ( sprites[ i ].tile.layer == stageIndex ) found.addElement( sprites[ i ] );
      }
      return game.toUnitArray( found );
   }

   /**
    * 空でないタイルの上下左右端を求める
    */
   public final void computeVisibleBounds()
   {
      // 上下端算出
      int top = 0, bottom;

      // top is the first row holding a non-idle tile. With none, it stops at the last row index.
      findTop:
      for ( top = 0; top < tiles.length - 1; top++ )
      {
         for ( int c = 0; c < tiles[ top ].length; c++ )
         {
            Unit unit = tiles[ top ][ c ];
            if ( unit != null && !unit.isIdle() )
            {
               break findTop;
            }
         }
      }

      // bottom never goes above top. A single non-idle tile at row 2, column 5 of a 6-row,
      // 8-column grid gives top and bottom 2.
      findBottom:
      for ( bottom = tiles.length - 1; bottom >= top + 1; bottom-- )
      {
         for ( int c = 0; c < tiles[ bottom ].length; c++ )
         {
            Unit unit = tiles[ bottom ][ c ];
            if ( unit != null && !unit.isIdle() )
            {
               break findBottom;
            }
         }
      }

      int left = 0;
      // Left and right scan only rows top..bottom. In that example, left stops at 5 and right,
      // scanning 7 down to 6, settles at 5.
      findLeft:
      for ( left = 0; left < tiles[ top ].length - 1; left++ )
      {
         for ( int r = top; r <= bottom; r++ )
         {
            Unit unit = tiles[ r ][ left ];
            if ( unit != null && !unit.isIdle() )
            {
               break findLeft;
            }
         }
      }

      int right;
      findRight:
      for ( right = tiles[ top ].length - 1; right >= left + 1; right-- )
      {
         for ( int r = top; r <= bottom; r++ )
         {
            Unit unit = tiles[ r ][ right ];
            if ( unit != null && !unit.isIdle() )
            {
               break findRight;
            }
         }
      }

      // The locals shadow the fields, so the results are stored through this.
      this.left = left;
      this.top = top;
      this.right = right;
      this.bottom = bottom;
   }

   /**
    * コンテンツ範囲を左上に1広げて判定
    */
   public final boolean isNearContent( int x, int y )
   {
      // The range is widened by one only to the left and upward. (contentLeft-1, contentTop-1)
      // counts, but contentRight+1 does not.
      return contentRight != -1 && contentLeft-1 <= x && x <= contentRight &&
             contentTop-1 <= y && y <= contentBottom;
   }
}
