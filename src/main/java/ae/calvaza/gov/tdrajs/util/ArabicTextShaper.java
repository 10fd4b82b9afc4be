/*
 * Converts Arabic letters, plus the extra letters in the table, into their positional
 * presentation-form glyphs. shapeArabic walks the input once and looks each letter up in
 * glyphForms. It picks a final, initial, medial or isolated glyph from two facts: whether the
 * previous letter is dual-joining, and whether the next letter joins at all. It asks isDualJoining
 * and isRightJoining for both. It then turns zero-width non-joiners into spaces and merges shaped
 * lam+alef pairs into single ligature glyphs. The static enabled flag turns shaping off for every
 * caller, and getTypeface keeps one lazily loaded font in a static field.
 */
package ae.calvaza.gov.tdrajs.util;

import android.content.Context;
import android.graphics.Typeface;

public final class ArabicTextShaper
{
    // When false, shapeArabic returns its input unchanged.
    public static boolean enabled = true;

    /**
     * One row of the shaping table: a base letter and the four positional glyphs shapeArabic
     * chooses from. Letters that never join forward store the same glyph for initial and isolated,
     * and for medial and final. That way, the four-way choice in shapeArabic still yields a valid
     * form when such a letter is followed by another letter.
     */
    private static final class GlyphForm
    {
        public GlyphForm(char baseLetter, char finalForm, char initialForm, char medialForm, char isolatedForm)
        {
            this.baseLetter = baseLetter;
            this.finalForm = finalForm;
            this.initialForm = initialForm;
            this.medialForm = medialForm;
            this.isolatedForm = isolatedForm;
        }

