package com.jalbenix.projectDetails;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * ProjectXml keeps the list of the project's libraries in project.xml
 * at the project root: one library element per library, with its name
 * and its src and bin folders. The callers refresh the project after.
 */
public class ProjectXml {

	/**
	 * Records a library made by the New Panther Library wizard.
	 * "Forms" gives "Forms.lib"; a name ending in ".lib" in any case is kept.
	 */
	public static void createXmlNewLibrary(IFolder folder) throws CoreException {
		String lib = folder.getName();
		if (!lib.toLowerCase().endsWith(".lib")) {
			lib = lib + ".lib";
		}
		writeLibrary(folder.getProject(), lib, null);
	}

	/**
	 * Records an imported library under the name of the folder it was
	 * extracted to: the file name up to its last dot, then ".lib".
	 * The binary JPL extension is kept when it is not null.
	 */
	public static void createXmlImportLibrary(IFile file, String binaryExtension) throws CoreException {
		String lib = file.getName();
		int dot = lib.lastIndexOf(".");
		if (dot != -1) {
			lib = lib.substring(0, dot);
		}
		writeLibrary(file.getProject(), lib + ".lib", binaryExtension);
	}

	private static void writeLibrary(IProject project, String lib, String binaryExtension) throws CoreException {
		File xml = new File(project.getLocation().toFile(), "project.xml");
		try {
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document doc;
			if (xml.exists()) {
				doc = builder.parse(xml);
			} else {
				doc = builder.newDocument();
				doc.appendChild(doc.createElement("project"));
			}
			// The same library again updates its element.
			Element library = null;
			NodeList libraries = doc.getElementsByTagName("library");
			for (int i = 0; i < libraries.getLength(); i++) {
				Element element = (Element) libraries.item(i);
				if (element.getAttribute("name").equals(lib)) {
					library = element;
				}
			}
			if (library == null) {
				library = doc.createElement("library");
				doc.getDocumentElement().appendChild(library);
			}
			library.setAttribute("name", lib);
			library.setAttribute("src", lib + "/src");
			library.setAttribute("bin", lib + "/bin");
			if (binaryExtension != null) {
				library.setAttribute("binaryExtension", binaryExtension);
			}
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.transform(new DOMSource(doc), new StreamResult(xml));
		} catch (Exception e) {
			throw new CoreException(new Status(IStatus.ERROR, "com.jalbenix.panther", "Cannot write " + xml, e));
		}
	}
}
