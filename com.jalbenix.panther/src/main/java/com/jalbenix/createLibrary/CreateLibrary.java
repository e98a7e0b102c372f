package com.jalbenix.createLibrary;

import com.jalbenix.customimport.importWizards.CustomLibPackage;
import com.jalbenix.projectDetails.ProjectXml;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.dialogs.WizardNewFolderMainPage;
import org.eclipse.ui.internal.ide.IDEWorkbenchPlugin;
import org.eclipse.ui.wizards.newresource.BasicNewFolderResourceWizard;

/**
 * The createLibrary wizard creates a panther library.
 * It creates a library in the current workspace and 
 * it's corresponding folders and files.
 */

@SuppressWarnings("restriction")
public class CreateLibrary extends BasicNewFolderResourceWizard implements INewWizard {
	private WizardNewFolderMainPage mainPage;	

	/**
	 * Adds the folder page to the wizard.
	 */
	public void addPages() {
		mainPage = new WizardNewFolderMainPage("New Panther Library",getSelection());
		mainPage.setDescription("Create a new library resource.");
		addPage(mainPage);		
	}

	/**
	 * Initializes the wizard with its title and progress monitor.
	 */
	 @Override
	 public void init(IWorkbench workbench, IStructuredSelection currentSelection) {
		super.init(workbench, currentSelection);		
		setWindowTitle("New Panther Library");
		setNeedsProgressMonitor(true);
	 }
	 
	/**
	 * It sets the default image for the wizard.
	 */
	@Override
	protected void initializeDefaultPageImageDescriptor() {
		ImageDescriptor desc = IDEWorkbenchPlugin.getIDEImageDescriptor("wizban/newfolder_wiz.png");
        setDefaultPageImageDescriptor(desc);
    }	
	
	/**
	 * This method is called when 'Finish' button is pressed in
	 * the wizard. It creates a folder and it's sub folder in
	 * current workspace.
	 */		 
	public boolean performFinish() {	
		// The page creates the folder under the name the user typed. Only its project and name are
		// kept, because createFolder rebuilds the real tree below.
		IFolder folder = mainPage.createNewFolder();
		IFolder createLib = folder;
		IProject project = createLib.getProject();
		
		try {
			// The folder is removed first so that only the library tree remains. For a name
			// without ".lib", the plain folder would otherwise stay next to "<name>.lib". A failed
			// delete is only printed, and the steps go on.
			folder.delete(true,null);
		} catch (CoreException e) {
			e.printStackTrace();
		}
		createFolder(createLib);
		
		try{
			// The refresh runs after the XML is written so the workspace sees the new folders and
			// files.
			ProjectXml.createXmlNewLibrary(createLib);
			project.refreshLocal(IResource.DEPTH_INFINITE, new NullProgressMonitor());
		} catch (CoreException e) {
			e.printStackTrace();
		}
		return true;
	}
	
	/**
	 * It creates the folder and its sub folders in current workspace.
	 * @param createLib holds the name of the folder to be created.
	 * @return always null
	 */	
	public static IFolder createFolder(IFolder createLib)
	{
		// Paths are taken from the project root, not from the chosen parent folder. Example:
		// "Forms" gives "Forms.lib/src" and "Forms.lib/bin".
		String lib = createLib.getName();
		String libName = lib.toLowerCase();
		// The check ignores case, so "Forms.LIB" is kept as it is and gets "Forms.LIB/src" and
		// "Forms.LIB/bin".
		Boolean isLib = libName.endsWith(".lib");
		String etcFolders = null;
		
		if(isLib){
				String[] newPath = {lib+"/src",lib+"/bin"};
				for(String newpath:newPath){
					etcFolders = newpath;
					IFolder newFolder = createLib.getProject().getFolder(etcFolders);
					try {
						CustomLibPackage.createFolder(newFolder);
					} catch (CoreException e) {
						e.printStackTrace();						
					}
				}
			}
		else{
			String[] newPath = {lib+".lib"+"/src",lib+".lib"+"/bin"};
			for(String newpath:newPath){
				etcFolders = newpath;
				IFolder newFolder = createLib.getProject().getFolder(etcFolders);
				try {
					CustomLibPackage.createFolder(newFolder);
				} catch (CoreException e) {
					e.printStackTrace();						
				}
			}
		}
		// Callers get null in every case. The created folders are reached only through the
		// project.
		return null;		
	}
}
