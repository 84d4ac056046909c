/*
 * Parses TeX-like text into an ordered list of runs, each a string paired with a bitmask of
 * SUBSCRIPT, SUPERSCRIPT, SMALL, ITALIC and newline flags, kept in two parallel arrays that add
 * fills and trim cuts to size at the end of the constructor. The constructor walks the text once,
 * holding the current mode in a bitmask and a stack of modes for braced groups, and can record
 * which run and offset hold a chosen input position. convertToShort turns the runs into a syntax
 * of backslash switches, and convertShort2TeX turns that syntax back into braced _{ } and ^{ }
 * groups. Both directions share the charge detection in indexOfChargeEnd and the table of
 * characters allowed after a charge sign.
 */
package beldetia.common.util.tex;

/**
 * Minimalist TeX implementation for modifying the appearance of enclosed text
 * regions (italic, small, subscript, superscript).
 * 
 */
public final class SimpleTeX {
    /**
     * Attribute of regions displayed as a subscript.
     */
    public static final int SUBSCRIPT = 0x1;

    /**
     * Attribute of regions displayed as a superscript.
     */
    public static final int SUPERSCRIPT = 0x2;

    /**
     * Attribute of regions displayed with a small font.
     */
    public static final int SMALL = 0x4;

    /**
     * Attribute of regions displayed with an italic font.
     */
    public static final int ITALIC = 0x8;

    /**
     * Newline forced by linebreak character.
     */
    public static final int NL = 0x10;

    /**
     * Double newline forced by two consecutive linebreak characters.
     */
    public static final int NL2 = 0x20;

    /**
     * Option flag; when set, charges are not handled in MDL style.
     */
    public static final int F_MDL = 0x1;

    /**
     * Both newline bits; a run carries NL alone for one line break and NL together with NL2 for
     * two.
     */
    public static final int NLMASK = NL | NL2;

    /**
     * Mode without subscript or superscript.
     */
    private static final int NORMAL = 0;

    /**
     * Indexed by character code up to 255; marks NUL, which the charge code uses for end of text,
     * plus '}', tab, space, CR and LF as the characters allowed right after a charge sign. Callers
     * check that the code is below 256 before indexing.
     */
    private static final boolean[] CHAR_AFTER_SUP_CHARGE = new boolean[0x100];
    static {
      CHAR_AFTER_SUP_CHARGE[(int)'\0'] = true;
      CHAR_AFTER_SUP_CHARGE[(int)'}'] = true;
      CHAR_AFTER_SUP_CHARGE[(int)'\t'] = true;
      CHAR_AFTER_SUP_CHARGE[(int)' '] = true;
      CHAR_AFTER_SUP_CHARGE[(int)'\r'] = true;
      CHAR_AFTER_SUP_CHARGE[(int)'\n'] = true;
    }
    /**
     * Parallel arrays: data[j] is the text of run j and attrs[j] its flag bitmask; only the first
     * length entries are in use until trim shrinks both to exactly length.
     */
    private String data[];
    private int attrs[];
    private int length;
    /**
     * Run index and offset within that run of the character at the requested alignment position;
     * both stay 0 when no position is given or it is never reached, e.g. when it falls on a markup
     * character.
     */
    private int alignStringIndex;
    private int alignCharIndex;

    /**
     * A position of -1 turns alignment tracking off.
     */
    public SimpleTeX(String text) {
        this(text, -1);
    }

