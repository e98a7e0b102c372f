package com.jalbenix.customexport.exportWizards;

import com.jalbenix.messages.Messages;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.internal.wizards.datatransfer.WizardFileSystemResourceExportPage1;

/**
 * The Exportwizard page exports a panther library.
 * It gets the selected library folder and does a formlib of the 
 * panther files that belong to that library into 
 * the destination location specified.
 */
@SuppressWarnings("restriction")
public class ExportWizardPage extends WizardFileSystemResourceExportPage1 {
	public ExportWizardPage(String pageName, IStructuredSelection selection) {
		super(pageName, selection);
	}

	/**
	 * This method is called when 'Finish' button is pressed in
	 * the wizard. It exports the selected libraries with formlib.
	 */	
	public boolean finish() {
		List<?> resourcesToExport = getWhiteCheckedResources();
		if (!ensureTargetIsValid(new File(this.getDestinationValue())))
			return false;
		saveDirtyEditors();
		saveWidgetValues();
		Iterator<?> iter = resourcesToExport.iterator();
		/* Get the value of SMBASE from environment variable. */
		String _SMBASE = System.getenv("SMBASE");
		// SMBASE is taken from the environment first. Only on Linux is properties.txt under the
		// install location tried. Every line is read and the last one wins, so that file must hold
		// the path as its last line.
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
						Messages.MsgConsole("JPL Error: Cannot export library SMBASE not set");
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
				
		// Reaching this point without SMBASE returns false, which keeps the wizard open after the
		// console message.
		if(_SMBASE == null || _SMBASE.isEmpty()){
								
			try {
				Messages.MsgConsole("JPL Error: Cannot export library SMBASE not set");
			} catch (IOException e) {
				e.printStackTrace();
			}			
			return false;
		}
		
		ArrayList<String> cmdargs = new ArrayList<String>();	
		
		// On Windows SMBASE comes from the environment only, so a properties.txt value is never
		// used there. No shell runs the tool, so file names are passed as they are.
		String osName = System.getProperty("os.name");
		//Set the command to be run
		if (osName.toLowerCase().startsWith("windows")) {

			cmdargs.add(_SMBASE+"/util/formlib.exe");
			cmdargs.add("-cf");
		} 
		else if(osName.toLowerCase().startsWith("linux")){
			cmdargs.add(_SMBASE+"/util/formlib");
			cmdargs.add("-cf");
		}
		
		while(iter.hasNext()){
			Object obj = iter.next();
			IFolder folder = null;
			/* 
			The command below gets the last part of the resouceToExport 
			and check if the object is of type IFolder and if its a lib
			folder.
			*/
				String resourcePath = obj.toString();
				String resourceName = resourcePath.substring(resourcePath.lastIndexOf("/")+ 1);
				String extension = resourceName.substring(resourceName.lastIndexOf(".")+ 1);
				// Only workspace folders whose last name segment has the extension "lib" are
				// exported. The first other selection stops the loop with false, after earlier
				// libraries have already been exported.
				if( (obj.getClass().toString().equals("class org.eclipse.core.internal.resources.Folder") && extension.equals("lib"))){
					
					folder = (IFolder) obj;
					
					String fileLocation = folder.getLocation().toString();	
					String folderName = fileLocation.substring(fileLocation.lastIndexOf("/")+ 1);	
					File fileOutputLocation = null;
					
					if(folderName.equals("bin")){
						fileOutputLocation = new File(folder.getLocation().toString());
					}
					else{
						// Members are taken from the library's bin folder. Subfolders there are
						// only printed and are not passed to formlib.
						fileOutputLocation = new File(folder.getLocation()+"/bin");
					}					
				
					String location = folder.getLocation().toString();
					String libName = location.substring(location.lastIndexOf("/")+ 1);
					String lib = libName.substring(libName.lastIndexOf(".")+ 1);
					
					if(lib.equals("lib")){
				       // The folder name becomes the library name, followed by every file in bin.
				       // Example: ".../Forms.lib" gives "formlib -cf Forms.lib file1 file2 ...".
				       cmdargs.add(libName);
					}
					else {
						return false;
					}
					
					File[] listOfFiles = fileOutputLocation.listFiles();		
					if (listOfFiles == null) {
						setErrorMessage("Cannot export library: " + fileOutputLocation + " not found");
						return false;
					}
					
					for (int i = 0; i < listOfFiles.length; i++) {
						 if (listOfFiles[i].isFile()) {
							/* Add each files to list of commands */
							 cmdargs.add(listOfFiles[i].getAbsolutePath());					
					     } else if (listOfFiles[i].isDirectory()) {
							/* A directory is only reported */
							 System.out.println("Directory " + listOfFiles[i].getName());
						     }
					     }
					//Get the export location
					String outputLocation = this.getDestinationValue();
					
					//Varargs
					final String[] cmdArray = cmdargs.toArray(new String[0]);
					try {
						// Running in the destination directory makes formlib write the library
						// there. Its output is read to the end before waitFor, so a long output
						// cannot fill the pipe and block the tool.
						Process p = Runtime.getRuntime().exec(cmdArray, null, new File(outputLocation));
						Messages.MsgConsole(p);
						p.waitFor();
				        } 
					catch (IOException | InterruptedException e) {
						e.printStackTrace();
						setErrorMessage("Cannot export library: " + e.getMessage());
						return false;
			           }
					//Clear arguments
					cmdargs.clear();
					//Add the standard values again
					// The argument list is cleared and rebuilt for each library so one library's
					// files do not reach the next command.
					if (osName.toLowerCase().startsWith("windows")) {
			
						cmdargs.add(_SMBASE+"/util/formlib.exe");
						cmdargs.add("-cf");
						
					} 
					else if(osName.toLowerCase().startsWith("linux")){
						cmdargs.add(_SMBASE+"/util/formlib");
						cmdargs.add("-cf");
					}
				}//END IF
				else{
					try {
						Messages.MsgConsole("Export Error: Invalid selection. Cannot export library. Please select correct library to export");
					} catch (IOException e) {
			
						e.printStackTrace();
					}
					return false;
				}
		}										
		return true;
	}
}
