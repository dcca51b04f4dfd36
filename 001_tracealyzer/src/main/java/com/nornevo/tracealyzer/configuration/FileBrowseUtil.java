/*
 * Static helpers that list the workspace's projects and walk a container tree depth-first to
 * collect the readable files whose names contain a given text.
 */
package com.nornevo.tracealyzer.configuration;

import com.nornevo.tracealyzer.util.Debug;

import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;

final class FileBrowseUtil
{
	private FileBrowseUtil()
	{
		// Static methods only
	}

	public static IProject[] getCurrentProjects()
	{
		try
		{
			IWorkspace ws = ResourcesPlugin.getWorkspace();
			IWorkspaceRoot root = ws.getRoot();

			return root.getProjects();
		}
		catch (Exception ex)
		{
			Debug.println(FileBrowseUtil.class, "getCurrentProjects", ex);
		}

		// Any failure reaching the workspace is logged and yields an empty array, so callers
		// simply loop zero times.
		return new IProject[0];
	}

	/**
	 * Appends matches to files and returns how many this call added, including those found in
	 * nested folders through the recursive sum.
	 */
	public static int enumerateFiles(IContainer container, String filename, List<IFile> files) throws CoreException
	{
		int count = 0;

		for (IResource member : container.members())
		{
			if (member instanceof IContainer)
			{
				count += FileBrowseUtil.enumerateFiles((IContainer) member, filename, files);
			}
			else if (member instanceof IFile)
			{
				IFile file = (IFile) member;

				if ((file.exists()) && (file.isAccessible()))
				{
					// Only the file name is lower-cased, so filename must be given in lower case;
					// "MyTasks.c" becomes "mytasks.c" and matches "tasks.c".
					if (file.getName().toLowerCase().contains(filename))
					{
						files.add(file);

						count++;
					}
				}
			}
		}

		return count;
	}
}
