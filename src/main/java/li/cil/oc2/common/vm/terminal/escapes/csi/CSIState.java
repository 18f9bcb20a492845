/*
 * Per-sequence flags that the parser sets and handlers read.
 */
package li.cil.oc2.common.vm.terminal.escapes.csi;

// What the parser knows of a sequence beside its numbers.
public class CSIState {
    // A '?' came before the numbers.
    public boolean privateMode;
    public char finalByte;
}