        public char baseLetter;
        public char finalForm;
        public char initialForm;
        public char medialForm;
        public char isolatedForm;
    }
    /**
     * shapeArabic searches this table linearly and stops at index 43, which is exactly the number
     * of rows here, so a row added past that is never matched. If two rows share a baseLetter, the
     * first one wins. Hamza keeps the same glyph in all four slots because it never joins.
     */
    static GlyphForm glyphForms[] =
    {
        new GlyphForm('\u0630', '\uFEAC', '\uFEAB', '\uFEAC', '\uFEAB'),
        new GlyphForm('\u062F', '\uFEAA', '\uFEA9', '\uFEAA', '\uFEA9'),
        new GlyphForm('\u062C', '\uFE9E', '\uFE9F', '\uFEA0', '\uFE9D'),
        new GlyphForm('\u062D', '\uFEA2', '\uFEA3', '\uFEA4', '\uFEA1'),
        new GlyphForm('\u062E', '\uFEA6', '\uFEA7', '\uFEA8', '\uFEA5'),
        new GlyphForm('\u0647', '\uFEEA', '\uFEEB', '\uFEEC', '\uFEE9'),
        new GlyphForm('\u0639', '\uFECA', '\uFECB', '\uFECC', '\uFEC9'),
        new GlyphForm('\u063A', '\uFECE', '\uFECF', '\uFED0', '\uFECD'),
        new GlyphForm('\u0641', '\uFED2', '\uFED3', '\uFED4', '\uFED1'),
        new GlyphForm('\u0642', '\uFED6', '\uFED7', '\uFED8', '\uFED5'),
        new GlyphForm('\u062B', '\uFE9A', '\uFE9B', '\uFE9C', '\uFE99'),
        new GlyphForm('\u0635', '\uFEBA', '\uFEBB', '\uFEBC', '\uFEB9'),
        new GlyphForm('\u0636', '\uFEBE', '\uFEBF', '\uFEC0', '\uFEBD'),
        new GlyphForm('\u0637', '\uFEC2', '\uFEC3', '\uFEC4', '\uFEC1'),
        new GlyphForm('\u0643', '\uFEDA', '\uFEDB', '\uFEDC', '\uFED9'),
        new GlyphForm('\u0645', '\uFEE2', '\uFEE3', '\uFEE4', '\uFEE1'),
        new GlyphForm('\u0646', '\uFEE6', '\uFEE7', '\uFEE8', '\uFEE5'),
        new GlyphForm('\u062A', '\uFE96', '\uFE97', '\uFE98', '\uFE95'),
        new GlyphForm('\u0627', '\uFE8E', '\uFE8D', '\uFE8E', '\uFE8D'),
        new GlyphForm('\u0644', '\uFEDE', '\uFEDF', '\uFEE0', '\uFEDD'),
        new GlyphForm('\u0628', '\uFE90', '\uFE91', '\uFE92', '\uFE8F'),
        new GlyphForm('\u064A', '\uFEF2', '\uFEF3', '\uFEF4', '\uFEF1'),
        new GlyphForm('\u0633', '\uFEB2', '\uFEB3', '\uFEB4', '\uFEB1'),
        new GlyphForm('\u0634', '\uFEB6', '\uFEB7', '\uFEB8', '\uFEB5'),
        new GlyphForm('\u0638', '\uFEC6', '\uFEC7', '\uFEC8', '\uFEC5'),
        new GlyphForm('\u0632', '\uFEB0', '\uFEAF', '\uFEB0', '\uFEAF'),
        new GlyphForm('\u0648', '\uFEEE', '\uFEED', '\uFEEE', '\uFEED'),
        new GlyphForm('\u0629', '\uFE94', '\uFE93', '\uFE94', '\uFE93'),
        new GlyphForm('\u0649', '\uFEF0', '\uFEEF', '\uFEF0', '\uFEEF'),
        new GlyphForm('\u0631', '\uFEAE', '\uFEAD', '\uFEAE', '\uFEAD'),
        new GlyphForm('\u0624', '\uFE86', '\uFE85', '\uFE86', '\uFE85'),
        new GlyphForm('\u0621', '\uFE80', '\uFE80', '\uFE80', '\uFE80'),
        new GlyphForm('\u0626', '\uFE8A', '\uFE8B', '\uFE8C', '\uFE89'),
        new GlyphForm('\u0623', '\uFE84', '\uFE83', '\uFE84', '\uFE83'),
        new GlyphForm('\u0622', '\uFE82', '\uFE81', '\uFE82', '\uFE81'),
        new GlyphForm('\u0625', '\uFE88', '\uFE87', '\uFE88', '\uFE87'),   
       
       // The Arabic letters Peh, Tcheh, Jeh, Keheh, Gaf, and Farsi Yeh.

        new GlyphForm('\u067E', '\uFB57', '\uFB58', '\uFB59', '\uFB56'),
        new GlyphForm('\u0686', '\uFB7B', '\uFB7C', '\uFB7D', '\uFB7A'),
        new GlyphForm('\u0698', '\uFB8B', '\uFB8A', '\uFB8B', '\uFB8A'),
        new GlyphForm('\u06A9', '\uFB8F', '\uFB90', '\uFB91', '\uFB8E'),
        new GlyphForm('\u06AF', '\uFB93', '\uFB94', '\uFB95', '\uFB92'),
        new GlyphForm('\u06CC', '\uFBFD', '\uFEF3', '\uFEF4', '\uFBFC'),

        new GlyphForm('\u06C0', '\uFBA5', '\uFBA4', '\uFBA5', '\uFBA4')



    };
    // A shaped lam followed by a shaped alef is replaced by the
    // matching lam-alef ligature glyph.
    private static final String initialLamAlef =
        Character.toString('\uFEDF') + Character.toString('\uFE8E');
    /**
     * Lam in medial form (a joining letter precedes it) followed by final alef. The pair becomes
     * the one-char final ligature, so each replacement shortens the result by one char.
     */
    private static final String medialLamAlef =
        Character.toString('\uFEE0') + Character.toString('\uFE8E');
    private static final String isolatedLamAlef =
        Character.toString('\uFEFB');
    private static final String finalLamAlef =
        Character.toString('\uFEFC');

