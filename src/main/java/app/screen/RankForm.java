package app.screen;

import app.game.GameScreen;
import app.game2.ButtonDrawer;
import java.io.IOException;
import java.util.Vector;
import ralrarex.android.base64.RecordStore;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Font;
import ralrarex.android.ui.SpriteBank;

/**
 * Ranking screen with two pages: page 0 shows the best clear-point total, page 1 the best funds.
 * Only one phase exists, TRANS_OUT, which is the display phase despite its name.
 */
public final class RankForm extends BaseScene
{
	// ランキング画面

	private int _phase;

	private int _frame;
	private int _page;	// どのページを表示しているか
	private int _scroll;
	private int _highlight;

	private SpriteBank _sb;

	private static final int TRANS_OUT = 0;

	/**
	 * Indexed by _phase; each entry holds two indexes into GameScreen.labels for the two button
	 * labels.
	 */
	private static final int[][] PHASE_LABELS =
	{
		{ 0, 3 },	// 表示
	};


	public RankForm()
	{
		super( 3 );
	}

	@Override
	public final boolean init() throws IOException
	{
		super.init();

		// ハイライト対象を抜き出す
		Vector params = new Vector();
		// Collects every stage index with a positive record in state.blobs[0], flag 1 set and flag 16
		// clear; one of them is picked at random as the tile shown beside the name.
		for ( int i = 0; i < gameData.state.blobs[ 0 ].length; i++ )
		{
			if ( 0 < gameData.state.blobs[ 0 ][ i ] && gameData.characters[ i ].hasFlag( 1 ) && !gameData.characters[ i ].hasFlag( 16 ) )
			{
				params.addElement( new Integer( i ) );
			}
		}
		// どれか選ぶ
		_highlight = -1;
		// With no candidates _highlight stays -1, and draw shows the name without a tile.
		if ( 0 < params.size() )
		{
			_highlight = ( (Integer)params.elementAt( GameScreen.randomInt( params.size() ) ) ).intValue();
		}

		_sb = new SpriteBank( "img2.inf", "seb2.inf", null, null, null, null, null );
		// The layout is loaded here and released in exit, so every enter must be paired with an
		// exit or the bank leaks.
		_sb.load( RecordStore.load( 1, 3 ) );

		// ラベルの設定
		_phase = TRANS_OUT;
		int[] labels = PHASE_LABELS[ _phase ];
		if ( labels != null )
		{
			setLabels( GameScreen.labels[ labels[ 0 ] ], GameScreen.labels[ labels[ 1 ] ] );
		}

		return true;
	}

	@Override
	public final boolean release()
	{
		// レイアウトを解放
		if ( _sb != null ) _sb.release();
		_sb = null;

		return true;
	}

	@Override
	public final int onPointerDown( int x, int y )
	{
		return 0;
	}

	@Override
	public final void onPointerUp( int x, int y )
	{
	}

	@Override
	public final boolean update()
	{
		// カウンタ更新
		_frame = ( _frame + 1 ) % Integer.MAX_VALUE;

		switch ( _phase )
		{
		case TRANS_OUT:
			// ページ送り
			if ( uiManager.isPressed( 65536 ) )
			{
				// Adding 2 before the modulo keeps the result non-negative: from page 0, (0 - 1 +
				// 2) % 2 = 1, so both keys wrap between the two pages.
				_page = ( _page - 1 + 2 ) % 2;
			}
			else if ( uiManager.isPressed( 262144 ) )
			{
				_page = ( _page + 1 ) % 2;
			}
			// 抜ける
			else if ( gameData.isTriggered( 3 ) )
			{
				frameLoop.remove( this );
				return true;
			}
			break;
		}

		return true;
	}
	
