/*
 * Drives the three Panther wizards (new library, import, export) inside a running workbench
 * against a fresh project P, then checks the helpers they call directly. Each wizard test prepares
 * its input, opens the wizard's dialog through open, fills controls found on its starting page,
 * calls performFinish and checks files under the project's location through read. Tools under
 * SMBASE/util build or unpack library files through run, and waitForConsole pumps the UI event
 * loop until the Panther console shows an expected line. The dialog field links open to the
 * cleanup, which closes it before every workspace project is deleted.
 */
package com.jalbenix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalbenix.createLibrary.CreateLibrary;
import com.jalbenix.customexport.exportWizards.ExportWizard;
import com.jalbenix.customimport.importWizards.CustomLibPackage;
import com.jalbenix.customimport.importWizards.ImportWizard;
import com.jalbenix.projectDetails.ProjectXml;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.part.ISetSelectionTarget;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The three wizards run in the workbench with SMBASE at stubs/, then the
 * rules the jobs rest on.
 */
public class PantherLibraryTest {
	/**
	 * Passed unchanged to listFilesForFolder, and run appends /util/<tool> to it.
	 */
	private static final String SMBASE = System.getenv("SMBASE");
	private final IWorkbench workbench = PlatformUI.getWorkbench();
	private IProject project;
	/**
	 * Set only by open; JUnit makes a new instance per test, so it is null in tests that open no
	 * wizard.
	 */
	private WizardDialog dialog;
	@TempDir
	Path temp;

	@BeforeEach
	void createProject() throws Exception {
		// Each test starts from a new open project named P, which the wizards receive as their
		// selection.
		project = ResourcesPlugin.getWorkspace().getRoot().getProject("P");
		project.create(null);
		project.open(null);
	}

	@AfterEach
	void deleteProject() throws Exception {
		if (dialog != null) {
			dialog.close();
		}
		// Deletes every project, not only P, so the project Q made by the import test is removed
		// too.
		for (IProject each : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
			each.delete(true, null);
		}
	}

	@Test
	void newLibraryWizardCreatesLibraryFolders() throws Exception {
		CreateLibrary wizard = new CreateLibrary();
		wizard.init(workbench, new StructuredSelection(project));
		// The second Text is the library name; "Forms" must give Forms.lib with src and bin, and
		// its record in project.xml.
		open(wizard, Text.class).get(1).setText("Forms");
		assertTrue(wizard.canFinish());
		assertTrue(wizard.performFinish());
		assertTrue(project.getFolder("Forms.lib/src").exists());
		assertTrue(project.getFolder("Forms.lib/bin").exists());
		assertFalse(project.getFolder("Forms").exists());
		assertTrue(read("project.xml").contains("<library bin=\"Forms.lib/bin\" name=\"Forms.lib\" src=\"Forms.lib/src\"/>"));
	}

	@Test
	void importWizardExtractsAndConvertsLibrary() throws Exception {
		members(temp);
		// Builds Forms.lib in temp from the three members; run fails the test on a nonzero exit.
		run(temp.toFile(), "formlib", "-cf", "Forms.lib", "main.frm", "top.mnu", "start.jpl");
		// ImportWizard extracts next to the project selected in the Project Explorer.
		ISetSelectionTarget explorer = (ISetSelectionTarget) workbench.getActiveWorkbenchWindow().getActivePage()
				.showView(IPageLayout.ID_PROJECT_EXPLORER);
		explorer.selectReveal(new StructuredSelection(project));
		ImportWizard wizard = new ImportWizard();
		wizard.init(workbench, new StructuredSelection(project));
		// The file chooser area is moved above its siblings in the page, so it is the first Text;
		// setting it also fills the file name with "Forms.lib".
		open(wizard, Text.class).get(0).setText(temp.resolve("Forms.lib").toString());
		assertTrue(wizard.performFinish());
		// The src copies hold only the member text after the header, and the bin copy of top.mnu
		// keeps the original bytes.
		assertEquals("Screen main\n", read("Forms.lib/src/main.asc"));
		assertEquals("Menu top\n", read("Forms.lib/src/top.asc"));
		assertEquals("proc start\n", read("Forms.lib/src/start.jpl"));
		assertEquals(Files.readString(temp.resolve("top.mnu")), read("Forms.lib/bin/top.mnu"));
		assertFalse(project.getFolder("Forms").exists());
		assertTrue(read("project.xml").contains("binaryExtension=\"jpl\" name=\"Forms.lib\""));
		// Each wait gives up after 10 seconds and then fails with the console text.
		waitForConsole("formlib: extracted main.frm");
		waitForConsole("m2asc: wrote top.asc");
		waitForConsole("jpl2bin: wrote start.jpl");
	}

