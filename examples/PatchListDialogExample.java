// Example caller of PatchListSwingDialog, doing the client's part: sets the Patcher up as the program
// does, opens the dialog for the mode named on the command line and prints the checked patches.
// Run it in the client's folder: java -cp 'lib/*' ../examples/PatchListDialogExample.java install
import java.util.List;

import ph.selrabex.patcher.Patcher;
import ph.selrabex.patcher.gui.PatchListSwingDialog;

public class PatchListDialogExample {
    public static void main(String[] args) throws Exception {
        String mode = args.length > 0 ? args[0] : "";
        Patcher.main(new String[0]);
        Patcher patcher = Patcher.getInstance();

        PatchListSwingDialog dialog;
        if (mode.equals("download")) {
            dialog = new PatchListSwingDialog(patcher.getUndownloadedPatches(), PatchListSwingDialog.FOR_DOWNLOAD);
        } else if (mode.equals("install")) {
            dialog = new PatchListSwingDialog(patcher.getUnappliedPatches(), PatchListSwingDialog.FOR_INSTALL);
        } else if (mode.equals("installed")) {
            dialog = new PatchListSwingDialog(patcher.getAppliedPatches(), PatchListSwingDialog.FOR_REVIEW_INSTALLED);
        } else {
            System.err.println("PatchListDialogExample download|install|installed");
            System.exit(1);
            return;
        }
        dialog.open();
        List selected = dialog.getSelectedPatches();
        System.out.println("Selected patches: " + selected);
        System.exit(0);
    }
}
