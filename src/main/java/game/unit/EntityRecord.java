/*
 * Holds one placed entity as plain public fields and copies it to and from a byte stream. write
 * emits type, col, row, state, variant, label, then a count and that many params, and read takes
 * them back in the same order, so the two must change together.
 */
package game.unit;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import ralrarex.android.io.DataStreams;

public final class EntityRecord
{
   public int col;
   public int[] params;
   public int row;
   public int state;
   public String label;
   public int type;
   public int variant;

   /**
    * Unset slots are marked with -1 in type, state and variant, while params stays null until a
    * read or the other constructor fills it.
    */
   public EntityRecord()
   {
      type = -1;
      col = (row = 0);
      state = -1;
      variant = -1;

      label = "";
   }

   public EntityRecord( int id, int c, int r, int ungroup, int subid, String data, int[] init )
   {
      type = id;
      col = c;
      row = r;
      state = -1;
      variant = subid;

      label = data;

      params = null;
      // 設定データ
      if ( init != null )
      {
         // The caller's init array is copied, so later edits to it do not reach this record.
         params = new int[ init.length ];
         System.arraycopy( init, 0, params, 0, params.length );
      }
   }

   public final void read( InputStream in )
   {
      type = DataStreams.readInt( in );
      col = DataStreams.readInt( in );
      row = DataStreams.readInt( in );

      state = DataStreams.readInt( in );
      variant = DataStreams.readInt( in );

      label = DataStreams.readString( in );


      // read always allocates params, so a record written with null params reads back with an
      // empty array rather than null.
      params = new int[ DataStreams.readInt( in ) ];
      for ( int i = 0; i < params.length; i++ ) params[ i ] = DataStreams.readInt( in );
   }

   public final void write( OutputStream stream ) throws IOException
   {
      DataStreams.writeInt( stream, type );
      DataStreams.writeInt( stream, col );
      DataStreams.writeInt( stream, row );
      DataStreams.writeInt( stream, state );
      DataStreams.writeInt( stream, variant );

      // A null label is written as an empty string, so read never produces a null label.
      DataStreams.writeString( stream, label == null ? "" : label );

      // 初期化データ長
      if ( params == null ) DataStreams.writeInt( stream, 0 );
      else
      {
         DataStreams.writeInt( stream, params.length );
         for ( int i = 0; i < params.length; i++ )
            DataStreams.writeInt( stream, params[ i ] );
      }
   }
}
