package app.game;

import app.model.Facility;
import app.model.Requirement;
import app.model.Trait;
import app.model.Unit;
import app.model.Unit2;
import app.model.UnitDef;
import app.screen.FacilityPanel;
import app.screen.MapView;
import game.unit.BattleUnit;
import game.unit.EntityRecord;
import game.unit.MapUnit;
import game.unit.PathNode;
import game.unit.SaveState;
import game.unit.TileMap;

import java.lang.reflect.Array;
import java.util.Vector;

import ralrarex.android.io.BitOps;
import ralrarex.android.io.PackedResources;
import ralrarex.android.io.ResourceTree;
import ralrarex.android.base64.RecordStore;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.Image;
import ralrarex.android.ui.InputManager;
import ralrarex.android.ui.Sprite;
import ralrarex.android.ui.SpriteBank;

public final class GameScreen
{
	public static int stageIndex;

	private static InputManager hudPanel = null;

	public static String cachedSession = null;

	public static String baseUrl2 = null;

	public static String dataUrl = null;

	public static String[] rankingUrls = {
		"regist.php?" + GameScreen.authParams + "&pid=40&ver=114",
		"ranking.php?" + GameScreen.authParams + "&pid=40&ver=114",
		"regist_score.php?" + GameScreen.authParams + "&pid=40&ver=114",
		"get_score.php?" + GameScreen.authParams + "&pid=40&ver=114"
	};

	public static int[] thresholds = {
		0, 1, 6, 7, 10, 14
	};

	public static final ResourceTree[] emptyItems = new ResourceTree[0];

	public static final int[] configTable = {
		114, 0, 0, 5, 5, 0, -1, -1, -1, -1, 0, 0, -1, 0, 1
	};

	public static final byte[][] byteTables;

	public static final ResourceTree[] cacheDefs;

	public static final int[] intTable;

	public static final long[] bitFlags;

	public static final String[] labels3;

	public static final byte[][] byteTable;

	public static final int[][] dirOffsetsA;

	public ResourceTree state;

	public ResourceTree state2;

	public Vector activeLinks;

	public int[] cachedParams;

	public int[] groupStock;

	public String deviceModel;

	public long[][][] cellCounters;

	public int[] activeSlots;

	public Unit2[] units;

	public Facility[] actors;

	public Trait[] decks;

	public long[] timers;

	public Requirement[] slots;

	public int[] counters2;

	public Vector cargoList;

	public Unit[] stages;

	public Vector activeTexts;

	public int[] attackSlots;

	public int[] itemCounts;

	public int[] portCounts;

	public int[] costs;

	public int[][] matrix;

	public int phase;

	public int[] bonusValues;

	public int[] flags2;

	public int[] flagCounts;

	public String scriptName;

	public MapView dataStore;

	public SpriteBank bitmapPanel;

	public SpriteBank panelTop;

	public SpriteBank panelBottom2;

	public SpriteBank panelLeft;

	public SpriteBank panelRight;

	public SpriteBank panelInfo;

	public Vector messages = new Vector<>();

	public UnitDef[] groups = new UnitDef[0];

	public TileMap[] maps = new TileMap[2];

	public Vector entities = new Vector<>();

	public Vector drawOps = new Vector<>();

	public Vector listF = new Vector<>();

	private int[] bufferCounts = new int[4];

	private int[][][] drawBuffers;

	public Vector extraArrays;

	public SaveState[] dialogs;

	private int[] costModes;

