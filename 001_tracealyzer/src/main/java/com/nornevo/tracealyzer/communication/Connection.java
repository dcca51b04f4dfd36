/*
 * Runs a loopback TCP server on one background thread that serves one client at a time and
 * exchanges framed messages with it. The run loop drives a state machine through STOPPED, WAITING,
 * CONNECTED, DISCONNECTING, DISCONNECTED and TIMEOUT. It binds the first free port in a fixed
 * range and accepts a client. While connected, each pass reads and unmarshals incoming bytes,
 * queues a ping when due, writes queued messages and expires unanswered requests. Ping, test,
 * information, memory, expression and trace-file requests are answered automatically; other
 * messages wait for callers of tryGetMessage, and Preferences changes start or stop the thread.
 */
package com.nornevo.tracealyzer.communication;

import com.nornevo.tracealyzer.core.Activator;
import com.nornevo.tracealyzer.preferences.Preferences;
import com.nornevo.tracealyzer.readers.ErrorType;
import com.nornevo.tracealyzer.readers.ExpressionReader;
import com.nornevo.tracealyzer.readers.ICallback;
import com.nornevo.tracealyzer.readers.MemoryReader;
import com.nornevo.tracealyzer.readers.TraceFileReader;
import com.nornevo.tracealyzer.util.ActionProvider;
import com.nornevo.tracealyzer.util.Debug;
import com.nornevo.tracealyzer.util.IMessageHelper;
import com.nornevo.tracealyzer.util.Ref;
import com.nornevo.tracealyzer.util.StringUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InterruptedIOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Observer;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.xml.parsers.ParserConfigurationException;

import org.osgi.framework.Version;

/**
 * Class that handles sockets.
 * 
 * Implemented as singleton.
 */
public final class Connection extends ActionProvider implements Runnable, Observer {
	
	/** System properties to be sent in the InformationResponseMessage. */
	private final String[] INFO_PROPERTIES = new String[] { "eclipse.launcher.name", "eclipse.product", "eclipse.buildId" };

	/** The timeout for when to stop waiting for a client. */
	private static final int SOCKET_ACCEPT_TIMEOUT_MS = 1000;
	
	/** The timeout for when to stop waiting for the client to send bytes. */
	private static final int SOCKET_READ_TIMEOUT_MS = 10000;

	/** The timeout for when to stop waiting for the client to read bytes. */
	private static final int SOCKET_WRITE_TIMEOUT_MS = 60000;
	
	/** Sleep time. */
	private static final long SLEEP_TIME_CONNECTED_MS = 10;
	
	/** Sleep time. */
	private static final long SLEEP_TIME_STOPPED_MS = 500;
	
	/** Sleep time. */
	private static final long SLEEP_TIME_OTHER_MS = 50;
	
	/** Time without incoming messages after which the connection is considered timed out. */
	private static final long CONNECTION_MESSAGE_TIMEOUT_MS = 30000;
	
	/** Interval at which the Ping is sent */
	private static final long PING_INTERVAL_MS = 10000;
	
	
	/**
	 * Timeout for outgoing request messages. A valid response must be received
	 * within this timeout, or the client is considered non-responsive.
	 */
	private static final long REQUEST_MESSAGE_TIMEOUT_MS = 30000;
	
	/** Event id of an action fired when 'currentState' changes. */
	public static final int ACTION_FIRST     = 100;
	
	/**
	 * Shares the value 100 with ACTION_FIRST; setCurrentState fires this id only when the state
	 * really changes.
	 */
	public static final int ACTION_STATE     = 100;
	
	/** Event id of an action fired when 'totalReceived' or 'totalSent' changes. */
	public static final int ACTION_RUNTIME   = 101;
	
	/** Event id of an action fired when 'retryConnect' or the port and connection settings change. */
	public static final int ACTION_SETTINGS  = 102;
	
	/** Event id of an action fired when the incoming messages change. */
	public static final int ACTION_MESSAGE   = 103;
	
	/**
	 * Together with ACTION_FIRST bounds the ids this class fires, so 100 through 103 cover the
	 * four actions above.
	 */
	public static final int ACTION_LAST      = 103;

	
	/** Singleton instance, simple lazy initialization is fine. */
	private static Connection instance = null;

	

	
	/**
	 * The flag and port setters below do not notify listeners; openServer, closeServer and
	 * acceptClient fire ACTION_SETTINGS after changing them.
	 */
	private boolean isConnected;
	private boolean isOpen;
	private int localPort;
	private int remotePort;
	/**
	 * Passed to the memory, expression and trace-file readers when answering requests; it stays
	 * null until setMessageHandler is called.
	 */
	private IMessageHelper handler;

	
	/**
	 * Guards serverSocket and socket while they are opened, accepted or replaced; every call to
	 * disconnectClient is made with this lock held.
	 */
	private final Object socketLock = new Object();
	private ServerSocket serverSocket;
	private Socket socket;

	
	/**
	 * Held while setting the socket timeout together with each read or write, so the timeout and
	 * the operation are paired.
	 */
	private final Object streamLock = new Object();
	private DataInputStream inputStream;
	private DataOutputStream outputStream;

	
	/**
	 * Guards thread during start and stop; the run loop also reads threadStopRequest under this
	 * lock.
	 */
	private final Object threadLock = new Object();
	private Thread thread;
	private volatile boolean threadStopRequest;

