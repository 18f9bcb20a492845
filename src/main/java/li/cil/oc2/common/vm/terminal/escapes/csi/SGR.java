/*
 * Walks the parsed parameters left to right and updates the terminal's current colors, color modes
 * and style bit flags. Codes 38 and 48 consume their type and color values inside execute, while
 * every other code goes on its own to selectStyle. Indexed colors live in the fields of one shared
 * object: twoFiftySixColor for 256-color indices and sixteenColor for 30-37 and 40-47, with R
 * holding the foreground and G the background.
 */
package li.cil.oc2.common.vm.terminal.escapes.csi;

import li.cil.oc2.common.vm.terminal.Terminal;
import li.cil.oc2.common.vm.terminal.Terminal.ColorData;

import static li.cil.oc2.common.vm.terminal.Terminal.DEFAULT_256_COLORS;
import static li.cil.oc2.common.vm.terminal.Terminal.DEFAULT_COLORS;
import static li.cil.oc2.common.vm.terminal.Terminal.DEFAULT_TRUE_COLOR_BACKGROUND;
import static li.cil.oc2.common.vm.terminal.Terminal.DEFAULT_TRUE_COLOR_FOREGROUND;

public class SGR extends CSISequenceHandler {
    public SGR(Terminal terminal) {
        super(terminal);
    }

    @Override
    public void execute(int[] args, int argCount, CSIState state) {
        for (int i = 0; i < argCount; i++) {
            final int arg = args[i]; // 38 / 48 select an extended foreground / background color
            // This branch advances i past the values it consumes, so the loop's increment lands on
            // the next unread parameter; for 38;2;255;0;0;1 the color reads leave i at 4, and 1
            // then sets style bit 1.
            if (arg == 38 || arg == 48) {
                i++;
                // A 38 or 48 with nothing after it ends processing.
                if (i >= argCount) {
                    break;
                }
                final int type = args[i]; // FG/BG type: 5 for 256 color, 2 for true color
                final int typeIndex = i;
                if (arg == 38) {
                    // Type 5 needs one following value, the palette index, and switches the
                    // foreground to 256-color mode.
                    if (type == 5 && i + 1 < argCount) {
                        terminal.currentForegroundColorMode = Terminal.ColorMode.TWO_FIFTY_SIX_COLOR;
                        // 0-15 regular colors, 16-231 rgb, 232-255 grayscale
                        terminal.twoFiftySixColor.R = args[++i];
                    } else if (type == 2 && i + 3 < argCount) {
                        // Type 2 needs three following values; Java evaluates the arguments left
                        // to right, so they enter the constructor in parameter order. The
                        // foreground then refers to a new ColorData object.
                        terminal.currentForegroundColorMode = Terminal.ColorMode.TRUE_COLOR;
                        terminal.foregroundColor = new ColorData(args[++i], args[++i], args[++i], Terminal.ColorMode.TRUE_COLOR);
                    }
                } else { // else must be 48
                    if (type == 5 && i + 1 < argCount) {
                        // The background index goes into G of the same twoFiftySixColor object
                        // whose R holds the foreground index.
                        terminal.currentBackgroundColorMode = Terminal.ColorMode.TWO_FIFTY_SIX_COLOR;
                        // 0-15 regular colors, 16-231 rgb, 232-255 grayscale
                        terminal.twoFiftySixColor.G = args[++i];
                    } else if (type == 2 && i + 3 < argCount) {
                        terminal.currentBackgroundColorMode = Terminal.ColorMode.TRUE_COLOR;
                        terminal.backgroundColor = new ColorData(args[++i], args[++i], args[++i], Terminal.ColorMode.TRUE_COLOR);
                    }
                }

                // An unknown type or incomplete values take the rest of the parameters.
                if (i == typeIndex) {
                    // For example, 48;5 with no index leaves i equal to typeIndex, so the loop
                    // stops and any later parameters are dropped.
                    break;
                }
            } else {
                selectStyle(terminal, arg);
            }
        }
    }

    /**
     * Code 0 resets colors, modes and style. Codes 1, 2, 4, 5, 7 and 8 each set one style bit, and
     * 22 to 28 clear them again. Codes 30-37 and 40-47 choose a 16-color foreground or background,
     * and any other code is ignored.
     */
    private static void selectStyle(final Terminal terminal, final int arg) {
        switch (arg) {
            case 0:
                terminal.sixteenColor = DEFAULT_COLORS.Copy();
                terminal.style = 0;
                terminal.currentForegroundColorMode = Terminal.ColorMode.SIXTEEN_COLOR;
                terminal.currentBackgroundColorMode = Terminal.ColorMode.SIXTEEN_COLOR;
                terminal.twoFiftySixColor = DEFAULT_256_COLORS.Copy();
                terminal.foregroundColor = DEFAULT_TRUE_COLOR_FOREGROUND.Copy();
                terminal.backgroundColor = DEFAULT_TRUE_COLOR_BACKGROUND.Copy();
                break;
            case 1: terminal.style |= 1; break;
            case 2: terminal.style |= 2; break;
            case 4: terminal.style |= 4; break;
            case 5: terminal.style |= 8; break;
            case 7: terminal.style |= 0x10; break;
            case 8: terminal.style |= 0x20; break;
            // Mask 3 covers bits 1 and 2, so 22 undoes both code 1 and code 2.
            case 22: terminal.style &= ~3; break;
            case 24: terminal.style &= ~4; break;
            case 25: terminal.style &= ~8; break;
            case 27: terminal.style &= ~0x10; break;
            case 28: terminal.style &= ~0x20; break;
            case 30: case 31: case 32: case 33:
            case 34: case 35: case 36: case 37:
                // set foreground color
                terminal.currentForegroundColorMode = Terminal.ColorMode.SIXTEEN_COLOR;
                // Stores a palette index from 0 to 7; 33 stores 3.
                terminal.sixteenColor.R = arg - 30;
                break;
            case 40: case 41: case 42: case 43:
            case 44: case 45: case 46: case 47:
                // set background color
                terminal.currentBackgroundColorMode = Terminal.ColorMode.SIXTEEN_COLOR;
                // The background index goes into G of sixteenColor, beside the foreground index in
                // R.
                terminal.sixteenColor.G = arg - 40;
                break;
            default: break;
                // not implemented
        }
    }
}