	public final int countMatchingEntities(TileMap map, int mapIndex, int cellX, int cellY, int kind)
	{
		game.unit.Unit[][] tiles = map.getLayerTiles( mapIndex );
		MapUnit target;
		if ( tiles[cellY][cellX] != null )
		{
			target = tiles[cellY][cellX].getTile();
		}
		else
		{
			target = null;
		}
		Vector v = map.effects;
		// A kind of -1 counts entities on every layer; any other value restricts the scan to that
		// layer's list.
		if ( kind != -1 )
		{
			v = map.effectsByLayer[kind];
		}
		int num = 0;
		if ( v != null )
		{
			for ( int i = 0; i < v.size(); i++ )
			{
				BattleUnit gt = (BattleUnit) v.elementAt( i );
				// The null test comes after gt.actionX is read, so a null element throws before it
				// is checked; actionX of -1 marks an entity with no action cell.
				if ( gt.actionX == -1 || gt == null )
				{
					continue;
				}
				if ( gt.floor == mapIndex )
				{
					// An entity counts once for itself plus once per follower, so an entity with
					// two followers adds 3.
					int lap = 1;
					if ( gt.followers != null )
					{
						lap = gt.followers.size() + 1;
					}
					MapUnit other = null;
					if ( tiles[gt.actionY][gt.actionX] != null )
					{
						other = tiles[gt.actionY][gt.actionX].getTile();
					}
					// An entity matches when its action cell holds the same tile object as the
					// target cell, or when it stands exactly on the target cell; the first test
					// lets a multi-cell tile match from any of its cells.
					if ( target != null && target == other
							|| cellX == gt.actionX && cellY == gt.actionY )
					{
						num += lap;
					}
				}
			}
		}
		return num;
	}

	public final int getCellScore(game.unit.Unit tile, Sprite sprite, int animation, int frame)
	{
		int res = 0;
		if ( tile != null )
		{
			res = tile.computeScore( getDayProgressOffset( tile.column, tile.row ) + sprite.getFrameInfo( animation, frame )[7] );
		}
		return res;
	}

	public final int getCellScoreWithOffset(game.unit.Unit tile, Sprite sprite, int animation, int frame, int offset)
	{
		int res = 0;
		if ( tile != null )
		{
			int dpro = getDayProgressOffset( tile.column, tile.row );
			int[] info = sprite.getFrameInfo( 0, 0 );
			res = tile.computeScore( info[7] + dpro + offset );
		}
		return res;
	}

	public final int drawSprite(Canvas g1, int left, int top, Sprite sprite, Image[] images, int paletteOffset, int framesPerColumn, int frameHeight)
	{
		return drawFrames( g1, left, top, sprite, images, paletteOffset, framesPerColumn, frameHeight, -1, -1 );
	}

	public final int drawStringCentered(Canvas g1, int id, String s1, int x, int y)
	{
		int num = drawNumberString( g1, 29, s1, x, 12, 0, 17 );
		return num;
	}

	public final int drawStringSpaced(Canvas g1, int id, String s1, int x, int y, int spacing)
	{
		int num = drawNumberString( g1, 74, s1, x, y, 0, 17 );
		return num;
	}

	// Draws a string of digits (and spaces) using the frames of one sprite, one frame per digit
	public final int drawNumberString(Canvas g1, int id, String s1, int x, int y, int wrapWidth, int align)
	{
		Sprite num = bitmapPanel.sprites[id];
		int[] info = num.getFrameInfo( 0, 0 );
		int w = info[4];
		int h = info[5];
		// Width is digits times advance minus one trailing gap, e.g. 3 digits of width 10 with a
		// gap of 2 give 3*12-2 = 34.
		int width = s1.length() * ( w + wrapWidth ) - wrapWidth;

		// Bit 0x02 centres and 0x04 right-aligns horizontally; bit 0x20 centres and 0x40
		// bottom-aligns vertically. The value 17 used by callers sets neither, so they draw from
		// the top-left.
		if ( ( align & 0x02 ) != 0 )
		{
			x -= width / 2;
		}
		else if ( ( align & 0x04 ) != 0 )
		{
			x -= width;
		}
		if ( ( align & 0x20 ) != 0 )
		{
			y -= h / 2;
		}
		else if ( ( align & 0x40 ) != 0 )
		{
			y -= h;
		}
		for ( int i = 0; i < s1.length(); i++ )
		{
			char c = s1.charAt( i );
			if ( c != ' ' )
			{
				// The frame index is the character minus '0', so only digits and spaces are
				// expected.
				bitmapPanel.sprites[id].draw( g1, x, y, bitmapPanel.images, c - '0' );
			}
			x += w + wrapWidth;
		}
		return width;
	}

