/**
 * Holds the classpath paths of one music track and six effects; the getters index the arrays
 * directly, so an out-of-range number throws ArrayIndexOutOfBoundsException.
 */
final class SoundResources {
   public static final String[] musicFiles = { "/title.mid" };
   
   public static final String effectFiles[] = {
     "/exp.amr",
     "/thud.amr",
     "/gasp.amr",
     "/ping.amr",
     "/shock.amr",
     "/whoosh.amr"
   };
   
   public SoundResources() {
   }
   
   public static int getMusicCount() {
      return musicFiles.length;
   }
   
   public static String getMusicPath(int nMusic) {
      return musicFiles[nMusic];
   }

   public static String getEffectPath(int nEffect) {
      return effectFiles[nEffect];
   }
}
