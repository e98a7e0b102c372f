package com.jalbenix.customimport.importWizards;

import com.jalbenix.messages.Messages;
import com.jalbenix.projectDetails.ProjectXml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * This is the main class for the functionality of the
 * ImportWizard class.
 */

public class CustomLibPackage {
	
	/**
	 * This builds the library folders, extracts the library file into them and converts its
	 * members. A CoreException is only printed.
	 */
	public static void createLibrary(IProject project, String[] paths,
			IFile file, String root, String _SMBASE) {		
		/* Adds the library folders and files to the project and refreshes it */
		try {
			CustomLibPackage.addToProjectStructure(project, paths,file, root, _SMBASE);
		} catch (CoreException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * It creates the folder and its parent folders in current workspace.
	 * 
	 * @param folder the folder to be created.
	 */	
	public static void createFolder(IFolder folder) throws CoreException {
	    // recursively create the parent folder
	    IContainer parent = folder.getParent();
	    // Parents are created first, from the top down, because a folder cannot be created inside
	    // a missing parent. Existing folders are skipped, so calling this again for the same path
	    // changes nothing.
	    if (parent instanceof IFolder) {
	        createFolder((IFolder) parent);
	    }

	    if (!folder.exists()) {
	        folder.create(false, true, null); // (force, local, progress monitor)
	    }
	}
	
	private static void addToProjectStructure(IProject newProject, String[] paths,
			IFile file, String root, String _SMBASE) throws CoreException {
		
		for (String path : paths) {
			/* Remove the extension from the library file name */
			int spaceIndex=path.lastIndexOf(".");
			// Only the extension is cut: "Forms.lib" gives "Forms", and "a.b.lib" gives "a.b".
			if(spaceIndex!=-1){
				path=path.substring(0, spaceIndex);
			}
			
			/* Create a library folder in the given location */
			String[] newPath = {path+"/src",path+"/bin"};
			// The folders are made without the ".lib" suffix at first. The directory is renamed to
			// "<name>.lib" on disk only after extraction.
			for(String newpath:newPath){				
				IFolder etcFolders = newProject.getFolder(newpath);
				createFolder(etcFolders);
			}
			/* Extract files from the library file */
			
			ArrayList<String> cmdargs = new ArrayList<String>();
		
			String osName = System.getProperty("os.name");
			if (osName.toLowerCase().startsWith("windows")) {
				cmdargs.add(_SMBASE+"/util/formlib.exe");
				cmdargs.add("-xf");
				cmdargs.add(file.getLocation().toString());
			} 
			else if (osName.toLowerCase().startsWith("linux")) {			
				cmdargs.add(_SMBASE+"/util/formlib");
				cmdargs.add("-xf");
				cmdargs.add(file.getLocation().toString());
			}		
			// formlib -xf runs inside root/<name>/bin, so the library's members are extracted
			// there.
			String outputLocation = root + "/" + path + "/bin";
			
			final String[] cmdArray = cmdargs.toArray(new String[0]);
			//extract, then delete the file from workspace
			try{
				IProject project = file.getProject();
				Process p = Runtime.getRuntime().exec(cmdArray, null, new File(
						outputLocation));
				//Display a message in the console dependent on output
				Messages.MsgConsole(p);
				p.waitFor();
				// The imported file is deleted before the rename. When it sits at root/<name>.lib,
				// it holds the very path the directory is renamed to.
				file.delete(true,null);
				File myfolder = new File(root+"/"+path);
				// outputLocation is moved to the renamed bin. If the command throws or the rename
				// fails, it keeps the old root/<name>/bin path, where the members are.
				if (myfolder.renameTo(new File(root+"/"+path+".lib"))) {
					outputLocation = myfolder + ".lib" + "/bin";
				}
				// The refresh lets the workspace see the extracted files and the rename done
				// outside it.
				project.refreshLocal(IResource.DEPTH_INFINITE, new NullProgressMonitor());
			} 
			catch (IOException e) {
				e.printStackTrace();
			}	
			catch (CoreException e) {
				e.printStackTrace();				
			} catch (InterruptedException e) {				
				e.printStackTrace();
			}
			File fileOutputLocation = new File(
					outputLocation);
			listFilesForFolder(fileOutputLocation, file, root, _SMBASE);
		}
		
	}
	
	/*
	 * Recursive method to go through the extracted library folder
	 * and convert its binary files to ascii sources.
	 *
	 * The arguments are the folder, the imported IFile, the project root
	 * and the SMBASE location.
	 * 
	 * @return boolean
	 * 
	 * @throws CoreException
	 */
	public static boolean listFilesForFolder(File fileOutputLocation, IFile file, String root, String _SMBASE) throws CoreException {
		// This walks the folder depth first, reads the first 9 bytes of each file and picks a
		// converter from bytes 0, 1 and 8. Each converter runs in the src folder beside the folder
		// being walked, so its output lands in <name>.lib/src. The method returns false in every
		// path.
		FileInputStream fis = null;
        int i=0;
        byte[] bs = new byte[9];
        IProject project = file.getProject();
        // This map is used as a single slot. It keeps only the extension of the last file sent to
        // jpl2bin (e.g. "x.abc" gives "abc") and stays empty if there was none.
        Map<String, String> binaryExtension = new HashMap<String, String>();
        for (final File fileEntry : fileOutputLocation.listFiles()) {
            if (fileEntry.isDirectory()) {
            	listFilesForFolder(fileEntry, file, root, _SMBASE);
            } else {
                /* Read a few bytes of the file just to check the type 
                 * for :
                 * form -> 0,1 and 8 byte of the file should be JY* 
                 * menu -> 0,1 and 8 byte of the file should be JY*
                 * binary -> 0,1 and 8 byte of file should be JY*
                 * filter -> 0,1 and 8 byte of the file should be JY*
                 */
              String osName;
      		try {
      			fis = new FileInputStream(fileOutputLocation+"/"+fileEntry.getName());
      			i = fis.read(bs);
      			fis.close();
      			// A file shorter than 9 bytes is skipped like an unknown one.
      			if(i>=9)
      			{
      				// The first matching branch wins. This one converts with jpl2bin -af and
      				// records the file's extension for the XML.
      				if (( bs[0]==74 ) && (bs[1]==89 ) && (bs[8]==11))
      	            {
      					ArrayList<String> cmdargs = new ArrayList<String>();
      					binaryExtension.put("binaryExtension", fileEntry.toString().substring(fileEntry.toString().lastIndexOf(".")+ 1));
      					
      					osName = System.getProperty("os.name");
      					if (osName.toLowerCase().startsWith("windows")) {
      						cmdargs.add(_SMBASE+"/util/jpl2bin.exe");
          					cmdargs.add("-af");
          					cmdargs.add(fileOutputLocation+"/"+fileEntry.getName());
      					} 
      					else if (osName.toLowerCase().startsWith("linux")) {
      						cmdargs.add(_SMBASE+"/util/jpl2bin");
          					cmdargs.add("-af");
          					cmdargs.add(fileOutputLocation+"/"+fileEntry.getName());
      					}
      					
      					String outputLocation = fileOutputLocation.getParent()+"/src";
      				
      					
      					final String[] cmdArray = cmdargs.toArray(new String[0]);
      					
      					Process p = Runtime.getRuntime().exec(cmdArray, null, new File(
      							outputLocation));
      					p.waitFor();
      					//Display a message in the console dependent on output
      					Messages.MsgConsole(p);
      					
      					fis.close();
      					try {
      					  // Refreshing after each conversion makes the new source visible in the
      					  // workspace.
      					  project.refreshLocal(IResource.DEPTH_INFINITE, new NullProgressMonitor());
      					} catch (CoreException e) {
      						e.printStackTrace();
      					}			
      	                continue;
      	            }//END IF
      	            else if (( bs[0]==74 ) && (bs[1]==89 ) &&(bs[8]==0||bs[8]==2||bs[8]==11||bs[8]==13||bs[8]==19))
      	            {
          				ArrayList<String> cmdargs = new ArrayList<String>();					
          				
          				String screenName = fileEntry.getName();
          				// The .asc name is the file name up to its first dot: "main.frm" gives
          				// "main.asc", and "main" also gives "main.asc".
          				int j = screenName.indexOf(".");
          				
          				osName = System.getProperty("os.name");
          				if (osName.toLowerCase().startsWith("windows")) {
          					if(j!=-1){
          						cmdargs.add(_SMBASE+"/util/f2asc.exe");
              					cmdargs.add("-af");
              					cmdargs.add(screenName.substring(0, j)+".asc");					
              					cmdargs.add(fileOutputLocation+"/"+screenName);
          					}
          					else{
          						cmdargs.add(_SMBASE+"/util/f2asc.exe");
              					cmdargs.add("-af");
              					cmdargs.add(screenName+".asc");					
              					cmdargs.add(fileOutputLocation+"/"+screenName);
          					}
          						
          					} 
          					else if (osName.toLowerCase().startsWith("linux")) {
          						if(j!=-1){
          							cmdargs.add(_SMBASE+"/util/f2asc");
              						cmdargs.add("-af");
              						cmdargs.add(screenName.substring(0, j)+".asc");					
              						cmdargs.add(fileOutputLocation+"/"+screenName);
          						}
          						else{
          							cmdargs.add(_SMBASE+"/util/f2asc");
              						cmdargs.add("-af");
              						cmdargs.add(screenName+".asc");					
              						cmdargs.add(fileOutputLocation+"/"+screenName);
          						}
          					}
          					
          					String outputLocation = fileOutputLocation.getParent()+"/src";
          				
          					final String[] cmdArray = cmdargs.toArray(new String[0]);
          					
          					Process p = Runtime.getRuntime().exec(cmdArray, null, new File(
          							outputLocation));
          					p.waitFor();
          					//Display a message in the console dependent on output
          					Messages.MsgConsole(p);
          					
          					fis.close();
          					try {
          					  project.refreshLocal(IResource.DEPTH_INFINITE, new NullProgressMonitor());
          					} catch (CoreException e) {
          						e.printStackTrace();
          					}			
      	            }//END ELSEIF
      	            else if (( bs[0]==74 ) && (bs[1]==89 ) && (bs[8]==12))
      	            {
      	            	ArrayList<String> cmdargs = new ArrayList<String>();					
      					
      					String screenName = fileEntry.getName();
      					// This uses the same .asc naming as the branch above, but converts with
      					// m2asc.
      					int j = screenName.indexOf(".");
      					
      					osName = System.getProperty("os.name");
      					if (osName.toLowerCase().startsWith("windows")) {
      						
      						if(j!=-1){
      							cmdargs.add(_SMBASE+"/util/m2asc.exe");
          						cmdargs.add("-af");
          						cmdargs.add(screenName.substring(0, j)+".asc");					
          						cmdargs.add(fileOutputLocation+"/"+screenName);
      						}
      						else{
      							cmdargs.add(_SMBASE+"/util/m2asc.exe");
          						cmdargs.add("-af");
          						cmdargs.add(screenName+".asc");					
          						cmdargs.add(fileOutputLocation+"/"+screenName);
      						}
      						
      						
      						} 
      						else if (osName.toLowerCase().startsWith("linux")) {
      							
      							if(j!=-1){
      								cmdargs.add(_SMBASE+"/util/m2asc");
              						cmdargs.add("-af");
              						cmdargs.add(screenName.substring(0, j)+".asc");					
              						cmdargs.add(fileOutputLocation+"/"+screenName);
      							}
      							else{
      								cmdargs.add(_SMBASE+"/util/m2asc");
              						cmdargs.add("-af");
              						cmdargs.add(screenName+".asc");					
              						cmdargs.add(fileOutputLocation+"/"+screenName);
      							}
      						
      						}
      						
      						String outputLocation = fileOutputLocation.getParent()+"/src";
      					
      						final String[] cmdArray = cmdargs.toArray(new String[0]);
      						
      						Process p = Runtime.getRuntime().exec(cmdArray, null, new File(
      								outputLocation));
      						p.waitFor();
      						//Display a message in the console dependent on output
      						Messages.MsgConsole(p);
      						
      						
      						fis.close();
      						try {
      							project.refreshLocal(IResource.DEPTH_INFINITE, new NullProgressMonitor());
      						} catch (CoreException e) {
      							e.printStackTrace();
      						}
      	            } //END ELSEIF
      	            else{
      	            	//Unknown file type, just close the Filestream
      	            	fis.close();
      	            }
      			}//END IF
      			else{
      				//The file is probably not right, just close the Filestream
          	         fis.close();
      				continue;
      			}
      		} catch (FileNotFoundException e) {
      			e.printStackTrace();
      		} catch (IOException e) {
      			e.printStackTrace();
      		} catch (InterruptedException e1) {
      			e1.printStackTrace();
      		}
          }//END ELSE           					
      }//END FOR
        // This runs once per call, including each recursive call for a subfolder, with the
        // extension found at that level (null when there is none).
        ProjectXml.createXmlImportLibrary(file, binaryExtension.get("binaryExtension"));
        project.refreshLocal(IResource.DEPTH_INFINITE, new NullProgressMonitor());
        return false;
    }//END listFilesForFolder	
}//END CustomLibPackage
