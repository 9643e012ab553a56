package app.screen;

import app.game.GameScreen;
import java.util.Vector;
import ralrarex.android.io.BitOps;
import ralrarex.android.io.LocaleStrings;
import ralrarex.android.io.StringUtil;
import ralrarex.android.math.Interpolation;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Font;
import ralrarex.android.ui.Sprite;
import ralrarex.android.ui.TextFormatter;
import ralrarex.android.ui.UiRenderer;
import app.model.Trait;
import game.unit.BattleUnit;
import game.unit.TileMap;
import game.unit.Unit;
import unit.UnitSlot;

public final class MapView extends BaseScene {

	public long startTime;
	public int cursorX;
	public int cursorY;
	public int cursorTile;
	public int scrollY;
	public int alertCount; 
	public int blinkFrames;
	public int baseY;
	public int scrollX;
	public int frameIndex;
	public int animFrame3;
	public int actionChoice;
	public Unit hoverTile;
	public int scrollDir;
	public int cursorDecay;
	public Vector eventList;
	public boolean paused;

	private int currentFloor;
	private boolean isBattle;
	private boolean isEventRunning;
	private int cachedMinIndex;
	private String lastStatusText;

	private GameScreen gameState = GameScreen.getInstance();
	private UiRenderer uiRenderer = UiRenderer.getInstance();

	// Searches from the current floor downwards for the topmost unit at the given position.
	private Unit tileAt(int x,int y) {
		// Walks from the current floor down to the lowest floor and returns the first hit. Units
		// of type 109 are always skipped, and below the current floor hidden units are skipped
		// too, so only the current floor can return a hidden unit.
		for (int floor=gameState.state2.intValues[37] ; floor>=gameState.maps[0].minFloor() ; floor--) {
			TileMap mapp = gameState.maps[0];
			// The floor offset is added to y so that the same screen point maps to the matching
			// tile on each floor.
			int[] pos = mapp.toTile(x, TileMap.floorOffset(floor) + y);
			if (mapp.isInside(floor,pos[0],pos[1])) {
				Unit temp = mapp.layers[floor].cells[pos[1]][pos[0]];
				if(temp !=null && temp.getType()!=109 && (floor>=gameState.state2.intValues[37] || !temp.isHidden()) ) return temp;
			}
		}
		return null;
	}

	private boolean tryAction(int action) {
		return runAction(action, false, null);
	}

	private static String placementErrorMessage(int code) {
		return code == 1 ? "\u305d\u3053\u306b\u306f\u5efa\u3066\u3089\u308c\u307e\u305b\u3093"
				: code == 2 ? "\u305d\u3053\u306b\u306f\u307e\u3060\u5efa\u3066\u3089\u308c\u307e\u305b\u3093"
				: code == 3 ? "\u4e0a\u306e\u968e\u306e\u7a7a\u9593\u304c\u8db3\u308a\u307e\u305b\u3093"
				: code == 4 ? "\u98fe\u308b\u306b\u306f\u58c1\u304c\u5fc5\u8981\u3067\u3059"
				: code == 5 ? "\u5c4b\u4e0a\u306b\u306f\u4f5c\u308c\u307e\u305b\u3093"
				: code == 6 ? "\u5c4b\u5916\u306b\u306f\u4f5c\u308c\u307e\u305b\u3093"
				: code == 7 ? "\u65bd\u8a2d\u3068\u91cd\u306a\u3063\u3066\u3044\u307e\u3059"
				: code == 8 ? "\u58c1\u3068\u91cd\u306a\u3063\u3066\u3044\u307e\u3059"
				: code == 9 ? "\u540c\u3058\u5834\u6240\u306b\u914d\u7f6e\u66ff\u3048\u306f\u51fa\u6765\u307e\u305b\u3093"
				: "";
	}

	private int[] tileOffset = new int[2];

	private void centerCursor(int x,int y) {
		TileMap m=gameState.maps[0];
		int w=m.left+m.width;
		int h=m.top+m.height;
		// The horizontal scroll is clamped so the view stays between the map's left and right
		// edges.
		scrollX = GameScreen.clamp(x, m.left, w-viewWidth());
		scrollY = GameScreen.max(y, m.top);
		// The minimum is applied after the maximum. If the view is taller than the map, the bottom
		// limit wins and scrollY can end up above the map top.
		scrollY = GameScreen.min(scrollY, h-viewHeight());
		// Stores the centre of the view in map coordinates, for use as the stored cursor position.
		gameState.state2.intValues[4]=scrollX+viewWidth()/2;
		gameState.state2.intValues[5]=scrollY+viewHeight()/2;
	}