	public final int activateSpritesByPriority(boolean b1, boolean b2, int kind)
	{
		int count = 0;
		Vector v = new Vector<>();
		for ( int i = 0; i < actors.length; i++ )
		{
			Facility facility = actors[i];
			// Only facilities with state 0 and a nonzero capacityBonus qualify; kind -1 accepts
			// any bonus.
			if ( facility.state == 0 && facility.capacityBonus != 0 )
			{
				if ( kind == -1 || kind == facility.capacityBonus )
				{
					if ( hasFlag( actors[i].requirementIds ) )
					{
						v.addElement( actors[i] );
					}
				}
			}
		}
		// Bubble sort by value, ascending; the >= comparison also swaps equal values, so ties are
		// not kept in their original order.
		for ( int i = 0; i < v.size() - 1; i++ )
		{
			for ( int j = v.size() - 1; j > i; j-- )
			{
				if ( ( (Facility) v.elementAt( j - 1 ) ).value >= ( (Facility) v.elementAt( j ) ).value )
				{
					Object o = v.elementAt( j );
					v.setElementAt( v.elementAt( j - 1 ), j );
					v.setElementAt( o, j - 1 );
				}
			}
		}
		for ( int i = 0; i < v.size(); i++ )
		{
			unlockCity( ( (Facility) v.elementAt( i ) ).cityId, b1 );
			count++;
			// When b2 is true only the lowest-valued facility is unlocked and the count is at most
			// 1.
			if ( b2 == true )
			{
				break;
			}
		}
		return count;
	}

	public final int randomWeightedIndex(int[] weights)
	{
		int result = -1;
		if ( weights != null && weights.length != 0 )
		{
			int total = 0;
			for ( int i = 0; i < weights.length; i++ )
			{
				total += weights[i];
			}
			result = pickWeightedIndex( weights, total );
		}
		return result;
	}

	public final FacilityPanel startStoryEvent(int idx, String spriteset, int[] position)
	{
		FacilityPanel panel = null;
		if ( idx >= 0 && slots.length > idx )
		{
			if ( spriteset == null && state2 != null )
			{
				spriteset = state2.strings[0];
			}
			Requirement requirement = slots[idx];
			if ( counters2 != null )
			{
				// min caps the count at Integer.MAX_VALUE, but the + 1 is done in int first, so a
				// count already at the maximum wraps before the cap is applied.
				counters2[idx] = min( counters2[idx] + 1, Integer.MAX_VALUE );
			}
			panel = runScript( requirement.script, true, spriteset, position, 0 );
		}
		return panel;
	}

	public final FacilityPanel startScript(int[] coords, boolean isEvent, String spriteset, int[] position)
	{
		return executeCommand( coords, isEvent, null, null, null );
	}

	public final FacilityPanel runScript(int[][] entries, boolean isEvent, String spriteset, int[] position, int idx)
	{
		if ( entries != null )
		{
			// A null spriteset falls back to the stage name, so state2 must already exist before
			// any script runs.
			scriptName = spriteset == null ? state2.strings[0] : spriteset;
			this.attackSlots = position;
			FacilityPanel panel = null;
			while ( idx < entries.length )
			{
				int[] coords = entries[idx];
				int op = coords[0];
				switch ( op )
				{
					case 5:
					{
						// Op 5 always ends this run; the remaining entries from idx + 1 are parked
						// in cargoList with the delay or target taken from coords[1].
						EntityRecord record = new EntityRecord( serializeInts( entries ), idx + 1, coords[1], -1, state2.ints[8], scriptName, this.attackSlots );
						if ( 2 < coords.length )
						{
							record.option = coords[2];
						}
						cargoList.addElement( record );
						return panel;
					}
					default:
						// While messages are pending, these commands are queued instead of run
						if ( messages.size() > 0 && ( op == 15
								|| op == 6 && units[coords[1]].kind2 != 8 && ( coords.length <= 3 || coords[3] == 0 )
								|| op == 18 && ( coords.length <= 2 || coords[2] == 1 ) || op == 13 ) )
						{
							addRecord( coords, -1, null );
						}
						else
						{
							panel = executeCommand( coords, isEvent, scriptName, this.attackSlots, entries );
							// A command that opens a panel suspends the script: the rest of the
							// entries, from the next index, are stored on the panel so they can
							// resume when it closes. The last entry needs no resume record.
							if ( panel != null && idx + 1 < entries.length )
							{
								panel.effectBank = new EntityRecord( serializeInts( entries ), idx + 1, 0, -1, state2.ints[8], scriptName, this.attackSlots );
								return panel;
							}
						}
						idx++;
						continue;
				}
			}
			return panel;
		}
		return null;
	}

