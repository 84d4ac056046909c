package beldetia.common.util;

import java.awt.Color;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Parses colors from string representations.
 * The supported format accepts any of the following:
 * <ul>
 * <li>Named color: "black", "white", "red", "yellow", "lime", "aqua", "blue", "fuchsia", "gray", "silver",
 * <li>"maroon", "olive", "green", "teal", "navy", "purple", "brown", "darkgreen",
 * <li>"cyan", "darkgray", "lightgray", "magenta", "orange", "pink"
 * <li>Hex in the format RRGGBB (without the # prefix)
 * <li>Hex in the format #RRGGBB (with # prefix)
 * </ul>
 */
public class ColorParser {

  // "base" named colors which should be defined in {@link COLORHASH} static initializer
  private static final String COLORSTR = "black 000000 white FFFFFF red FF0000 " +
          "yellow FFFF00 lime 00FF00 aqua 00FFFF blue 0000FF fuchsia FF00FF " +
          "gray 808080 silver C0C0C0 maroon 800000 olive 808000 " +
          "green 008000 teal 008080 navy 000080 purple 800080 " +
          "brown 5c3317 darkgreen 006400";

  /**
   * Filled once in the static initializer and only read afterwards. All keys are lowercase, which
   * matches the lowercased lookup in parseColor.
   */
  private static final Hashtable<String, Color> COLORHASH = new Hashtable<String, Color>();

  static {
    StringTokenizer st = new StringTokenizer(COLORSTR);
    while (st.hasMoreTokens()) {
      String key = st.nextToken();
      // COLORSTR must hold name and value pairs. An odd token count makes nextToken throw during
      // class initialization.
      String sval = st.nextToken();
      int rgb = Integer.parseInt(sval, 16);
      // Color(int) ignores bits above the low 24 and sets alpha to 255.
      COLORHASH.put(key, new Color(rgb));
    }

    COLORHASH.put("cyan", Color.cyan);
    COLORHASH.put("darkgray", Color.darkGray);
    COLORHASH.put("lightgray", Color.lightGray);
    COLORHASH.put("magenta", Color.magenta);
    COLORHASH.put("orange", Color.orange);
    COLORHASH.put("pink", Color.pink);
  }

  /**
   * Parse named color or RGB color values as hexadecimal digits.
   *
   * @param str a <code>String</code> value.
   * @return a <code>Color</code> value.
   * @throws IllegalArgumentException if the string parameter is not parseable as a color.
   */
  public static Color parseColor(String str)
          throws IllegalArgumentException {
    // Lowercasing makes color names case-insensitive. A null string throws NullPointerException.
    str = str.trim().toLowerCase();
    if (str.startsWith("#")) {
      //get rgb directly
      str = str.substring(1);
      if (str.length() != 6) {
        throw new IllegalArgumentException("color #" + str + " is not a 6-digit hexadecimal value");
      }

      int rgb;
      try {
        rgb = Integer.parseInt(str, 16);
      } catch (NumberFormatException ex) {
        throw new IllegalArgumentException("color #" + str + " is not a valid hexadecimal value");
      }

      return new Color(rgb);
    }

    // Names are checked before bare hex, so a known name always resolves as a name.
    Color c = COLORHASH.get(str);
    if (c != null) {
      return c;
    }

    if (str.length() != 6) {
      throw new IllegalArgumentException("color " + str + " is neither a known color name nor a 6-digit hexadecimal value");
    }

    int rgb;
    try {
      rgb = Integer.parseInt(str, 16);
    } catch (NumberFormatException ex) {
      throw new IllegalArgumentException("color #" + str + " is not a valid hexadecimal value");
    }

    return new Color(rgb);
  }
}