	private int footprintSum(int mapnum) {
		int[] r=computeVisibleRange();
		int w;
		// A null visible range counts as an empty footprint, giving 0.
		if(r!=null) {
			w=0;
			for(int j=0;j<r[3];j++) {
				for(int i=0;i<r[2];i++) {
					int x=r[0] + i;			
					int y=r[1] + j;			
					// Each visible cell inside the group's area adds the group's full weight once.
					w=containsCell(gameState.groups[mapnum].area,currentFloor,x,y)? gameState.groups[mapnum].weight + w : w;
				}
			}
		} else {
			w=0;
		}
		return w;
	}

	private int footprintSizeOfType(int mapnum) {
		Unit[][] lines = gameState.maps[0].cellsOf(currentFloor);
		int[] r=computeVisibleRange();
		int h;
		if(r!=null) {
			h=0;
			for(int j=0;j<r[3];j++) {
				for(int i=0;i<r[2];i++) {
					int x=r[0] + i;			
					Unit cell = lines[r[1] + j][x];
					// Adds the unit amount for every visible cell on the current floor that holds
					// a unit of the given type.
					h= cell!=null && cell.getType()==mapnum ? h+cell.getAmount() : h;
				}
			}
		} else {
			h=0;
		}
		return h;
	}

	private void setZoom(int val) {
		// Zoom is kept between zoomLimit() and 200.
		tileOffset[0] = zoomLimit();
		tileOffset[1] = 200;
		int zoom = GameScreen.clamp(val, tileOffset[0], tileOffset[1]);
		if(zoom != frameIndex) {
			int beforeWidth = viewWidth();
			int beforeHeight = viewHeight();
			frameIndex = zoom;
			// Shifts the scroll by half the change in view size so the centre stays put. For
			// example, if the view width grows from 100 to 120, scrollX moves left by 10.
			centerCursor(scrollX - (viewWidth()-beforeWidth) / 2,
					scrollY - (viewHeight() - beforeHeight) / 2) ;
			// The cache is cleared only when the zoom really changed.
			resetCache();
		}
	}

	private void processPendingActions() {
		// Each call handles at most one queued event. The exception is action 2, which only sets
		// the pause flag and moves straight on to the next entry. An unknown action breaks out
		// without removing its entry, so it stays at the head of the queue.
		while(eventList.size()>0) {
			int[] e;
			if(eventList.size()==0) {
				e=null;
			} else {
				e = (int[])eventList.firstElement();
			}
			int action=e[0];			
			if(action==1) {
				checkAction(FacilityPanel.ofIndex(e[1]));
			} else if(action==0) {
				gameState.startStoryEvent(e[1], gameState.state2.params[0], null);
			} else if(action==2) {
				paused = e[1]==1;
				eventList.removeElementAt(0);
				continue;
			} else if(action==3) {
				// A type 3 entry whose second value is not 0 is still removed without doing
				// anything.
				if(e[1]==0) startScenario(gameState.actors[e[2]], false);
			} else {
				break;
			}
			eventList.removeElementAt(0);
			break;
		}
	}

	private boolean tryPlace() {
		return moveCamera(true);
	}

