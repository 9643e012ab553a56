/*
 * Draws short-lived overlays anchored to a Panel and moves them over time. init resets an
 * instance, which may be a pooled one. draw picks one of four looks by type: it maps panel
 * coordinates through the anchor's percent scale and fades the look out over 50 ms ticks. expired
 * ends the effect after eight ticks; before that it steps position from velocity and acceleration.
 * Its owner calls expired once per frame after draw, and that call is what moves the effect and
 * advances lastUpdate.
 */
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

public final class Effect {
	
	/**
	 * Payload whose shape depends on type: an Object[] of image and source rectangle for 0, a
	 * BattleUnit for 2, and an int[] map cell for 3; type 1 does not read it.
	 */
	public Object data;
	public float posX;
	public float posY;
	public float velX;
	public float velY;
	public float accelX;
	public float accelY;
	public int type;
	/**
	 * Panel whose position and percent scale turn posX and posY into screen pixels;
	 * EffectManager.removeFor drops effects by this reference.
	 */
	public Panel anchor;
	public long startTime;
	public long delay;
	/**
	 * Time of the last motion step in expired, so each step covers only the time since the
	 * previous one.
	 */
	protected long lastUpdate;
	
	public final void init(Panel panel, int t, float x, float y, Animation anim, Object obj) {
		this.anchor = panel;
		this.type = t;
		this.posX = x;
		this.posY = y;
		// Both clocks start together so the first motion step is measured from spawn.
		this.startTime = lastUpdate = System.currentTimeMillis();
		this.data = obj;
		this.delay = 0;
		
		if (anim != null)
			this.delay = anim.getDelay();
		
		// Motion is cleared because EffectManager reuses pooled instances, which would otherwise
		// keep the previous effect's velocity.
		this.velX = this.velY = this.accelY = this.accelX = 0;
	}
	
