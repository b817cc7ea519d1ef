/*
 * Cleans the slice [start, end) of a shared residue byte buffer in place, so several tasks can
 * each take one slice. Bytes outside 'A' to '[', or with zero mass in both config tables, become
 * spaces.
 */
package unnamed;

final class NormalizeTask implements Runnable {
    SearchParams config;
    byte[] sequence;
    int start;
    int end;

    @Override
    public final void run() {
        float[] addMassByLetter = this.config.residueMassTable;
        float[] addMassByAscii = this.config.addMassByAscii;

        for(int i = this.start; i < this.end; ++i) {
            byte rawChar = this.sequence[i];
            int normalIndex = rawChar - 65;
            if (normalIndex >= 0 && normalIndex < 27) {
                if (addMassByLetter[normalIndex] == 0.0F && addMassByAscii[this.sequence[i]] == 0.0F) {
                    this.sequence[i] = 32;
                } else {
                    // shift residues next to a protein boundary '[' to mark terminal positions
                    if (i != 0 && this.sequence[i - 1] == 91) {
                        // For example 'K' (75) after '[' becomes 43; with a '[' on both sides the
                        // two shifts cancel.
                        this.sequence[i] -= 32;
                    }

                    if (i != this.sequence.length - 1 && this.sequence[i + 1] == 91) {
                        this.sequence[i] += 32;
                    }
                }
            } else {
                this.sequence[i] = 32;
            }
        }

    }
}
