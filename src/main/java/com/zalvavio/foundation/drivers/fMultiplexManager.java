package com.zalvavio.foundation.drivers;

import com.zalvavio.foundation.collections.fast.Long2ObjectOpenAddressingHashMap;
import com.zalvavio.foundation.drivers.handlers.fAcceptHandler;
import com.zalvavio.foundation.drivers.nio.fChannelDriver;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.io.fBaseEventFactory;
import com.zalvavio.foundation.io.fConnection;
import com.zalvavio.foundation.io.fConnectionAsyncReadHandler;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.io.fStreamFactory;
import com.zalvavio.foundation.memory.fMemoryManager;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.foundation.security.login.ReleaseIdentifier;
import com.zalvavio.foundation.security.login.ReleaseIdentifiers;
import com.zalvavio.foundation.threads.fTask;
import com.zalvavio.foundation.threads.fThread;
import com.zalvavio.foundation.threads.fThreadPool;
import com.zalvavio.foundation.utils.fEnvironment;
import com.zalvavio.foundation.utils.fStringByteConverter;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * <pre>
 * this class is responsible for managing the multiplexed drivers of a single
 * base driver - eg one mux manager per connection, and virtual versions of
 * all the drivers on top. This sits above the base driver and is the "owner" of the 
 * driver.
 * 
 * There are two data stream supported types, blocking and asynchronous. In blocking
 * mode a dedicated fStreamReader thread reads messages off the wire and forwards
 * them onto each driver. In asynchronous mode the manager is notified through
 * dataReady() and the reading is done on a shared thread pool.
 * 
 * The async stream typically reads more than one message at atime, and as such there
 * is a double handling involved.
 * 
 * </pre>
 */
public class fMultiplexManager implements fAsyncReadListener, fTask
{
	private static final byte sData = 0x10;
	private static final byte sOpen = 0x20;
	private static final byte sUserOpen = 0x25;
	private static final byte sClose = 0x30;
	private static final int sBufferSize = 1024 * 10;
	private static final boolean sDebug = fEnvironment.isDebugEnabled("multiplex");
	private final Long2ObjectOpenAddressingHashMap<fMultiplexDriver> myInstances;
	private final Object dataReadyLock = new Object();
	private final fAcceptHandler myServer;
	private final Closer closer;
	// public as it's used by fEventConnection as synchronized variable
	public final Object myReconnectMutex = new Object();

	private final fBaseEventFactory myFactory;
	private fStreamReader myReader;
	private static volatile fThreadPool multiplexManagerReadPool;
	private static int minThreadCount = 4;
	private static int maxThreadCount = 100;
	private static final Object lock = new Object();

	// Base Server Driver
	private fDriver myDriver;
	private OutputStream myOS;
	private InputStream myIS;
	private boolean isOpen;
	private boolean isQueued;
	private int myCount;
	private int myTXId;
	private int myRXId;
	private boolean isStarted;
	private boolean isDataReady;

	/**
	 * Create a new fMultiplexManager
	 * 
	 * @param aDriver
	 *            the base driver (non multiplexed) to wrap
	 * @param server
	 *            the handler to pass multiplexed drivers to
	 * @param factory
	 *            the event factory used for the connections
	 * @throws IOException
	 *             if there is a problem initialising
	 */
	public fMultiplexManager(fDriver aDriver, fAcceptHandler server, fBaseEventFactory factory) throws IOException
	{
		// Don't nest multiplexers
		if (aDriver instanceof fMultiplexDriver)
			throw new IOException("Can not create multiplex driver on top of another");

		myReader = null;

		// create our concept of ourself
		myDriver = aDriver;

		myFactory = factory;

		// Store server accept handler
		if (server != null)
		{
			if (server instanceof fServerHTTPDriver)
			{
				server = ((fServerHTTPDriver) server).myAcceptHandler;
			}
			myServer = server;
		}
		else
		{
			myServer = null;
		}

		// create all our tables
		myInstances = new Long2ObjectOpenAddressingHashMap<fMultiplexDriver>();

		// cache access to streams
		myOS = myDriver.getOutputStream();
		myIS = myDriver.getInputStream();

		myCount = 1;

		isOpen = true;
		isQueued = false;
		isStarted = false;
		closer = new Closer(this);
	}