	/**
	 * buffer receives each socket read (1024 bytes from newBuffer) and may be replaced by a larger
	 * merged array; oldBuffer carries the bytes of an incomplete message from one
	 * checkIncomingMessages call to the next.
	 */
	private byte[] buffer;
	private byte[] oldBuffer;

	
	/**
	 * Holds messages for other code to take with tryGetMessage, plus requests handed back by
	 * checkMessageTimeouts after they expired.
	 */
	private final Object incomingMessagesLock = new Object();
	private final List<MessageBase> incomingMessages = new LinkedList<MessageBase>();

	/**
	 * Lock-free queue filled by enqueueMessage, checkPing and the reply handlers, drained by
	 * checkOutgoingMessages on the connection thread and emptied by clearQueues.
	 */
	private final ConcurrentLinkedQueue<MessageBase> outgoingMessages = new ConcurrentLinkedQueue<MessageBase>();


	/** Map of request messages awaiting client response messages. */
	private final Object requestsLock = new Object();
	/**
	 * Keyed by request id; only requests with an id above zero are tracked. An entry leaves the
	 * map when a response with that id arrives, when it expires, or when the queues are cleared.
	 */
	private final Map<Long, RequestContainer> requests = new HashMap<Long, RequestContainer>();

	
	
	/**
	 * Deadline for the next incoming message; each received batch and each newly accepted client
	 * push it 30 seconds ahead, and checkConnection reports a timeout once it passes. nextPingSend
	 * is when checkPing next queues a ping.
	 */
	private long messageTimeout;
	private long nextPingSend;
	
	/**
	 * Changed only through setCurrentState, which the run loop calls; the getter and the loop read
	 * it without a lock.
	 */
	private ConnectionState currentState = ConnectionState.STOPPED;
	
	
	/** Set to true when the server should retry connecting with previous settings. */
	private volatile boolean retryConnect = true;
	
	/** The total number of messages received. */
	private volatile long totalReceived = 0;
	
	/**
	 * Counts received pings and test requests, which are also included in totalReceived, so the
	 * difference is the number of other messages.
	 */
	private volatile long internalReceived = 0;

	/** The total number of messages sent. */
	private volatile long totalSent = 0;

	/**
	 * Counts sent PingMessage and TestRequestMessage instances, a subset of totalSent.
	 */
	private volatile long internalSent = 0;
	
	
	public ConnectionState getCurrentState() {
		return currentState;
	}
	
	/**
	 * Fires ACTION_STATE only on a real change, so setting the same state again stays silent.
	 */
	private void setCurrentState(ConnectionState value) {
		if (currentState != value) {
			currentState = value;
			notifyListeners(ACTION_STATE, "currentState");
		}
	}

	public IMessageHelper getMessageHandler() {
		return handler;
	}
	
	public void setMessageHandler(IMessageHelper handler) {
		this.handler = handler;
	}
	
	public boolean isConnected() {
		return isConnected;
	}

	private void setConnected(boolean value) {
		if (isConnected != value) {
			isConnected = value;
		}
	}

	public boolean isOpen() {
		return isOpen;
	}

	private void setOpen(boolean value) {
		if (isOpen != value) {
			isOpen = value;
		}
	}

	public int getLocalPort() {
		return localPort;
	}

	private void setLocalPort(int value) {
		if (localPort != value) {
			localPort = value;
		}
	}

	public int getRemotePort() {
		return remotePort;
	}

	private void setRemotePort(int value) {
		if (remotePort != value) {
			remotePort = value;
		}
	}

	public boolean shouldRetryConnect() {
		return retryConnect;
	}
	
	/**
	 * Notifies only when the value changes; the run loop reads this flag in DISCONNECTED to decide
	 * whether to return to WAITING.
	 */
	public void setRetryConnect(boolean value) {
		if (retryConnect != value) {
			retryConnect = value;
			notifyListeners(ACTION_SETTINGS, "retryConnect");
		}
	}

	/**
	 * Includes expired requests moved in by checkMessageTimeouts, not just received messages.
	 */
	public int getMessageCount() {
		synchronized (incomingMessagesLock) {
			return incomingMessages.size();
		}
	}
	
	public long getTotalReceived() {
		return totalReceived;
	}
	
	public long getInternalReceived() {
		return internalReceived;
	}

	/**
	 * Every received message raises the total and pings and test requests also raise the internal
	 * count; listeners are notified once per message.
	 */
	private void increaseTotalReceived(boolean isInternal) {
		++totalReceived;
		if (isInternal) {
			++internalReceived;
		}
		notifyListeners(ACTION_RUNTIME, "totalReceived");
	}

	public long getTotalSent() {
		return totalSent;
	}
	