	private void drawDateClock() {
		Canvas c = uiRenderer.beginDraw(gameState.subPanel);

		Font ma = c.getFont();
		Sprite imageSetClock =gameState.hudSprites.images[gameState.hudSprites.animations[5].frameInfo(0,0)[1]];
		int panel = 100;
		// A third digit in the year needs a wider panel, so the background is redrawn
		if(!LocaleStrings.isLocalized() && cursorX != gameState.state2.intValues[0]
				&& cursorX+1 < panel
				&& panel <= gameState.state2.intValues[0]+1) {
			cursorX = -1;
			cursorY= -1;
			cursorTile= -1;
			startTime = -1;
			baseY = -1;
			
			c.setColor(Canvas.rgb(0,0,0));
			c.clearRect(0,0,gameState.mainPanel.getWidth(),gameState.mainPanel.getHeight());
			int[] q=gameState.hudSprites.animations[5].frameInfo(0,0);
			c.drawRegion(imageSetClock,0,0,0,0,26,q[5]);
			int step;
			// Tiles the middle slice of the clock frame across the panel width, then draws the
			// two-pixel right edge.
			for(int x=26;x<imageSet.width();x+=step) {
				step=GameScreen.clamp(q[4]-2-26,1,imageSet.width()-x);
				c.drawRegion(imageSetClock,x,0,26,0,step,q[5]);
			}
			c.drawRegion(imageSetClock,imageSet.width()-2,0,q[4]-2,0,2,q[5]);
		}
		int shift =0;
		// Outside localized mode, a three-digit year moves the fields to its right along by 10
		// pixels.
		if(!LocaleStrings.isLocalized() && panel <= gameState.state2.intValues[0]+1) {
			shift=10;
		}
		if(cursorX != gameState.state2.intValues[0]) {
			if(LocaleStrings.isLocalized()) {
				c.drawRegion(imageSetClock,26,7,26,7,36,12);
				gameState.hudSprites.animations[25].draw(c,25+24,7,gameState.hudSprites.images,0);
				gameState.drawNumber(c, 24, "", gameState.state2.intValues[0]+1, "", 46, 7, 0, 4);
			} else {
				c.drawRegion(imageSetClock,40+shift,7,40+shift,7,36,12);
				gameState.hudSprites.animations[25].draw(c,28,7,gameState.hudSprites.images,0);
				gameState.drawLabel(c, 24, String.valueOf(gameState.state2.intValues[0]+1), 60+shift, 7, 0, 4);
			}
			cursorX = gameState.state2.intValues[0];
		}
		if(cursorY != gameState.state2.intValues[1]) {
			if(LocaleStrings.isLocalized()) {
				c.drawRegion(imageSetClock,62,7,62,7,34,12);
				gameState.hudSprites.animations[25].draw(c,58+25,7,gameState.hudSprites.images,1);
				gameState.drawNumber(c, 24, "", gameState.state2.intValues[1]+1, "", 80, 7, 0, 4);
			} else {
				c.drawRegion(imageSetClock,80+shift,7,80+shift,7,34,12);
				gameState.hudSprites.animations[25].draw(c,66+shift,7,gameState.hudSprites.images,1);
				gameState.drawLabel(c, 24, String.valueOf(gameState.state2.intValues[1]+1), 98+shift, 7, 0, 4);
			}
			cursorY = gameState.state2.intValues[1];
		}
		int time = gameState.getCurrentIndex();
		int hourNew = time/3600;
		// Only repaints when the hour changes. For example, time 50400 gives hour 14, the
		// afternoon frame (time is 43200 or more), and shows 14 % 12 = 2.
		if(cursorTile != hourNew) {
			c.drawRegion(imageSetClock,100+shift,3,100+shift,3,35,18);
			int tile = time <43200 ? 0 : 1 ;
			gameState.hudSprites.animations[27].draw(c,100+shift,3,gameState.hudSprites.images,tile);
			gameState.drawNumber(c, 29, "", hourNew%12, "", 115+shift, 12, 0, 4);
			gameState.drawText(c, 29, "00", 119+shift,12);
			gameState.hudSprites.animations[29].draw(c,115+shift,12,gameState.hudSprites.images,10);
			cursorTile = hourNew;
		}
		// Integer.MAX_VALUE means no season slide is running, so the icon is drawn only when the
		// season changes.
		if(animFrame3 == Integer.MAX_VALUE){
			int month2 = GameScreen.monthToSeason(gameState.state2.intValues[1]);
			if(gameState.isCurrentValid()) {
				month2=4;
			}
			if(baseY!=month2) {
				gameState.hudSprites.animations[37].draw(c,1,0,gameState.hudSprites.images,month2);
				baseY=month2;
			}
		} else {
			// Slides the season icon in over a few frames
			boolean valid = gameState.isCurrentValid();
			int[] month = new int[] {valid? 4: GameScreen.monthToSeason(gameState.state2.intValues[1]),valid?GameScreen.monthToSeason(gameState.state2.intValues[1]):4};
			c.pushClip(1,1,24,21);
			animFrame3++;
			// Eases the position from 0 to 24 over 15 frames. The old icon slides out above while
			// the new one slides in.
			int pos = Interpolation.ease(0,24,15,animFrame3,50);
			gameState.hudSprites.animations[37].draw(c,1,pos-24,gameState.hudSprites.images,month[0]);
			gameState.hudSprites.animations[37].draw(c,1,pos,gameState.hudSprites.images,month[1]);
			if(animFrame3 >= 15) {
				animFrame3 = Integer.MAX_VALUE;
			}
			c.popClip();
			// Clearing baseY forces the static icon to redraw once the slide ends.
			baseY = -1;
		}
		// Money is redrawn only when its value changes. Negative amounts are drawn in red.
		if(startTime != gameState.state2.longValues[0]){
			c.drawRegion(imageSetClock, imageSet.width()-5-panel+shift,5,135,5,panel-shift,14);
			if(gameState.state2.longValues[0]>=0) {
				c.setColor(Canvas.rgb(255,255,255));
			} else {
				c.setColor(Canvas.rgb(255,0,0));
			}
			String s = formatMoney(gameState.state2.longValues[0]);
			c.drawString(s, imageSet.width()-8-ma.stringWidth(s), 6);
			startTime = gameState.state2.longValues[0];
		}
		uiRenderer.endDraw(c);
	}

