package beldetia.common.util;

import java.awt.Color;

public class ColorPrinter {
  /**
   * Prints the color to the #RRGGBB format.
   * @param rgb rgb value, only the last 6 hexadecimal digits are used, max 0xFFFFFF
   * @return the color in #RRGGBB format
   */
  public static String toString(int rgb) {
    // Masking drops the alpha byte that Color.getRGB sets, which would otherwise make the value
    // negative. Example: 0x00FF00 formats as "ff00", then is padded to "#00ff00" in lowercase.
    rgb &= 0xFFFFFF;     // Mask off sign-extended 1's

    String s = "000000" + Integer.toString(rgb,16);
    return "#" + s.substring(s.length() - 6);
  }
  
  /**
   * Formats the Color object.
   * @param c the Color object
   * @return the color in #RRGGBB format, or null if the color is null
   */
  public static String toString(Color c) {
    return (c == null) ? null : toString(c.getRGB());
  }
}