    static
    {
        String unusedPair = Character.toString('\u00e1') + "\u00bb";
        String unusedPairAlt = Character.toString('\u0090') + "\u00bb";
        Character.toString('\u00d9');
        Character.toString('\u00d9');
    }
    /**
     * Letters that connect on both sides. shapeArabic checks this for both neighbours: a
     * dual-joining previous letter pushes the current letter to medial or final form, and a
     * dual-joining next letter keeps it out of final or isolated form. Anything not listed, such
     * as digits, spaces, diacritics and ZWNJ, returns false and so breaks the join.
     */
    private static final boolean isDualJoining(char c)
    {
        switch (c)
        {
            case '\u062C': /* Jeem */
            case '\u062D': /* Hah */
            case '\u062E': /* Khah */
            case '\u0647': /* Heh */
            case '\u0639': /* Ain */
            case '\u063A': /* Ghain */
            case '\u0641': /* Feh */
            case '\u0642': /* Qaf */
            case '\u062B': /* Theh */
            case '\u0635': /* Sad */
            case '\u0636': /* Dad */
            case '\u0637': /* Tah */
            case '\u0643': /* Kaf */
            case '\u0645': /* Meem */
            case '\u0646': /* Noon */
            case '\u062A': /* Teh */
            case '\u0644': /* Lam */
            case '\u0628': /* Beh */
            case '\u064A': /* Yeh */
            case '\u0633': /* Seen */
            case '\u0634': /* Sheen */
            case '\u0638': /* Zah */
            case '\u067E': /* Peh */
            case '\u0686': /* Tcheh */
            case '\u06A9': /* Keheh */
            case '\u06AF': /* Gaf */
            case '\u06CC': /* Farsi Yeh */
            case '\u0626': /* Yeh with Hamza above */
                return true;

            default:
                return false;
        }
    }

    /**
     * Letters that connect only to the letter before them. shapeArabic consults this only for the
     * next character, so a following alef still lets the current letter take initial or medial
     * form. The letter after an alef starts unjoined, because alef is not dual-joining.
     */
    private static final boolean isRightJoining(char c)
    {
        switch (c)
        {
            case '\u0627': /* Alef */
            case '\u0623': /* Alef with hamza above */
            case '\u0625': /* Alef with hamza under */
            case '\u0622': /* Alef with Madda */
            case '\u062F': /* Dal */
            case '\u0630': /* Thal */
            case '\u0631': /* Reh */
            case '\u0632': /* Zain */
            case '\u0648': /* Waw */
            case '\u0624': /* Waw with Hamza above */
            case '\u0629': /* Teh Marbuta */
            case '\u0649': /* Alef Maksura */
            case '\u0698': /* Jeh */
            case '\u06C0': /* Heh with Yeh above */
				
				return true;

            default:
                return false;
        }
    }

    /**
     * Reverses the string while keeping each run of digits and slashes
     * in its original order.
     */
    private static final String reverseKeepingNumbers(String str)
    {
        try
        {
            // Reverses the whole string first, then scans the reversed text and flips each numeric
            // run back so its digits keep their order. Example: "ab 12/3" reverses to "3/21 ba";
            // the run "3/21" is flipped back to "12/3", giving "12/3 ba".
            String toNormalOut = reverse(str);

            char[] aux = toNormalOut.toCharArray();
            String normalString = "";


            int i = 0;
            String temp;
            while (i < toNormalOut.length())
            {
                // A run can only start at a digit; a slash may only continue one. A slash met
                // outside a run is copied like any other char.
                if ((aux[i] >= '0') && (aux[i] <= '9')) //number is found
                {
                    temp = "";
                    // i advances inside this loop, so this branch must not increment it again.
                    while (i < toNormalOut.length() && (
                               (aux[i] >= '0' && aux[i] <= '9') ||
                               (aux[i] == '/')))
                    {
                        temp += aux[i];
                        i++;
                    }
                    normalString += reverse(temp);
                }
                else
                {
                    normalString = normalString + aux[i];
                    i++;

                }
            }
            return normalString;
        }
        catch (Exception localException) { return str; }
    }

