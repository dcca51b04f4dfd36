/*
 * Shows an Eclipse view whose table has one row per status item, each with an icon, a title, a
 * details text and an optional link. The items are the reporter states of the reader and checker
 * singletons, the launcher state, connection counters and preference values. Each ViewObject works
 * out its icon type, text and link again on every redraw, so a row always shows the current state
 * of the singleton behind it. ViewContentProvider decides which rows exist and observes
 * preferences, the launcher, the reporters and the connection. Their notifications are passed to
 * the UI thread with Display.asyncExec, as either a full refresh or updates of single rows.
 * createPartControl must run before setFocus; it builds the columns, the content provider, the
 * input and the actions, in that order.
 */
package com.nornevo.tracealyzer.ui.views;

import com.nornevo.tracealyzer.communication.Connection;
import com.nornevo.tracealyzer.configuration.CheckType;
import com.nornevo.tracealyzer.configuration.FreeRtosVersionChecker;
import com.nornevo.tracealyzer.configuration.NornevoTraceChecker;
import com.nornevo.tracealyzer.preferences.Preferences;
import com.nornevo.tracealyzer.readers.ErrorType;
import com.nornevo.tracealyzer.readers.ExpressionReader;
import com.nornevo.tracealyzer.readers.ICallback;
import com.nornevo.tracealyzer.readers.MemoryReader;
import com.nornevo.tracealyzer.readers.TraceFileReader;
import com.nornevo.tracealyzer.target.ContextManager;
import com.nornevo.tracealyzer.ui.Activator;
import com.nornevo.tracealyzer.ui.handlers.LaunchTracealyzerHandler;
import com.nornevo.tracealyzer.ui.handlers.SaveTraceHandler;
import com.nornevo.tracealyzer.ui.preferences.Branding;
import com.nornevo.tracealyzer.ui.util.MessageHelper;
import com.nornevo.tracealyzer.ui.util.TracealyzerLauncher;
import com.nornevo.tracealyzer.ui.util.WebHelper;
import com.nornevo.tracealyzer.util.Debug;
import com.nornevo.tracealyzer.util.Reporter;
import com.nornevo.tracealyzer.util.StringUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

/*
 * The view that shows the state of the settings, tools,
 * tracealyzer and connections to the target. Each row gets
 * a textual description of its current state.
 */
public class TracealyzerView extends ViewPart {
	/**
	 * Public identifier of this view, for code that opens or finds it through the workbench.
	 */
	public static final String VIEW_ID = "com.nornevo.tracealyzer.ui.views.TracealyzerView";

	/**
	 * Help context id; createPartControl attaches it to the table control so the help system opens
	 * this topic for the view.
	 */
	private static final String HELP_CONTEXT = "com.nornevo.tracealyzer.ui.tracealyzer";

	/**
	 * Details text shown by the prefTracealyzerPath row when the stored path is null or empty.
	 */
	private static final String NO_TRACEALYZER_PATH = "No path to Tracealyzer set up";

	private static final String NO_MONO_PATH = "No path to Mono set up";

	/**
	 * Prefix put before the stored path when a path preference is set but fails its validity
	 * check, for example "Invalid path: " followed by the path.
	 */
	private static final String INVALID_PATH = "Invalid path: ";

	// Content types
	private static final int TYPE_DEFAULT = 1;
	/**
	 * Row types used as keys into labelImages; TYPE_DEFAULT has no image there, so default rows
	 * show an empty icon cell.
	 */
	private static final int TYPE_WARNING = 2;
	private static final int TYPE_ERROR = 3;

	// Column dimensions
	private static final int ICON_WIDTH = 20;
	/**
	 * Column widths in pixels; the icon column is the narrowest and is also made non-resizable in
	 * createPartControl.
	 */
	private static final int TITLE_WIDTH = 180;
	private static final int DETAILS_WIDTH = 500;
	private static final int LINK_WIDTH = 100;

	/**
	 * Created in createPartControl and read from asyncExec runnables, so it is null until the part
	 * control exists.
	 */
	private TableViewer viewer;
	/**
	 * Status icons keyed by TYPE_WARNING and TYPE_ERROR, created in the constructor and disposed
	 * in dispose; the icon column looks its images up here.
	 */
	private final Map<Integer, Image> labelImages = new HashMap<Integer, Image>();

	/**
	 * Created with the table's shell in createPartControl; the actions and link clicks use it to
	 * show dialogs.
	 */
	private MessageHelper messageHelper;

	private Action actionLaunch;
	private Action actionSave;
	private Action actionVerifySettings;

	/**
	 * Loaded in the constructor and set on actionVerifySettings in makeActions; it stays null if
	 * the URL could not be built.
	 */
	private ImageDescriptor actionVerifySettingsImage;

	/*
	 * All entries in the view must inherit the abstract methods here and it
	 * makes it easy to add entries and to get contents to it. All subclasses
	 * override the getDescription to allow for textual dynamic view of the
	 * status. The getType method may be overridden to check the status and to
	 * set the type (the icon of the entry in the table)
	 */
	private abstract class ViewObject {

		/**
		 * The link URL and link label may be null; the link column treats null and empty the same
		 * and then hides the link.
		 */
		private final String title;
		private final String urlString;
		private final String urlTitle;
		