	@Test
	void importOfMissingFileMakesNoLibrary() throws Exception {
		ImportWizard wizard = new ImportWizard();
		wizard.init(workbench, new StructuredSelection(project));
		// Nothing exists at this path, so the page's createNewFile rejects it as unreadable and no
		// file or folder may appear.
		open(wizard, Text.class).get(0).setText(temp.resolve("Forms.lib").toString());
		assertFalse(wizard.performFinish());
		assertFalse(project.getFile("Forms.lib").exists());
		assertFalse(project.getFolder("Forms").exists());
	}

	@Test
	void importIntoFolderBesideLibraryOfSameNameConvertsMembers() throws Exception {
		members(temp);
		run(temp.toFile(), "formlib", "-cf", "Forms.lib", "main.frm", "top.mnu", "start.jpl");
		// P/Forms.lib already exists, so the converted members are expected under P/Forms instead.
		CreateLibrary.createFolder(project.getFolder("Forms.lib"));
		// Another project is selected in the Project Explorer; the file goes to P/libs.
		IProject other = ResourcesPlugin.getWorkspace().getRoot().getProject("Q");
		other.create(null);
		other.open(null);
		ISetSelectionTarget explorer = (ISetSelectionTarget) workbench.getActiveWorkbenchWindow().getActivePage()
				.showView(IPageLayout.ID_PROJECT_EXPLORER);
		explorer.selectReveal(new StructuredSelection(other));
		ImportWizard wizard = new ImportWizard();
		wizard.init(workbench, new StructuredSelection(project));
		List<Text> texts = open(wizard, Text.class);
		texts.get(0).setText(temp.resolve("Forms.lib").toString());
		// The second Text is the container; it sends the library file to P/libs though Q is
		// selected in the explorer.
		texts.get(1).setText("P/libs");
		assertTrue(wizard.performFinish());
		assertEquals("Screen main\n", read("Forms/src/main.asc"));
	}

	@Test
	void exportWizardWritesLibraryFile() throws Exception {
		IFolder lib = project.getFolder("Forms.lib");
		CreateLibrary.createFolder(lib);
		// Members are written to bin on disk, so refreshLocal lets the workspace see them before
		// export.
		members(lib.getFolder("bin").getLocation().toFile().toPath());
		lib.refreshLocal(IFolder.DEPTH_INFINITE, null);
		ExportWizard wizard = new ExportWizard();
		wizard.init(workbench, new StructuredSelection(lib));
		// The first Combo is the destination directory, where Forms.lib is expected.
		open(wizard, Combo.class).get(0).setText(temp.toString());
		assertTrue(wizard.performFinish());
		Path out = Files.createDirectory(temp.resolve("out"));
		// Unpacking the exported file must give back each bin member unchanged.
		run(out.toFile(), "formlib", "-xf", temp.resolve("Forms.lib").toString());
		for (String member : new String[] { "main.frm", "top.mnu", "start.jpl" }) {
			assertEquals(read("Forms.lib/bin/" + member), Files.readString(out.resolve(member)));
		}
		waitForConsole("formlib: added start.jpl to Forms.lib");
	}

	@Test
	void libraryNameEndingInLibIsKept() throws Exception {
		// The suffix check ignores case, so ".LIB" counts and no ".lib" is added.
		IFolder folder = project.getFolder("Forms.LIB");
		CreateLibrary.createFolder(folder);
		ProjectXml.createXmlNewLibrary(folder);
		assertTrue(project.getFolder("Forms.LIB/src").exists());
		assertTrue(project.getFolder("Forms.LIB/bin").exists());
		assertFalse(project.getFolder("Forms.LIB.lib").exists());
		assertTrue(read("project.xml").contains("name=\"Forms.LIB\""));
	}

	@Test
	void projectXmlUpdatesLibraryWrittenAgain() throws Exception {
		// With null no binaryExtension is written; the second call finds the element named
		// "Forms.lib" and adds "jpl" to it, so only one library element exists.
		ProjectXml.createXmlImportLibrary(project.getFile("Forms.lib"), null);
		ProjectXml.createXmlImportLibrary(project.getFile("Forms.lib"), "jpl");
		String xml = read("project.xml");
		assertEquals(xml.indexOf("<library"), xml.lastIndexOf("<library"));
		assertTrue(xml.contains("binaryExtension=\"jpl\""));
	}