	/**
	 * 
	 * Start the manager, depending on the type of driver it is two options
	 * either start the underlying fStreamReader or unlock the pool. At the
	 * point the pool starts as does all the underlying vending drivers.
	 * 
	 * @throws IOException
	 */
	public void start() throws IOException
	{
		// Determine which mode we are using
		if (myDriver.supportAsyncReading())
		{
			// Super Virtual, for all external points the supervisor has to be
			// there.
			try
			{
				create(0).registerListener(myDriver.getListener());
				myDriver.registerListener(this);
			}
			catch (Exception e)
			{
				throw new IOException(e.getMessage());
			}
			isStarted = true;
			if (isDataReady)
			{
				// We got a callback during start
				dataReady();
			}

			if (myDriver instanceof fChannelDriver)
				((fChannelDriver) myDriver).getNIOOutputStream().registerCallback(null);
		}
		else
		{
			// Start Stream Reader
			synchronized (this)
			{
				myReader = new fStreamReader();
			}
		}

	}

	/**
	 * Create a new multiplexed driver, this is a virtual driver that all data
	 * is physically sent across the wire for this connection
	 * 
	 * @param userName
	 *            User name to multiplex with
	 * @return new fMultiplexedConnection
	 */
	public synchronized fConnection create(String userName, int bufferSize) throws IOException
	{

		String name = Thread.currentThread().getName();
		Thread.currentThread().setName("multiplex");
		try
		{
			fMultiplexDriver driver;
			driver = create(myCount);

			if (userName == null)
			{
				byte[] temp = new byte[9];
				synchronized (myOS)
				{
					packHeader(temp, sOpen, myCount, -1, myTXId++);
					// write the bytes into the stream directly
					myOS.write(temp);
				}
			}
			else
			{
				// Open & User Name Information
				byte[] usernameBytes = fStringByteConverter.convert(userName);
				byte[] temp = new byte[9 + usernameBytes.length + 2];
				synchronized (myOS)
				{
					packHeader(temp, myCount, myTXId++, usernameBytes);

					// write the bytes into the stream directly
					myOS.write(temp);
				}

			}
			// flush the bytes onto the wire
			myOS.flush();
			myCount++;

			//
			// Create connection
			//
			fEventInputStream stream = fStreamFactory.createInputStream(new BufferedInputStream(driver.getInputStream()), myFactory, bufferSize);
			fEventOutputStream outputStream = new fEventOutputStream(driver.getOutputStream(), myFactory);
			return new fConnection(driver, outputStream, stream, myFactory, false);
		}
		finally
		{
			Thread.currentThread().setName(name);
		}
	}

	/**
	 * Create a new multiplexed driver. There is NO automatic multiplex add
	 * messaging, you will need to add this afterwards.
	 * 
	 * @param aID
	 *            the ID of the new virtual driver
	 * @return the new multiplex driver
	 */
	public synchronized fMultiplexDriver create(int aID) throws IOException
	{
		if (!isOpen)
		{
			if (sDebug)
			{
				log("Multiplexed manager has been closed, no new drivers can be created");
			}

			throw new IOException("Multiplexed manager has been closed, no new drivers can be created");
		}

		// ID 0 is the supervisor driver, reuse it if it already exists
		if (aID == 0)
			if (find(aID) != null)
			{
				return find(aID);
			}

		// create new instance
		fMultiplexDriver result = new fMultiplexDriver(aID, this, myDriver.myAuthHandler, myFactory);

		try
		{
			myInstances.put(aID, result);
		}
		catch (Exception anException)
		{
			throw new IOException("Duplicate multiplex ids");
		}

		// return result
		return result;
	}