		/**
		 * Default row type; subclasses override this to return TYPE_WARNING or TYPE_ERROR from
		 * live state, which picks the icon.
		 */
		public int getType() {
			return TYPE_DEFAULT;
		}

		public String getTitle() {
			return title;
		}

		/**
		 * A row with only a title, so it has no link.
		 */
		public ViewObject(final String title) {
			this(title, null, null);
		}
		
		public ViewObject(final String title, final String urlString, final String urlTitle) {
			this.title = title;
			this.urlString = urlString;
			this.urlTitle = urlTitle;
		}

		public String getUrlString() {
			return urlString;
		}
		
		public String getUrlTitle() {
			return urlTitle;
		}
		
		/**
		 * Called on every redraw of the details column, so it must return the current state rather
		 * than a cached value.
		 */
		public abstract String getDescription();
	}

	/*
	 * Entry that displays the status of a Reporter - the type follows the
	 * reporter's error / warning state and the link is only shown on error
	 */
	private final class ReporterViewObject extends ViewObject {
		/**
		 * Never null; the constructor rejects null so the status methods can call it without
		 * checks.
		 */
		private final Reporter reporter;
		
		public ReporterViewObject(final String title, final Reporter reporter) {
			this(title, reporter, null/* urlString */, null/* urlTitle */);
		}
		
		/**
		 * Fails fast with IllegalArgumentException when reporter is null, after the superclass has
		 * already stored the title and link values.
		 */
		public ReporterViewObject(final String title, final Reporter reporter, final String urlString, final String urlTitle) {
			super(title, urlString, urlTitle);
			if (reporter == null) {
				throw new IllegalArgumentException("reporter is null");
			}
			this.reporter = reporter;
		}

		@Override
		public String getUrlTitle() {
			// The link label is only returned while the reporter is in error, so the link column
			// hides the link in warning and normal states.
			if (reporter.isError()) {
				return super.getUrlTitle();
			}
			return "";
		}
		
		@Override
		public String getUrlString() {
			// Mirrors getUrlTitle, so a click on a hidden link never opens a URL unless the
			// reporter is in error.
			if (reporter.isError()) {
				return super.getUrlString();
			}
			return "";
		}
		
		@Override
		public int getType() {
			// Error wins over warning: a reporter that reports both gets the error icon.
			if (reporter.isError()) {
				return TYPE_ERROR;
			} else if (reporter.isWarning()) {
				return TYPE_WARNING;
			} else {
				return TYPE_DEFAULT;
			}
		}

		@Override
		public String getDescription() {
			return reporter.getStatus();
		}
	}

