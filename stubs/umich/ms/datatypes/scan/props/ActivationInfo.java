// Stand-in for the umich.ms precursor activation info. Written from its callers.
package umich.ms.datatypes.scan.props;

import umich.ms.fileio.filetypes.mzml.util.ActivationCVTerm;

public final class ActivationInfo {
    private ActivationCVTerm activationMethod;

    public ActivationCVTerm getActivationMethod() {
        return activationMethod;
    }

    public void setActivationMethod(ActivationCVTerm activationMethod) {
        this.activationMethod = activationMethod;
    }
}