	/**
	 * Reconnect all internal drivers during event driven by passing in the new
	 * connector.
	 * 
	 * @param aConnection
	 *            the connection that has been reconnected
	 * @throws IOException
	 *             on failure to create
	 */
	public synchronized void reconnectDriver(fConnection aConnection) throws IOException
	{
		// Prepare for failure
		myInstances.clear();
		myDriver = aConnection.getDriver();
		myCount = 1;
		myTXId = 0;
		myRXId = 0;
		// cache access to streams
		myOS = myDriver.getOutputStream();
		myIS = myDriver.getInputStream();
		isOpen = true;
		isQueued = false;

		// Start the manager, starting the super driver instance for multiplex manger
		if (myDriver.supportAsyncReading())
		{
			// Super Virtual, for all external points the supervisor has to be
			// there.
			try
			{
				create(0).registerListener(myDriver.getListener());
				myDriver.registerListener(this);
			}
			catch (Exception e)
			{
				throw new IOException(e.getMessage());
			}
		}
		else
		{
			if (myReader == null)
			{
				myReader = new fStreamReader();
			}
			else if (sDebug)
			{
				log("reconnectDriver - already have a reader");
			}
		}
		aConnection.initialiseMultipexedDriver(this);
	}

	public boolean isSecure()
	{
		return myDriver.isSecure();
	}

	public String getID()
	{
		return myDriver.getId();
	}

	/**
	 * Close the virtual driver. This sends a message to the other side saying
	 * that this multiplexed driver has been closed. When no vended drivers are
	 * left the base driver is closed as well.
	 * 
	 * @param aDriverID
	 *            ID of the driver to close
	 * @throws IOException
	 *             if problems closing
	 */
	public synchronized void close(int aDriverID) throws IOException
	{
		byte[] temp = new byte[9];
		synchronized (myOS)
		{
			// Pack Header
			packHeader(temp, sClose, aDriverID, -1, myTXId++);

			// Send Data
			myOS.write(temp);
		}
		// flush the bytes onto the wire
		myOS.flush();

		if (remove(aDriverID) != null)
		{
			if (sDebug)
				log("closed requested for (ID:" + myDriver.getId() + ")(Local:" + myDriver.getLocalId() + ")-" + aDriverID + " Vended:" + myInstances.size());
		}

		else if (sDebug)
			log("No known vended driver (ID:" + myDriver.getId() + ")(Local:" + myDriver.getLocalId() + ")-" + aDriverID + " Vended:" + myInstances.size());

		//
		// We have no other vended drivers left, so shoot the underling
		// and clean up,
		//
		if (myInstances.size() == 0)
		{
			if (sDebug)
				log("Closing base driver (ID:" + myDriver.getId() + ")(Local:" + myDriver.getLocalId() + ")");

			isOpen = false;

			//
			// reading thread should shutdown cleanly
			try
			{
				Thread.sleep(100);
			}
			catch (InterruptedException anException)
			{
				// Ignore
			}

			myDriver.close();
		}
	}

	/**
	 * @see fDriver#getLocalId()
	 */
	public String getLocalId()
	{
		return myDriver.getLocalId();
	}

	public fConnectionDetails getConnectionDetails()
	{
		return myDriver.getConnectionDetails();
	}
	
	public fSubject getSubject()
	{
		return myDriver.getSubject();
	}

	public fConnectionDetails.PROTOCOL_IDENTIFIER getType()
	{
		return myDriver.getProtocolIdentifier();
	}

	/**
	 * @return the release identifier of the remote side
	 */
	ReleaseIdentifier getRemoteReleaseIdentifier()
	{
		return myDriver.getLoginResponse().getRemoteRelease();
	}

	/**
	 * Am I connected?
	 * 
	 * @return boolean
	 */
	public boolean isConnected()
	{
		return !myDriver.isClosed();
	}