	/*
	 * Observes the required classes to be able to update itself on
	 * status changes - we have to listen to:
	 * - Preferences - as settings changes update the viewer
	 * - Launcher - as changes in Mono and Tracealyzer instance
	 * - Reporter - as changes in tools and other classes 
	 * - Connection - client observer as changes in connection to target
	 */
	class ViewContentProvider implements IStructuredContentProvider,
	Observer, ActionListener {
		/**
		 * The same viewer that this provider is installed on; every update in this class is posted
		 * to it.
		 */
		private final TableViewer viewer;

		/**
		 * Display of the thread that builds this provider; it is meant to be the UI thread, and
		 * findDisplay returns null if that thread has no display.
		 */
		private final Display display;

		// Observers of Reporter classes
		private final ReporterViewObject contextStatus;
		/**
		 * Rows fed by the reporter singletons; update matches the notifying Reporter by identity
		 * against these reporters to decide which row to redraw.
		 */
		private final ReporterViewObject traceFileStatus;
		private final ReporterViewObject memoryStatus;
		private final ReporterViewObject expressionStatus;
		private final ReporterViewObject webHelperStatus;
		private final ReporterViewObject nornevoTraceStatus;

		// Observer of Tracealyzer launcher
		private final ViewObject tracealyzerInstance;

		// Observer of Connection
		private final ViewObject connectionState;
		/**
		 * Connection rows read counters straight from the Connection singleton each time they are
		 * drawn, so they only need a redraw, not a rebuild.
		 */
		private final ViewObject localPort;
		private final ViewObject remotePort;
		private final ViewObject messagesSent;
		private final ViewObject messagesReceived;
		private final ViewObject messagesEnqueued;

		// Observer of Preferences
		private final ViewObject prefTracealyzerPath;
		/**
		 * Preference rows that updatePreferences redraws one by one when no row set change is
		 * needed.
		 */
		private final ViewObject prefTracealyzerVersion;
		private final ViewObject prefEndian;
		private final ViewObject prefAllowSuspend;
		private final ViewObject prefMonoEnvironment;
		private final ViewObject prefMonoPath;

		/**
		 * Last known message support; null means not yet recorded, which makes the first
		 * updatePreferences call do a full refresh.
		 */
		private Boolean previouslySupportedMessages;
		/**
		 * Last known Mono setting; it starts false, so a first update with the Mono environment on
		 * also forces a full refresh.
		 */
		private boolean previouslyMonoEnvironment;

		/**
		 * Constructor - creating all the different observer classes
		 * 
		 * @param viewer
		 */
		public ViewContentProvider(final TableViewer viewer) {
			this.viewer = viewer;

			// Must be built on the UI thread: findDisplay gives the display bound to the current
			// thread, and all later asyncExec calls go through it.
			this.display = Display.findDisplay(Thread.currentThread());

			String rtosProblemUrl = Branding.getInstance().getRtosProblemUrl();
			if (StringUtils.isNullOrEmpty(rtosProblemUrl)) {
				rtosProblemUrl = "http://docs.example/FreeRTOS/manual/Recorder.html#Trace_Recorder_Library_Integrating_the_Recorder";
			}

			String rtosProblemLabel = Branding.getInstance().getRtosProblemLabel();
			if (StringUtils.isNullOrEmpty(rtosProblemLabel)) {
				rtosProblemLabel = "Learn more";
			}

			// Each branding value falls back to a built-in default when it is null or empty, so
			// the nornevoTraceStatus row always has a link target and label to show when in error.
			String nornevoTraceProblemUrl = Branding.getInstance().getNornevoTraceProblemUrl();
			if (StringUtils.isNullOrEmpty(nornevoTraceProblemUrl)) {
				nornevoTraceProblemUrl = "http://docs.example/FreeRTOS/manual/Recorder.html#Trace_Recorder_Library_Snapshot_Mode";
			}

			String nornevoTraceProblemLabel = Branding.getInstance().getNornevoTraceProblemLabel();
			if (StringUtils.isNullOrEmpty(nornevoTraceProblemLabel)) {
				nornevoTraceProblemLabel = "Learn more";
			}

			this.contextStatus = new ReporterViewObject("Context Manager",
					ContextManager.getInstance().getReporter());
			this.traceFileStatus = new ReporterViewObject("Trace File Reader",
					TraceFileReader.getInstance().getReporter());
			this.memoryStatus = new ReporterViewObject("Memory Reader",
					MemoryReader.getInstance().getReporter());
			this.expressionStatus = new ReporterViewObject("Expression Reader",
					ExpressionReader.getInstance().getReporter());
			this.webHelperStatus = new ReporterViewObject("Web Helper",
					WebHelper.getInstance().getReporter());
			this.nornevoTraceStatus = new ReporterViewObject("Nornevo Trace",
					NornevoTraceChecker.getInstance().getReporter(),
					nornevoTraceProblemUrl, nornevoTraceProblemLabel);

			// Shows only whether the launcher reports a running instance; updateLauncher redraws
			// it on launcher and preference changes.
			this.tracealyzerInstance = new ViewObject("Tracealyzer Instance") {
				@Override
				public String getDescription() {
					if (TracealyzerLauncher.getInstance().isRunning()) {
						return "Running";
					} else {
						return "Not Running";
					}
				}
			};

			this.connectionState = new ViewObject("Connection State") {
				@Override
				public String getDescription() {
					// Shows the connection state name through toString of the current state.
					return Connection.getInstance().getCurrentState().toString();
				}
			};

			this.localPort = new ViewObject("Local Port") {
				@Override
				public String getDescription() {
					return Integer.toString(Connection.getInstance().getLocalPort());
				}
			};

			this.remotePort = new ViewObject("Remote Port") {
				@Override
				public String getDescription() {
					return Integer.toString(Connection.getInstance().getRemotePort());
				}
			};

			this.messagesSent = new ViewObject("Messages Sent") {
				@Override
				public String getDescription() {
					Connection conn = Connection.getInstance();
					// Formats the total and the internal share, for example 12 total with 3
					// internal gives "12 (3 internal)".
					return String.format("%d (%d internal)",
							conn.getTotalSent(), conn.getInternalSent());
				}
			};

			this.messagesReceived = new ViewObject("Messages Received") {
				@Override
				public String getDescription() {
					Connection conn = Connection.getInstance();
					return String.format("%d (%d internal)",
							conn.getTotalReceived(), conn.getInternalReceived());
				}
			};

			this.messagesEnqueued = new ViewObject("Messages Enqueued") {
				@Override
				public String getDescription() {
					return Integer.toString(Connection.getInstance().getMessageCount());
				}
			};

			// Becomes an error row whenever the stored path is not valid, including when no path
			// is set, since the type check does not look at emptiness.
			this.prefTracealyzerPath = new ViewObject("Tracealyzer Path") {
				@Override
				public int getType() {
					if (!Preferences.getInstance().isTracealyzerPathValid()) {
						return TYPE_ERROR;
					} else {
						return super.getType();
					}
				}

				@Override
				public String getDescription() {
					// Empty path gives NO_TRACEALYZER_PATH, an invalid one gives INVALID_PATH
					// followed by the path, and a valid one shows the bare path.
					String path = Preferences.getInstance()
							.getTracealyzerPath();
					if (StringUtils.isNullOrEmpty(path)) {
						return NO_TRACEALYZER_PATH;
					} else if (!Preferences.getInstance()
							.isTracealyzerPathValid()) {
						return INVALID_PATH + path;
					} else {
						return path;
					}
				}
			};

			this.prefTracealyzerVersion = new ViewObject(
					"Tracealyzer Version") {
				@Override
				public String getDescription() {
					return Preferences.getInstance()
							.getTracealyzerMajorVersionText();
				}
			};

			this.prefEndian = new ViewObject("Target Endianness") {
				@Override
				public String getDescription() {
					if (Preferences.getInstance().isTargetLittleEndian()) {
						return "Little Endian";
					} else {
						return "Big Endian";
					}
				}
			};

			this.prefAllowSuspend = new ViewObject("Suspend Allowed") {
				@Override
				public int getType() {
					// Turning off auto suspend marks the row with a warning icon rather than an
					// error.
					if (!Preferences.getInstance().getAutoSuspendTarget()) {
						return TYPE_WARNING;
					} else {
						return super.getType();
					}
				}

				@Override
				public String getDescription() {
					if (Preferences.getInstance().getAutoSuspendTarget()) {
						return "Yes";
					} else {
						return "No";
					}
				}
			};

			this.prefMonoEnvironment = new ViewObject("Environment") {
				@Override
				public String getDescription() {
					if (Preferences.getInstance().isMonoEnvironment()) {
						return "Launch using Mono";
					} else {
						return "Direct Launch";
					}
				}
			};

			// The path check only counts as an error while the Mono environment is chosen; the
			// details text still reports an invalid path in either case.
			this.prefMonoPath = new ViewObject("Mono Path") {
				@Override
				public int getType() {
					if (Preferences.getInstance().isMonoEnvironment()
							&& !Preferences.getInstance().isMonoPathValid()) {
						return TYPE_ERROR;
					} else {
						return super.getType();
					}
				}

				@Override
				public String getDescription() {
					String path = Preferences.getInstance().getMonoPath();
					if (StringUtils.isNullOrEmpty(path)) {
						return NO_MONO_PATH;
					} else if (!Preferences.getInstance().isMonoPathValid()) {
						return INVALID_PATH + path;
					} else {
						return path;
					}
				}
			};

			// Add listeners to the classes

			Preferences.getInstance().addObserver(this);
			// Registration covers every source that update and actionPerformed handle; dispose
			// removes the same set, so a change to one list needs the same change in the other.
			TracealyzerLauncher.getInstance().addObserver(this);

			ContextManager.getInstance().getReporter().addObserver(this);
			TraceFileReader.getInstance().getReporter().addObserver(this);
			MemoryReader.getInstance().getReporter().addObserver(this);
			ExpressionReader.getInstance().getReporter().addObserver(this);
			WebHelper.getInstance().getReporter().addObserver(this);
			NornevoTraceChecker.getInstance().getReporter().addObserver(this);
			// This reporter is observed, but update has no branch for it, so its notifications
			// change no row.
			FreeRtosVersionChecker.getInstance().getReporter().addObserver(this);

			// The connection reports through an ActionListener rather than Observer, which
			// actionPerformed handles.
			Connection.getInstance().addListener(this);
		}

		/*
		 * Dispose method - make sure to clean up the listeners
		 */
		public void dispose() {
			// Detaches from every singleton so they stop sending updates to a viewer that may
			// already be disposed.
			Preferences.getInstance().deleteObserver(this);
			TracealyzerLauncher.getInstance().deleteObserver(this);

			ContextManager.getInstance().getReporter().deleteObserver(this);
			TraceFileReader.getInstance().getReporter().deleteObserver(this);
			MemoryReader.getInstance().getReporter().deleteObserver(this);
			ExpressionReader.getInstance().getReporter().deleteObserver(this);
			WebHelper.getInstance().getReporter().deleteObserver(this);
			NornevoTraceChecker.getInstance().getReporter().deleteObserver(this);
			FreeRtosVersionChecker.getInstance().getReporter().deleteObserver(this);

			Connection.getInstance().removeListener(this);
		}

		public void inputChanged(final Viewer viewer, final Object oldInput, final Object newInput) {
		}

		// The rows to show - some rows are only added depending on the
		// settings, to prevent unnecessary entries in the view
		public Object[] getElements(final Object inputElement) {
			// Rows are only produced for the IViewSite input that createPartControl sets; any
			// other input gives an empty table.
			if (inputElement instanceof IViewSite) {
				List<Object> elementList = new ArrayList<Object>();
				elementList.add(this.nornevoTraceStatus);
				elementList.add(this.contextStatus);
				elementList.add(this.prefAllowSuspend);
				elementList.add(this.prefTracealyzerPath);
				// Without any optional rows the table has 8 rows; the Mono environment adds 2 for
				// 10, the message rows add 7, and the debug flag adds the endianness row.
				if (Debug.showNewVersion()) {
					elementList.add(this.prefTracealyzerVersion);
				}
				if (Preferences.getInstance().isMonoEnvironment()) {
					elementList.add(this.prefMonoEnvironment);
					elementList.add(this.prefMonoPath);
				}
				elementList.add(this.traceFileStatus);
				elementList.add(this.memoryStatus);
				elementList.add(this.expressionStatus);
				elementList.add(this.webHelperStatus);
				// The connection rows depend on message support, and that is one of the flags
				// updatePreferences watches to trigger a refresh.
				if (Debug.showNewVersion() && Preferences.getInstance().doesTracealyzerSupportMessages()) {
					elementList.add(this.tracealyzerInstance);
					elementList.add(this.connectionState);
					elementList.add(this.localPort);
					elementList.add(this.remotePort);
					elementList.add(this.messagesSent);
					elementList.add(this.messagesReceived);
					elementList.add(this.messagesEnqueued);
				}
				if (Debug.isDebug()) {
					elementList.add(this.prefEndian);
				}

				// Copies the list into an Object array in insertion order, which is the
				// top-to-bottom order of the rows.
				Object[] elements = new Object[elementList.size()];
				int index = 0;
				for (final Object elm : elementList) {
					elements[index++] = elm;
				}
				return elements;
			} else {
				return new Object[] {};
			}
		}

		/**
		 * Update the preference part of the view 
		 */
		private void updatePreferences() {
			// Notifications can arrive after the view has closed; posting to a disposed display
			// would fail, so the update is dropped.
			if (this.display.isDisposed()) {
				Debug.println(this, "updatePreferences", "Not updating; display is disposed");
				return;
			}

			/**
			 * Logic to only refresh the whole view when needed
			 */
			Preferences preferences = Preferences.getInstance();
			// Seeds the stored value with the opposite of the current support, so the comparison
			// below differs and the first call always does a full refresh; for example, current
			// true stores false, then false != true triggers refresh.
			if (this.previouslySupportedMessages == null) {
				this.previouslySupportedMessages = !preferences.doesTracealyzerSupportMessages();
			}

			// Only a change in message support or in the Mono environment alters which rows exist.
			// Any other preference change only needs the preference rows redrawn.
			if ((this.previouslySupportedMessages != preferences.doesTracealyzerSupportMessages())
					|| (this.previouslyMonoEnvironment != preferences.isMonoEnvironment())) {
				// The new values are stored before the refresh is posted, so repeated
				// notifications with unchanged settings take the cheaper per-row path.
				this.previouslySupportedMessages = preferences.doesTracealyzerSupportMessages();
				this.previouslyMonoEnvironment = preferences.isMonoEnvironment();
				// A full refresh re-runs getElements, which adds or drops the connection and Mono
				// rows gated on these settings. A plain update only redraws rows that are already
				// in the table.
				this.display.asyncExec(new Runnable() {
					public void run() {
						// This way all relevant rows will be added / removed
						viewer.refresh();
					}
				});
			} else {
				// Update the different preference tracking attributes
				this.display.asyncExec(new Runnable() {
					public void run() {
						// Rows not in the table, such as the endianness row when debug is off, are
						// expected to be skipped by the viewer.
						viewer.update(prefTracealyzerPath, null);
						viewer.update(prefTracealyzerVersion, null);
						viewer.update(prefEndian, null);
						viewer.update(prefAllowSuspend, null);
						viewer.update(prefMonoEnvironment, null);
						viewer.update(prefMonoPath, null);
					}
				});
			}
		}

		/**
		 * Update the Tracealyzer view part of the view
		 */
		private void updateLauncher() {
			// Same disposal guard as updatePreferences; the launcher row is redrawn on the UI
			// thread because launcher notifications may come from another thread.
			if (this.display.isDisposed()) {
				return;
			}

			this.display.asyncExec(new Runnable() {
				public void run() {
					viewer.update(tracealyzerInstance, null);
				}
			});
		}

		/**
		 * Update the connection part of the view
		 */
		private void updateConnection() {
			if (this.display.isDisposed()) {
				return;
			}

			// All six connection rows are redrawn together because one connection event may change
			// the state, the ports and the counters at once.
			this.display.asyncExec(new Runnable() {
				public void run() {
					viewer.update(connectionState, null);
					viewer.update(localPort, null);
					viewer.update(remotePort, null);
					viewer.update(messagesSent, null);
					viewer.update(messagesReceived, null);
					viewer.update(messagesEnqueued, null);
				}
			});
		}

		/**
		 * Update the reporter part of the view - note that object is reused
		 */
		private void updateReporterViewObject(final ReporterViewObject viewObject) {
			// This guard also checks for a null display, which happens if the provider was built
			// on a thread without a display.
			if ((viewObject == null) || 
			    (this.display == null) || 
			    this.display.isDisposed()) {
				return;
			}

			this.display.asyncExec(new Runnable() {
				public void run() {
					viewer.update(viewObject, null);
				}
			});
		}

		/**
		 * Status for different objects - different calls depending on which
		 * object is actually changing it's state and what to do in the view
		 */
		public void update(final Observable o, final Object arg) {
			// A preference change redraws the preference and launcher rows and also starts a
			// normal version check, whose result comes back later as a Reporter notification; its
			// callbacks do nothing.
			if (o instanceof Preferences) {
				updatePreferences();
				updateLauncher();
				FreeRtosVersionChecker.getInstance().updateAsync(CheckType.NORMAL, new ICallback<Boolean>() {
					@Override
					public void onSuccess(Boolean value) {
					}
					@Override
					public void onError(ErrorType type, String error) {
					}
				});
			} else if (o instanceof TracealyzerLauncher) {
				updateLauncher();
			} else if (o instanceof Reporter) {
				// Matches by identity against each singleton's reporter in turn; only the first
				// match is redrawn, and a reporter matching none is ignored.
				Reporter reporter = (Reporter) o;
				if (reporter == ContextManager.getInstance().getReporter()) {
					this.updateReporterViewObject(this.contextStatus);
				} else
					if (reporter == TraceFileReader.getInstance().getReporter()) {
						this.updateReporterViewObject(this.traceFileStatus);
					} else
						if (reporter == MemoryReader.getInstance().getReporter()) {
							this.updateReporterViewObject(this.memoryStatus);
						} else
							if (reporter == ExpressionReader.getInstance().getReporter()) {
								this.updateReporterViewObject(this.expressionStatus);
							} else
								if (reporter == WebHelper.getInstance().getReporter()) {
									this.updateReporterViewObject(this.webHelperStatus);
								} else
									if (reporter == NornevoTraceChecker.getInstance().getReporter()) {
										this.updateReporterViewObject(this.nornevoTraceStatus);
									}
			}
		}

		/**
		 * Connection only has a view listener on change
		 */
		public void actionPerformed(final ActionEvent ae) {
			// A null event or null source is logged and ignored; only events whose source is a
			// Connection redraw the connection rows.
			if (ae == null) {
				Debug.println(this, "actionPerformed", "Null event received");
				return;
			}

			if (ae.getSource() == null) {
				Debug.println(this, "actionPerformed", "Null source received");
				return;
			}

			if (ae.getSource() instanceof Connection) {
				updateConnection();
			}
		}

	}