	public final void draw(Canvas g) {
		float scale = anchor.getScale() / 100f;
		// Age in 50 ms ticks; for example 230 ms gives t = 4.
		int t = (int)(System.currentTimeMillis() - startTime) / 50;
		
		if (type == 0) {
			
			// Growing, fading image
			Object[] array = (Object[]) data;
			Image image = (Image) array[0];
			float[] uv = (float[]) array[1];
			
			// At t = 4 alpha is 88; expired ends the effect at t = 8, where alpha would still be
			// 16.
			int alpha = 160 - t * 18;
			if (alpha > 0) {
				float size = 2.5f * t * scale;
				// Shifting by half the growth while adding the whole growth to width and height
				// keeps the enlarged box centred on the original one.
				float x = anchor.getX() + posX * scale - size / 2f;
				float y = anchor.getY() + posY * scale - size / 2f;
				float w = uv[0] * scale;
				float h = uv[1] * scale;
				
				g.setBlend(1, alpha, 255 - alpha);
				// uv[2] to uv[5] are the source rectangle, rounded to the nearest pixel.
				g.drawImage(image, x, y, w + size, h + size, (int) (uv[2] + .5f),
					(int) (uv[3] + .5f), (int) (uv[4] + .5f),
					(int) (uv[5] + .5f));
				// Blending goes back to (0, 255, 0) so later drawing is unaffected.
				g.setBlend(0, 255, 0);
			}
			
		} else if (type == 1) {
			// Growing, fading frame of the bitmap panel
			GameScreen game = GameScreen.getInstance();
			// The frame data gives the image index in item[1], the source rectangle in item[2] to
			// item[5] and a drawing offset in item[6] and item[7]; item[4] and item[5] also set
			// the base size.
			int[] item = game.commonSprites.sprites[4].getFrameData(1, 0);
			
			int alpha = 180 - t * 20;
			if (alpha > 0) {
				
				float size = t * 3 * scale;
				float x = anchor.getX() + (posX + item[6]) * scale - size / 2;
				float y = anchor.getY() + (posY + item[7]) * scale - size / 2;
				float w = item[4] * scale;
				float h = item[5] * scale;
				
				g.setBlend(1, alpha, 255 - alpha);
				g.drawImage(game.commonSprites.images[item[1]], x, y, w + size, h + size, item[2], item[3], item[4], item[5]);
				g.setBlend(0, 255, 0);
			}
			
		} else if (type == 2) {
			// Growing, fading copy of a unit's first marked ability
			GameScreen game = GameScreen.getInstance();
			
			BattleUnit u = (BattleUnit) data;
			
			// Nothing is drawn for an inactive unit, one no longer in mapActors, or one without a
			// marked ability.
			if (!u.isActive())
				return;
			
			if (game.mapActors.indexOf(u) == -1 || u.drawCount <= 0)
				return;
			
			int[] abil = null;
			// Only the first drawCount entries are searched, and the first whose entry 0 equals 1
			// is drawn.
			for (int i = 0; i < u.drawCount; i++) {
				if (u.commandBuffer[i][0] == 1) {
					abil = u.commandBuffer[i];
					break;
				}
			}
			
			if (abil == null)
				return;
			
			int alpha = 128 - t * 15;
			// For example t = 4 gives alpha 68, and from t = 9 alpha would be zero or less.
			if (alpha <= 0 || u.getCharacter() == null)
				return;
			
			// The matrix and anti-alias flag are restored in finally so that a failing drawUnit
			// does not leave the canvas transformed.
			final Matrix savedMatrix = g.getMatrix();
			final boolean savedAntiAlias = g.isAntiAlias();
			try {
				// Growth starts at 2 and adds 0.3 per tick, giving 3.2 at t = 4.
				float up = 2f + 0.3f * t;
				float baseScale = game.mapView.scale / 100f;
				
				float h = 22f;
				
				// h is the height used to centre y on the ability. It defaults to 22 and is chosen
				// first from the menu layout entry, then from specific abil[3] values.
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
				
				// The post operations apply in this order: panel scale, move to the anchor,
				// enlarge by up around the ability's point, map view scale around the anchor, then
				// a downward shift of 24 * (1 - baseScale) scaled units.
				final Matrix matrix = new Matrix();
				matrix.postScale(scale, scale);
				matrix.postTranslate(anchor.getX(), anchor.getY());
				matrix.postScale(up, up, x, y);
				matrix.postScale(baseScale, baseScale, anchor.getX(), anchor
					.getY());
				matrix.postTranslate(0, (24 * (1f - baseScale)) * (scale));
				g.setMatrix(matrix);
				
				g.setBlend(1, alpha, 255 - alpha);
				g.setAntiAlias(true);
				game.drawUnit(g, abil[5], abil[6], abil[3], abil[4], u);
				
				g.setBlend(0, 255, 0);
				
			} finally {
				g.setAntiAlias(savedAntiAlias);
				g.setMatrix(savedMatrix);
			}
			
		} else if (type == 3) {
			// Growing, fading copy of a unit on the map
			GameScreen game = GameScreen.getInstance();
			// Type 3 data is x, y, tile kind index and layer index of a map cell.
			int[] data = (int[]) this.data;
			int x = data[0];
			int y = data[1];
			int layer = data[3];

			final UnitDef def = game.tileKinds[data[2]];
			final Unit unit = game.maps[0].layers[layer].tiles[y][x];
			
			int screenX = GameScreen.cellScreenX(x,y) + game.mapView.getOriginX();
			int screenY = GameScreen.cellScreenY(x,y) + game.mapView.getOriginY();
			// For a definition 2 wide and 1 high, centerX is screenX + 22 - 11 and centerY is
			// screenY + 11 - 5 - defense, since Java truncates -11 / 2 to -5.
			int centerY = screenY + 11 + (11 * -(def.getWidth() - 1 + def.getHeight() - 1)) / 2 - unit.getDefense();
			int centerX = screenX + 22 + (22 * (-(def.getWidth() - 1) + (def.getHeight() - 1))) / 2;
			
			int alpha = 128 - t * 15;
			if (alpha <= 0)
				return;
			
			final Matrix savedMatrix = g.getMatrix();
			final boolean savedAntiAlias = g.isAntiAlias();
			try {
				// Growth is slower than for type 2, for example 1.35 at t = 7.
				float up = 1f + 0.05f * t;
				float baseScale = game.mapView.scale / 100f;
				
				final Matrix matrix = new Matrix();
				matrix.postScale(scale, scale);
				matrix.postTranslate(anchor.getX(), anchor.getY());
				matrix.postScale(up, up, (int) (centerX * scale) + anchor.getX(), (int) (centerY * (scale)) + anchor.getY());
				matrix.postScale(baseScale, baseScale, anchor.getX(), anchor.getY());
				matrix.postTranslate(0, (24 * (1f - baseScale)) * (scale));
				g.setMatrix(matrix);
				
				g.setBlend(1, alpha, 255 - alpha);
				g.setAntiAlias(true);
				// The item is drawn raised by the unit's defense, the same offset that centerY
				// subtracts.
				game.drawItemSimple(g, def, screenX, (screenY - unit.getDefense()), false, false);
				
				game.gameSprites.draw(g, unit.pixelX + game.mapView.getOriginX(),
					unit.pixelY + game.mapView.getOriginY() - def.sightRange, 0, 0);
				
				g.setBlend(0, 255, 0);

			} finally {
				g.setAntiAlias(savedAntiAlias);
				g.setMatrix(savedMatrix);
			}
		}
	}
	
	/**
	 * Returns true from tick 8 (400 ms) on; before that it advances motion by one step and returns
	 * false.
	 */
	public final boolean expired() {
		int t = (int)(System.currentTimeMillis() - startTime) / 50;

		if (t >= 8)
			return true;
		
		float oldVelX = velX;
		float oldVelY = velY;

		long  elapsed = System.currentTimeMillis() - lastUpdate;
		double time  = elapsed / 1000d;

		// Position is moved with the velocity from before this step, and the velocity is updated
		// afterwards.
		posX += velX * time;
		posY += velY * time;
		// A velocity that changes sign, or goes from negative to zero or above, is set to zero.
		// For example, velX 5 with accelX -20 over 0.5 s becomes -5 and is then zeroed.
		velX += accelX * time;
		velY += accelY * time;

		/* Did we change direction ? */
		if ((oldVelX >= 0.0 && velX < 0.0f) || (velX >= 0.0f && oldVelX < 0.0)) {
			/* If yes, the direction has changed -> this counts as being zero! */
			velX = 0.0f;
		}

		if ((oldVelY >= 0.0 && velY < 0.0f) || (velY >= 0.0f && oldVelY < 0.0)) {
			/* If yes, the direction has changed -> this counts as being zero! */
			velY = 0.0f;
		}
		
		// Stamped after the step so the next call covers only the new time.
		lastUpdate = System.currentTimeMillis();
		
		return false;
	}
}
