/*
 * Holds the saved state of one unit. The constructor sizes flags from GameScreen's
 * facilityBonuses, initFrom fills the fields from a MapUnit and BattleUnit pair, and write and
 * read carry the fields in one fixed order. resolveMode turns choice and done into a mode number.
 */
package game.unit;

import app.game.GameScreen;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import ralrarex.android.io.DataStreams;

public final class SaveState
{
   public String name;

   public int typeId;

   public int counters[];
   public int layer;
   public int column;

   public int row;

   public byte[] flags;

   public int choice;
   public int cursor;
   public int turn;
   public boolean done;


   public SaveState()
   {
      final GameScreen game = GameScreen.getInstance();
      name = "";
      typeId = -1;
      layer = 0;
      column = 0;
      row = 0;
      // Needs GameScreen.getInstance() to be ready already, because the flag count comes from
      // game.facilityBonuses.
      flags = new byte[ game.facilityBonuses.length ];
      counters = null;

      choice = -1;
      cursor = -1;
      turn = 0;
      done = false;
   }

   // データ種類特定
   public final int resolveMode()
   {
      final GameScreen game = GameScreen.getInstance();

      // choice -1 gives 0. Otherwise the 4096 flag of characters[choice] picks the pair 3/4 or
      // 1/2, and done picks the higher value. For example, a flagged character with done true
      // gives 4.
      int mode = 0;
      if ( choice != -1 )
      {
         if ( game.characters[ choice ].hasFlag( 4096 ) )
         {
            if ( done ) mode = 4;
            else mode = 3;
         }
         else
         {
            if ( done ) mode = 2;
            else mode = 1;
         }
      }

      return mode;
   }

   /**
    * Name and position are copied from mu.tile. Each upgrade flag is copied by index, so
    * upgradeFlags must not be longer than flags. Counters are cleared, choice takes enemyStage,
    * cursor restarts at 0, and turn takes bu.baseAttack.
    */
   public final void initFrom( MapUnit mu, BattleUnit bu, int type, int[] vstage, int enemyStage )
   {
      GameScreen.getInstance();

      Unit tile = mu.tile;
      name = mu.label;
      typeId = tile.getTypeId();
      layer = tile.layer;
      column = tile.column;

      row = tile.row;

      if ( mu.upgradeFlags != null )
      {
         for ( int i = 0; i < mu.upgradeFlags.length; i++ )
         {
            flags[ i ] = mu.upgradeFlags[ i ];
         }
      }

      counters = null;

      choice = enemyStage;
      cursor = 0;

      turn = bu.baseAttack;
      done = false;
   }


   /**
    * The field order must match write exactly: name, typeId, layer, column, row, flag count and
    * bytes, counter count and ints, then choice, cursor, turn and done.
    */
   public final void read( InputStream stream )
   {
      name = DataStreams.readString( stream );
      typeId = DataStreams.readInt( stream );
      layer = DataStreams.readInt( stream );
      column = DataStreams.readInt( stream );
      row = DataStreams.readInt( stream );

      // 保存数が配列長を超える分は読み捨てる
      int savedCount = DataStreams.readByte( stream );
      for ( int i = 0; i < savedCount; i++ )
      {
         byte flag = DataStreams.readByte( stream );
         if ( i < flags.length ) flags[ i ] = flag;
      }


      // The count is a single signed byte. counters is always allocated here, so a null written as
      // count 0 reads back as an empty array.
      counters = new int[ DataStreams.readByte( stream ) ];
      for ( int i = 0; i < counters.length; i++ )
      {
         counters[ i ] = DataStreams.readInt( stream );
      }


      choice = DataStreams.readInt( stream );
      cursor = DataStreams.readInt( stream );

      turn = DataStreams.readInt( stream );
      done = DataStreams.readBoolean( stream );
   }


   public final void write( OutputStream stream )
         throws IOException
   {
      DataStreams.writeString( stream, name );

      DataStreams.writeInt( stream, typeId );

      DataStreams.writeInt( stream, layer );

      DataStreams.writeInt( stream, column );

      DataStreams.writeInt( stream, row );

      // The flag count is stored in one byte, so read expects a length that fits a byte.
      DataStreams.writeByte( stream, (byte)flags.length );
      for ( int i = 0; i < flags.length; i++ )
      {
         DataStreams.writeByte( stream, flags[ i ] );
      }

      // Null counters are written as a zero count, which keeps the stream readable.
      if ( counters == null ) DataStreams.writeByte( stream, (byte)0 );
      else
      {
         DataStreams.writeByte( stream, (byte)counters.length );
         for ( int i = 0; i < counters.length; i++ )
         {
            DataStreams.writeInt( stream, counters[ i ] );
         }
      }


      DataStreams.writeInt( stream, choice );

      DataStreams.writeInt( stream, cursor );

      DataStreams.writeInt( stream, turn );
      DataStreams.writeBoolean( stream, done );
   }// write
	}