	/**
	 * ViewLabelProvider - this provides the icons next to the different kind of
	 * states - WARNING or ERROR
	 */
	class ViewLabelProvider extends ColumnLabelProvider implements ITableLabelProvider {

		/**
		 * Icons keyed by row type, owned by this provider and disposed in its dispose.
		 */
		private final Map<Integer, Image> images = new HashMap<Integer, Image>();

		/**
		 * Throws MalformedURLException if either icon URL cannot be parsed, so a caller must
		 * handle it.
		 */
		public ViewLabelProvider() throws MalformedURLException {
			Image image = ImageDescriptor.createFromURL(
					new URL("platform:/plugin/org.eclipse.ui/icons/full/obj16/warn_tsk.png")).createImage();
			this.images.put(TYPE_WARNING, image);

			image = ImageDescriptor.createFromURL(
					new URL("platform:/plugin/org.eclipse.ui/icons/full/obj16/error_tsk.png")).createImage();
			this.images.put(TYPE_ERROR, image);
		}

		/**
		 * Dispose to get rid of used resources
		 */
		@Override
		public void dispose() {
			super.dispose();
			// Each image is an OS resource that must be disposed by its creator; clearing the map
			// afterwards keeps disposed images from being handed out.
			for (final Map.Entry<Integer, Image> entry : this.images.entrySet()) {
				final Image img = entry.getValue();
				if (img != null) {
					img.dispose();
				}
			}
			this.images.clear();
		}

