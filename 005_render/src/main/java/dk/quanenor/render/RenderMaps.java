package dk.quanenor.render;

/**
 * Maps 0-based positions to the case numbers of GLRenderer's switches. Callers subtract 1 from
 * getPassType() and getBlendMode(). Unassigned slots stay 0 and hit the default or no case.
 */
final class RenderMaps {

   static final int[] blendMap;
   static final int[] passMap = new int[PassType.values().length];

   static {
      passMap[1] = 1;
      passMap[0] = 2;
      passMap[2] = 3;

      blendMap = new int[BlendMode.values().length];

      blendMap[0] = 1;
      blendMap[1] = 2;
      blendMap[3] = 3;
      blendMap[2] = 4;
      blendMap[4] = 5;
   }
}
