package com.jalbenix.customexport.exportWizards;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IExportWizard;
import org.eclipse.ui.IWorkbench;

/**
 * The export wizard starts the ExportWizardPage with the
 * workbench selection, and lets the page export on Finish.
 */
public class ExportWizard extends Wizard implements IExportWizard {
	private IStructuredSelection selection;
	private ExportWizardPage page;

	public void init(IWorkbench workbench, IStructuredSelection currentSelection) {
		selection = currentSelection;
		setWindowTitle("Export Panther Library");
		setNeedsProgressMonitor(true);
	}

	@Override
	public void addPages() {
		page = new ExportWizardPage("Export Panther Library", selection);
		addPage(page);
	}

	public boolean performFinish() {
		return page.finish();
	}
}