		public String getColumnText(final Object element, final int columnIndex) {
			// Every column gets the same text, taken from the inherited getText.
			return getText(element);
		}

		public Image getColumnImage(final Object element, final int columnIndex) {
			// Icons are only drawn in column 0 and only for the warning and error types; every
			// other case returns null for no image.
			if ((element instanceof ViewObject) && (columnIndex == 0)) {
				final int type = ((ViewObject) element).getType();
				if (this.images.containsKey(type)) {
					return this.images.get(type);
				}
			} 

			return null;
		}
	}

	/*
	 * Constructor - starts the checks and loads the used images
	 */
	public TracealyzerView() {
		// Starts the version and setup checks as soon as the view is created, before any control
		// exists; their empty callbacks mean results are only seen through the reporters the
		// content provider observes.
		FreeRtosVersionChecker.getInstance().updateAsync(CheckType.NORMAL, new ICallback<Boolean>() {
			@Override
			public void onSuccess(Boolean value) {
			}
			@Override
			public void onError(ErrorType type, String error) {
			}
		});
		NornevoTraceChecker.getInstance().updateAsync(CheckType.NORMAL, new ICallback<Boolean>() {
			@Override
			public void onSuccess(Boolean value) {
			}
			@Override
			public void onError(ErrorType type, String error) {
			}
		});

		// If any URL cannot be built, the catch logs it and the view still opens, with no status
		// icons and no image for the verify action.
		try {
			actionVerifySettingsImage = ImageDescriptor.createFromURL(
					new URL("platform:/plugin/org.eclipse.platform.doc.user/images/refresh_nav.png"));
			Image image = ImageDescriptor.createFromURL(
					new URL("platform:/plugin/org.eclipse.ui/icons/full/obj16/warn_tsk.png")).createImage();
			labelImages.put(TYPE_WARNING, image);
			image = ImageDescriptor.createFromURL(
					new URL("platform:/plugin/org.eclipse.ui/icons/full/obj16/error_tsk.png")).createImage();
			labelImages.put(TYPE_ERROR, image);
		} catch (final MalformedURLException e) {
			Debug.println(this, "ctor", e);
		}
	}