	/**
	 * POSSIBLE OPTIMISATION IS TO READ BYTES OUT IN BULK AND WRITE STRAIGHT
	 * INTO THE DRIVER OUTPUT. This will required more data copying,
	 * re-architect or ideally a zero copy scheme.
	 */
	private void handleRead() throws IOException
	{
		int command;

		// enter monitor on the inputstream to prevent multiple readers
		// from entering at the same time
		synchronized (myIS)
		{
			// read one byte for command
			command = myIS.read();
		}

		switch (command)
		{
			// end of stream
			case -1:
			{
				throw new IOException("Stream closed");
			}
			case sClose:
			{
				// get ready some data space and read the entire block
				byte[] temp = new byte[8];
				readComplete(temp);

				// unpack our ID
				int driverID = unpackHeader(temp, 0);
				int txID = unpackHeader(temp, 4);
				if (txID != myRXId)
					if (sDebug)
						log("Close RX id out of sync <" + txID + " - " + myRXId + ">");

				myRXId = txID + 1;

				// try to find our driver and close it
				fMultiplexDriver aDriver = remove(driverID);

				if (aDriver != null)
				{
					// close if we have something to close
					if (sDebug)
						log("close driver : " + driverID + " Left:" + myInstances.size() + " TXID:" + myTXId + " (ID:" + myDriver.getId() + ")(Local:" + myDriver.getLocalId() + ")-" + driverID);
					aDriver.close();
				}
				else if (sDebug)
				{
					// log warning
					log("close unknown driver : " + driverID);
				}
				break;
			}
			case sData:
			{
				// read our id and the packet size
				byte[] bytes = new byte[12];
				boolean hasClosed = false;
				readComplete(bytes);
				int driverID = unpackHeader(bytes, 0);
				int size = unpackHeader(bytes, 4);
				int txID = unpackHeader(bytes, 8);
				// Try to find the driver
				if (sDebug)
				{
					log("Receiving " + size + " bytes");
					if (txID != myRXId)
						log("Data RX id out of sync <" + txID + " - " + myRXId + "> Len:" + size + " (ID:" + myDriver.getId() + ")(Local:" + myDriver.getLocalId() + ")-" + driverID);
				}
				myRXId = txID + 1;
				fMultiplexDriver aDriver = find(driverID);

				if (aDriver == null)
				{
					if (sDebug)
						log("clearing stream for unknown driver " + driverID + " len:" + size);
					hasClosed = true;

					synchronized (myIS)
					{
						// we have a client who has disappeared, clear the
						// socket
						while (size != 0)
						{
							if (myIS.read() == -1)
							{
								throw new IOException("Socket closed");
							}
							size--;
						}
					}
				}
				else
				{
					// get and handle the data
					readFromStream(aDriver, size);
				}

				// Send close the driver as its now become invalid
				if (hasClosed)
				{
					close(driverID);
				}
				break;
			}

			case sOpen:
			{
				// get ready some data space and read the entire block
				byte[] temp = new byte[8];
				readComplete(temp);

				if (myServer != null)
				{
					// unpack our ID
					int driverID = unpackHeader(temp, 0);
					int txID = unpackHeader(temp, 4);
					if (txID != myRXId && sDebug)
						log("Open RX id out of sync <" + txID + " - " + myRXId + "> (ID:" + myDriver.getId() + ")(Local:" + myDriver.getLocalId() + ")-" + driverID);

					myRXId = txID + 1;

					// create new driver
					fMultiplexDriver aDriver = create(driverID);
					if (sDebug)
						log("New driver : " + driverID + " Size:" + myInstances.size() + " (ID:" + myDriver.getId() + ")(Local:" + myDriver.getLocalId() + ")-" + driverID);
					// hand over to the handler
					fThreadPool.getReadPool().addTask(new AddUserToServer(aDriver));
				}
				break;
			}
			case sUserOpen:
			{
				// get ready some data space and read the entire block
				byte[] temp = new byte[10];
				readComplete(temp);

				//READ USERNAME LENGTH AND USERNAME FROM STREAM
				int usernameLength = ((temp[8] & 0xFF) << 8) + (temp[9] & 0xFF);
				byte[] usernameBytes = new byte[usernameLength];
				readComplete(usernameBytes);

				if (myServer != null)
				{
					// unpack our ID
					int driverID = unpackHeader(temp, 0);
					int txID = unpackHeader(temp, 4);	
					if (txID != myRXId && sDebug)
						log("Open RX id out of sync <" + txID + " - " + myRXId + "> (ID:" + myDriver.getId() + ")(Local:" + myDriver.getLocalId() + ")-" + driverID);

					myRXId = txID + 1;

					// create new driver
					fMultiplexDriver aDriver = create(driverID);
					aDriver.setSubject(new fSubject(fStringByteConverter.convert(usernameBytes)));

					if (sDebug)
						log("New driver : " + driverID + " Size:" + myInstances.size() + " (ID:" + myDriver.getId() + ")(Local:" + myDriver.getLocalId() + ")-" + driverID +
							" username " + aDriver.getSubject().getUser());
					
					// hand over to the handler
					fThreadPool.getReadPool().addTask(new AddUserToServer(aDriver));
				}
				break;
			}

			default:
			{
				// not good, break the driver it ok for bad commands
				handleDriverFailure(new Exception("Unknown command received : " + command));
				break;
			}
		}

	}

