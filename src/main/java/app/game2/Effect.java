package app.game2;

import android.graphics.Matrix;

import game.unit.BattleUnit;
import game.unit.Unit;
import app.model.UnitDef;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Image;
import ralrarex.android.widget.Animation;
import ralrarex.android.widget.Panel;
import app.game.GameScreen;

/**
 * Short-lived visual drawn relative to its anchor panel, scaled by the panel's scale percent.
 */
public final class Effect {
	
	public Object data;
	public float posX;
	public float posY;
	public float velX;
	public float velY;
	public float accelX;
	public float accelY;
	public int type;
	public Panel anchor;
	public long startTime;
	public long delay;
	protected long lastUpdate;
	
	public final void init(Panel panel, int t, float x, float y, Animation anim, Object obj) {
		this.anchor = panel;
		this.type = t;
		this.posX = x;
		this.posY = y;
		this.startTime = lastUpdate = System.currentTimeMillis();
		this.data = obj;
		this.delay = 0;
		
		if (anim != null)
			this.delay = anim.getDelay();
		
		this.velX = this.velY = this.accelY = this.accelX = 0;
	}
	
	public final void draw(Canvas g) {
		float scale = anchor.getScale() / 100f;
		// Time is counted in 50 ms frames; expired ends the effect at frame 8, i.e. 400 ms.
		int t = (int)(System.currentTimeMillis() - startTime) / 50;
		
		if (type == 0) {
			
			// Growing, fading image
			Object[] array = (Object[]) data;
			// Type 0 data is an array of an image and a uv array: width, height, then source x, y,
			// w, h.
			Image image = (Image) array[0];
			float[] uv = (float[]) array[1];
			
			// Alpha falls 18 per frame from 160, so by frame 8 it is 16; blending is reset to
			// normal after drawing.
			int alpha = 160 - t * 18;
			if (alpha > 0) {
				float size = 2.5f * t * scale;
				float x = anchor.getX() + posX * scale - size / 2f;
				float y = anchor.getY() + posY * scale - size / 2f;
				float w = uv[0] * scale;
				float h = uv[1] * scale;
				
				g.setBlend(1, alpha, 255 - alpha);
				g.drawImage(image, x, y, w + size, h + size, (int) (uv[2] + .5f),
					(int) (uv[3] + .5f), (int) (uv[4] + .5f),
					(int) (uv[5] + .5f));
				g.setBlend(0, 255, 0);
			}
			
		} else if (type == 1) {
			// Growing, fading frame of the bitmap panel
			GameScreen game = GameScreen.getInstance();
			int[] item = game.bitmapPanel.sprites[4].getFrameData(1, 0);
			
			int alpha = 180 - t * 20;
			if (alpha > 0) {
				
				float size = t * 3 * scale;
				float x = anchor.getX() + (posX + item[6]) * scale - size / 2;
				float y = anchor.getY() + (posY + item[7]) * scale - size / 2;
				float w = item[4] * scale;
				float h = item[5] * scale;
				
				g.setBlend(1, alpha, 255 - alpha);
				g.drawImage(game.bitmapPanel.images[item[1]], x, y, w + size, h + size, item[2], item[3], item[4], item[5]);
				g.setBlend(0, 255, 0);
			}
			
		} else if (type == 2) {
			// Growing, fading copy of a unit's first marked ability
			GameScreen game = GameScreen.getInstance();
			
			BattleUnit u = (BattleUnit) data;
			
			// Nothing is drawn for an inactive unit, one no longer in listA, or one without a
			// marked ability.
			if (!u.isActive())
				return;
			
			if (game.listA.indexOf(u) == -1 || u.drawCount <= 0)
				return;
			
			int[] abil = null;
			for (int i = 0; i < u.drawCount; i++) {
				if (u.commandBuffer[i][0] == 1) {
					abil = u.commandBuffer[i];
					break;
				}
			}
			
			if (abil == null)
				return;
			
			int alpha = 128 - t * 15;
			if (alpha <= 0 || u.getCharacter() == null)
				return;
			
			final Matrix mtx = g.getMatrix();
			final boolean orgAA = g.isAntiAlias();
			try {
				// The copy grows from 2x by 0.3 per frame around the ability's position, then the
				// map zoom is applied about the anchor.
				float up = 2f + 0.3f * t;
				float baseScale = game.dataStore.scale / 100f;
				
				float h = 22f;
				
				if (GameScreen.menuLayout[abil[3]][3] == 1)
					h = 16;
				else if (GameScreen.menuLayout[abil[3]][2] == 50)
					h = 12;
				else if (GameScreen.menuLayout[abil[3]][2] == 17)
					h = 14;
				else if ((abil[3] == 25 || abil[3] == 76))
					h = 10;
				else if (abil[3] == 66)
					h = 16;
				
				float x = anchor.getX() + abil[5] * scale;
				float y = (abil[6] - h / 2) * scale + anchor.getY();
				
				final Matrix mtx1 = new Matrix();
				mtx1.postScale(scale, scale);
				mtx1.postTranslate(anchor.getX(), anchor.getY());
				mtx1.postScale(up, up, x, y);
				mtx1.postScale(baseScale, baseScale, anchor.getX(), anchor
					.getY());
				// Shifts down to balance the zoom around a 24 unit offset, e.g. zoom 50% moves 12
				// units times the panel scale.
				mtx1.postTranslate(0, (24 * (1f - baseScale)) * (scale));
				g.setMatrix(mtx1);
				
				g.setBlend(1, alpha, 255 - alpha);
				g.setAntiAlias(true);
				game.drawUnit(g, abil[5], abil[6], abil[3], abil[4], u);
				
				g.setBlend(0, 255, 0);
				
			} finally {
				g.setAntiAlias(orgAA);
				g.setMatrix(mtx);
			}
			
		} else if (type == 3) {
			// Growing, fading copy of a unit on the map
			GameScreen game = GameScreen.getInstance();
			// Type 3 data is x, y, group index and layer index of a map cell.
			int[] data = (int[]) this.data;
			int x = data[0];
			int y = data[1];
			int tt = data[3];

			final UnitDef def = game.groups[data[2]];
			final Unit unit = game.maps[0].layers[tt].tiles[y][x];
			
			int ptfX = GameScreen.deltaY(x,y) + game.dataStore.getScrollX();
			int ptfY = GameScreen.scaleSum(x,y) + game.dataStore.getScrollY();
			// Centre of the unit footprint, shifted for its size in cells and raised by its
			// defense value.
			int itptfY = ptfY + 11 + (11 * -(def.getWidth() - 1 + def.getHeight() - 1)) / 2 - unit.getDefense();
			int itptfX = ptfX + 22 + (22 * (-(def.getWidth() - 1) + (def.getHeight() - 1))) / 2;
			
			int alpha = 128 - t * 15;
			if (alpha <= 0)
				return;
			
			final Matrix mtx = g.getMatrix();
			final boolean orgAA = g.isAntiAlias();
			try {
				float up = 1f + 0.05f * t;
				float baseScale = game.dataStore.scale / 100f;
				
				final Matrix mtx1 = new Matrix();
				mtx1.postScale(scale, scale);
				mtx1.postTranslate(anchor.getX(), anchor.getY());
				mtx1.postScale(up, up, (int) (itptfX * scale) + anchor.getX(), (int) (itptfY * (scale)) + anchor.getY());
				mtx1.postScale(baseScale, baseScale, anchor.getX(), anchor.getY());
				mtx1.postTranslate(0, (24 * (1f - baseScale)) * (scale));
				g.setMatrix(mtx1);
				
				g.setBlend(1, alpha, 255 - alpha);
				g.setAntiAlias(true);
				game.drawItemSimple(g, def, ptfX, (ptfY - unit.getDefense()), false, false);
				
				game.panelLeft.draw(g, unit.pixelX + game.dataStore.getScrollX(),
					unit.pixelY + game.dataStore.getScrollY() - def.sightRange, 0, 0);
				
				g.setBlend(0, 255, 0);

			} finally {
				g.setAntiAlias(orgAA);
				g.setMatrix(mtx);
			}
		}
	}
	
	/**
	 * Besides reporting expiry, this steps position and velocity by elapsed seconds since the last
	 * call.
	 */
	public final boolean expired() {
		int t = (int)(System.currentTimeMillis() - startTime) / 50;

		if (t >= 8)
			return true;
		
		float old_velX = velX;
		float old_velY = velY;

		long  tStory = System.currentTimeMillis() - lastUpdate;
		double time  = tStory / 1000d;

		posX += (double) velX * time;
		posY += (double) velY * time;
		velX += accelX * time;
		velY += accelY * time;

		/* Did we change direction ? */
		if ((old_velX >= 0.0 && velX < 0.0f) || (velX >= 0.0f && old_velX < 0.0)) {
			/* If yes, the direction has changed -> this counts as being zero! */
			velX = 0.0f;
		}

		// Velocity that crosses zero on an axis stops there instead of reversing.
		if ((old_velY >= 0.0 && velY < 0.0f) || (velY >= 0.0f && old_velY < 0.0)) {
			/* If yes, the direction has changed -> this counts as being zero! */
			velY = 0.0f;
		}
		
		lastUpdate = System.currentTimeMillis();
		
		return false;
	}
}