	/**
	 * Dispose to get rid of used resources
	 */
	@Override
	public void dispose() {
		// The images were created by this view, so it must dispose them; clearing the map keeps
		// the icon column from using disposed images.
		super.dispose();
		for (final Map.Entry<Integer, Image> entry : this.labelImages.entrySet()) {
			final Image img = entry.getValue();
			if (img != null) {
				img.dispose();
			}
		}
		this.labelImages.clear();
	}

	/**
	 * This is a callback that will allow us to create the viewer and initialize
	 * it.
	 */
	public void createPartControl(final Composite parent) {
		// SWT.FULL_SELECTION selects whole rows, and the scroll flags let the fixed-width columns
		// scroll when the view is narrow.
		this.viewer = new TableViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.BORDER);
		// Bound to the table's shell so dialogs from the actions and links are parented to the
		// workbench window holding this view.
		this.messageHelper = new MessageHelper(this.viewer.getControl().getShell());
		this.viewer.getControl().getShell().setBackgroundMode(SWT.INHERIT_FORCE);
		// Provide status images

		final TableViewerColumn colStatus = new TableViewerColumn(this.viewer, SWT.NONE);
		// Fixed width with resizing disabled, since this column only holds the status icon.
		colStatus.getColumn().setWidth(ICON_WIDTH);
		colStatus.getColumn().setResizable(false);
		colStatus.getColumn().setText("");
		// The icon is chosen from labelImages by the row's live getType, so a changed status shows
		// a new icon after a row update.
		colStatus.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(final Object element) {
				return null; // No text for first column
			}

