/*
 * Returns the bytes for a resource path, either from an in-memory cache of normalized keys or from
 * AssetLoader, depending on the lookup kind. configure stores a base URL, forcing it to end in a
 * slash, along with fixed version numbers. loadBytes normalizes the path and builds a temporary
 * Lookup whose kind picks the source. The finally block clears that Lookup's label whether or not
 * loading throws.
 */
package ralrarex.android.base64;

import ralrarex.android.io.ByteList;
import ralrarex.android.io.PathUtil;

public final class Lookup {
   protected static int majorVersion;
   protected static int minorVersion;
   private static String baseUrl;
   private static ByteList keys;
   private static ByteList values;
   private String label;
   private int kind;
   private boolean cacheable;

   private Lookup(String label, int kind, boolean cacheable) {
      this.label = null;
      this.kind = kind;
      this.cacheable = cacheable;
   }

   public static void configure(int instanceID, int timestamp, String baseUrl) {
      majorVersion = 2;
      minorVersion = 8;
      Lookup.baseUrl = baseUrl;
      // A null baseUrl throws NullPointerException here. For example, "assets" becomes "assets/",
      // while "assets/" is kept unchanged.
      if(!baseUrl.endsWith("/")) {
         Lookup.baseUrl = Lookup.baseUrl + "/";
      }

   }

   public static byte[] loadBytes(int instanceID, boolean fromCache, String path) {
      path = PathUtil.normalize(path);
      Lookup res = null;

      byte[] b;
      try {
         // Kind 3 is passed, so the AssetLoader branch is taken. Kind 2 would search the cache,
         // and any other kind yields null.
         res = new Lookup(null, 3, false);
         String filename = PathUtil.normalize(path);
         if(res.kind == 2) {
            String cacheKey = PathUtil.normalize(filename);
            // look the key up in the in-memory cache
            int index = -1;
            if(res.kind == 2) {
               // The loop is a linear scan that compares each key as a String. values holds the
               // byte array at the same index, and a miss yields null.
               for(int i = 0; i < keys.size; ++i) {
                  if(cacheKey.compareTo((String)keys.items[i]) == 0) {
                     index = i;
                     break;
                  }
               }
            }

            if(index != -1) {
               b = (byte[])values.items[index];
            } else {
               b = null;
            }
         } else if(res.kind == 3) {
            b = AssetLoader.loadBytes(filename);
         } else {
            b = null;
         }
      } finally {
         if(res != null) {
            res.label = null;
         }

      }

      return b;
   }

   static {
      majorVersion = minorVersion = 0;
      baseUrl = null;
      keys = new ByteList();
      values = new ByteList();
   }

}
