package unnamed;

/**
 * Supplies various static operations for raw pixel data.
 *
 */
public final class PixelOps {
  private PixelOps() {}

  /**
   * Pixels outside the scaled area stay fully transparent. scalePercent must not be 0. Source
   * pixels are spread out from the centre, so percentages above 100 enlarge the image and can
   * leave gaps between pixels.
   */
  public static void scaleAboutCenter(int scalePercent, int imageWidth, int imageHeight, int [] sourcePixels, int [] destPixels) {
    for (int i = 0; i < destPixels.length; i++) {
      destPixels[i] = 0x00000000;
    }
    int centerX = imageWidth >> 1;
    int centerY = imageHeight >> 1;

    // Source window for this scale, e.g. width 100 at 200% gives start 25 and end 75, the middle
    // half; below 100% the window is the whole image.
    int startXDest = Math.max(0, (imageWidth - (imageWidth * 100) / scalePercent) >> 1);
    int endXDest = imageWidth - startXDest;
    int startYDest = Math.max(0, (imageHeight - (imageHeight * 100) / scalePercent) >> 1);
    int endYDest = imageHeight - startYDest;

    for (int y = startYDest; y < endYDest; y++)
      for (int x = startXDest; x < endXDest; x++) {
        int sx = centerX - (((centerX - x) * scalePercent) / 100);
        if (sx < 0 || sx >= imageWidth) {
          continue;
        }
        int sy = centerY - (((centerY - y) * scalePercent) / 100);
        if (sy < 0 || sy >= imageHeight) {
          continue;
        }
        destPixels[sy * imageWidth + sx] = sourcePixels[y * imageWidth + x];
      }

  }

  /**
   * scales srcData (rows of srcW pixels) from srcWidth x srcH to destW x destH
   */
  public static int[] scaleToSize(int destW, int destH, int srcW, int srcWidth, int srcH, int [] srcData) {
    // Nearest neighbour sampling. Rows step by srcW and columns scale by srcWidth, so the two can
    // differ when the rows are padded.
    int[] destData = new int[destW * destH];
    for (int y = 0; y < destH; y++) {
      int y1 = y*destW;
      int y2 = (y * srcH / destH) * srcW;
      for (int x = 0; x < destW; x++) {
        destData[y1 + x] = srcData[y2 + (x * srcWidth / destW)];
      }
    }
    return destData;
  }

  /**
   * stretches srcData into destData (destW pixels wide); pixels whose alpha is
   * above alphaThreshold get alphaThreshold as alpha (unless it is 0xff)
   */
  public static final void stretchPixels(int alphaThreshold, int[] srcData, int destW, int destH,
      int srcWidth, int srcHeight, int[] destData) {

    // --- stretch the image

    int column = -1;
    int row = -1;

    int limit = srcData.length;
    int maxxy = destData.length;

    int xfactor = 100 * destW / srcWidth;
    int yfactor = 100* destH / srcHeight;

    final int alphaColor = (alphaThreshold << 24);
    for (int xy = 0; xy < maxxy; xy++) {
      // column is moved before the pixel is used, from -1, so each row starts at column 0 and row counts
      // up as a row begins.
      column = (column+1) % destW;
      if (column == 0) row++;
      // Example: destW 200 and srcWidth 100 give xfactor 200, so target column 50 reads source
      // column 25. The offset is clamped into srcData, so bad sizes repeat edge pixels rather than
      // throwing.
      int srcOfs = (column * 100) / xfactor + srcWidth * ((row * 100) / yfactor);

      if (srcOfs >= limit)
        srcOfs = limit - 1;
      if (srcOfs < 0)
        srcOfs = 0;

      int col = srcData[srcOfs];
      // A threshold of 0xff leaves alpha untouched; otherwise alpha above the threshold is lowered
      // to it.
      if ((alphaThreshold != 0xff)) {
        int alpha = (col & 0xff000000) >>> 24;
        if (alpha > alphaThreshold) {
          col &= 0x00ffffff;
        col|=alphaColor;
        }
      }

      destData[xy] = col;
    }
  }

  /**
   * @param alphaThreshold
   * @param pixels
   * @param onlyLowerAlpha
   * if false, every pixel with a non-zero alpha gets alphaThreshold as alpha
   *
   */
  public static void applyAlpha(int alphaThreshold, int[] pixels,
      boolean onlyLowerAlpha) {
    int alphaColor = (alphaThreshold << 24);
   for (int i = 0; i < pixels.length; i++) {

     int col = pixels[i];
     int alpha = (col & 0xff000000) >>> 24;
      // With onlyLowerAlpha true, only alpha above the threshold is lowered to it; with false,
      // every non-transparent pixel gets exactly the threshold alpha, which can raise it.
      if (alpha > alphaThreshold || (!onlyLowerAlpha && (alpha!=0))) {
        pixels[i] = (col & 0x00ffffff) | alphaColor;
      }
    }

  }
}