			@Override
			public Image getImage(final Object element) {
				if (element instanceof ViewObject) {
					final int type = ((ViewObject) element).getType();
					if (TracealyzerView.this.labelImages.containsKey(type)) {
						return TracealyzerView.this.labelImages.get(type);
					}
				}

				return null; // No image for other types
			}
		});

		// Provide status names

		final TableViewerColumn colName = new TableViewerColumn(this.viewer, SWT.NONE);
		colName.getColumn().setWidth(TITLE_WIDTH);
		colName.getColumn().setText("Description");
		// Shows the fixed row title, with toString as a fallback for any element that is not a
		// ViewObject.
		colName.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(final Object element) {
				if (element instanceof ViewObject) {
					return ((ViewObject) element).getTitle();
				} else {
					return (element == null) ? "" : element.toString();
				}
			}
		});
		
		// provide status details

		final TableViewerColumn colValue = new TableViewerColumn(this.viewer, SWT.NONE);
		colValue.getColumn().setWidth(DETAILS_WIDTH);
		colValue.getColumn().setText("Details");
		// Details come from getDescription, so a row update reads the current state each time this
		// cell is drawn.
		colValue.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(final Object element) {
				if (element instanceof ViewObject) {
					return ((ViewObject) element).getDescription();
				} else {
					return (element == null) ? "" : element.toString();
				}
			}
		});

		// Provide links to further information, one Link widget per row

		final TableViewerColumn colLink = new TableViewerColumn(this.viewer, SWT.NONE);
		colLink.getColumn().setWidth(LINK_WIDTH);
		colLink.getColumn().setText("");
		// The link column places a real Link widget over each cell with a TableEditor, because a
		// label provider can only draw text and images.
		colLink.setLabelProvider(new ColumnLabelProvider() {
			// One Link widget and one editor are kept per row object, keyed by that object. They
			// are reused on later updates rather than created again.
			private final Map<ViewObject, Link> links = new HashMap<ViewObject, Link>();
			private final Map<ViewObject, TableEditor> editors = new HashMap<ViewObject, TableEditor>();
			
			@Override
			public void dispose() {
				// Links are child widgets of the table, so they are disposed here together with
				// the label provider.
				super.dispose();
				for (final Map.Entry<ViewObject, Link> entry : this.links.entrySet()) {
					final Link link = entry.getValue();
					if (link != null) {
						link.dispose();
					}
				}
				this.links.clear();
			}
			
			@Override
			public void update(final ViewerCell cell) {
				// Only ViewObject rows get a link; other elements leave the cell empty.
				if ((cell.getElement() == null) || !(cell.getElement() instanceof ViewObject)) {
					return;
				}
				
				final TableItem item = (TableItem) cell.getItem();
				final ViewObject obj = (ViewObject) cell.getElement();
				
				Link link = null;
				if (this.links.containsKey(obj)) {
					link = this.links.get(obj);
				} else {
					// The first update of a row creates its Link on the table itself;
					// INHERIT_DEFAULT lets the link take the table's background.
					Composite comp = (Composite) cell.getViewerRow().getControl();
					comp.setBackgroundMode(SWT.INHERIT_DEFAULT);
					link = new Link(comp, SWT.NONE);
					link.addSelectionListener(new SelectionListener() {
						@Override
						public void widgetSelected(final SelectionEvent e) {
							// The URL is read when the link is clicked, not when it is created, so
							// a ReporterViewObject that left the error state opens nothing because
							// getUrlString returns an empty string.
							String url = obj.getUrlString();
							if (!StringUtils.isNullOrEmpty(url)) {
								WebHelper webHelper = WebHelper.getInstance();
								webHelper.openUrl(TracealyzerView.this.messageHelper, url);
							}
							
						}
						@Override
						public void widgetDefaultSelected(final SelectionEvent e) {
							// Treats default selection, such as pressing Enter on the link, the
							// same as a click.
							widgetSelected(e);
						}
					});
					this.links.put(obj, link);
					this.editors.put(obj, new TableEditor(item.getParent()));
				}
				
				String urlTitle = obj.getUrlTitle();
				// A non-empty label is wrapped in anchor tags so SWT shows it as a link; an empty
				// label hides the widget, which is how ReporterViewObject hides the link when not
				// in error.
				if (!StringUtils.isNullOrEmpty(urlTitle)) {
					link.setText("<A>" + urlTitle + "</A>");
					link.setVisible(true);
				} else {
					link.setText("");
					link.setVisible(false);
				}
				
				// The editor made with the link is reused; setEditor and layout put the link over
				// this cell again, which keeps it in place after row updates.
				final TableEditor editor = this.editors.get(obj);
				editor.grabHorizontal = true;
				editor.grabVertical = true;
				editor.horizontalAlignment = SWT.LEFT;
				editor.setEditor(link, item, cell.getColumnIndex());
				editor.layout();
			}
		});
		

		final Table table = this.viewer.getTable();

		table.setHeaderVisible(true);
		table.setLinesVisible(true);

		// Must come after the columns exist and run on the UI thread, because the provider
		// captures the current thread's display.
		this.viewer.setContentProvider(new ViewContentProvider(this.viewer));

		// The view site is the input getElements expects; setting it makes the viewer build the
		// rows.
		this.viewer.setInput(getViewSite());

		// Set the context id for help

		PlatformUI.getWorkbench().getHelpSystem().setHelp(this.viewer.getControl(), HELP_CONTEXT);

		// Set the viewSite
		getSite().setSelectionProvider(this.viewer);

		// makeActions must run first, because contributeToActionBars adds the action fields it
		// creates.
		makeActions();
		contributeToActionBars();
	}

	/**
	 * We are adding three different actions that will be accessed from the
	 * toolbar and the menu. One saves the trace, the other launches
	 * Tracealyzer, the third verifies the settings (FreeRTOS, Nornevo Trace
	 * and the Tracealyzer path).
	 */
	private void makeActions() {

		// Save runs its handler with this view's message helper, which is only set once
		// createPartControl has run.
		this.actionSave = new Action() {
			@Override
			public void run() {
				SaveTraceHandler.execute(messageHelper);
			}
		};
		this.actionSave.setText("Save Trace");
		this.actionSave.setToolTipText("Save Trace and launch Tracealyzer");
		this.actionSave.setImageDescriptor(PlatformUI.getWorkbench().getSharedImages()
				.getImageDescriptor(ISharedImages.IMG_ETOOL_SAVE_EDIT));

		this.actionLaunch = new Action() {
			@Override
			public void run() {
				// After the launch handler returns, the launcher reporter's current error or
				// warning is shown in a dialog.
				TracealyzerLauncher launcher = TracealyzerLauncher.getInstance();
				LaunchTracealyzerHandler.execute(messageHelper);
				launcher.getReporter().showErrorWarningMessage(messageHelper);
			}
		};
		this.actionLaunch.setText("Launch Tracealyzer");
		this.actionLaunch.setToolTipText("Launch Tracealyzer");
		this.actionLaunch.setImageDescriptor(Activator.getImageDescriptor("icons/p_16.png"));

		this.actionVerifySettings = new Action() {
			@Override
			public void run() {
				// FORCE makes both checks run again on request; each callback shows its reporter's
				// result whether the check succeeds or fails.
				FreeRtosVersionChecker.getInstance().updateAsync(CheckType.FORCE, new ICallback<Boolean>() {
					@Override
					public void onSuccess(Boolean value) {
						FreeRtosVersionChecker.getInstance().getReporter().
								showErrorWarningMessage(messageHelper);
					}
					@Override
					public void onError(ErrorType type, String error) {
						FreeRtosVersionChecker.getInstance().getReporter().
								showErrorWarningMessage(messageHelper);
					}
				});
				NornevoTraceChecker.getInstance().updateAsync(CheckType.FORCE, new ICallback<Boolean>() {
					@Override
					public void onSuccess(Boolean value) {
						NornevoTraceChecker.getInstance().getReporter().
								showErrorWarningMessage(messageHelper);
					}
					@Override
					public void onError(ErrorType type, String error) {
						NornevoTraceChecker.getInstance().getReporter().
								showErrorWarningMessage(messageHelper);
					}
				});
				// The path check runs at once on the UI thread, so its error dialog can appear
				// before either asynchronous check reports back.
				if (!Preferences.getInstance().checkTracealyzerPath()) {
					messageHelper.messageError(
							"Tracealyzer Error", "Unable to find Tracealyzer application");
				}
			}
		};
		this.actionVerifySettings.setText("Verify Settings");
		this.actionVerifySettings
				.setToolTipText("Verify the version of FreeRTOS and if Nornevo Trace is setup correctly");
		this.actionVerifySettings.setImageDescriptor(actionVerifySettingsImage);
	}

	/**
	 * Handle the actions - the order of the actions depends on the order in the
	 * last statements
	 */
	private void contributeToActionBars() {
		// The same three actions go to both the menu and the toolbar, in save, launch, verify
		// order, which is their display order.
		final IActionBars bars = getViewSite().getActionBars();
		bars.getMenuManager().add(this.actionSave);
		bars.getMenuManager().add(this.actionLaunch);
		bars.getMenuManager().add(this.actionVerifySettings);
		bars.getToolBarManager().add(this.actionSave);
		bars.getToolBarManager().add(this.actionLaunch);
		bars.getToolBarManager().add(this.actionVerifySettings);
	}

	/**
	 * Focus the control
	 */
	public void setFocus() {
		// Requires createPartControl to have run first, since the viewer is only created there.
		this.viewer.getControl().setFocus();
	}
}
