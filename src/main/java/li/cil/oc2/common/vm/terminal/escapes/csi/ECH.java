/*
 * Erases characters on the cursor's row. Starting at the cursor column, it writes spaces, resets
 * the foreground colors and style bytes, and fills the background with the color of the active
 * background mode. It then marks that row dirty in every renderer. The alternate screen and the
 * main buffer go through the same steps and differ only in how the row maps to an array index;
 * both use 80 cells per row.
 */
package li.cil.oc2.common.vm.terminal.escapes.csi;

import java.util.Arrays;

import li.cil.oc2.common.vm.terminal.Terminal;
import li.cil.oc2.common.vm.terminal.Terminal.ColorData;

import static li.cil.oc2.common.vm.terminal.Terminal.DEFAULT_COLORS;

public class ECH extends CSISequenceHandler {
    public ECH(Terminal terminal) {
        super(terminal);
    }

    @Override
    public void execute(int[] args, int argCount, CSIState state) {
        final int chars = args[0];

        if (terminal.currentPrivateModeState.isAltBufferEnabled()) {
            final int fromIndex = terminal.x + terminal.y * 80;
            // The count is clamped to the cells left on the row and raised to at least one, so a
            // count of zero still erases one cell; with x = 78 and chars = 5 the range is min(5,
            // 2) = 2 cells, columns 78 and 79.
            final int toIndex = fromIndex + Math.max(Math.min(chars, 80 - terminal.x), 1);

            Arrays.fill(terminal.altBuffer, fromIndex, toIndex, ' ');
            // Copy() is evaluated once, so every cell in the range holds the same ColorData
            // object; the background fills below behave the same way.
            Arrays.fill(terminal.altColors, fromIndex, toIndex, DEFAULT_COLORS.Copy());

            ColorData c;
            switch (terminal.currentBackgroundColorMode) {
                case SIXTEEN_COLOR: c = terminal.sixteenColor; break;
                case TWO_FIFTY_SIX_COLOR: c = terminal.twoFiftySixColor; break;
                case TRUE_COLOR: c = terminal.backgroundColor; break;
                default: c = DEFAULT_COLORS; break;
            }

            Arrays.fill(terminal.altColorsBackground, fromIndex, toIndex, c.Copy());
            Arrays.fill(terminal.altStyles, fromIndex, toIndex, (byte) 0);
        } else {
            // In the main buffer the screen row is shifted by lastRowToDisplayMax - 24 rows before
            // being multiplied by the row width.
            final int fromIndex = terminal.x + (terminal.y + (terminal.lastRowToDisplayMax - 24)) * 80;
            final int toIndex = fromIndex + Math.max(Math.min(chars, 80 - terminal.x), 1);

            Arrays.fill(terminal.buffer, fromIndex, toIndex, ' ');
            Arrays.fill(terminal.colors, fromIndex, toIndex, DEFAULT_COLORS.Copy());

            ColorData c;
            switch (terminal.currentBackgroundColorMode) {
                case SIXTEEN_COLOR: c = terminal.sixteenColor; break;
                case TWO_FIFTY_SIX_COLOR: c = terminal.twoFiftySixColor; break;
                case TRUE_COLOR: c = terminal.backgroundColor; break;
                default: c = DEFAULT_COLORS; break;
            }

            Arrays.fill(terminal.colorsBackground, fromIndex, toIndex, c.Copy());
            Arrays.fill(terminal.styles, fromIndex, toIndex, (byte) 0);
        }
        // Bit y is ORed atomically into each renderer's dirty mask, and bits already set for other
        // rows stay set.
        terminal.renderers.forEach(model -> model.getDirtyMask().accumulateAndGet(1 << terminal.y, (left, right) -> left | right));
    }
}