	@Test
	void shortOrUnknownMembersAreNotConverted() throws Exception {
		// Too short for the header, and a header whose kind (byte 8) is none of Panther's.
		for (String member : new String[] { "JY\0\0\0", "JY\0\0\0\0\0\0\5text" }) {
			// The member lengths, 5 and 13, name separate library folders so the two runs share
			// nothing.
			Path bin = Files.createDirectories(temp.resolve(member.length() + ".lib/bin"));
			Path src = Files.createDirectories(bin.resolveSibling("src"));
			Files.writeString(bin.resolve("x.frm"), member);
			CustomLibPackage.listFilesForFolder(bin.toFile(), project.getFile("x.lib"), temp.toString(), SMBASE);
			// Neither member may produce a converted file.
			assertEquals(0, src.toFile().list().length);
		}
	}

	@Test
	void walkOfEmptyLibraryRecordsIt() throws Exception {
		Path bin = Files.createDirectories(temp.resolve("Empty.lib/bin"));
		// Even with no members the walk must still add the library's element.
		CustomLibPackage.listFilesForFolder(bin.toFile(), project.getFile("Empty.lib"), temp.toString(), SMBASE);
		assertTrue(read("project.xml").contains("name=\"Empty.lib\""));
	}

	@Test
	void exportOfFolderThatIsNoLibraryFails() throws Exception {
		IFolder folder = project.getFolder("Forms");
		folder.create(true, true, null);
		// A folder with no src or bin, holding a 9-byte member of zeros; export must refuse it and
		// write no library file.
		folder.getFile("main.frm").create(new ByteArrayInputStream(new byte[9]), true, null);
		ExportWizard wizard = new ExportWizard();
		wizard.init(workbench, new StructuredSelection(folder));
		open(wizard, Combo.class).get(0).setText(temp.toString());
		assertFalse(wizard.performFinish());
		assertFalse(Files.exists(temp.resolve("Forms.lib")));
		waitForConsole("Export Error: Invalid selection");
	}

	/** Writes a screen, a menu and a JPL member in the stand-ins' format. */
	private static void members(Path dir) throws Exception {
		// Each member starts with a header before its text; the import test expects only the text
		// after it in src.
		Files.writeString(dir.resolve("main.frm"), "JY\0\0\0\0\0\0\0Screen main\n");
		Files.writeString(dir.resolve("top.mnu"), "JY\0\0\0\0\0\0\14Menu top\n");
		Files.writeString(dir.resolve("start.jpl"), "JY\0\0\0\0\0\0\13proc start\n");
	}

	private static void run(File dir, String tool, String... args) throws Exception {
		List<String> command = new ArrayList<>(List.of(SMBASE + "/util/" + tool));
		command.addAll(List.of(args));
		// inheritIO sends the tool's output to the test's streams, not the Panther console.
		assertEquals(0, new ProcessBuilder(command).directory(dir).inheritIO().start().waitFor());
	}

	/** Opens the wizard's dialog and returns the controls of a type on its page, in order. */
	private <T extends Control> List<T> open(IWizard wizard, Class<T> type) {
		// create builds the pages without the blocking loop that open would start, so the test
		// keeps running.
		dialog = new WizardDialog(workbench.getActiveWorkbenchWindow().getShell(), wizard);
		dialog.create();
		// find walks parents before children, so list indexes follow the widget tree order.
		return find(wizard.getStartingPage().getControl(), type, new ArrayList<>());
	}

	private static <T extends Control> List<T> find(Control control, Class<T> type, List<T> found) {
		if (type.isInstance(control)) {
			found.add(type.cast(control));
		}
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				find(child, type, found);
			}
		}
		return found;
	}

	private String read(String path) throws Exception {
		// Reads from the file system at the project's location, so files written outside the
		// workspace API are seen without a refresh.
		return Files.readString(project.getLocation().append(path).toFile().toPath());
	}

	/** The console fills its document asynchronously on the UI thread. */
	private static void waitForConsole(String line) {
		IDocument document = null;
		// Messages adds the console on first use, so the lookup relies on the wizard having
		// printed already.
		for (IConsole console : ConsolePlugin.getDefault().getConsoleManager().getConsoles()) {
			if (console.getName().equals("Panther")) {
				document = ((MessageConsole) console).getDocument();
			}
		}
		long end = System.currentTimeMillis() + 10000;
		// readAndDispatch runs pending UI work such as console appends; when none is queued, a 50
		// ms timer wakes sleep so the loop rechecks the text and the deadline.
		while (!document.get().contains(line) && System.currentTimeMillis() < end) {
			if (!Display.getCurrent().readAndDispatch()) {
				Display.getCurrent().timerExec(50, () -> { });
				Display.getCurrent().sleep();
			}
		}
		assertTrue(document.get().contains(line), document.get());
	}
}
