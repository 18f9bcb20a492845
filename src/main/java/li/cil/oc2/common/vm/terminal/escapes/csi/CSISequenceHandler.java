/*
 * Base of the handlers Terminal picks by final byte; each keeps the terminal it was built with and
 * changes its state from the parsed numbers.
 */
package li.cil.oc2.common.vm.terminal.escapes.csi;

import li.cil.oc2.common.vm.terminal.Terminal;

// Handles the ESC [ sequences with one final byte; args holds argCount numbers, a missing one is 0.
public abstract class CSISequenceHandler {
    protected final Terminal terminal;

    protected CSISequenceHandler(final Terminal terminal) {
        this.terminal = terminal;
    }

    public abstract void execute(int[] args, int argCount, CSIState state);
}
