package ralrarex.android.fx;

/**
 * How something is laid over the picture: a blend mode and a source weight as Canvas.setBlend
 * takes them (dst is 255 - src).
 */
public final class RenderMode {
	public final int mode;
	public final int src;

	/**
	 * Fields are final and withAlpha returns a new object, so one mode can be shared freely.
	 */
	private RenderMode(int mode, int src) {
		this.mode = mode;
		this.src = src;
	}

	public static RenderMode blend(int mode, int src) {
		return new RenderMode(mode, src);
	}

	/** The same mode with the source weight alpha. */
	public final RenderMode withAlpha(int alpha) {
		return new RenderMode(mode, alpha);
	}

	/** Blend mode 1 with the source weight alpha. */
	public static RenderMode preset(int alpha) {
		return new RenderMode(1, alpha);
	}
}
