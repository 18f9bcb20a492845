/*
 * Emulates an 80-column text screen. write runs each byte through a text, escape and CSI state
 * machine. Text goes into the main buffer, which has 1000 rows of scrollback, or into the 25-row
 * alternate buffer. ESC [ sequences go, by their final byte, to handlers that change the
 * terminal's public fields. Each cell is a char, a foreground, a background and a style, kept in
 * parallel arrays at row * 80 + column. Every change ORs the affected screen rows into each
 * renderer's dirty mask.
 */
package li.cil.oc2.common.vm.terminal;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import li.cil.oc2.common.vm.terminal.escapes.csi.*;

public class Terminal {
    /**
     * Chooses, for each side, which of the current colors a newly written cell copies.
     */
    public enum ColorMode { SIXTEEN_COLOR, TWO_FIFTY_SIX_COLOR, TRUE_COLOR }

    // In sixteen- and 256-color mode R is the foreground index and G the background index.
    public static final class ColorData {
        public int R, G, B;
        public final ColorMode mode;

        public ColorData(final int R, final int G, final int B, final ColorMode mode) {
            this.R = R;
            this.G = G;
            this.B = B;
            this.mode = mode;
        }

        /**
         * The fields are mutable, so a copy keeps a written cell from changing when its source is
         * changed.
         */
        public ColorData Copy() {
            return new ColorData(R, G, B, mode);
        }
    }

    public static final class PrivateModeState {
        public boolean altBufferEnabled;

        public boolean isAltBufferEnabled() {
            return altBufferEnabled;
        }
    }

    public static final class RendererModel {
        // Bit n set means screen row n must be redrawn; the renderer clears it.
        private final AtomicInteger dirtyMask = new AtomicInteger();

        public AtomicInteger getDirtyMask() {
            return dirtyMask;
        }
    }

    /**
     * Blank cells use DEFAULT_COLORS on both sides; read as a foreground it gives index 7 from R,
     * read as a background it gives index 0 from G.
     */
    public static final ColorData DEFAULT_COLORS = new ColorData(7, 0, 0, ColorMode.SIXTEEN_COLOR);
    public static final ColorData DEFAULT_256_COLORS = new ColorData(7, 0, 0, ColorMode.TWO_FIFTY_SIX_COLOR);
    public static final ColorData DEFAULT_TRUE_COLOR_FOREGROUND = new ColorData(255, 255, 255, ColorMode.TRUE_COLOR);
    public static final ColorData DEFAULT_TRUE_COLOR_BACKGROUND = new ColorData(0, 0, 0, ColorMode.TRUE_COLOR);
    public static final int ALL_ROWS = (1 << 25) - 1;
    // The main buffer holds this many rows of 80 columns: the 25 on screen and the scrollback.
    public static final int BUFFER_ROWS = 1000;

    /**
     * Cursor column 0 to 79 and screen row 0 to 24, not a buffer row; a line feed leaves x alone,
     * only a carriage return resets it.
     */
    public int x, y;
    // The main buffer's row shown as the bottom screen row.
    public int lastRowToDisplayMax = 24;
    public byte style;
    public ColorMode currentForegroundColorMode = ColorMode.SIXTEEN_COLOR;
    public ColorMode currentBackgroundColorMode = ColorMode.SIXTEEN_COLOR;
    public ColorData sixteenColor = DEFAULT_COLORS.Copy();
    public ColorData twoFiftySixColor = DEFAULT_256_COLORS.Copy();
    public ColorData foregroundColor = DEFAULT_TRUE_COLOR_FOREGROUND.Copy();
    public ColorData backgroundColor = DEFAULT_TRUE_COLOR_BACKGROUND.Copy();

    public final char[] buffer = new char[80 * BUFFER_ROWS];
    public final ColorData[] colors = new ColorData[buffer.length];
    public final ColorData[] colorsBackground = new ColorData[buffer.length];
    public final byte[] styles = new byte[buffer.length];
    /**
     * Exactly one screen, so it has no scrollback and is indexed by screen row directly.
     */
    public final char[] altBuffer = new char[80 * 25];
    public final ColorData[] altColors = new ColorData[altBuffer.length];
    public final ColorData[] altColorsBackground = new ColorData[altBuffer.length];
    public final byte[] altStyles = new byte[altBuffer.length];

    public final PrivateModeState currentPrivateModeState = new PrivateModeState();
    /**
     * Iterating a CopyOnWriteArrayList does not throw ConcurrentModificationException when a
     * renderer is added meanwhile.
     */
    public final List<RendererModel> renderers = new CopyOnWriteArrayList<>();

    // Parser state: in text, after ESC, or inside ESC [.
    private static final int TEXT = 0, ESCAPE = 1, CSI = 2;
    private int parserState = TEXT;
    private final int[] args = new int[16];
    private int argCount;
    private final CSIState csiState = new CSIState();
    private final Map<Character, CSISequenceHandler> csiHandlers;

    public Terminal() {
        blank(false, 0, buffer.length);
        blank(true, 0, altBuffer.length);
        final SM mode = new SM(this);
        // One SM serves both 'h' and 'l' and tells them apart by the final byte; other final bytes
        // have no handler and the sequence is dropped.
        csiHandlers = Map.of('m', new SGR(this), 'X', new ECH(this), 'h', mode, 'l', mode);
    }

