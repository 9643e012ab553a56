package app.screen;

import app.game.GameScreen;
import app.model.Facility;
import app.model.Trait;
import app.model.Unit;
import app.model.Unit2;
import app.model.UnitDef;
import game.unit.EntityRecord;
import game.unit.TileMap;

import java.util.Vector;

import ralrarex.android.io.BitOps;

public final class MapView extends BaseScreen
{
	public game.unit.BattleUnit selectedUnit; 


	public int animFrame3;
	
	public int cursorY2;
	public boolean hasTarget;

	public int scrollX2;
	private GameScreen gameState = GameScreen.getInstance();
	
	/**
	 * Advances the game clock by delta seconds and fires everything tied to crossing hour, day,
	 * month and year boundaries. Each check compares the values saved before the add with those
	 * after it, so the saved copies must be taken before the clock moves.
	 */
	private void advanceTime(int delta)
	{
		int oldSecond=gameState.state2.values[3];
		int oldYear=gameState.state2.values[0];
		int oldMonth=gameState.state2.values[1];
		int oldDay=gameState.state2.values[2];
		gameState.maps[0].getCurrentLayer();
		// advance the clock, rolling seconds over into days, months and years
		gameState.state2.values[3]+=delta;
		// A loop rather than a single subtraction, so a delta of several days rolls over fully. A
		// "day" counter here wraps at 4, so 4 day rollovers make one month and 12 months make one
		// year. For example, second 80000 plus delta 10000 gives 90000, which becomes day+1 with
		// second 3600.
		while(gameState.state2.values[3]>=86400)
		{
			gameState.state2.values[2]++;
			gameState.state2.values[3]-=86400;
			if(gameState.state2.values[2]>=4)
			{
				gameState.state2.values[2]=0;
				gameState.state2.values[1]++;
				if(gameState.state2.values[1]>=12)
				{
					gameState.state2.values[1]=0;
					gameState.state2.values[0]++;
				}				
			}
		}
		int oldx=GameScreen.toClockSeconds(oldDay,oldSecond);
		int newx=gameState.getCurrentIndex();
		int oldh=oldx/3600;
		int newh=newx/3600;
		// The hour index dropping means the clock wrapped past midnight into a new day slot. A
		// forward move within the same day can never make newh smaller than oldh.
		if(newh<oldh)
		{
			dayRolled=true;
		}
		if(newh<oldh)
		{
			for(int i=0;i<gameState.maps[0].effectsByLayer[1].size();i++)
			{
				((game.unit.BattleUnit)(gameState.maps[0].effectsByLayer[1].elementAt(i))).level++; 
			}
		}
		// Night status is compared from raw day and second values on both sides, so a change of
		// night state on any boundary triggers the refresh.
		if(GameScreen.isNightTime(GameScreen.toClockSeconds(oldDay,oldSecond))!=GameScreen.isNightTime(GameScreen.toClockSeconds(gameState.state2.values[2],gameState.state2.values[3])))
		{
			if(gameState.isNightMode()){
			resetCache();
			}
			animFrame3=0;
			for(int j=0;j<gameState.maps.length;j++)
			{
				if(gameState.maps[j]==null)
				{
					continue;
				}
				Vector v=gameState.maps[j].effectsByLayer[1];
				for(int i=0;i<v.size();i++)
				{
					((game.unit.BattleUnit)(v.elementAt(i))).clearTrail();
				}
			}
			gameState.renderTiles();
		}
		if(oldMonth!=gameState.state2.values[1])
		{
			game.unit.MapUnit unit=null;
			game.unit.MapUnit[] m=gameState.maps[0].getSpritesOfType(262144);
			for(int i=0;i<m.length;i++)
			{
				unit=m[i];
				unit.updateDirection();
				unit.board.unregister(unit);
			}			
		}
		// The layer 0 cell counters reset monthly and the layer 1 counters reset yearly. The month
		// log entry uses oldMonth, so it records the month that just ended.
		if(oldMonth!=gameState.state2.values[1])
		{
			for(int i=0;i<gameState.cellCounters[0].length;i++)
			{
				for(int j=0;j<gameState.cellCounters[0][i].length;j++)
				{
					gameState.cellCounters[0][i][j]=0;
				}
			}
			gameState.addLogEntry(-1, 3, oldMonth);		
			gameState.state2.values[66]++;
			if(BitOps.testBits(gameState.state2.values[6],8)){
				gameState.state2.values[73]++;
			}
			if(gameState.state2.values[77]>0){
				gameState.state2.values[77]--;
			}
			if(gameState.groups[138].status==1)
			{
				gameState.state2.values[82]++;
			}
		}
		
		if(oldYear!=gameState.state2.values[0])
		{
			for(int i=0;i<gameState.cellCounters[1].length;i++)
			{
				for(int j=0;j<gameState.cellCounters[1][i].length;j++)
				{
					gameState.cellCounters[1][i][j]=0;
				}
			}
		}
		if(oldMonth!=gameState.state2.values[1])
		{
			for(int i=0;i<gameState.maps[0].sprites.size();i++)
			{
				game.unit.MapUnit unit=(game.unit.MapUnit)(gameState.maps[0].sprites.elementAt(i));
				unit.clearHits(gameState.state2.values[1]);
			}
		}

		if(oldh!=newh)
		{
			// This walks backwards because removeObject may take the unit out of the same vector.
			// A forward index would then skip the element that shifts into the freed slot.
			// Failures from removal are ignored so one bad unit does not stop the sweep.
			for(int i=gameState.maps[0].effectsByLayer[2].size()-1;i>=0;i--)
			{
				game.unit.BattleUnit unit=(game.unit.BattleUnit)(gameState.maps[0].effectsByLayer[2].elementAt(i));
				if(unit.owner==-1)
				{
					continue;
				}
				int x=gameState.actors[unit.owner].unlockLevel;
				boolean b=false;
				for(int j=0;j<gameState.maps.length;j++)
				{
					if(gameState.maps[j]==null)
					{
						continue;
					}
					for(int k=0;k<gameState.maps[j].effectsByLayer[1].size();k++)
					{
						if(((game.unit.BattleUnit)(gameState.maps[j].effectsByLayer[1].elementAt(k))).tileX==x)
						{
							b=true;
						}
					}
				}
				if(!b)
				{
					try
					{
						gameState.removeObject(unit);
					}
					catch(Exception e)
					{
					}
				}
			}

			for(int i=0;i<gameState.maps[0].spritesByType[143].size();i++)
			{
				game.unit.MapUnit unit=(game.unit.MapUnit)(gameState.maps[0].spritesByType[143].elementAt(i));
				if(unit.isBuilding()||unit.linked.size()>0){
				}else{
					boolean b=false;
					for(int j=0;j<gameState.maps.length;j++)
					{
						if(gameState.maps[j]==null)
						{
							continue;
						}
						Vector v=gameState.maps[j].effectsByLayer[0];
						for(int k=0;k<v.size();k++)
						{
							if(((game.unit.BattleUnit)(v.elementAt(k))).groupSize==1)
							{
								b=true;
							}
						}
					}
					if(!b)
					{
						TileMap lyr=gameState.maps[0];
						game.unit.Unit tile=unit.tile;
						UnitDef type=unit.type;
						game.unit.BattleUnit obj=gameState.addEntity(lyr,0,2);
						obj.floor=tile.layer;
						obj.accessory=unit;
						obj.setAnimFrame(type.frames[1][0][0]);
						obj.cooldown=type.unitCooldown;
						obj.groupSize=1;
						obj.attackSlot=unit;
						obj.setState(2);
						unit.linked.addElement(obj);
					}
				}
			}
			for(int i=0;i<gameState.actors.length;i++)
			{
				Facility f=gameState.actors[i];
				if(f.level!=1)
				{
					continue;
				}
				if(f.state==4)
				{
					boolean b=false;
					for(int j=0;j<gameState.maps.length;j++)
					{
						if(gameState.maps[j]==null)
						{
							continue;
						}
						Vector v=gameState.maps[j].effectsByLayer[1];
						for(int k=0;k<v.size();k++)
						{
							if(((game.unit.BattleUnit)(v.elementAt(k))).owner==i)
							{
								b=true;
								// Stops at the first effect owned by facility i. Only the inner
								// loop breaks, so the other maps are still scanned, which is
								// harmless for the result.
								break;
							}
						}
					}
					if(!b)
					{
						f.setState(1);
					}
				}
			}
		}
		if(gameState.maps[1]!=null)
		{
			if(gameState.state2.values[45]==3)
			{
				for(int i=0;i<gameState.maps[1].effectsByLayer[2].size();i++)
				{
					game.unit.BattleUnit unit=(game.unit.BattleUnit)(gameState.maps[1].effectsByLayer[2].elementAt(i));
					if(unit.state==11){
						if(unit.actions.size()==0)
						{
							unit.setState(18);
						}
						// Only the first unit in state 11 is considered. It is advanced to state
						// 18 only once its action queue is empty.
						break;
					}
				}
			}
			if(newh>=14)
			{
				for(int i=0;i<gameState.maps[1].effectsByLayer[2].size();i++)
				{
					game.unit.BattleUnit unit=(game.unit.BattleUnit)(gameState.maps[1].effectsByLayer[2].elementAt(i));
					if(unit.state==18){
						// Each state 18 unit gets a value of i*60 from its index, so later entries
						// in the vector get larger values, for example 0, 60, 120.
						unit.setHp(i*60);
						gameState.showSelectionCursor(unit);
					}
				}
				
			}
		}
		// Each "old < T <= new" test fires exactly once when the clock crosses second T of the
		// day, even if delta skips over T. Here T = 29400 is 8:10, and 33000 below is 9:10.
		if(oldx<29400&&29400<=newx)
		{
			int x=GameScreen.monthToSeason(gameState.state2.values[1]);
			Trait d=gameState.decks[gameState.state2.values[42]];
			if(x==3&&(d.kind==0||d.kind==3))
			{
				if(GameScreen.randomInt(3)==0)
				{			
					TileMap tmap=gameState.maps[0];
					int cy=GameScreen.randomInt(4)+3;
					int cx=0;
					for(int i=0;i<cy;i++)
					{
						game.unit.BattleUnit unit=gameState.addEntity(tmap,3,13);
						int x1=tmap.getColumns()-1;
						int y1=tmap.getDefaultLayer()+1;
						x1+=GameScreen.randomInt(5);
						y1+=GameScreen.randomInt(3);
						int[] xy=gameState.getStatsPair(x1,-4);
						unit.setPosition((float)(xy[0]+22), (float)(xy[1]+11),3);
						unit.floor=y1;
						unit.flags=512;
						unit.facing2=2;
						unit.setState(0);
						// cx accumulates so each spawned unit gets a larger staggered value. Even
						// i adds 5..9 and odd i adds 10..19, so three units might get 0, 7, 22.
						unit.setHp(cx);
						for(int j=0;j<tmap.getRows()+8;j++)
						{
							int[] xy2=gameState.getStatsPair(x1,j);
							unit.queueOrder(xy2[0]+22,xy2[1]+11,0);
						}
						unit.cancelOrders();
						if(i%2==0)
						{
							cx+=GameScreen.randomInt(5)+5;
						}
						else
						{
							cx+=GameScreen.randomInt(10)+10;
						}
					}
				}
			}
		}
		if(oldx<33000&&33000<=newx)
		{
			// oldMonth is 0-based, so month here is 1-based. month==10 means the tenth month.
			int month=oldMonth+1;
			
			if(gameState.isTileUnlocked(199)&&(month==10||month==4))
			{
				for(int i=0;i<4;i++) {
					gameState.pickMatchingUnit(i);
				}
				gameState.startStoryEvent(200,null,null);
				checkAction(new FacilityPanel(53));
			}

			if(!gameState.isTileUnlocked(199))
			{
				if(month==10)
				{
					gameState.startStoryEvent(199,null,null);
					Unit u=gameState.stages[GameScreen.baseIndex+1];
					// try up to three random categories per slot until a weapon and a skill set are found
					for(int i=0;i<=2;i++)
					{
						for(int j=0;j<3;j++)
						{
							u.category=GameScreen.randomInt(2);
							u.slot=i;
							Vector v1=new Vector();
							Vector v2=new Vector();
							for(int k=0;k<gameState.stages.length;k++)
							{
								Unit u2=gameState.stages[k];
								if(u2.slot!=u.slot)
								{
									continue;
								}
								if(u2.category!=u.category)
								{
									continue;
								}
								if(u2.hasFlag(1024))
								{
									boolean b=true;
									for(int l=0;l<v1.size()&&b;l++)
									{
										int m=((Integer)(v1.elementAt(l))).intValue();
										if(u2.weaponId==gameState.stages[m].weaponId)
										{
										b=false;
										}
									}
									if(b)
									{
										v1.addElement(new Integer(k));
									}
								}
							}
							for(int k=0;k<gameState.stages.length;k++)
							{
								Unit u2=gameState.stages[k];
								if(u2.category!=u.category)
								{
									continue;
								}
								if(u2.hasFlag(2048)&&u2.traitId!=-1&&gameState.decks[u2.traitId].tier==2)
								{
									boolean b=true;
									for(int l=0;l<v2.size()&&b;l++)
									{
										int m=((Integer)(v2.elementAt(l))).intValue();
										if(u2.skills[0]==gameState.stages[m].skills[0])
										{
											b=false;
										}
									}
									if(b)
									{
										v2.addElement(new Integer(k));
									}
								}
								
							}
							if(v1.size()==0)
							{
								continue;
							}
							if(v2.size()==0)
							{
								continue;
							}
							int m=((Integer)(v1.elementAt(GameScreen.randomInt(v1.size())))).intValue();
							u.weaponId=gameState.stages[m].weaponId;
							u.exp=gameState.stages[m].exp;
							m=((Integer)(v2.elementAt(GameScreen.randomInt(v2.size())))).intValue();
							for(int l=0;l<u.skills.length;l++)
							{
								u.skills[l]=gameState.stages[m].skills[l];
							}
							u.traitId=gameState.stages[m].traitId;
							// A negative trait id is clamped to 0, so the stage entry can always
							// index decks.
							if(u.traitId<0)
							{
								u.traitId=0;
							}
							// Setting j and i past their limits ends both loops after the first
							// success. If no pass finds both a weapon candidate and a skill
							// candidate, u keeps the last random category and slot without a
							// weapon or skills being copied.
							j=3;
							i=9999;
						}
					}
					gameState.startDialog(u);
				}
			}
		}
		if(oldx<18600&&18600<=newx)
		{
			if(gameState.state2.values[72]==oldMonth)
			{
				gameState.state2.values[72]=-1;
				gameState.startStoryEvent(195,null,null);
				checkAction(new FacilityPanel(50));
			}
			
			
		}
		if(oldx<55800&&55800<=newx)
		{
			if(!gameState.isTileUnlocked(178))
			{
				int month=oldMonth+1;
				if(month==6)
				{
					gameState.startStoryEvent(178,null,null);

				}
			}


		}
		if(gameState.isSelectedCurrent())
		{
			if(oldx<51000&&51000<=newx)
			{
				Trait d=gameState.decks[gameState.state2.values[42]];
				if(!d.rewarded){
					int cost=0;
					for(int i=0;i<gameState.decks.length;i++){
						if(gameState.decks[i].rewarded)
						{
							cost++;
						}
					}
					// The reward is 100000 per deck already rewarded, counted before this deck is
					// marked. For example, 2 rewarded decks give 200000. ux stays -1 when no
					// flagged stage matches the deck.
					cost*=100000;
					int ux=-1;
					for(int i=0;i<gameState.stages.length;i++)
					{
						Unit j=gameState.stages[i];
						if(j.hasFlag(512))
						{
							if(j.traitId==d.id)
							{
								ux=i;
								break;
							}
						}
					}
					gameState.state2.values[8]=ux;
					gameState.startStoryEvent(240,formatYen((long)cost),new int[]{cost});
					d.rewarded=true;
				}
			}
		}

		if(oldx<43800&&43800<=newx)
		{
			int month=oldMonth+1;
			if(!gameState.isTileUnlocked(118))
			{
				if(month==8)
				{
					gameState.startStoryEvent(118,null,null);
					gameState.state2.values[6]|=2;
				}
			}
			if(!gameState.isTileUnlocked(191))
			{
				if(month==5)
				{
					gameState.startStoryEvent(191,null,null);

				}
			}
			if(!gameState.isTileUnlocked(198))
			{
				if(month==7)
				{
					gameState.startStoryEvent(198,null,null);
					gameState.state2.values[6]|=8;
				}
			}
			if(BitOps.testBits(gameState.state2.values[6],4))
			{
				if(!gameState.isTileUnlocked(238))
				{
					if(month==9||gameState.state2.values[0]>0)
					{
						gameState.startStoryEvent(238,null,null);
					}
				}
			}
			if(gameState.state2.values[0]==0)
			{
				if(month==11)
				{
					for(int i=0;i<GameScreen.portCoords.length;i++)
					{
						if(gameState.groups[GameScreen.portCoords[i][1]].status!=1)
						{
							// Only the first port whose group status is not 1 is restocked.
							gameState.restockItem(GameScreen.portCoords[i][0],true);
							break;
						}
					}
				}
			}
		}

		if(oldx<57600&&57600<=newx)
		{

			if(!gameState.isTileUnlocked(123))
			{
				int month=oldMonth+1;
				if(month==6)
				{
					gameState.startStoryEvent(123,null,null);
				}
			}

			if(gameState.state2.values[82]==12)
			{
				int k=0;
				int index=-1;
				for(int i=0;i<gameState.units.length;i++)
				{
					Unit2 u2=gameState.units[i];
					if(u2.kind2==8)
					{
						if(u2.terrainMods[0][0]==1)
						{
							index=i;
						}
						if(gameState.state.marks[7][i]!=0)
						{
							k++;
						}
					}
				}
				// k counts the marked kind-8 units. When k is at most 1, the event runs and the
				// unit whose first terrain mod is 1 gets marked. If none has that mod, index stays
				// -1.
				if(k<=1)
				{
					gameState.startStoryEvent(243,null,null);
					gameState.state.marks[7][index]=1;
				}
			}
		}
		if(gameState.state2.values[1]%3==0)
		{
			if(oldh<15&&15<=newh)
			{
				gameState.state2.values[26]=1;
				gameState.state2.values[27]=0;
			}
		}
		// This retries the priority-2 activation up to three times, while no texts are active. It
		// stops early when nothing is activated.
		if(gameState.state2.values[26]==1&&gameState.activeTexts.size()==0)
		{
			if(gameState.activateSpritesByPriority(true,true,2)==0){
				gameState.state2.values[26]=0;
			}else {
				gameState.state2.values[27]++;
				if(gameState.state2.values[27]>=3)
				{
					gameState.state2.values[26]=0;
				}
			}
		}
		// This is a countdown in calls, not in seconds. When it expires, it reloads 65 after a
		// successful activation or 25 otherwise. While texts are showing it stays at or below 0
		// and retries on every call.
		gameState.state2.values[19]--;
		if(gameState.state2.values[19]<=0)
		{
			if(gameState.activeTexts.size()==0)
			{
				if(gameState.activateSpritesByPriority(true,true,1)>0)
				{
					gameState.state2.values[19]=65;
				}else{
					gameState.state2.values[19]=25;
				}
			}
		}
		for(int i=0;i<gameState.actors.length;i++)
		{
			Facility f=gameState.actors[i];
			if(f.state==3) 
			{
				if(f.minLevel==-1||f.counter<f.minLevel)
				{
					f.phase+=delta;				
					// The threshold is upkeep days in seconds. The *4/4 leaves it unchanged, so
					// upkeep 2 gives 172800.
					if(f.phase>=f.upkeep*24*60*60*4/4)
					{
						f.state=0;
						gameState.addRecord(new int[]{18,f.id},0,null);
						f.counter++;
					}
				}
			}
		}
		for(int i=0;i<gameState.actors.length;i++)
		{
			Facility f=gameState.actors[i];
			if(f.state==2) 
			{
				// spawnCount is capped at timer so it never overshoots. Pinning it to timer-1
				// keeps the completion check below false until the blocking condition clears.
				f.spawnCount=GameScreen.min(f.spawnCount+delta,f.timer);
				if(f.spawnCount>=f.timer)
				{
					// hold the work one step short of completion while it cannot finish yet
					boolean complete=true;
					if(f.level==2)
					{
						if(gameState.getSelectedId()==gameState.state2.values[42])
						{
							complete=false;
						}
					}else if(f.level==1)
					{
						complete=false;
					}else if(f.capacity==-1){
						if(gameState.isCurrentValid()||gameState.activeTexts.size()>0)
						{
							complete=false;
						}
					}
					if(!complete)
					{
						f.spawnCount=f.timer-1;
					}
				}
				if(f.spawnCount>=f.timer)
				{
					f.state=3;
					gameState.startStage(0,localizeFormat("『<co=008000><0></co>』が完了",f.name));
					String s=null;
					if(f.level==3)
					{
						s=gameState.getUnitIcon(f).name;
					}
					if(f.capacity==-1)
					{
						gameState.state2.values[8]=(f.unlockLevel!=-1?f.unlockLevel:f.priority);
						EntityRecord y1=new EntityRecord(gameState.getScript(f.inputRates),0,50,-1,gameState.state2.values[8],s,null);
						gameState.activeLinks.addElement(y1);
					}else{
						gameState.state2.values[8]=(f.unlockLevel!=-1?f.unlockLevel:f.priority);
						gameState.startScriptAt(f.inputRates,true,s,null,0);
					}
					// phase resets only while the facility still has repeats left. Once counter
					// reaches minLevel it keeps its accumulated phase.
					if(f.minLevel==-1||f.counter<f.minLevel)
					{
						f.phase=0;
					}
				}
			}
		}
		if(oldMonth!=gameState.state2.values[1])
		{
			int x=gameState.countPassengers();
			if(x>0){
					gameState.subtractCash(x);
					gameState.addCellCounter(1,3,x);
					gameState.startStage(0,localizeFormat("維持費が <0> ひかれました",formatYen((long)x)));
			}
			for(int i=0;i<gameState.groups.length;i++)
			{
				if(gameState.groups[i]==null)
				{
					continue;
				}
				UnitDef t=gameState.groups[i];
				// The net for the finished month is income minus per-unit cost times the sprites
				// of that type. Income then restarts at 0 for the new month.
				t.lastIncome=t.income-(t.perUnitCost*gameState.maps[0].spritesByType[i].size());
				t.income=0;
			}
			for(int i=0;i<gameState.maps[0].sprites.size();i++)
			{
				game.unit.MapUnit unit=(game.unit.MapUnit)(gameState.maps[0].sprites.elementAt(i));
				unit.earned=unit.earnedTotal-unit.getDelay();
				unit.earnedTotal=0;
			}
			if(BitOps.testBits(gameState.state2.values[6],2))
			{
				Vector v1=new Vector();
				Vector v2=new Vector();
				for(int i=0;i<gameState.units.length;i++)
				{
					Unit2 unit=gameState.units[i];
					if(!unit.hasFlag(8))
					{
						continue;
					}
					if(unit.fatigue==0||unit.statBase[1]==0)
					{
						continue;
					}
					unit.moveRange++;
					// Reaching the limit in skillIds[2] forces hp to 0, and the unit is left out
					// of both candidate lists this month.
					if(unit.moveRange==unit.skillIds[2]&&unit.hp>0)
					{
						unit.hp=0;
						continue;
					}
					if(unit.hasFlag(128))
					{
						v2.addElement(new Integer(i));
					}else{
						v1.addElement(new Integer(i));
					}
				}
					for(int i=0;i<v1.size();i++)
					{
						Unit2 unit=gameState.units[((Integer)(v1.elementAt(i))).intValue()];
						int j=unit.skillIds[0];
						int k2=gameState.state2.values[34];
						k2=j+k2;
						if(unit.moveRange>unit.skillIds[1]&&unit.hp==0)
						{				
							if(unit.hasFlag(64))
							{
								unit.hp=unit.skillIds[0];
							}else {
								int j1=unit.skillIds[3];
								int j2=0;
								if(j1==0)
								{
									j2=100;
								}else if(j1==1){
									j2=30;
								}else if(j1==2){
									j2=10;
								}
								// Odds depend on skillIds[3]: 0 means always, 1 means 30%, 2 means
								// 10%, and any other value means never. When values[34] is 2, the
								// range shifts to 2..j+1 instead of 1..j+2.
								if(GameScreen.randomInt(100)<j2)
								{
									int k=1;
									if(gameState.state2.values[34]==2)
									{
										k2--;
										k=2;
									}
									unit.hp=GameScreen.randomInt(k2)+k;
								}
							}
							if(unit.hp>0)
							{
								unit.moveRange=0;
							}
						}
					}
					Vector v4=new Vector();
					for(int i=0;i<v1.size();i++)
					{
						Unit2 unit=gameState.units[((Integer)(v1.elementAt(i))).intValue()];
						if(unit.hp>0||unit.kind2!=2||unit.moveRange<unit.skillIds[1]+1)
						{
							continue;
						}
						v4.addElement(v1.elementAt(i));
					}
					if(v4.size()>0)
					{
						int[] x1=GameScreen.toIntArray(v4);
						int cm=0;
						int y=0;
						for(int j=0;j<x1.length;j++)
						{
							// The shuffle comes first so that units with equal moveRange come out
							// of the stable bubble sort in random order. The sort is descending by
							// moveRange, and at most two units are set.
							y=GameScreen.randomInt(x1.length);
							if(j!=y)
							{
								cm=x1[y];
								x1[y]=x1[j];
								x1[j]=cm;			
							}
						}
						int temp=0;
						for(int j=0;j<x1.length-1;j++)
						{
							for(int k=x1.length-1;k>j;k--)
							{
								if(gameState.units[x1[k-1]].moveRange<gameState.units[x1[k]].moveRange)
								{
									temp=x1[k];
									x1[k]=x1[k-1];
									x1[k-1]=temp;
								}
							}
						}
						for(int j=0;j<2&&j<x1.length;j++)
						{
							gameState.units[x1[j]].hp=2;
							gameState.units[x1[j]].moveRange=0;
						}
					}
					Vector v3=null;
					if(v2.size()>0)
					{
						// Up to 100 rounds are rolled, stopping once two results exist or one
						// result is at least 2. Because v3 accumulates across rounds, a unit can
						// appear more than once.
						for(int i=0;i<100;i++)
						{
							for(int j=0;j<v2.size();j++)
							{
								Unit2 unit=gameState.units[((Integer)(v2.elementAt(j))).intValue()];
								int j1=unit.skillIds[0];
								int k1=1;
								int k2=gameState.state2.values[34];
								k2=j1+k2;
								if(unit.moveRange>unit.skillIds[1]&&unit.hp==0)
								{
									int j2=unit.skillIds[3];
									int j3=0;
									if(j2==0)
									{
										j3=100;
									}else if(j2==1){
										j3=30;
									}else if(j2==2){
										j3=10;
									}
									if(GameScreen.randomInt(100)<j3)
									{
										if(gameState.state2.values[34]==2)
										{
											k2--;
											k1++;
										}
										int k=GameScreen.randomInt(k2)+k1;
										if(v3==null)
										{
											v3=new Vector();
										}
										v3.addElement(new int[]{unit.id,k});
									}
								}
							}
							if(v3!=null)
							{
								if(v3.size()>=2||((int[])(v3.firstElement()))[1]>=2){
									break;
								}
							}
						}
					}else{
						v3=null;
					}
					if(v3!=null)
					{
						// The number kept scales with the candidates: 2 normally, 3 from 4
						// candidates, and 4 from 7 candidates. Random entries are dropped until
						// that many remain.
						int k2=2;
						if(v3.size()>=7)
						{
							k2=4;
						}else if(v3.size()>=4)
						{
							k2=3;
						}
						k2=GameScreen.min(k2,v3.size());
						while(k2<v3.size())
						{
							v3.removeElementAt(GameScreen.randomInt(v3.size()));
						}
						for(int i=0;i<v3.size();i++)
						{
							int[] y1=(int[])(v3.elementAt(i));
							Unit2 unit=gameState.units[y1[0]];
							unit.hp=y1[1];
							if(unit.hp>0)
							{
								unit.moveRange=0;
							}
						}
					}
				}
			}
			// Blank cells refresh on a day change or when the clock crosses noon (43200).
			if(oldDay!=gameState.state2.values[2]||(oldSecond<43200&&43200<=gameState.state2.values[3])){
				resetBlankCells();
		}
		if(gameState.isCurrentValid()){
		// values[16] is a 0..40 meter that moves one step per call toward the current state.
		gameState.state2.values[16]=GameScreen.clampInt(gameState.state2.values[16]+1,0,40);
		}else{
		gameState.state2.values[16]=GameScreen.clampInt(gameState.state2.values[16]-1,0,40);
		}
		if(GameScreen.isNightTime(gameState.getCurrentIndex())!=GameScreen.isNightTime(GameScreen.toClockSeconds(oldDay,oldSecond)))
		{
			if(gameState.isNightMode())
			{
			resetCache();
			}
		}
	}
	public boolean dayRolled;


}