	/**
	 * Our read loop, used by the blocking stream reader
	 */
	public void run()
	{
		while (isOpen)
		{
			try
			{
				// perform read
				handleRead();
			}
			catch (Throwable e)
			{
				synchronized (this)
				{
					isOpen = false;
					myReader = null;
				}

				if (!myDriver.isClosed() && myInstances.size() != 0)
				{
					// bad happened
					handleDriverFailure(e);
				}
			}
		}
	}

	private synchronized fMultiplexDriver find(long driverID)
	{
		return myInstances.get(driverID);
	}

	private synchronized fMultiplexDriver remove(long driverID)
	{
		return myInstances.remove(driverID);
	}

	private void handleDriverFailure(Throwable e)
	{
		if (e == null)
		{
			fConstants.logger.info("Unknown Exception");
		}
		else if (e instanceof EOFException)
		{
			fConstants.logger.warn("Driver error - " + e);
		}
		else
		{
			fConstants.logger.warn(e);
		}

		Collection<fMultiplexDriver> col = new ArrayList<fMultiplexDriver>();
		synchronized (this)
		{
			Iterator<fMultiplexDriver> itr = myInstances.iterator();

			// collect the drivers so they can be closed outside the lock
			while (itr.hasNext())
			{
				fMultiplexDriver driver = itr.next();
				col.add(driver);
			}
		}

		for (fMultiplexDriver driver : col)
		{
			try
			{
				driver.close();
			}
			catch (Exception ex)
			{
			}
		}

		try
		{
			// close the base now
			myDriver.close();
		}
		catch (Exception t)
		{
			fConstants.logger.warn(t);
		}
		isOpen = false;
	}

	/**
	 * Send data from single connection down the socket, this ensures a balance
	 * across virtual connections to a single threaded driver.
	 * 
	 * @param driverID
	 *            driver to use
	 * @param someBytes
	 *            data to send
	 */
	protected synchronized void send(int driverID, byte[] someBytes)
	{
		try
		{
			// special case - only flush
			if (someBytes == null || someBytes.length == 0)
			{
				myOS.flush();
			}
			else
			{
				// prepare header buffer
				synchronized (myOS)
				{
					byte[] temp = new byte[9 + 4];

					// Prepare Data
					packHeader(temp, sData, driverID, someBytes.length, myTXId++);

					// Send Data
					myOS.write(temp);
					myOS.write(someBytes);
					if (sDebug)
						log("Sending TX  <" + myTXId + "> Len:" + someBytes.length + " (ID:" + myDriver.getId() + ")(Local:" + myDriver.getLocalId() + ")-" + driverID);
				}
				// flush the bytes onto the wire
				myOS.flush();
			}
		}
		catch (Throwable someError)
		{
			// Fail
			handleDriverFailure(someError);
		}
	}

