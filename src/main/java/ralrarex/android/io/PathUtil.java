package ralrarex.android.io;

/**
 * Path and debug settings shared by the loaders and scenes.
 */
public final class PathUtil {
  public static int localeOverride = -1;
  public static boolean debugMode;
  public static boolean debugOverlay;
  private static String jarUrl;

  /** Forward slashes, no leading slash: the form AssetManager takes. */
  public static String normalize(String path) {
    path = path.replace('\\', '/');
    // Removes every leading slash: \data\x.png becomes data/x.png.
    while (path.startsWith("/")) {
      path = path.substring(1);
    }
    return path;
  }

  public static void setJarUrl(final String url) {
    jarUrl = url;
  }
}
