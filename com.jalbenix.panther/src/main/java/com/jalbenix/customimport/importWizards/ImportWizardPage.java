package com.jalbenix.customimport.importWizards;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.preference.FileFieldEditor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.dialogs.WizardNewFileCreationPage;

/**
 * The import page: the user picks the library file on disk and the
 * folder to copy it to. The new workspace file gets the chosen file's bytes.
 */
public class ImportWizardPage extends WizardNewFileCreationPage {
	private FileFieldEditor editor;

	public ImportWizardPage(String pageName, IStructuredSelection selection) {
		super(pageName, selection);
		setTitle(pageName);
		setDescription("Import a Panther library file from the file system into the workspace.");
	}

	/**
	 * The file chooser takes the place of the advanced link section.
	 * Choosing a file fills in the file name.
	 */
	@Override
	protected void createAdvancedControls(Composite parent) {
		Composite fileSelectionArea = new Composite(parent, SWT.NONE);
		fileSelectionArea.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		GridLayout layout = new GridLayout(3, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		fileSelectionArea.setLayout(layout);
		editor = new FileFieldEditor("fileSelect", "Select File: ", fileSelectionArea);
		editor.getTextControl(fileSelectionArea).addModifyListener(e ->
			setFileName(new File(editor.getStringValue()).getName()));
		editor.setFileExtensions(new String[] { "*.lib", "*.*" });
		fileSelectionArea.moveAbove(null);
	}

	@Override
	protected void createLinkTarget() {
	}

	/**
	 * A chosen file that cannot be read makes no library file.
	 */
	@Override
	public IFile createNewFile() {
		File chosen = new File(editor.getStringValue());
		if (!chosen.isFile() || !chosen.canRead()) {
			setErrorMessage("Cannot read " + chosen);
			return null;
		}
		return super.createNewFile();
	}

	@Override
	protected InputStream getInitialContents() {
		try {
			return new FileInputStream(editor.getStringValue());
		} catch (FileNotFoundException e) {
			return null;
		}
	}

	@Override
	protected String getNewFileLabel() {
		return "Library file name:";
	}

	@Override
	protected IStatus validateLinkedResource() {
		return Status.OK_STATUS;
	}
}