	/**
	 * Read len bytes off the stream in chunks and push them to the driver
	 * 
	 * @param aDriver
	 * @param len
	 * @throws IOException
	 */
	private void readFromStream(fMultiplexDriver aDriver, int len) throws IOException
	{

		int size = len;
		boolean count = false;
		while (size >= sBufferSize)
		{
			// copy over the stuff from the buffer
			byte[] temp = fMemoryManager.getInstance().allocateBuffer(sBufferSize);

			readComplete(temp);
			aDriver.push(temp);
			
			if (!count)
			{
				count = true;
				if (aDriver.myListener != null)
				{
					aDriver.myListener.dataReady();
				}
			}
			size -= sBufferSize;
		}

		// If the buffer is bigger than 0, lets store the rest of the bytes here
		if (size > 0)
		{
			byte[] temp = fMemoryManager.getInstance().allocateBuffer(size);
			readComplete(temp);
			aDriver.push(temp);
		}

		if (aDriver.myListener != null)
		{
			aDriver.myListener.dataReady();
		}
	}

	/**
	 * Force read of the complete stream required
	 * 
	 * @param body
	 * @throws IOException
	 */
	private void readComplete(byte[] body) throws IOException
	{
		synchronized (myIS)
		{
			int offset = 0;
			while (offset < body.length)
			{
				int result = myIS.read(body, offset, body.length - offset);
				offset += result;
				if (result == -1)
					throw new EOFException("Socket Stream reach EOF");
			}
		}
	}

	/**
	 * Unpack 4 bytes into an integer
	 * 
	 * @param someBytes
	 *            bytes to unpack
	 * @param off
	 *            offset
	 * @return value
	 */
	private int unpackHeader(byte[] someBytes, int off)
	{
		long full = 0;
		int bitIndex = 24;

		// total of 32 bits
		for (int i = 0; i < 4; i++)
		{
			// remove and shift
			full |= (someBytes[off + i] & 0xFFL) << bitIndex;
			bitIndex -= 8;
		}

		// return our correct value
		return (int) full;
	}

	/**
	 * Force the required bytes into a opcode and ID, its a miracle that these
	 * are sensibly aligned
	 * 
	 * @param body
	 *            to pack into
	 * @param command
	 *            command to use
	 * @param aDriverID
	 *            to use
	 * @param aLength
	 *            to use
	 * @param aTXID
	 *            to use
	 */
	private static void packHeader(byte[] body, byte command, int aDriverID, int aLength, int aTXID)
	{
		int offset = 0;
		body[offset] = command;
		offset++;
		// grab the bits
		int idx = 24;

		// set driver id
		for (int i = 0; i < 4; i++)
		{
			// Set the current quartet
			body[offset] = (byte) ((aDriverID >> idx) & 0xFF);
			offset++;
			idx -= 8;
		}

		// special unknown packet size
		if (aLength != -1)
		{
			// grab the bits
			idx = 24;

			// set length
			for (int i = 0; i < 4; i++)
			{
				// Set the current quartet
				body[offset] = (byte) ((aLength >> idx) & 0xFF);
				offset++;
				idx -= 8;
			}
		}

		// grab the bits
		idx = 24;

		// set transaction id
		for (int i = 0; i < 4; i++)
		{
			// Set the current quartet
			body[offset] = (byte) ((aTXID >> idx) & 0xFF);
			offset++;
			idx -= 8;
		}
	}
	
	private static void packHeader(byte[] body, int aDriverID, int aTXID, byte[] usernameBytes)
	{
		//SEND sUserOpen
		body[0] = sUserOpen;

		int offset = 1;

		//Copy DRIVERID into the header
		int idx = 24;
		for (int i = 0; i < 4; i++)
		{
			// Set the current quartet
			body[offset] = (byte) ((aDriverID >> idx) & 0xFF);
			offset++;
			idx -= 8;
		}
		
		//Copy TXID into the header
		idx = 24;	
		for (int i = 0; i < 4; i++)
		{
			// Set the current quartet
			body[offset] = (byte) ((aTXID >> idx) & 0xFF);
			offset++;
			idx -= 8;
		}
		
		// Now we copy the username length into the header (2 bytes)
		body[offset] = (byte)((usernameBytes.length >> 8));
		offset++;
		body[offset] = (byte)(usernameBytes.length &0xFF);
		offset++;		
		System.arraycopy(usernameBytes, 0, body, offset, usernameBytes.length);
	}