	private void drawBottomBar() {
		boolean empty=true;
		for(int i=0;i<gameState.activeSlots.length;i++) {
			// The bar is hidden only when every active slot is -1.
			empty = gameState.activeSlots[i]==-1 && empty;
		}
		if(!empty) {
			Canvas c = uiRenderer.beginDraw(gameState.subPanel);

			int sx=imageSet.margin();
			int panel=GameScreen.max(imageSet.width(),imageSet.margin()*2+240);
			c = gameState.prepareCanvas(c);
			int state=gameState.state2.intValues[45];
			// True in every state except 0, and except state 1 once the counter in value 43
			// reaches 100.
			boolean isBattle = state!=0 && (state!=1 || gameState.state2.intValues[43]<100);
			int currentTarget = gameState.state2.intValues[42];
			// In state 0, the next port is shown instead of the stored target.
			if(state==0) currentTarget=gameState.getNextPort();
			boolean isEventRunning = currentTarget==gameState.getSelectedId();
			String status=null;
			if(isBattle) {
				if(state==1) status="入港中";
				if(state==3) {
					int nSubjectUnit=0;
					UnitSlot caravan = gameState.maps[1].findSlot(137,1);
					if(caravan !=null) {
						Unit caravanUnit = caravan.unit;
						Vector u=gameState.maps[1].unitLists[1];
						for(int i=0;i<u.size();i++) {
							BattleUnit passenger=(BattleUnit)u.elementAt(i);
							// Counts passengers in state 5 that have a target. These counts also
							// trigger story events 236 and 239 once, at 8 and 16 passengers.
							if(passenger.state==5 && passenger.targetId!=-1) {
								nSubjectUnit++;
							}
						}
						if(nSubjectUnit>=8 && BitOps.isSet(gameState.state2.intValues[6],4) && !gameState.hasSeenEvent(236)) {
							gameState.startStoryEvent(236,null,null);
						}
						if(nSubjectUnit>=16 && gameState.state2.intValues[80]==1 && !gameState.hasSeenEvent(239)) {
							gameState.startStoryEvent(239,null,null);
						}
						
					}
					if(nSubjectUnit==0) {
						status="乗船の受付中";
					} else {
						status=formatText("乗船 <0>人待ち",StringUtil.padLeft(String.valueOf(nSubjectUnit),2));
					}
				}
				if(state==5 || state==6) status="出港中";
			}

			// Redraw only when the shown state changed
			if(isEventRunning != this.isEventRunning || isBattle != this.isBattle || currentTarget != cachedMinIndex || this.lastStatusText != status) {
				this.isEventRunning = isEventRunning;
				this.isBattle=isBattle;
				cachedMinIndex=currentTarget;
				lastStatusText=status;
				// Scales the layout against a 240-pixel design width. For example, a panel of 480
				// with no margin gives a scale of 2.
				float zoom=(panel-sx*2)/240f;
				c.setColor(Canvas.rgb(0,4,43));
				c.fillRect(0,imageSet.height()-22,240*zoom-1,21);
				if(isBattle) {
					GameScreen.drawStretched(c,(int)(37*zoom)+sx,imageSet.height()-22, gameState.barSprites.animations[125],isEventRunning ?0:1,panel-sx*2-(int)(37*zoom ),-1);
				} else {
					GameScreen.drawStretched(c,(int)(117*zoom)+sx,imageSet.height()-22,   gameState.barSprites.animations[126],isEventRunning ?0:1,panel-sx*2-(int)(117*zoom ),-1);
                }
				float x=sx+1;
				float y=imageSet.height()-22+1;
				float width=116*zoom;
				// The left info block is narrower in the docked states, which leaves room for the
				// status area.
				if(isBattle) width=36*zoom;
				c.pushClip(x,y,width,20);
				int current = gameState.isCurrentValid() ? 1 : 0;
				GameScreen.drawStretched(c, (int)x, (int)y,  gameState.barSprites.animations[103],  current ,(int)width,-1);
				c.popClip();
				if(isBattle) {
					x=x+width+1;
					y=imageSet.height()-22;
					float tt;
					if(status==null) {
						c.setColor(Canvas.rgb(255,255,255));
						if(isEventRunning)
							gameState.barSprites.drawFrame(c,x+4*zoom ,y+5,128,0);
						else
							gameState.barSprites.drawFrame(c,x+4*zoom ,y+5,128,1);
						tt=x+36*zoom;
						if(currentTarget  !=-1) {
							c.setColor(Canvas.rgb(255,255,255));
							c.drawOutlinedString(TextFormatter.parse("10,,+1"),gameState.traits[currentTarget].name,25*zoom+tt,6+y,Canvas.rgb(60,100,200),2);
						}
					} else {
						tt=x+36*zoom;
						c.setColor(Canvas.rgb(30,30,30));
						c.drawOutlinedString(TextFormatter.parse("10,,+1"),status,tt+11*zoom,y+6,Canvas.rgb(200,200,200),2);
					}
					if(isEventRunning) {
						int nShip=0;
						for(int i=0;i<gameState.activeSlots.length;i++) {
							if(gameState.activeSlots[i]!=-1) nShip++;
						}
						tt+=64*zoom;
						// Draws a separator before every occupied slot except the first. With
						// three or more ships the separator frame changes and the extra spacing is
						// dropped.
						for(int i=0;i<gameState.activeSlots.length;i++) {
							if(gameState.activeSlots[i] !=-1) {
								if(i!=0) {
									gameState.barSprites.drawFrame(c,tt,y+8,131,nShip>=3 ? 1 : 0);
									tt+=11*zoom;
									if(nShip<3) tt+=4*zoom;
								}
								gameState.hudSprites.drawFrame(c, tt,y+2,101,gameState.traits[gameState.activeSlots[i]].iconIndex);
								tt+=26*zoom;
								if(nShip<3) tt+=2*zoom;
							}
						}
					} else {
						Trait[] ally = gameState.traits;
						float xx=gameState.barSprites.animations[130].frameInfo(0,0)[4]*zoom ;
						GameScreen.drawStretched(c,(int)(sx+170*zoom-3*zoom),(int)(15+y-2),  gameState.barSprites.animations[130],  0 ,(int)xx,-1);
                    }
				} else {
					x = x + width + 1 * zoom;
					y = imageSet.height() - 22;
					c.setColor(Canvas.rgb(255, 255, 255));
					// The port marker frame shows whether the target is the currently selected
					// one.
					if (currentTarget == gameState.getSelectedId()) {
						gameState.barSprites.drawFrame(c,x + 4 * zoom, y + 6, 128, 0);
					} else {
						gameState.barSprites.drawFrame(c,x + 4 * zoom, y + 6, 128, 1);
					}
					gameState.barSprites.drawFrame(c,x,y+1,129,0);
					float tt=x+36*zoom;
					if(currentTarget  !=-1) {
						c.setColor(Canvas.rgb(255,255,255));
						c.drawOutlinedString(TextFormatter.parse("10,-7,+1"),gameState.traits[currentTarget].name,tt+33*zoom,6+y,Canvas.rgb(60,100,200),2);
						gameState.hudSprites.drawFrame(c,panel-sx-26*zoom-2*zoom,y+2,101,gameState.traits[currentTarget].iconIndex);
                	}
				}
				c = gameState.finishCanvas(c,30);
				uiRenderer.endDraw(c);
	
			}
		}
	}

}