	public long getInternalSent() {
		return internalSent;
	}
	
	private void increaseTotalSent(boolean isInternal) {
		++totalSent;
		if (isInternal) {
			++internalSent;
		}
		notifyListeners(ACTION_RUNTIME, "totalSent");
	}

	
	/**
	 * Constructor.
	 */
	private Connection() {
		// Starts with a full timeout window and an immediate ping deadline; acceptClient resets
		// both for each new client.
		messageTimeout = System.currentTimeMillis() + CONNECTION_MESSAGE_TIMEOUT_MS;
		nextPingSend = System.currentTimeMillis();
		
		newBuffer();
		// Registering as an observer makes update start or stop the thread whenever Preferences
		// notify.
		Preferences.getInstance().addObserver(this);
	}
	
	/** Lazy initialization. */
	public static synchronized Connection getInstance() {
		// Synchronized on the class, so concurrent first calls create only one instance.
		if (instance == null) {
			instance = new Connection();
		}
		
		return instance;
	}
	
	
	
	/**
	 * Replaces rather than clears the array, because the previous one may still be referenced as
	 * oldBytes holding unconsumed bytes.
	 */
	private void newBuffer() {
		buffer = new byte[1024];
	}
	
	
	/**
	 * Removes and returns the oldest queued message that is an instance of cls (subclasses match
	 * too), or null if none matches. The remove inside the for-each is followed at once by return,
	 * so iteration never continues over the changed list.
	 */
	public MessageBase tryGetMessage(Class<? extends MessageBase> cls) {
		if (cls == null) {
			throw new IllegalArgumentException("cls");
		}
		
		synchronized (incomingMessagesLock) {
			for (MessageBase msg : incomingMessages) {
				if (cls.isInstance(msg)) {
					incomingMessages.remove(msg);
					return cls.cast(msg);
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Queues a message for the connection thread to write; a request with an id above zero is also
	 * registered so a matching response or a 30-second expiry can be resolved later, and a second
	 * pending request with the same id throws.
	 */
	public void enqueueMessage(MessageBase message) {
		if (message == null) {
			throw new IllegalArgumentException("message");
		}
		
		Debug.println(this, "enqueueMessage", message.getClass().getSimpleName());
		outgoingMessages.add(message);
		
		if (message instanceof RequestMessageBase) {
			RequestMessageBase request = (RequestMessageBase)message;
			if (request.getRequestId() > 0) {
				synchronized (requestsLock) {
					if (requests.containsKey(request.getRequestId())) {
						throw new IllegalArgumentException();
					}
					
					requests.put(request.getRequestId(), new RequestContainer(request));
				}
			}
		}
	}
	
	
	/** Starts the thread. */
	public void start() {
		// Does nothing unless the preferences enable messaging; a thread is created only when none
		// exists or the previous one has ended, so repeated calls have no further effect.
		if (Preferences.getInstance().doesTracealyzerSupportMessages()) {
			synchronized (threadLock) {
				if ((thread == null) || !thread.isAlive()) {
					threadStopRequest = false;
					thread = new Thread(this, "ConnectionThread");
					thread.start();
				}
			}
		}
	}
	
	/** Stops the thread and waits for it to end, so a start that follows cannot revive it. */
	public void stop() {
		Thread stopping;
		synchronized (threadLock) {
			threadStopRequest = true;
			stopping = thread;
			thread = null;
		}
		// The join is skipped when stop runs on the connection thread itself, which would
		// otherwise wait on itself forever; an interrupt ends the wait early.
		if ((stopping != null) && (stopping != Thread.currentThread())) {
			try {
				stopping.join();
			} catch (InterruptedException e) {
			}
		}
	}
	
	@Override
	public void run() {
		Debug.println(this, "run", "Called");

		try {
			// Each pass performs one state step; exceptions are logged and the loop goes on, so
			// only the stop check below ends it.
			while (true) {
				try {
					boolean shallStop = false;

					synchronized (threadLock) {
						if (threadStopRequest) {
							shallStop = true;
						}
					}

					// Snapshot taken before the switch and compared afterwards to decide whether
					// this pass sleeps.
					ConnectionState current = this.currentState;
					
					// Check for forced disconnect and stop
					if (shallStop && ((current == ConnectionState.DISCONNECTED) || (current == ConnectionState.STOPPED))) {
						// A stop request while CONNECTED first walks the machine through
						// DISCONNECTING to DISCONNECTED, and only then is this break reached.
						break;
					}

					switch (current) {
					
					case STOPPED:
						// When no port can be bound the state stays STOPPED, so the next pass
						// retries after the 50 ms sleep.
						if (!shallStop && openServer()) {
							setCurrentState(ConnectionState.WAITING);
						}
						break;
						
					case WAITING:
						if (shallStop) {
							setCurrentState(ConnectionState.DISCONNECTING);
						}
						// acceptClient blocks for up to one second per pass waiting for a client.
						if (acceptClient()) {
							setCurrentState(ConnectionState.CONNECTED);
						}
						break;
					
					case CONNECTED:
						if (shallStop) {
							setCurrentState(ConnectionState.DISCONNECTING);
							break;
						}
						// null means the message deadline passed, false means the socket is
						// missing, closed or shut down, and true means the connection looks
						// usable.
						Boolean res = this.checkConnection();
						if (res == null) {
							setCurrentState(ConnectionState.TIMEOUT);
						} else if (res) {
							// A read failure ends the connection; otherwise checkPing runs before
							// the write step, so a due ping is sent in the same pass, and old
							// requests are expired last.
							if (checkIncomingMessages()) {
								checkPing();
								checkOutgoingMessages();
								checkMessageTimeouts();
							} else {
								setCurrentState(ConnectionState.DISCONNECTING);
							}
						} else if (!res) {
							setCurrentState(ConnectionState.DISCONNECTING);
						}
						break;
						
					case DISCONNECTING:
						// disconnectClient is called with socketLock held, as at its other call
						// sites.
						synchronized (this.socketLock) {
							disconnectClient();
						}
						setCurrentState(ConnectionState.DISCONNECTED);
						break;
					
					case DISCONNECTED:
						// With retry enabled the server socket stays open and the loop goes
						// straight back to accepting; with it disabled the thread idles here at
						// 500 ms per pass until retry is set or a stop arrives.
						if (!shallStop && shouldRetryConnect()) {
							setCurrentState(ConnectionState.WAITING);
						}
						break;
						
					case TIMEOUT:
						// A timeout is handled like any other disconnect.
						setCurrentState(ConnectionState.DISCONNECTING);
						break;

					default:
						setCurrentState(ConnectionState.DISCONNECTING);
						break;
					}
					
					// Only sleep if we are in the same state since the last loop.
					if (current == currentState) {
						// Example: an unchanged CONNECTED pass sleeps 10 ms, DISCONNECTED 500 ms,
						// and STOPPED, WAITING or any other state 50 ms.
						long sleepTime = SLEEP_TIME_OTHER_MS;
						if (current == ConnectionState.CONNECTED) {
							sleepTime = SLEEP_TIME_CONNECTED_MS;
						} else if (current == ConnectionState.DISCONNECTED) {
							sleepTime = SLEEP_TIME_STOPPED_MS;
						}

						try {
							Thread.sleep(sleepTime);
						} catch (InterruptedException e) {
						}
					}

				} catch (Exception ex) {
					Debug.println(this, "run", ex);
					ex.printStackTrace();
				}
			}
		} finally {
			// Runs when the stop check breaks the loop or an Error escapes the catch, leaving
			// STOPPED and releasing the server socket and any client.
			this.setCurrentState(ConnectionState.STOPPED);
			Debug.println(this, "run", "finishing");
			closeServer();
		}
	}

	/**
	 * Hands each tracked request whose 30-second deadline has passed back through incomingMessages
	 * and drops it from the map; listeners are notified once per call, not once per request.
	 */
	private void checkMessageTimeouts() {
		// Returns early so the common case of no pending requests skips the locks.
		if (this.requests.size() <= 0) {
			return;
		}
		
		boolean hasTimedOut = false;
		
		synchronized (requestsLock) {
			Set<Map.Entry<Long, RequestContainer>> set = this.requests.entrySet();
			Iterator<Map.Entry<Long, RequestContainer>> iterator = set.iterator();
			while (iterator.hasNext()) {
				Map.Entry<Long, RequestContainer> entry = iterator.next();
				if (entry.getValue().timeout < System.currentTimeMillis()) {
					synchronized (this.incomingMessagesLock) {
						this.incomingMessages.add(entry.getValue().request);
					}
					// Removal goes through the iterator, which is the way to drop entries during
					// this loop without a ConcurrentModificationException.
					iterator.remove();
					hasTimedOut = true;
				}
			}
		}
		
		if (hasTimedOut) {
			this.notifyListeners(ACTION_MESSAGE, "incomingMessages");
		}
	}

	/**
	 * Drains the whole outgoing queue in one pass. A message that fails to marshal or write is
	 * logged and dropped, and the loop moves on to the next; it is not requeued.
	 */
	private void checkOutgoingMessages() {
		Debug.printlnSpam(this, "checkOutgoingMessages", "Called");
		
		while (true) {
			try {
				MessageBase message = this.outgoingMessages.poll();
				if (message == null) {
					Debug.printlnSpam(this, "checkOutgoingMessages", "No message");
					break;
				}

				byte[] bytes = message.marshalMessage();
				if (bytes.length <= 0) {
					// An empty marshalled message goes down the same log-and-drop path as a write
					// failure.
					throw new Exception("Message contains no bytes (" + message.getClass() + ")");
				}

				synchronized (streamLock) {
					// The 60-second write timeout is set just before each write, and
					// checkIncomingMessages sets the 10-second read value before each read, so
					// each operation sets its own.
					socket.setSoTimeout(SOCKET_WRITE_TIMEOUT_MS);
					outputStream.write(bytes, 0, bytes.length);
				}
				
				String text = String.format("write success for %s (%d bytes)", message.getClass().getSimpleName(), bytes.length);
				if (PingMessage.class.isInstance(message)) {
					Debug.printlnSpam(this, "checkOutgoingMessage", text);
				} else {
					Debug.println(this, "checkOutgoingMessage", text);
				}

				// Only pings and test requests count as internal sends.
				increaseTotalSent((message instanceof PingMessage) || (message instanceof TestRequestMessage));

			} catch (Exception ex) {
				Debug.println(this, "checkOutgoingMessage", ex);
			}
		}
	}

	private void checkPing() {
		// Queues at most one ping per 10-second interval; the next deadline is set even when
		// building the ping fails, so a failure waits a full interval before trying again.
		if (this.nextPingSend <= System.currentTimeMillis()) {
			Debug.printlnSpam(this, "checkPing", "sending ping");
			
			try {
				this.outgoingMessages.add(PingMessage.createPingMessage());
			} catch (ParserConfigurationException e) {
				Debug.println(this, "checkPing", e);
			}

			this.nextPingSend = System.currentTimeMillis() + PING_INTERVAL_MS;
		}
	}

	/**
	 * Reads all currently available bytes, joins them to leftovers from earlier reads, unmarshals
	 * complete messages and dispatches them. No data returns true at once; false comes only from
	 * an exception, which the run loop treats as a disconnect.
	 */
	private boolean checkIncomingMessages() {
		Debug.printlnSpam(this, "checkIncomingMessages", "Called");
		
		try {
			if (this.inputStream.available() <= 0) {
				Debug.printlnSpam(this, "checkIncomingMessages", "No data");
				return true;
			}
			
			int readBytes = 0;
			byte[] oldBytes = this.oldBuffer;
			// oldBytes, oldStart and oldLength describe unconsumed bytes: the array, the offset of
			// the first unused byte and the end of valid data.
			int oldStart = 0;
			int oldLength = 0;
			
			if (oldBytes != null) {
				oldLength = oldBytes.length;
			}
			
			do {
				if (this.inputStream.available() <= 0) {
					Debug.printlnSpam(this, "checkIncomingMessages", "No data, inside the loop");
					break;
				}

				synchronized (this.streamLock) {
					this.socket.setSoTimeout(SOCKET_READ_TIMEOUT_MS);
					// available() was positive just before, so this read has data to return.
					readBytes = this.inputStream.read(this.buffer, 0, this.buffer.length);
				}
				
				if (readBytes > 0) {
					int length = readBytes;
					
					// Check if we have some trailing bytes from the last read.
					if ((oldBytes != null) && (oldLength > oldStart)) {
						// Example: 5 leftover bytes and a 20-byte read give a 25-byte array with
						// the old bytes first; buffer then points to it, so it can exceed 1024
						// bytes.
						byte[] newBuffer = new byte[(oldLength - oldStart) + readBytes];
						System.arraycopy(oldBytes, oldStart, newBuffer, 0, oldLength - oldStart);
						System.arraycopy(buffer, 0, newBuffer, oldLength - oldStart, readBytes);
						this.buffer = newBuffer;
						length = newBuffer.length;
					}
					
					// Create references and attempt to unmarshal the bytes.
					Ref<Integer> startIndex = new Ref<Integer>(0);
					// Parses buffer from 0 to length; the code treats startIndex.value afterward
					// as the offset of the first byte not used by a complete message.
					List<MessageBase> messages = MessageHelper.unmarshalMessages(this.buffer, startIndex, length);
					
					// We have some valid messages.
					if (messages.size() > 0) {
						for (MessageBase message : messages) {
							// Pings and test requests are answered here and counted as internal;
							// information, memory, expression and trace-file requests are also
							// answered here and counted as normal messages.
							if (message instanceof PingMessage) {
								this.handlePingMessage((PingMessage)message);
								this.increaseTotalReceived(true);
							}
							// Handle test requests
							else if (message instanceof TestRequestMessage) {
								this.handleTestMessage((TestRequestMessage)message);
								this.increaseTotalReceived(true);
							}
							else if (message instanceof InformationRequestMessage) {
								this.handleInformationRequest((InformationRequestMessage)message);
								this.increaseTotalReceived(false);
							}
							else if (message instanceof MemoryRequestMessage) {
								this.handleMemoryRequest((MemoryRequestMessage)message);
								this.increaseTotalReceived(false);
							}
							else if (message instanceof ExpressionRequestMessage) {
								this.handleExpressionRequest((ExpressionRequestMessage)message);
								this.increaseTotalReceived(false);
							}
							else if (message instanceof TraceFileRequestMessage) {
								this.handleFileRequest((TraceFileRequestMessage)message);
								this.increaseTotalReceived(false);
							} else {
								// If the message is not handled above, it is stored in the queue for further processing elsewhere.
								// A response ends the wait for its request.
								if (message instanceof ResponseMessageBase) {
									synchronized (this.requestsLock) {
										// Dropping the pending entry keeps checkMessageTimeouts
										// from also handing the request back later.
										this.requests.remove(((ResponseMessageBase)message).getRequestId());
									}
								}
								synchronized (this.incomingMessagesLock) {
									this.incomingMessages.add(message);
								}
								this.increaseTotalReceived(false);
							}
						}
						
						// Only a read that yields at least one message, pings included, refreshes
						// the deadline, so partial data alone does not keep the connection alive.
						this.messageTimeout = System.currentTimeMillis() + CONNECTION_MESSAGE_TIMEOUT_MS;
						this.notifyListeners(ACTION_MESSAGE, "incomingMessages");
					}
					
					// Save the index of any left-over bytes.
					if (startIndex.value < length) {
						// The current array becomes oldBytes and a fresh buffer is allocated, so
						// the next read cannot overwrite the unconsumed bytes. Example: length 30
						// with startIndex 24 leaves bytes 24 to 29 to be joined to the next read.
						oldBytes = this.buffer;
						oldStart = startIndex.value;
						oldLength = length;
						newBuffer();
					} else {
						oldBytes = null;
						oldStart = 0;
						oldLength = 0;
					}
				}
			} while (readBytes > 0);
			
			// Stores the leftovers for the next call, copying out just the unconsumed range unless
			// the array already is exactly that range; oldStart 24 and oldLength 30 give a 6-byte
			// oldBuffer.
			if ((oldBytes != null) && (oldLength > oldStart)) {
				if ((oldLength != oldBytes.length) || (oldStart != 0)) {
					this.oldBuffer = new byte[oldLength - oldStart];
					System.arraycopy(oldBytes, oldStart, this.oldBuffer, 0, this.oldBuffer.length);
				} else {
					this.oldBuffer = oldBytes;
				}
			} else {
				this.oldBuffer = null;
			}
			
		} catch (Exception ex) {
			Debug.println(this, "checkIncomingMessages", ex);
			return false;
		}
		return true;
	}

	/**
	 * The closed and shut-down checks come before the deadline check, so a dead socket is reported
	 * as a disconnect (false) rather than as a timeout (null).
	 */
	private Boolean checkConnection() {
		Debug.printlnSpam(this, "checkConnection", "Called");
		// Check if null.
		if (this.socket == null) {
			Debug.println(this, "checkConnection", "Socket is null");
			return false;
		}

		// Check if not connected.
		if (this.socket.isClosed() || !this.socket.isBound() || !this.socket.isConnected()) {
			Debug.println(this, "checkConnection", "Socket is not connected");
			return false;
		}

		// Check if reader or writer are closed.
		if (this.socket.isInputShutdown() || this.socket.isOutputShutdown()) {
			Debug.println(this, "checkConnection", "Stream was shut down");
			return false;
		}

		// Don't check for ping and pong here.

		// Check timeout.
		if (this.messageTimeout < System.currentTimeMillis()) {
			Debug.println(this, "checkConnection", "Timeout");
			return null;
		}

		return true;
	}
	
	
	/**
	 * Tries each port from minPort to maxPort inclusive in order and returns a server socket bound
	 * to the loopback address on the first that succeeds, or null if none does; a backlog of 0
	 * makes ServerSocket use its default queue length.
	 */
	private static ServerSocket create(int minPort, int maxPort) {
		for (int port = minPort; port <= maxPort; port++) {
			try {
				return new ServerSocket(port, 0, InetAddress.getLoopbackAddress());
			} catch (BindException ex) {
				// Look for next port (normal).
			} catch (Exception ex) {
				// Look for next port, assume normal.
				ex.printStackTrace();
			}
		}
		return null;
	}
	
	
	// Server-management.

	private boolean openServer() {
		// Returns true at once if already open; otherwise closes leftovers, binds the first free
		// port in 25025 to 25525 (501 ports) and clears all queues so nothing from an earlier
		// session is sent or delivered.
		Debug.println(this, "openServer", "Called");
		
		if (this.isOpen()) {
			return true;
		}
		
		// First, make sure everything is closed and unlocked.
		this.closeServer();
		
		synchronized (this.socketLock) {

			if (this.isOpen()) {
				return true;
			}

			this.serverSocket = create(25025, 25525);
			if (serverSocket == null) {
				return false;
			}
			this.setLocalPort(serverSocket.getLocalPort());
			// serverSocket is non-null at this point, so this always sets isOpen to true.
			this.setOpen(this.serverSocket != null);
		}
		
		Debug.println(this, "openServer", String.format("Local port: %d", this.localPort));
		this.notifyListeners(ACTION_SETTINGS, "localPort|isOpen");
		
		boolean isOpen = this.isOpen();
		
		this.clearQueues();
		
		Debug.println(this, "openServer", String.format("Is open: %s", Boolean.toString(isOpen)));
		
		return isOpen;
	}
	
	private void closeServer() {
		// Marks the server closed, drops any client together with its queues, closes the listening
		// socket while ignoring close errors, then notifies listeners once for all four settings.
		Debug.println(this, "closeServer", "Called");
		
		synchronized (this.socketLock) {

			this.setOpen(false);
			this.setLocalPort(0);
			
			disconnectClient();

			try {
				if (this.serverSocket != null) {
					this.serverSocket.close();
				}
			} catch (Exception ex) {
				// Ignore.
			}
			this.serverSocket = null;
		}

		this.notifyListeners(ACTION_SETTINGS, "localPort|isOpen|remotePort|isConnected");
	}

	private boolean acceptClient() {
		// A client that does not arrive within one second surfaces as an InterruptedIOException,
		// which is ignored, so the run loop stays in WAITING and tries again.
		Debug.printlnSpam(this, "acceptClient", "START");
		
		if (!this.isOpen()) {
			Debug.println(this, "acceptClient", "END (not open)");
			return false;
		}
		
		if (this.isConnected()) {
			Debug.printlnSpam(this, "acceptClient", "END (is connected)");
			return true;
		}

		try {
			Socket localSocket;

			synchronized (this.socketLock) {
				
				if (this.serverSocket == null) {
					return this.isConnected();
				}
				
				this.serverSocket.setSoTimeout(SOCKET_ACCEPT_TIMEOUT_MS);
				
				localSocket = this.serverSocket.accept();
				if (localSocket != null) {
					this.setRemotePort(((InetSocketAddress)localSocket.getRemoteSocketAddress()).getPort());
					
					// Create the data streams on the accepted socket.
					this.inputStream = new DataInputStream(localSocket.getInputStream());
					this.outputStream = new DataOutputStream(localSocket.getOutputStream());
					
					this.socket = localSocket;
					
					this.setConnected(true);
					
					// Each new connection starts with a fresh 30-second message window and an
					// immediate ping.
					this.messageTimeout = System.currentTimeMillis() + CONNECTION_MESSAGE_TIMEOUT_MS;
					this.nextPingSend = System.currentTimeMillis();
				}
			}

			// Reached only when accept returned without throwing.
			this.notifyListeners(ACTION_SETTINGS, "localPort|isConnected");

		} catch (InterruptedIOException ex) {
			// Ignore timeouts.
		} catch (Exception ex) {
			ex.printStackTrace();
			Debug.println(this, "acceptClient", ex);
		}

		if (!this.isConnected()) {
			// After any failed attempt, including a plain timeout, disconnectClient resets the
			// port, the flag and all queues, so messages queued while no client is connected are
			// discarded on each such attempt.
			synchronized (this.socketLock) {
				this.disconnectClient();
			}
		}
		
		return this.isConnected();
	}

	private void disconnectClient() {
		// Clears all queues, including pending requests, then closes output, input and socket;
		// each close error is swallowed so the later steps still run, and every reference is set
		// to null.
		this.setRemotePort(0);
		this.setConnected(false);
		
		this.clearQueues();
		
		try {
			if (outputStream != null) {
				outputStream.close();
			}
		} catch (Exception ex) {
		}
		outputStream = null;
		
		try {
			if (inputStream != null) {
				inputStream.close();
			}
		} catch (Exception ex) {
		}
		inputStream = null;
		
		try {
			if (this.socket != null) {
				this.socket.close();
			}
		} catch (Exception ex) {
		}
		
		this.socket = null;
	}
	
	private void clearQueues() {
		// The outgoing queue is lock-free and is drained by polling; the other two collections are
		// cleared under their own locks.
		while (true) {
			MessageBase item = this.outgoingMessages.poll();
			if (item == null) {
				break;
			}
		}
		
		synchronized (this.incomingMessagesLock) {
			this.incomingMessages.clear();
		}
		
		synchronized (this.requestsLock) {
			this.requests.clear();
		}
	}
	
	
	
	// Automatically respond to requests.

	private void handlePingMessage(PingMessage message) {
		// Only a ping gets a pong back; an incoming pong is just counted by the caller.
		if (message.isPing()) {
			Debug.printlnSpam(this, "handlePingMessage", "Received ping, sending pong");
			try {
				this.outgoingMessages.add(PingMessage.createPongMessage());
			} catch (ParserConfigurationException e) {
				Debug.println(this, "handlePingMessage", e);
			}
		}
	}
	
	private void handleTestMessage(TestRequestMessage request) {
		Debug.println(this, "handleTestMessage", "Received TestMessage, sending reversed");
		
		try {
			// The response goes onto the outgoing queue and is written later in this same pass by
			// checkOutgoingMessages.
			TestResponseMessage message = TestResponseMessage.createReverseResponse(request);
			this.outgoingMessages.add(message);
		} catch (ParserConfigurationException e) {
			Debug.println(this, "handleTestMessage", e);
		}
	}

	private void handleInformationRequest(InformationRequestMessage request) {
		// Builds one key and quoted value line for each INFO_PROPERTIES entry that is set, joined
		// by the platform line separator, and answers with the bundle version. Example: if only
		// eclipse.product is set, the text is one line with no separator.
		Version version = Activator.getContext().getBundle().getVersion();
		
		StringBuilder builder = new StringBuilder();
		boolean isFirst = true;
		for (String key : INFO_PROPERTIES) {
			String value = System.getProperty(key);
			Debug.println(this, "handleInformationRequest", String.format("%s: '%s'", key, (value == null) ? "(null)" : value));
			if (value != null) {
				if (!isFirst) {
					builder.append(System.lineSeparator());
				}
				isFirst = false;
				builder.append(String.format("%s: '%s'", key, value));
			}
		}
		
		try {
			InformationResponseMessage message = new InformationResponseMessage(request, "com.nornevo.tracealyzer.core", version.toString(), builder.toString());
			Connection.getInstance().enqueueMessage(message);
		} catch (ParserConfigurationException e) {
			Debug.println(this, "handleInformationRequest", e);
		}
	}

	private void handleFileRequest(TraceFileRequestMessage message) {
		// Answers asynchronously: the callback enqueues a response carrying the returned filename,
		// or a failure response on error or when the name is null or empty, and it is written on a
		// later connected pass.
		TraceFileReader.getInstance().requestAsync(this.handler, message.getFilename(), new ICallback<String>() {

			@Override
			public void onError(ErrorType type, String error) {
				try {
					Connection.this.enqueueMessage(new TraceFileResponseMessage(message, false));
				} catch (ParserConfigurationException e) {
					Debug.println(Connection.class, "handleFileRequest.onError", e);
				}
			}

			@Override
			public void onSuccess(String filename) {
				try {
					if (!StringUtils.isNullOrEmpty(filename)) {
						Connection.this.enqueueMessage(
								new TraceFileResponseMessage(message, filename));
					} else {
						Connection.this.enqueueMessage(new TraceFileResponseMessage(message, false));
					}
				} catch (ParserConfigurationException e) {
					Debug.println(Connection.class, "handleFileRequest.onSuccess", e);
				}
			}});
	}
	
	private void handleMemoryRequest(MemoryRequestMessage request) {
		// Answers asynchronously with the bytes read, or with a failure response on error or when
		// the reader returns null.
		MemoryReader.getInstance().readMemoryAsync(this.handler, request.getAddress(), request.getSize(), new ICallback<byte[]>() {

			@Override
			public void onError(ErrorType type, String error) {
				try {
					Connection.this.enqueueMessage(new MemoryResponseMessage(request, false));
				} catch (ParserConfigurationException e) {
					Debug.println(Connection.class, "handleMemoryRequest.onError", e);
				}
			}

			@Override
			public void onSuccess(byte[] bytes) {
				try {
					if (bytes != null) {
						Connection.this.enqueueMessage(
								new MemoryResponseMessage(request, true, bytes));
					} else {
						Connection.this.enqueueMessage(new MemoryResponseMessage(request, false));
					}
				} catch (ParserConfigurationException e) {
					Debug.println(Connection.class, "handleMemoryRequest.onError", e);
				}
			}
		});
	}

	private void handleExpressionRequest(ExpressionRequestMessage request) {
		ExpressionReader.getInstance().evaluateDecimalExpressionAsync(this.handler, request.getExpression(), new ICallback<String>() {
			@Override
			public void onError(ErrorType type, String error) {
				try {
					Debug.println(Connection.class, "handleExpressionRequest.onError", String.format("Error: %s", error));
					Connection.this.enqueueMessage(ExpressionResponseMessage.createFailureMessage(request));
				} catch (ParserConfigurationException e) {
					Debug.println(Connection.class, "handleExpressionRequest.onError", e);
				}
			}

			@Override
			public void onSuccess(String value) {
				try {
					try {
						// An IllegalArgumentException while building the success message turns
						// into a failure response, so the client still gets an answer.
						Connection.this.enqueueMessage(ExpressionResponseMessage.createSuccessMessage(request, value));
					} catch (IllegalArgumentException ex) {
						Connection.this.enqueueMessage(ExpressionResponseMessage.createFailureMessage(request));
					}
				} catch (ParserConfigurationException e) {
					Debug.println(Connection.class, "handleExpressionRequest.onError", e);
				}
			}});
	}
	
	
	@Override
	public void update(java.util.Observable observable, Object arg1) {
		// The messaging setting decides start or stop; stop joins the connection thread unless it
		// runs on that thread, so this call may wait for the thread to finish.
		if (observable instanceof Preferences){
			if (Preferences.getInstance().doesTracealyzerSupportMessages()) {
				this.start();
			} else {
				this.stop();
			}
		}
	}

	
	
	/** Small container for request messages. */
	private final class RequestContainer {
		/**
		 * Absolute deadline, 30 seconds after the container is created in enqueueMessage, compared
		 * with the clock in checkMessageTimeouts.
		 */
		public final long timeout;
		public final RequestMessageBase request;
		
		public RequestContainer(RequestMessageBase request) {
			this.timeout = System.currentTimeMillis() + REQUEST_MESSAGE_TIMEOUT_MS;
			this.request = request;
		}
	}
}
