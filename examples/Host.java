// Stands in for the game and its renderer: feeds standard input into the terminal as the computer
// would, then prints each screen row that the renderer's dirty mask marks and that holds anything:
// its text, then column:foreground/background/style for cells not in the default rendition.
import li.cil.oc2.common.vm.terminal.Terminal;
import li.cil.oc2.common.vm.terminal.Terminal.ColorData;

public class Host {
    public static void main(final String[] args) throws Exception {
        final Terminal terminal = new Terminal();
        final Terminal.RendererModel model = new Terminal.RendererModel();
        terminal.renderers.add(model);
        terminal.write(System.in.readAllBytes());

        // getAndSet(0) reads the rows marked since the model was added and clears them in one
        // atomic step; any row a write touched has its bit set, and a scroll sets all 25.
        final int mask = model.getDirtyMask().getAndSet(0);
        final boolean alt = terminal.currentPrivateModeState.isAltBufferEnabled();
        final ColorData[] colors = alt ? terminal.altColors : terminal.colors;
        final ColorData[] backgrounds = alt ? terminal.altColorsBackground : terminal.colorsBackground;
        final byte[] styles = alt ? terminal.altStyles : terminal.styles;
        for (int row = 0; row < 25; row++) {
            // The main buffer's screen starts lastRowToDisplayMax - 24 rows down: after 30 line
            // feeds that value is 30, so screen row 0 starts at 6 * 80 = 480. The alternate buffer
            // is exactly one screen and needs no offset.
            final int start = (alt ? row : row + terminal.lastRowToDisplayMax - 24) * 80;
            String line = new String(alt ? terminal.altBuffer : terminal.buffer, start, 80).stripTrailing() + "|";
            for (int i = start; i < start + 80; i++) {
                // A blank cell in sixteen-color mode gives 7/0/0, with the foreground index taken
                // from R and the background index from G, so only cells that differ from it are
                // listed.
                final String cell = color(colors[i], colors[i].R) + "/" + color(backgrounds[i], backgrounds[i].G) + "/" + styles[i];
                line += cell.equals("7/0/0") ? "" : " " + (i - start) + ":" + cell;
            }
            // A row is printed only if it is dirty and has either trailing-stripped text or a
            // listed cell.
            if ((mask & 1 << row) != 0 && !line.equals("|")) {
                System.out.printf("%2d |%s%n", row, line);
            }
        }
    }

    // A palette index, or r,g,b for a true color.
    private static String color(final ColorData color, final int index) {
        return color.mode == Terminal.ColorMode.TRUE_COLOR ? color.R + "," + color.G + "," + color.B : "" + index;
    }
}