	public final BattleUnit addEntity(TileMap map, int layer, int unitId)
	{
		BattleUnit entity = new BattleUnit( map, layer, unitId );
		entities.addElement( entity );
		map.effects.addElement( entity );
		map.effectsByLayer[layer].addElement( entity );
		return entity;
	}

	// A kind of -1 searches cost mode 0 first, then cost mode 1
	public final PathNode findNearestUnit(TileMap map, PathNode[][] grid, int layer, int cellY, int cellX, int kind)
	{
		int len = 1;
		costModes[0] = kind;
		if ( kind == -1 )
		{
			len = 2;
			costModes[0] = 0;
			costModes[1] = 1;
		}

		for ( int k = 0; k < len; k++ )
		{
			int bestCost = Integer.MAX_VALUE;
			PathNode best = null;
			int mode = costModes[k];
			game.unit.Unit tile = map.layers[layer].cells[cellX][cellY];
			if ( tile != null )
			{
				for ( int i = 0; i < tile.moveCosts[mode].length; i++ )
				{
					if ( tile.moveCosts[mode][i] >= 0 )
					{
						// The cell array is indexed [cellX][cellY] and the grid [y][x], so the
						// names are swapped here: newx is built from cellY and newy from cellX.
						int newx = cellY + dirOffsetsA[i][0];
						int newy = cellX + dirOffsetsA[i][1];
						PathNode node = grid[newy][newx];
						if ( ( node.flags & 0x01 ) != 0 )
						{
							// The sum is widened to long and capped at Integer.MAX_VALUE so an
							// unreached node's large cost cannot wrap negative and win.
							int cost = (int) minFloat( (long) tile.moveCosts[mode][i] + node.cost, 2147483647L );
							if ( cost < bestCost )
							{
								bestCost = cost;
								best = node;
							}
						}
					}
				}
				// The first mode that reaches any flagged neighbour wins; mode 1 is only tried
				// when mode 0 finds nothing.
				if ( best != null )
				{
					return best;
				}
			}
		}
		return null;
	}

	public final void queueEffect(int p1, int p2, int p3, int p4, int p5, int p6, int p7)
	{
		drawOps.addElement( new int[]{0, p1, p2, p3, p4, p5, p6, 0, p7} );
	}

	public final void queueDrawOp(int bufIdx, int op, int p1, int p2, int p3, int p4, int i1, int i2)
	{
		addDrawEntry( 0, op, p1, p2, p3, p4, i1, i2, 0, -1 );
	}

	public final void queueDrawOpFull(int bufIdx, int op, int p1, int p2, int p3, int p4, int i1, int i2, int i3)
	{
		addDrawEntry( bufIdx, op, p1, p2, p3, p4, i1, i2, i3, -1 );
	}

