/*
 * Switches between the main and alternate screen and marks every row dirty, so renderers draw the
 * other buffer.
 */
package li.cil.oc2.common.vm.terminal.escapes.csi;

import li.cil.oc2.common.vm.terminal.Terminal;

// Set (h) and reset (l) mode. Of the private modes, ESC [ ? n h / l, only 1049 is handled: the
// alternate screen, blanked when it is entered. The main buffer is kept as it is.
public class SM extends CSISequenceHandler {
    public SM(Terminal terminal) {
        super(terminal);
    }

    @Override
    public void execute(int[] args, int argCount, CSIState state) {
        // Each parameter is checked, so ESC [ ? 1 ; 1049 h also switches; without '?' nothing
        // changes.
        for (int i = 0; i < argCount; i++) {
            if (state.privateMode && args[i] == 1049) {
                final boolean enable = state.finalByte == 'h';
                if (enable) {
                    terminal.blank(true, 0, terminal.altBuffer.length);
                }
                // The cursor stays put, so the next character lands at the same screen spot in the
                // other buffer.
                terminal.currentPrivateModeState.altBufferEnabled = enable;
                terminal.markDirty(Terminal.ALL_ROWS);
            }
        }
    }
}