    public SimpleTeX(String text, int alignPos) {
        this.data = new String[1];
        this.attrs = new int[1];
        this.length = 0;

        int n = text.length();
        char[] tmpchars = new char[n];
        // m is the current mode bitmask and k the number of characters pending in tmpchars;
        // tmpchars can hold the whole text because each input character adds at most one.
        int m = 0;
        int k = 0;
        // modestk[0] stays 0, so closing the outermost group restores normal mode; the fixed size
        // allows 255 nested groups, and one more throws ArrayIndexOutOfBoundsException.
        int modestk[] = new int[256];
        int modestkptr = 0;

        for (int i = 0; i < n; i++) {
            char c = text.charAt(i);

            if (c == '\n') {
                int nlflags = SimpleTeX.NL;
                // Two consecutive line breaks are folded into one run flagged NL|NL2; a third one
                // starts a new run.
                if (i < text.length() - 1 && text.charAt(i + 1) == '\n') {
                    i++;
                    nlflags |= SimpleTeX.NL2;
                }
                // The pending text is emitted even when empty, so a blank line yields an empty run
                // that only carries newline flags; convertToShort later skips empty runs.
                add(new String(tmpchars, 0, k), m | nlflags);
                k = 0;
                continue;
            } else if (c == '_' || c == '^') {
                if (k > 0) {
                    add(new String(tmpchars, 0, k), m);
                    k = 0;
                }

                int m2 = (c == '_') ? SUBSCRIPT : SUPERSCRIPT;

                // A marker as the last character is dropped and parsing ends; the buffer has
                // already been flushed.
                if (i + 1 == n)
                    break;

                // With a brace, the script covers the whole group: the combined mode is pushed and
                // stays current until the matching '}'. Without one, only a single script run is
                // taken and the current mode is left unchanged.
                if (text.charAt(i + 1) == '{') {
                    modestkptr++;
                    modestk[modestkptr] = (m |= m2);
                    i++;
                } else {
                    // addScript returns how many characters it copied; adding that to i, plus the
                    // loop's i++, moves past them. For 'H_2O', i is 1, addScript copies '2' from
                    // index 2 and returns 1, so the next character read is 'O' at index 3.
                    k = addScript(i + 1, text, tmpchars, alignPos);
                    i += k;
                    add(new String(tmpchars, 0, k), m | m2);
                    k = 0;
                }
                continue;
            } else if (c == '\\') {
                // i += 7 plus the loop's i++ skips all 8 characters of "\italic{"; likewise i += 6
                // skips "\small{".
                if (text.substring(i).startsWith("\\italic{")) {
                    if (k > 0) {
                        add(new String(tmpchars, 0, k), m);
                        k = 0;
                    }
                    m |= ITALIC;
                    i += 7;
                    modestkptr++;
                    modestk[modestkptr] = m;
                    continue;
                } else if (text.substring(i).startsWith("\\small{")) {
                    if (k > 0) {
                        add(new String(tmpchars, 0, k), m);
                        k = 0;
                    }
                    m |= SMALL;
                    i += 6;
                    modestkptr++;
                    modestk[modestkptr] = m;
                    continue;
                } else if (i < text.length() - 1 && isEscapable(text.charAt(i + 1))) {
                        i++;
                        c = text.charAt(i);
                }
            } else if (c == '}') {
                // A '}' closes a group opened by a script marker, \italic{ or \small{; popping
                // restores the mode current before that group, since each push stored the combined
                // mode.
                if (modestkptr == 0)
                    throw new IllegalArgumentException("Closing brace ('}') without opening");

                if (k > 0) {
                    add(new String(tmpchars, 0, k), m);
                    k = 0;
                }
                modestkptr--;
                m = modestk[modestkptr];
                continue;
            }
            // The position is recorded before the character is stored: this.length is the index
            // the pending buffer gets when next flushed, and k is its offset there. For an escaped
            // character the position must point at that character, not at the backslash.
            if (alignPos >= 0 && i == alignPos) {
                this.alignStringIndex = this.length;
                this.alignCharIndex = k;
            }
            tmpchars[k++] = c;
        }

        // Groups still open at the end raise no error; the remaining text keeps the mode in
        // effect.
        if (k > 0)
            add(new String(tmpchars, 0, k), m);
        trim();
    }

    /**
     * Copies a single-character-led script (a charge or a run of digits or
     * non-digits) into the buffer.
     * 
     * @param i begin pos
     * @param text text
     * @param tmpchars buffer
     * @param alignPos alignment position
     * @return number of characters copied
     */
    private int addScript(int i, String text, char[] tmpchars, int alignPos) {
        char c = text.charAt(i);
        // The first character decides the run: a charge is copied up to its sign, otherwise
        // characters are copied while they stay digits or stay non-digits. For '^abc2' this copies
        // 'abc' and leaves '2' as normal text; for 'Fe^3+' it copies the charge '3+'.
        boolean isdigit = c >= '0' && c <= '9';
        int k = 0;
        tmpchars[k++] = c;
        // Positions inside the script are recorded against run this.length, the index the caller's
        // following add gives this script.
        if (i == alignPos) {
            alignStringIndex = this.length;
            alignCharIndex = 0;
        }

        if (isCharge(text, i)) {
            int end = indexOfChargeEnd(text, i);
            for (int j = i + 1; j < end; j++) {
                char c1 = text.charAt(j);

                if (j == alignPos) {
                    alignStringIndex = this.length;
                    alignCharIndex = k;
                }
                tmpchars[k++] = c1;
            }
        } else {
            for (int j = i + 1; j < text.length(); j++) {
                char c1 = text.charAt(j);
                boolean isdigit1 = c1 >= '0' && c1 <= '9';

                if (isdigit && !isdigit1 || !isdigit && isdigit1) {
                    break;
                }

                if (j == alignPos) {
                    alignStringIndex = this.length;
                    alignCharIndex = k;
                }
                tmpchars[k++] = c1;
            }
        }
        return k;
    }