    /**
     * The result keeps one char per input char until the lam-alef replacement, which can make it
     * shorter. Any exception, including the one a null argument causes at str.length(), is
     * swallowed and an empty string is returned.
     */
    public static final String shapeArabic(String str)
    {
      // With shaping off, the argument comes back as given, null included.
      if (!enabled) return str;
        
    	try
        {
            // One output slot per input char. Chars that are not shaped are copied to the same
            // index, so positions match the input until the final replacements.
            char[] shapedOut = new char[str.length()];

            char[] aux = str.toCharArray();

            // For each character in the arabic string.
            for (int i = 0; i < str.length(); i++)
            {
                // If the character is in between 0x0621 and 0x064A (or one of the extra letters) then do the shaping.
                if ( ((aux[i] >= '\u0621') && (aux[i] <= '\u064A'))
                        || ((aux[i] >= '\u067E') && (aux[i] <= '\u067E'))
                        || ((aux[i] >= '\u0686') && (aux[i] <= '\u0686'))
                        || ((aux[i] >= '\u0698') && (aux[i] <= '\u0698'))
                        || ((aux[i] >= '\u06A9') && (aux[i] <= '\u06A9'))
                        || ((aux[i] >= '\u06AF') && (aux[i] <= '\u06AF'))
                        || ((aux[i] >= '\u06CC') && (aux[i] <= '\u06CC'))
                        || ((aux[i] >= '\u06C0') && (aux[i] <= '\u06C0'))
                        )
                {
                    // After this loop, j equals 43 when the letter has no row, which is true of
                    // some chars in the 0621–064A range. Those chars are copied unchanged.
                    int j =0;
                    for ( j = 0; j < 43; j++)
                    {
                        if (glyphForms[j].baseLetter == str.toCharArray()[i])
                        {
                            break;
                        }
                    }

                    // lastChar is true at the end of the string, or when the next char can join
                    // neither way. It means "no join to the next char", not only the literal last
                    // character.
                    boolean lastChar = !((i != (str.length()-1)) && (isDualJoining(str.toCharArray()[i + 1]) || isRightJoining(str.toCharArray()[i + 1])));
                    // Only a dual-joining previous letter connects forward, so after alef, reh,
                    // waw or any non-letter this letter starts unjoined.
                    boolean prevCharJoinsForward = i != 0 && isDualJoining(str.toCharArray()[i - 1]);

                    if (j < 43)     // only if char found in the glyphs table.
                    {
                        // The four branches cover every combination of the two flags, so each
                        // matched letter gets a glyph. Example: beh between spaces has neither
                        // flag set's join and gets the isolated form; beh followed by alef gets
                        // the initial form.
                        if (prevCharJoinsForward && !lastChar)
                        {
                            shapedOut[i] = glyphForms[j].medialForm;
                        }
                        else
                            if (prevCharJoinsForward && lastChar)
                        {
                            shapedOut[i] = glyphForms[j].finalForm;
                        }
                        else
                            if (!prevCharJoinsForward && !lastChar)
                        {
                            shapedOut[i] = glyphForms[j].initialForm;
                        }
                        else
                            if (!prevCharJoinsForward && lastChar)
                        {
                            shapedOut[i] = glyphForms[j].isolatedForm;
                        }
                    }
                    else
                    {
                        shapedOut[i] = str.toCharArray()[i];
                    }
                }
                else
                {
                    shapedOut[i] = str.toCharArray()[i];
                }
            }

            // Copies the shaped chars in their existing order.
            String normalString = "";
            for (int i = 0; i < shapedOut.length; i++)
            {
                normalString += shapedOut[i];
            }

            reverseKeepingNumbers(normalString);

            // Worked example: a word starting with lam then alef. Lam has no joining letter before
            // it and a right-joining letter after it, so it gets the initial form. Alef follows
            // dual-joining lam and nothing joins after it, so it gets the final form. That pair
            // equals initialLamAlef and becomes the one-char isolated ligature. ZWNJ becomes a
            // space only after shaping, and it had already broken any join because neither joining
            // check accepts it.
            return normalString.replace('\u200c', ' ').replace(initialLamAlef,
                       isolatedLamAlef).replace(medialLamAlef, finalLamAlef);
        }
        catch (Exception localException) {}
        // Reached only when an exception was thrown above.
        return "";
    }

    /**
     * Shared by all callers and created at most once.
     */
    private static Typeface typeface;

    public static final Typeface getTypeface(Context context)
    {
        // Loaded on the first call with a non-null context. While nothing is cached, a null
        // context makes this return null.
        if (typeface == null && context != null)
        {
          typeface = Typeface.createFromAsset(context.getAssets(), "tahoma.ttf");
        }
        return typeface;
    }

    /**
     * Builds the result one char at a time from the end; an empty input gives an empty string.
     */
    private static final String reverse(String str)
    {
        char[] aux = str.toCharArray();
        String normalString = "";
        for (int i = str.length()-1; i >=0; i--)
        {
            normalString += aux[i];
        }
        return normalString;
    }



}
