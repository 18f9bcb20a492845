/*
 * Tests drive a fresh Terminal through write with escape strings and check its public arrays and
 * fields, 80 cells to a row.
 */
package li.cil.oc2.common.vm.terminal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class TerminalTest {
    private final Terminal terminal = new Terminal();

    /**
     * Returns the first 12 cells of main buffer row 0 after writing.
     */
    private String write(final String text) {
        terminal.write(text.getBytes());
        return new String(terminal.buffer, 0, 12);
    }

    // foreground R G B / background R G B / style of a main-buffer cell
    private String cell(final int i) {
        final Terminal.ColorData f = terminal.colors[i], b = terminal.colorsBackground[i];
        return f.R + " " + f.G + " " + f.B + "/" + b.R + " " + b.G + " " + b.B + "/" + terminal.styles[i];
    }

    @Test
    void sgrRenditionAppliesToTextAfterIt() {
        assertEquals("abc", write("a\033[1;31mb\033[0mc").trim());
        // After ESC [ 1;31m both sides copy sixteenColor, so the foreground reads index 1 from R
        // and the background reads index 0 from G; style 1 comes from parameter 1.
        assertEquals("1 0 0/1 0 0/1", cell(1));
        assertEquals("7 0 0/7 0 0/0", cell(2));
    }

    @Test
    void sgrExtendedColorsAndIgnoredParameters() {
        write("\033[38;5;200;48;2;4;5;6;1m\033[38;5m\033[38;2;1;2m\033[38mx\033[48;5;9m\033[38;2;1;2;3my");
        assertEquals("200 0 0/4 5 6/1", cell(0));
        assertEquals("1 2 3/200 9 0/1", cell(1));
    }

    @Test
    void sgrStyleBitsSetAndCleared() {
        write("\033[1;2;4;5;7;8m");
        assertEquals(0x3F, terminal.style);
        write("\033[22;24m");
        assertEquals(0x38, terminal.style);
        write("\033[25;27;28m");
        assertEquals(0, terminal.style);
    }

    @Test
    void echErasesWithActiveBackground() {
        // After hello world, the carriage return puts x at 0 and ESC [ 3X blanks columns 0 to 2
        // with background index 1; x stays at 0.
        assertEquals("   lo world ", write("\033[1;32mhello world\r\033[41m\033[3X"));
        assertEquals("7 0 0/2 1 0/0 0", cell(2) + " " + terminal.x);
        assertEquals("2 0 0/2 0 0/1", cell(3));
    }

    @Test
    void echCountIsAtLeastOneAndStopsAtRowEnd() {
        assertEquals(" bc", write("abc\r\033[0X").stripTrailing());
        // Eighty x's fill row 0 and wrap, putting y at index 80; erasing five cells from column 78
        // stops at column 79.
        write("\r" + "x".repeat(80) + "y");
        terminal.x = 78;
        terminal.y = 0;
        write("\033[5X");
        assertEquals("xx  y", new String(terminal.buffer, 76, 5));
    }

    @Test
    void echLandsOnVisibleScreenAfterScrollAndOnAltScreen() {
        final Terminal.RendererModel model = new Terminal.RendererModel();
        terminal.renderers.add(model);
        // Twenty-four line feeds reach the bottom row and six more move lastRowToDisplayMax to 30,
        // so "ab" sits on buffer row 30, which is screen row 24.
        write("x\r\n".repeat(30) + "ab\r");
        model.getDirtyMask().set(0);
        write("\033[X");
        assertEquals(1 << 24, model.getDirtyMask().get());
        assertEquals("x\n b", new String(terminal.buffer, 29 * 80, 1) + "\n" + new String(terminal.buffer, 30 * 80, 2));
        // The cursor is still on screen row 24, so "cd" goes to alternate row 24.
        write("\033[?1049hcd\r\033[X");
        assertEquals(" d", new String(terminal.altBuffer, 24 * 80, 2));
        write("\033[?1049l");
        assertEquals(" b", new String(terminal.buffer, 30 * 80, 2));
        write("\033[?1049h");
        assertEquals("  ", new String(terminal.altBuffer, 24 * 80, 2));
    }
}
