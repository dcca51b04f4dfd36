/*
 * Part of the simulated board stand-in: the "Debug Simulated Board" command. Imports the sample
 * firmware project into the workspace when it is missing, then starts a simulated board from
 * the sample target description, as launching a debug session on a real board would.
 */
package com.nornevo.tracealyzer.stubs.board;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

public class DebugSimulatedBoardHandler extends AbstractHandler {

	private static final String PROJECT_NAME = "firmware";
	private static final String SAMPLE_FIRMWARE = "sample/firmware/";

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		try {
			importFirmware();
			SimulatedBoard.start(TargetDescription.loadSample());
			return null;
		} catch (CoreException | IOException | RuntimeException ex) {
			IStatus status = new Status(IStatus.ERROR, SimulatedBoard.OWNER_ID, "Unable to debug the simulated board", ex);
			ILog.of(getClass()).log(status);
			throw new ExecutionException(status.getMessage(), ex);
		}
	}

	/** Copies the bundle's sample firmware into the workspace folder and creates its project there. */
	private void importFirmware() throws CoreException, IOException {
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IProject project = workspace.getRoot().getProject(PROJECT_NAME);
		if (!project.exists()) {
			Path folder = workspace.getRoot().getLocation().toPath().resolve(PROJECT_NAME);
			Files.createDirectories(folder);
			Bundle bundle = FrameworkUtil.getBundle(getClass());
			Enumeration<String> entries = bundle.getEntryPaths(SAMPLE_FIRMWARE);
			while (entries != null && entries.hasMoreElements()) {
				String entry = entries.nextElement();
				if (!entry.endsWith("/")) {
					try (InputStream in = bundle.getEntry(entry).openStream()) {
						Files.copy(in, folder.resolve(entry.substring(SAMPLE_FIRMWARE.length())),
								StandardCopyOption.REPLACE_EXISTING);
					}
				}
			}
			IProjectDescription description = workspace.loadProjectDescription(IPath.fromPath(folder.resolve(".project")));
			// The files lie in the project's default location, which a null location stands for.
			description.setLocation(null);
			project.create(description, null);
		}
		if (!project.isOpen()) {
			project.open(null);
		}
	}
}