	public final void addDrawEntry(int bufIdx, int op, int p1, int p2, int p3, int p4, int p5, int p6, int p7, int p8)
	{
		int[][] buf = drawBuffers[bufIdx];
		int i = bufferCounts[bufIdx];
		int[][] grown;
		// The buffer grows by 100 rows at a time; rows are reused across frames, so every slot of
		// a reused row is overwritten here.
		if ( buf.length <= i )
		{
			grown = new int[( buf.length + 100 )][];
			for ( int j = 0; j < buf.length; j++ )
			{
				grown[j] = buf[j];
			}
			for ( int j = buf.length; j < grown.length; j++ )
			{
				grown[j] = new int[9];
			}
			drawBuffers[bufIdx] = grown;
		}
		else
		{
			grown = buf;
		}
		int[] sub = grown[i];
		sub[0] = op;
		sub[1] = p1;
		sub[2] = p2;
		sub[3] = p3;
		sub[4] = p4;
		sub[5] = p5;
		sub[6] = p6;
		sub[7] = p7;
		sub[8] = p8;
		bufferCounts[bufIdx]++;
	}

	public final void startStage(int idx, String name)
	{
		addMenuItemFull( idx, name, -1, -1, 44, 0, true, -1, null );
	}

	public final void loadStage(int stage, String name, int startCity)
	{
		try
		{
			System.currentTimeMillis();
			stageIndex = stage;
			state.ints[10] = stage;
			saveGame();
			state2 = new ResourceTree( cacheDefs, intTable, bitFlags, labels3, byteTable );
			state2.strings[0] = name;
			state2.ints[79] = startCity;
			state2.ints[2] = 2;
			state2.ints[3] = 27000;
			refreshItems();
			counters2 = new int[slots.length];
			messages.removeAllElements();
			activeLinks = new Vector<>();
			cargoList = new Vector<>();
			groupStock = new int[groups.length];
			for ( int i = 0; i < groups.length; i++ )
			{
				if ( groups[i] != null && groups[i].amount > 0 )
				{
					groupStock[i] = groups[i].amount;
				}
			}
			activeTexts = new Vector<>();
			int[] v1 = {2, 2, 8};
			cellCounters = (long[][][]) Array.newInstance( long.class, v1 );
			if ( state.blobs[2].length > 0 )
			{
				for ( int i = 0; i < stages.length; i++ )
				{
					Unit unit = stages[i];
					if ( unit.isEnabled() )
					{
						// A stored blob value keeps 20 percent, e.g. 250 becomes 50, and is used
						// only when it exceeds the unit's current amount.
						unit.amount = maxOf( state.blobs[2][i] * 20 / 100, unit.amount );
					}
				}
			}
			if ( state.blobs[0].length > 0 )
			{
				for ( int i = 0; i < stages.length; i++ )
				{
					Unit unit = stages[i];
					if ( unit.type == 11 && state.blobs[0][i] != 0 )
					{
						unit.setState( 1 );
					}
				}
			}
			if ( state.blobs[4].length > 0 )
			{
				for ( int i = 0; i < state.blobs[4].length; i++ )
				{
					if ( state.blobs[4][i] > 0 )
					{
						UnitDef def = groups[i];
						def.setState( 1 );
						groupStock[def.index] = state.blobs[4][i];
					}
				}
			}
			if ( state.blobs[5].length > 0 )
			{
				for ( int i = 0; i < state.blobs[5].length; i++ )
				{
					if ( state.blobs[5][i] > 0 )
					{
						units[i].setState( 1 );
						units[i].unlocked = 1;
					}
				}
			}
			// Pick the start city plus up to two others, nearest first
			Vector picked = new Vector<>();
			picked.addElement( new Integer( startCity ) );
			Trait home = decks[startCity];
			// Cities are taken in rings of increasing distance, 0 to 9, picking at random within
			// each ring, until three are chosen including the start city.
			for ( int i = 0; i < 10 && picked.size() < 3; i++ )
			{
				Vector candidates = new Vector<>();
				for ( int j = 0; j < decks.length; j++ )
				{
					if ( j != startCity && home.distances[j] == i )
					{
						candidates.addElement( new Integer( j ) );
					}
				}
				while ( candidates.size() > 0 && picked.size() < 3 )
				{
					int pick = randomInt( candidates.size() );
					int index = (Integer) candidates.elementAt( pick );
					picked.addElement( new Integer( index ) );
					candidates.removeElementAt( pick );
				}
			}
			for ( int i = 0; i < picked.size(); i++ )
			{
				int index = (Integer) picked.elementAt( i );
				decks[index].setLevel( 2, true );
			}
			for ( int i = 0; i < picked.size(); i++ )
			{
				int index = (Integer) picked.elementAt( i );
				decks[index].refresh();
			}
			decks[startCity].isHome = true;
			activeSlots = new int[state2.ints[67]];
			activeSlots[0] = startCity;
			// At least one other city must have been picked, or elementAt(1) throws.
			activeSlots[1] = (Integer) picked.elementAt( 1 );
			// From start city 0, city 1 is preferred as the second slot whenever it was picked.
			if ( startCity == 0 )
			{
				for ( int i = 1; i < picked.size(); i++ )
				{
					int index = (Integer) picked.elementAt( i );
					if ( index == 1 )
					{
						activeSlots[1] = index;
					}
				}
			}
			state2.ints[41] = decks[startCity].value;
			Vector eligible = new Vector<>();
			Trait first = decks[activeSlots[0]];
			for ( int i = 0; i < first.unitIds.length; i++ )
			{
				Unit unit = stages[first.unitIds[i]];
				if ( unit.category == 1 && unit.hasAttribute( 64 ) )
				{
					unit.amount = randomInt( 3 ) + 3;
					eligible.addElement( new Integer( i ) );
				}
			}
			// At least one eligible unit must exist, or randomInt gets 0 and elementAt fails. The
			// stored value is a position in first.unitIds, yet it indexes stages directly.
			int chosen = (Integer) eligible.elementAt( randomInt( eligible.size() ) );
			Unit chosenUnit = stages[chosen];
			chosenUnit.progress = chosenUnit.getMaxProgress() / 2;
			itemCounts = new int[4];
			portCounts = new int[4];
			phase = 1;
			bonusValues = new int[4];
			flags2 = new int[4];
			costs = new int[4];
			flagCounts = new int[groups.length];
			int[] v1b = {4, 4};
			matrix = (int[][]) Array.newInstance( int.class, v1b );
			for ( int i = 0; i < dialogs.length; i++ )
			{
				dialogs[i] = new SaveState();
			}
			extraArrays = new Vector<>();
			entities = new Vector<>();
			RecordStore store = null;
			PackedResources pack = null;
			try
			{
				store = RecordStore.forSlot( 1 );
				pack = new PackedResources( store.read( 9 ) );
				maps[0] = new TileMap( 0 );
				maps[0].load( pack.getBytes( "ship00.mab" ) );
				state2.ints[4] = 65;
				state2.ints[5] = 170;
			}
			finally
			{
				if ( pack != null )
				{
					pack.close();
				}
				// The record store is released only when it was opened, and the pack is closed
				// even if loading fails.
				if ( store != null )
				{
					RecordStore.touch();
				}
			}
			maps[1] = null;
			triggerItems( -1, false, false );
			activateSpritesByPriority( false, false, -1 );
			messages.removeAllElements();
			listF.removeAllElements();
			if ( state2.longs[0] > getCounter2() )
			{
				state.strings[1] = state2.strings[0];
				setStatTime( state2.longs[0] );
			}
			for ( int i = 0; i < groups.length; i++ )
			{
				if ( groups[i] != null )
				{
					groups[i].seen = false;
				}
			}
			for ( int i = 0; i < stages.length; i++ )
			{
				if ( stages[i] != null )
				{
					stages[i].seen = false;
				}
			}
			for ( int i = 0; i < units.length; i++ )
			{
				if ( units[i].kind2 == 8 && units[i].actions[0][0] == 6 && units[i].status == 1 )
				{
					state2.ints[78] = 1;
				}
			}
			if ( deviceModel.indexOf( "903" ) != -1 || deviceModel.indexOf( "703" ) != -1 )
			{
				state2.ints[10] = 0;
			}
			state2.ints[83] = 0;
			IApplication application = IApplication.getInstance();
			if ( application.getWidth() <= 480 || application.getHeight() <= 480 )
			{
				state2.ints[83] = 1;
			}
			hudPanel.setCompactMode( state2.ints[83] == 1 );
			// enterStage must fill maps[1]; the loop below reads maps[1] without a null check.
			enterStage( activeSlots[0], false );
			state2.ints[43] = 0;
			state2.ints[44] = 0;
			state2.ints[45] = 2;
			decks[activeSlots[0]].visitCount++;
			decks[activeSlots[0]].visited = true;
			for ( int i = 0; i < maps[1].effectsByLayer[1].size(); i++ )
			{
				BattleUnit entity = (BattleUnit) maps[1].effectsByLayer[1].elementAt( i );
				int[] action = entity.getCurrentAction();
				if ( action != null && action[0] == 7 )
				{
					// Op 7 is dropped from the head of each layer-1 entity's action queue so it
					// does not run again at stage start.
					entity.actions.removeElementAt( 0 );
				}
			}
			for ( int i = 0; i < maps.length; i++ )
			{
				if ( maps[i] != null )
				{
					maps[i].resetTiles();
				}
			}
			for ( int i = 0; i < maps.length; i++ )
			{
				TileMap map = maps[i];
				if ( map != null )
				{
					// ready is false while region tiles are placed, then set true once all regions
					// are rebuilt.
					map.ready = false;
					for ( int j = 0; j < map.regionData.length; j++ )
					{
						int[] region = map.regionData[j];
						region[0] = 0;
						game.unit.Unit tile = map.layers[region[1]].cells[region[3]][region[2]];
						if ( tile == null )
						{
							tile = map.placeTileWithMode( region[4], region[1], region[2], region[3], true, region[5] );
						}
						else
						{
							int tileKind = tile.getKind();
							int tileState = tile.getState();
							// A tile of the same kind only changes mode; a tile of another kind is
							// replaced and the new tile records the old kind and state as an
							// order.
							if ( tileKind == region[4] )
							{
								tile.setMode( region[5] );
							}
							else
							{
								map.refreshTile( tile );
								tile = map.placeTileWithMode( region[4], tile.layer, tile.column, tile.row, true, region[5] );
								tile.addOrder( tileKind, tileState, 0 );
							}
						}
						MapUnit mapUnit = tile.getTile();
						if ( tile.getDef().kind == 4 )
						{
							mapUnit.extraRange = region[region.length - 1];
						}
					}
					map.ready = true;
					maps[i].clearAllTiles();
					maps[i].clearSpriteFlags();
					maps[i].dirty = true;
				}
			}
			state2.ints[45] = 3;
			// Move the ship from the loading map onto the stage map, next to its dock
			BattleUnit ship = maps[0].getEntity( 0 );
			// The ship is removed from both lists of the old map before it is moved, so it never
			// appears on two maps.
			ship.map.effects.removeElement( ship );
			ship.map.effectsByLayer[ship.tileY].removeElement( ship );
			ship.map = maps[1];
			ship.map.effects.addElement( ship );
			ship.map.effectsByLayer[ship.tileY].addElement( ship );
			game.unit.Unit dock = ship.map.findTile( 137, 1 );
			// The ship is placed on the cell just right of the dock tile of kind 137.
			int[] position = ship.map.layers[dock.layer].cells[dock.row][dock.column + 1].getPosition();
			ship.floor = dock.layer;
			ship.flags = BitOps.andNotInt( ship.flags, 8192 );
			ship.resetPath();
			ship.setPosition( (float) position[0], (float) position[1], 0 );
			ship.setState( 6 );
			messages.removeAllElements();
			updateEvents();
		}
		catch ( Throwable thrown )
		{
			// Any failure during loading is rethrown through rethrow, so partly built state can
			// remain.
			throw rethrow( thrown );
		}
	}

	public final void addMenuItem(int type, String text, int x, int y, int id, int cost)
	{
		addMenuItemFull( 0, text, 100, 10, id, 0, true, -1, null );
	}

}
