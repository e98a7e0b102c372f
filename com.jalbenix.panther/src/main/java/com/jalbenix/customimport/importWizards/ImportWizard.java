package com.jalbenix.customimport.importWizards;

import com.jalbenix.messages.Messages;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IImportWizard;
import org.eclipse.ui.ISelectionService;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.internal.Workbench;

/**
 * 
 * This class is called when an import window appears.
 * It imports a library to the workspace of IRPanther.
 *
 */

@SuppressWarnings("restriction")
public class ImportWizard extends Wizard implements IImportWizard {
	ImportWizardPage mainPage;

	public ImportWizard() {
		super();
	}	

	/**
	 * This method is called when 'Finish' button is pressed in
	 * the wizard. It imports the library file.
	 */	
	public boolean performFinish() {
		/* Get the value of SMBASE from environment variable. */
		String _SMBASE = System.getenv("SMBASE");
		// SMBASE is taken from the environment first. Only on Linux is the last line of
		// properties.txt under the install location used instead.
		if (_SMBASE == null || _SMBASE.isEmpty()){
			//Need to get SMBASE from file properties.txt
			/*
			getting the value of SMBASE in properties.txt under
			the install location
			*/
			String osName = System.getProperty("os.name");
			if(osName.toLowerCase().startsWith("linux")){
				String sCurrentLine1 = null;
				File fileLoc1 = new File(Platform.getInstallLocation().getURL().getPath().toString()+"/properties.txt");
				BufferedReader br1 = null;
				try {
					br1 = new BufferedReader(new FileReader(fileLoc1));
				} catch (FileNotFoundException e) {
					try {
						Messages.MsgConsole("JPL Error: Cannot import library SMBASE not set");
						return false;
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}//END CATCH
				try {
					while((sCurrentLine1 = br1.readLine())!=null){
						_SMBASE = sCurrentLine1;				

					}//END WHILE
					br1.close();
				} catch (IOException e) {
					e.printStackTrace();
				}//END CATCH
			}//END IF
		}//END IF
		if(_SMBASE == null || _SMBASE.isEmpty()){
								
			try {
				Messages.MsgConsole("JPL Error: Cannot import library SMBASE not set");
			} catch (IOException e) {				
				e.printStackTrace();
			}			
			// Without SMBASE the wizard stays open after the console message, and no file is created.
			return false;
		}			
		// The page creates the library file in the workspace first. Extraction below works from
		// that file.
		IFile file = mainPage.createNewFile();
		if (file == null) {
			return false;
		}
		IProject project = file.getProject();		
        ISelectionService selectionService = 
                Workbench.getInstance().getActiveWorkbenchWindow().getSelectionService();

            ISelection selection = selectionService.getSelection();

            if(selection instanceof IStructuredSelection) {
                Object element = ((IStructuredSelection)selection).getFirstElement();
                if (element instanceof IResource) {                	
                	
                	// root is the disk location of the project holding the new file, where the
                	// library folders are made. If the selection is not a resource, the file stays
                	// and nothing is extracted.
                    String root = project.getLocation().toString();
                    
                    if (file != null) {
                    	try {
                    		// Only the file name is passed, e.g. ".../Forms.lib" gives
                    		// "Forms.lib". createLibrary then cuts it to "Forms".
                    		String[] paths = { file.getLocation().toString().substring(file.getLocation().toString().lastIndexOf("/")+ 1) };
                    	    CustomLibPackage.createLibrary(project, paths, file,  root, _SMBASE);
        				} catch (Exception e) {
        					e.printStackTrace();
        					mainPage.setErrorMessage("Cannot import library: " + e);
        					return false;
        				}
                    }
                }
            }			
		return true;
	}//END performFinish()

	public void init(IWorkbench workbench, IStructuredSelection selection) {
		
		setWindowTitle("File Import Wizard");
		setNeedsProgressMonitor(true);
		// The page is built here because the workbench calls init before addPages.
		mainPage = new ImportWizardPage("Import File", selection);
	}

	/**
	 * Adding pages to the wizard.
	 */
	@Override
	public void addPages() {
		super.addPages();
		addPage(mainPage);		
	}
}