    // Takes the bytes a program writes: text, \r, \n and ESC [ sequences.
    public void write(final byte[] data) {
        for (final byte b : data) {
            // Each byte becomes one char from 0 to 255, with no multibyte decoding.
            final char c = (char) (b & 0xFF);
            switch (parserState) {
                case TEXT:
                    if (c == 27) {
                        parserState = ESCAPE;
                    } else if (c == '\r') {
                        x = 0;
                    } else if (c == '\n') {
                        lineFeed();
                    } else if (c >= ' ' && c != 127) {
                        putChar(c);
                    }
                    break;
                case ESCAPE:
                    // Escapes other than ESC [ are dropped.
                    parserState = c == '[' ? CSI : TEXT;
                    // These are reset even when the escape is dropped, so a sequence starts with
                    // one parameter of 0: ESC [ m reaches SGR with argCount 1 and args[0] 0.
                    args[0] = 0;
                    argCount = 1;
                    csiState.privateMode = false;
                    break;
                default:
                    // A missing parameter is 0.
                    if (c >= '0' && c <= '9') {
                        // Digits build the current number in decimal: '3' then '1' gives 31.
                        args[argCount - 1] = args[argCount - 1] * 10 + c - '0';
                    } else if (c == ';' && argCount < args.length) {
                        args[argCount++] = 0;
                    } else if (c == '?') {
                        csiState.privateMode = true;
                    } else if (c >= '@' && c <= '~') {
                        // The state goes back to text before the handler runs; bytes outside these
                        // ranges, such as a space, are skipped inside a sequence.
                        parserState = TEXT;
                        csiState.finalByte = c;
                        final CSISequenceHandler handler = csiHandlers.get(c);
                        if (handler != null) {
                            handler.execute(args, argCount, csiState);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Fills cells fromIndex up to toIndex of the chosen buffer with spaces, default colors and
     * style 0; one ColorData copy per array is shared by the whole range.
     */
    public void blank(final boolean alt, final int fromIndex, final int toIndex) {
        Arrays.fill(alt ? altBuffer : buffer, fromIndex, toIndex, ' ');
        Arrays.fill(alt ? altColors : colors, fromIndex, toIndex, DEFAULT_COLORS.Copy());
        Arrays.fill(alt ? altColorsBackground : colorsBackground, fromIndex, toIndex, DEFAULT_COLORS.Copy());
        Arrays.fill(alt ? altStyles : styles, fromIndex, toIndex, (byte) 0);
    }

    /**
     * ORs the rows into every renderer's mask atomically, so bits set between a renderer's read
     * and its clear are kept.
     */
    public void markDirty(final int rows) {
        renderers.forEach(model -> model.getDirtyMask().accumulateAndGet(rows, (left, right) -> left | right));
    }

    private void putChar(final char c) {
        final boolean alt = currentPrivateModeState.isAltBufferEnabled();
        // With lastRowToDisplayMax at 30, screen row 0 is buffer row 6, so cell (x, 0) is index
        // 480 + x.
        final int index = x + (alt ? y : y + lastRowToDisplayMax - 24) * 80;
        (alt ? altBuffer : buffer)[index] = c;
        (alt ? altColors : colors)[index] = currentColor(currentForegroundColorMode, foregroundColor);
        (alt ? altColorsBackground : colorsBackground)[index] = currentColor(currentBackgroundColorMode, backgroundColor);
        (alt ? altStyles : styles)[index] = style;
        markDirty(1 << y);
        // Writing column 79 wraps the cursor to column 0 of the next row.
        if (++x == 80) {
            x = 0;
            lineFeed();
        }
    }

    // Each cell gets its own copy, since SGR changes sixteenColor and twoFiftySixColor in place.
    private ColorData currentColor(final ColorMode mode, final ColorData trueColor) {
        switch (mode) {
            case SIXTEEN_COLOR: return sixteenColor.Copy();
            case TWO_FIFTY_SIX_COLOR: return twoFiftySixColor.Copy();
            default: return trueColor.Copy();
        }
    }

    /**
     * Moves the cursor down. At the bottom row the main buffer instead shows one more of its 1000
     * rows, until row 999 is at the bottom. From then on, and always on the alternate screen, the
     * content shifts up.
     */
    private void lineFeed() {
        if (y < 24) {
            y++;
            return;
        }
        final boolean alt = currentPrivateModeState.isAltBufferEnabled();
        if (!alt && lastRowToDisplayMax < BUFFER_ROWS - 1) {
            lastRowToDisplayMax++;
        } else {
            // A full buffer drops its top row; the new bottom row is blank.
            final Object[] arrays = alt
                ? new Object[] {altBuffer, altColors, altColorsBackground, altStyles}
                : new Object[] {buffer, colors, colorsBackground, styles};
            // Every row but the first moves up by one: 79920 cells for the main buffer and 1920
            // for the alternate one.
            final int length = (alt ? altBuffer : buffer).length - 80;
            for (final Object array : arrays) {
                System.arraycopy(array, 80, array, 0, length);
            }
            blank(alt, length, length + 80);
        }
        // Every screen row now shows different content, so all 25 are marked.
        markDirty(ALL_ROWS);
    }
}
