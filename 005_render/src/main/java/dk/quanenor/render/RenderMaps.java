package dk.quanenor.render;

/**
 * Maps 0-based positions to the case numbers of GLRenderer's switches. Callers subtract 1 from
 * getPassType() and getBlendMode(). Unassigned slots stay 0 and hit the default or no case.
 */
final class RenderMaps {

   static final int[] blendMap;
   static final int[] passMap = new int[PassType.values().length];

   static {
      try {
         passMap[1] = 1;
      } catch (NoSuchFieldError ignored) {
         ;
      }

      try {
         passMap[0] = 2;
      } catch (NoSuchFieldError ignored) {
         ;
      }

      try {
         passMap[2] = 3;
      } catch (NoSuchFieldError ignored) {
         ;
      }

      blendMap = new int[BlendMode.values().length];

      try {
         blendMap[0] = 1;
      } catch (NoSuchFieldError ignored) {
         ;
      }

      try {
         blendMap[1] = 2;
      } catch (NoSuchFieldError ignored) {
         ;
      }

      try {
         blendMap[3] = 3;
      } catch (NoSuchFieldError ignored) {
         ;
      }

      try {
         blendMap[2] = 4;
      } catch (NoSuchFieldError ignored) {
         ;
      }

      try {
         blendMap[4] = 5;
      } catch (NoSuchFieldError ignored) {
         ;
      }

   }
}