	@Override
	public final void draw( Canvas g )
	{
		// オフセット
		g.setOrigin( ( frameLoop.getWidth() - 240 ) / 2 + 0, ( frameLoop.getHeight() - 240 ) / 2 + 13 );
		// The finally block restores the origin even if drawing throws, so later screens are not
		// drawn shifted.
		try
		{
			// フォント
			Font _font = g.getFont();

			// クリアポイント
			gameData.getLastTime();
			long coin = gameData.getBestClearPoints();

			// 最高資金
			if ( _page == 1 )
			{
				// The return value is discarded; only the call is kept, and page 1 then shows
				// the best cash.
				gameData.getCounter3();
				coin = gameData.getBestCash();
			}

			switch ( _phase )
			{
			case TRANS_OUT:
				gameData.drawCaption( g, 200, 170, 0, "\u30cf\u30a4\u30b9\u30b3\u30a2 " + ( _page + 1 ) + "/2" );

				// Both arrows bob by 0 to 3 pixels over a 20-frame cycle, the left one inward and
				// the right one outward.
				ButtonDrawer.draw( g,
						1,
						40 + 4 - ( _frame % 20 ) / 5, 42,
						gameData.commonSprites.sprites[ 9 ],
						3, 16 );
				ButtonDrawer.draw( g,
						1,
						193 + ( _frame % 20 ) / 5, 42,
						gameData.commonSprites.sprites[ 9 ],
						1, 18 );

				String mes = "\u6700\u9ad8\u30af\u30ea\u30a2\u30dd\u30a4\u30f3\u30c8";
				if ( _page == 1 )
				{
					mes = "15\u5e74\u307e\u3067\u306e\u6700\u9ad8\u8cc7\u91d1";
				}
				g.setColor( Canvas.rgb( 0x3C, 0x64, 0xC8 ) );
				g.drawString( mes,
						120.0f - _font.stringWidth( mes ) / 2.0f, 59.0f );
				
				// キャンペーンマスター
				_sb.draw( g, 29.0f, 78.0f, 0 );	// 縁
				_sb.draw( g, 29.0f, 78.0f, 2, _scroll );	// アニメして
				// Advances one animation frame per paint and wraps at the part's frame count.
				_scroll = ( _scroll + 1 ) % _sb.sprites[ 2 ].getFrameCount();

				// LEVEL_HISCORE_1 is 0, so the page number maps straight onto the names slot.
				String name = gameData.state.strings[ _page + LEVEL_HISCORE_1 ];
				// 名前が初期値から変わっていれば
				if ( !name.equals( GameScreen.systemStrings[ _page + LEVEL_HISCORE_1 ] ) )
				{
					// アイコンと名前
					int idx = gameData.bodySprites.sprites[ 7 ].getFrameCount();
					if ( _highlight != -1 ) gameData.drawTile( g, 120, 150 + 7, 7, _frame % idx, 1, gameData.characters[ _highlight ] );
					gameData.drawUnitIcon( g, 120, 120 + 7, 0, _frame );
				}
				g.setColor( Canvas.rgb( 0, 0, 0x3C ) );
				g.drawString( name,
						120.0f - _font.stringWidth( name ) / 2.0f, 166.0f );
				
				// ハイスコア
				g.setColor( Canvas.rgb( 0x3C, 0x64, 0xC8 ) );
				g.drawString( "\uff8a\uff72\uff7d\uff7a\uff71",
					58.0f, 186.0f );
				String val = "";
				if ( _page == 0 )
				{
					val = formatAmountShort( "P", coin );
				}
				else if ( _page == 1 )
				{
					val = formatCurrencyWithUnit( "\u5186", coin );
				}
				g.setColor( Canvas.rgb( 0xC8, 0x64, 0x3C ) );
				// Right-aligned so that the value ends at x = 186.
				g.drawString( val,
					186.0f - _font.stringWidth( val ), 186.0f );
				break;
			}
		}
		finally
		{
			// オフセットを戻す
			g.setOrigin( 0, 0 );
		}
	}

	@Override
	public final String toString()
	{
		return "RankForm:" + _phase;
	}



	// 定数
	private static final int LEVEL_HISCORE_1 = 0;
}
