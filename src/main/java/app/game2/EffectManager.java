package app.game2;

import ralrarex.android.io.ByteList;
import ralrarex.android.widget.Animation;
import ralrarex.android.widget.Panel;

/**
 * Shared list of active effects plus a pool of every effect ever made, reused to avoid new
 * allocations.
 */
public final class EffectManager {
	
	public ByteList active;
	private ByteList pool;
	protected static EffectManager instance;
	/** The panel whose taps show a touch mark (effect type 1); scenes attach theirs when they start or come back. */
	Panel attached;
	
	private EffectManager() {
		this.active = new ByteList();
		this.pool = new ByteList();
	}
	
	public static EffectManager getInstance() {
		if (instance != null)
			return instance;
		else
			return (instance = new EffectManager());
	}
	
	public final Effect spawn(Panel panel, int type, float x, float y, Animation anim, Object data) {
		Effect e = null;
		
		// reuse a pooled effect that is not active
		for (int i =0; i < pool.size; i++) {
			e = (Effect) pool.items[i];
			if (!active.contains(e))
				break;
			else
				e = null;
		}
		
		if (e == null) {
			pool.add((e = new Effect()));
		}
		
		e.init(panel, type, x, y, anim, data);
		active.add(e);
		return e;
	}
	
	public final void attach(Panel panel) {
		attached = panel;
	}
	
	/**
	 * Drops every active effect anchored to the panel, walking backwards so removal does not skip
	 * entries.
	 */
	public final void removeFor(Panel panel) {
		for (int i = active.size - 1; i >= 0; i--) {
			Effect e = (Effect) active.items[i];
			if (e.anchor == panel)
				active.removeAt(i);
		}
	}
}