    public int getStringCount() {
        return this.length;
    }

    /**
     * Indexes at or past getStringCount throw, since trim leaves the arrays exactly that long.
     */
    public String getString(int i) {
        return this.data[i];
    }

    public int getAttributes(int i) {
        return this.attrs[i];
    }

    public int getAlignStringIndex() {
        return this.alignStringIndex;
    }

    public int getAlignCharIndex() {
        return this.alignCharIndex;
    }

    /**
     * Emits SIMPLE syntax with \s, \S and \n switches. A digit after a non-digit is implicitly
     * subscript, and a non-digit after a digit implicitly returns to normal. For example, "H_2O"
     * becomes "H2O". Empty runs are skipped.
     */
    public String convertToShort(int opts) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < this.length; i++) {
            String s = getString(i);
            if (s.length() == 0)
                continue;
            char c = s.charAt(0);
            boolean isdigit = c >= '0' && c <= '9';
            int attr = getAttributes(i);
            String prevs = i > 0 ? getString(i - 1) : null;
            int prevattr = i > 0 ? getAttributes(i - 1) : 0;
            char c1 = (prevs != null && prevs.length() > 0) ? prevs.charAt(prevs.length() - 1) : (char)0;

            boolean previsdigit = c1 >= '0' && c1 <= '9';
            // Only the SUBSCRIPT and SUPERSCRIPT bits steer the output. A subscript run needs \s
            // only when it does not follow a subscript run and the implicit digit rule would not
            // apply, i.e. it starts with a non-digit or follows a digit; runs 'x' and
            // 'a'(subscript) give 'x\sa'.
            if ((attr & SUBSCRIPT) != 0) {
                if ((prevattr & SUBSCRIPT) == 0 && (!isdigit || previsdigit)) {
                    sb.append("\\s");
                }
                sb.append(s);
            } else if ((attr & SUPERSCRIPT) != 0) {
                boolean autocharge = false;
                // In MDL style (F_MDL clear) a charge that the reverse conversion superscripts by
                // itself is written without \S; runs 'Fe' and '3+'(superscript) give 'Fe3+'.
                if (isMDLStyle(opts)) {
                    autocharge = isAutoSuperscriptedCharge(i);
                }
                if ((prevattr & SUPERSCRIPT) == 0 && !autocharge) {
                    sb.append("\\S");
                }
                sb.append(s);
            } else if (isMDLStyle(opts) && isAutoSuperscriptedCharge(i - 1)) {
                sb.append(s);
            } else {
                // \n goes before normal text that would otherwise read as subscript (a leading
                // digit) or that follows a script run ending in a non-digit. The first run gets no
                // \n in MDL style, because the reverse conversion keeps a digit at index 0 as
                // normal text there.
                if ((isdigit || (!previsdigit && (prevattr & (SUBSCRIPT | SUPERSCRIPT)) != 0))
                        && ((opts & F_MDL) != 0 || i > 0)) {
                    sb.append("\\n");
                }
                sb.append(s.charAt(0));
                // Inside the run each digit after a non-digit also needs \n, so the normal run
                // 'A1' is written as 'A\n1'.
                for (int j = 1; j < s.length(); j++) {
                    c1 = s.charAt(j - 1);
                    c = s.charAt(j);
                    previsdigit = c1 >= '0' && c1 <= '9';
                    isdigit = c >= '0' && c <= '9';
                    if (isdigit && !previsdigit) {
                        sb.append("\\n");
                    }
                    sb.append(c);
                }
            }
        }
        return sb.toString();
    }

    /**
     * Returns whether the string at the given index is a superscripted charge
     * that is rendered as superscript automatically in MDL style.
     * 
     * @param i string index
     * @return true if the charge is superscripted automatically
     */
    private boolean isAutoSuperscriptedCharge(int i) {
        // convertToShort calls this with i - 1, so -1 means there is no previous run.
        if (i == -1)
            return false;
        String s = getString(i);
        if (!isCharge(s) || (getAttributes(i) & SUPERSCRIPT) == 0)
            return false;

        String prev = (i > 0) ? getString(i - 1) : null;
        char prevc = (prev != null && prev.length() > 0) ? prev.charAt(prev.length() - 1) : (char)0;
        char lastc = s.charAt(s.length() - 1);

        // The end test of indexOfChargeEnd is applied across runs: the charge must not follow a
        // digit, and the next run must start with a table character (0 standing for no next run or
        // an empty one) or, after a final '+', with an uppercase letter.
        boolean previsdigit = prevc >= '0' && prevc <= '9';

        String next = (i < this.length - 1) ? getString(i + 1) : null;
        char c2 = (next != null && next.length() > 0) ? next.charAt(0) : (char)0;

        if (!previsdigit && (c2 >= 0 && c2 < 256 && CHAR_AFTER_SUP_CHARGE[c2] 
                             || lastc == '+' && c2 >= 'A' && c2 <= 'Z')) {
            return true;
        }
        return false;
    }

    /**
     * Converts TeX syntax to SIMPLE syntax.
     * 
     * @param text
     *            text in TeX syntax
     * @param opts
     *            conversion options
     * @return text in SIMPLE syntax
     */
    public static String convertTeX2Short(String text, int opts) {
        if (text == null)
            return null;
        SimpleTeX tex = new SimpleTeX(text);
        return tex.convertToShort(opts);
    }

    /**
     * Converts SIMPLE syntax to TeX syntax.
     * 
     * @param text
     *            text in SIMPLE syntax
     * @param opts
     *            conversion options
     * @return text in TeX syntax
     */
    public static String convertShort2TeX(String text, int opts) {
        if (text == null)
            return null;
        // previsdigit and prevcontrol describe the previous input unit; after a control sequence c
        // is still the backslash, so previsdigit becomes false.
        boolean previsdigit = false;
        int prevcontrol = -1;
        StringBuilder sb = new StringBuilder();
        int currentmode = NORMAL;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);

            boolean isdigit = c >= '0' && c <= '9';
            int control = -1;
            // \n, \s and \S switch modes; a backslash before _, ^, { or } yields that character;
            // any other backslash, or one at the end, is copied as text.
            if (c == '\\' && i < text.length() - 1) {
                char c1 = text.charAt(i + 1);
                if (c1 == 'n') {
                    control = NORMAL;
                    i++;
                } else if (c1 == 's') {
                    control = SUBSCRIPT;
                    i++;
                } else if (c1 == 'S') {
                    control = SUPERSCRIPT;
                    i++;
                } else if (isEscapable(c1)) {
                    c = c1;
                    i++;
                }
            }
            if (control != -1) { // control character
                // Moving between subscript and superscript closes the open group before opening
                // the other; switching to the mode already open writes nothing.
                if (control == NORMAL) {
                        if (currentmode != NORMAL) {
                            sb.append("}");
                            currentmode = NORMAL;
                        }
                } else if (control == SUBSCRIPT) {
                    if (currentmode != SUBSCRIPT) {
                        if (currentmode == NORMAL)
                            sb.append("_{");
                        else if (currentmode == SUPERSCRIPT)
                            sb.append("}_{");
                        currentmode = SUBSCRIPT;
                    }
                } else if (control == SUPERSCRIPT) {
                    if (currentmode != SUPERSCRIPT) {
                        if (currentmode == NORMAL)
                            sb.append("^{");
                        else if (currentmode == SUBSCRIPT)
                            sb.append("}^{");
                        currentmode = SUPERSCRIPT;
                    }
                }
            } else {
                // In MDL style a charge not directly after a control sequence is wrapped in
                // ^{...}, closed once its last sign is written. For 'Fe3+' the '3' opens '^{' and
                // the '+' closes it, giving 'Fe^{3+}'.
                if (isMDLStyle(opts) && isCharge(text, i) && prevcontrol == -1) {
                        if ((currentmode & SUPERSCRIPT) == 0) {
                            sb.append(currentmode == SUBSCRIPT ? "}^{" : "^{");
                            currentmode = SUPERSCRIPT;
                        }
                        addChar(sb, c);
                        // finish the block only if the charge is at the end
                        if (indexOfChargeEnd(text, i) == i + 1) {
                            sb.append("}");
                            currentmode = NORMAL;
                        }
                } else if (isdigit && !previsdigit && prevcontrol == -1) {
                        if (isMDLStyle(opts) && i == 0)
                            addChar(sb, c);
                        else {
                            sb.append("_{");
                            addChar(sb, c);
                            currentmode = SUBSCRIPT;
                        }
                } else if (previsdigit && !isdigit && control == -1) {
                        if (currentmode != NORMAL) {
                            sb.append("}");
                            currentmode = NORMAL;
                        }
                        addChar(sb, c);
                    } else {
                        addChar(sb, c);
                    }
            }
            previsdigit = isdigit;
            prevcontrol = control;
        }
        // Any group still open at the end is closed.
        if (currentmode != NORMAL)
            sb.append('}');
        return sb.toString();
    }

    /**
     * MDL style is the default: it applies whenever F_MDL is clear.
     */
    private static boolean isMDLStyle(int opts) {
        return (opts & F_MDL) == 0;
    }

    /**
     * Accepts '++', '--', or digits followed by exactly one final sign, such as '2-' or a lone
     * '+'; unlike indexOfChargeEnd it checks no following character.
     */
    private static boolean isCharge(String text) {
        if (text.equals("++") || text.equals("--")) {
            return true;
        }
        // Digits followed by a sign, e.g. '2-'
        if (!text.endsWith("-") && !text.endsWith("+")) {
            return false;
        }
        for (int i = 0; i < text.length() - 1; i++) {
            char c = text.charAt(i);
            if (c < '0' || c > '9')
                return false;
        }
        return true;
    }

    /**
     * Returns whether a charge starts at the given index.
     * 
     * @param text text
     * @param i start index
     * @return true if a charge starts at the index
     */
    private static boolean isCharge(String text, int i) {
        return indexOfChargeEnd(text, i) > i;
    }

    /**
     * Returns the index of the character immediately after the charge. If the
     * requested block is not a charge symbol, -1 is returned.
     * 
     * @param text text
     * @param index start index
     * @return end index of the charge or -1
     */
    private static int indexOfChargeEnd(String text, int index) {
        // Steps over the first of a doubled sign or over a run of digits, then requires the
        // character reached to be a sign followed by a table character or, for '+', an uppercase
        // letter. For '3+}' at 0 the digits end at index 1, '}' follows, and 2 is returned; '23'
        // gives -1, and a lone '+' before a space is itself a charge.
        int i = index;
        char c = text.charAt(i);
        if ((c == '-' || c == '+') && i < text.length() - 1 
                                   && text.charAt(i + 1) == c) {
            i++;
            c = text.charAt(i);
        } else {
            while (c >= '0' && c <= '9' && i < text.length() - 1) {
                i++;
                c = text.charAt(i);
            }
        }
        // At the last index c2 is 0, which the table accepts, so the uppercase test that reads
        // text.charAt(i + 1) directly is only reached when a next character exists.
        char c2 = (i + 1 < text.length()) ? text.charAt(i + 1) : (char)0;
        if ((c == '-' || c == '+') && (c2 >= 0 && c2 < 256 && CHAR_AFTER_SUP_CHARGE[c2]
                || c == '+' && (text.charAt(i + 1) >= 'A' && text.charAt(i + 1) <= 'Z'))) {
            return i + 1;
        }
        return -1;
    }

    private static boolean isEscapable(char c) {
        return c == '_' || c == '^' || c == '{' || c == '}';
    }

    /**
     * Re-escapes _, ^, { and } so literal characters are not read as markup; a backslash is
     * written unchanged.
     */
    private static void addChar(StringBuilder sb, char c) {
        if (isEscapable(c))
            sb.append('\\');
        sb.append(c);
    }

    /**
     * Grows both arrays together by about half when full, giving capacities 1, 2, 4, 7, 11; with
     * length 1, (1 * 3 + 2) / 2 is 2, so growth always adds room.
     */
    private void add(String s, int attr) {
        if (this.length >= this.data.length) {
            int n = (this.length * 3 + 2) / 2;
            String tmps[] = new String[n];
            int tmpn[] = new int[n];

            System.arraycopy(this.data, 0, tmps, 0, this.length);
            System.arraycopy(this.attrs, 0, tmpn, 0, this.length);

            this.data = tmps;
            this.attrs = tmpn;
        }
        this.data[this.length] = s;
        this.attrs[this.length] = attr;
        this.length++;
    }

    private void trim() {
        if (this.length < this.data.length) {
            String tmps[] = new String[this.length];
            int tmpn[] = new int[this.length];

            System.arraycopy(this.data, 0, tmps, 0, this.length);
            System.arraycopy(this.attrs, 0, tmpn, 0, this.length);

            this.data = tmps;
            this.attrs = tmpn;
        }
    }
}