	private static void log(String string)
	{
		if (sDebug)
		{
			System.err.println(string);
			fConstants.logger.error("MultiplexManager: " + string);
		}
	}

	public final class fStreamReader extends fThread
	{
		fStreamReader()
		{
			setDaemon(true);
			super.start();
		}

		public void run()
		{
			fMultiplexManager.this.run();
		}
	}

	private static class Closer implements fTask
	{
		private final fMultiplexManager myManager;
		boolean isQueued = false;

		Closer(fMultiplexManager manager)
		{
			myManager = manager;
		}

		synchronized void scheduleCloser()
		{
			if (!isQueued)
			{
				isQueued = true;
				fConnectionAsyncReadHandler.getClosePool().addTask(this);
			}
		}

		public void execute()
		{
			myManager.handleDriverFailure(null);

			synchronized (this)
			{
				isQueued = false;
			}
		}

		public boolean reQueue()
		{
			return false;
		}
	}

	private final class AddUserToServer implements fTask
	{
		private final fMultiplexDriver newDriver;

		AddUserToServer(fMultiplexDriver newDriver)
		{
			this.newDriver = newDriver;
		}

		public void execute()
		{
			try
			{
				removeProtocolVersionOldReleases(newDriver);
			}
			catch (IOException e)
			{
				handleDriverFailure(e);
				return;
			}
			myServer.accept(newDriver, (fServerDriver) myDriver.getVendingDriver());
		}

		public boolean reQueue()
		{
			return false;
		}

		private void removeProtocolVersionOldReleases(fDriver newDriver) throws IOException
		{
			if (myFactory.getReleaseIdentifier().compareTo(ReleaseIdentifiers.R10_7_0_0) < 0)
			{
				newDriver.getInputStream().read();
			}
		}
	}

	public void dataReady()
	{
		synchronized (dataReadyLock)
		{
			if (!isStarted)
			{
				isDataReady = true;
				return;
			}
			if (!isQueued && myReader == null)
			{
				isQueued = true;
				getMultiplexManagerPool().addTask(this);
			}
		}
	}

	public void close()
	{
		closer.scheduleCloser();
	}

	public void execute()
	{
		try
		{
			while (myIS.available() != 0)
				handleRead();
		}
		catch (Exception e)
		{
			handleDriverFailure(e);
		}
	}

	public boolean reQueue()
	{
		if (isOpen && myReader == null)
		{
			synchronized (dataReadyLock)
			{
				try
				{
					isQueued = myIS.available() != 0;
					if (!isQueued)
						myDriver.resumeReading();
					return isQueued;
				}
				catch (IOException e)
				{
					handleDriverFailure(e);
				}
			}
		}
		return false;
	}

	private static fThreadPool getMultiplexManagerPool()
	{
		if (multiplexManagerReadPool == null)
		{
			synchronized (lock)
			{
				if (multiplexManagerReadPool == null)
				{
					multiplexManagerReadPool = new fThreadPool("MultiplexReadPool", minThreadCount, maxThreadCount, Thread.MAX_PRIORITY - 1, false);
				}
			}
		}
		return multiplexManagerReadPool;
	}

	public static int getMinThreadCount()
	{
		return minThreadCount;
	}

	public static void setMinThreadCount(int minThreadCount)
	{
		fMultiplexManager.minThreadCount = minThreadCount;
		if (multiplexManagerReadPool != null)
		{
			multiplexManagerReadPool.setMinimumSize(minThreadCount);
		}
	}

	public static int getMaxThreadCount()
	{
		return maxThreadCount;
	}

	public static void setMaxThreadCount(int maxThreadCount)
	{
		fMultiplexManager.maxThreadCount = maxThreadCount;
		if (multiplexManagerReadPool != null)
		{
			multiplexManagerReadPool.setMaxSize(maxThreadCount);
		}
	}

}
