package com.zalvavio.foundation.drivers.shm;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.drivers.configuration.fSharedMemoryConfig;
import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.drivers.fServerDriver;
import com.zalvavio.foundation.drivers.handlers.fAcceptHandler;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.security.login.server.AbstractServerLoginContext;
import com.zalvavio.foundation.security.login.server.ServerLoginContextFactory;
import com.zalvavio.foundation.utils.fStringByteConverter;
import com.zalvavio.foundation.utils.fUtilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.locks.LockSupport;

/**
 *
 * The shared memory server (IPC). 
 *
 */
public class fSHMServerDriver extends fServerDriver
{
    private final DirectBufferAccess myBufferAccess;
    private final MappedByteBuffer myMap;
    private final File myMemoryMapPath;
    private final fSharedMemoryConfig myConfig;

    private final FileLock lockChannel;
    private final File lockFile;
    private final FileOutputStream fos;

    private final MemoryMap myMemoryMap;
    private final int myBufferSize;
    private final AbstractServerLoginContext myContext = ServerLoginContextFactory.getContext(getProtocolIdentifier(), false);
	private long myCurrentId;

    public fSHMServerDriver(fSharedMemoryConfig smc, fAcceptHandler handler) throws IOException 
    {
        super(handler, smc, fConnectionDetails.PROTOCOL_IDENTIFIER.shm, false);
        myConfig = smc;

        String dirName = fixDirectory(myConfig.getBaseDirectory());
        myConfig.setBaseDirectory(dirName);
		myMemoryMapPath = new File(myConfig.getBaseDirectory());

		lockFile = new File(myConfig.getBaseDirectory() + File.separator + "umSHMDriver.lck");
		
		if ( ! myMemoryMapPath.exists() ) // if the directory doesnt exist - create it
		{
			myMemoryMapPath.mkdirs();
		}

		fos = new FileOutputStream(lockFile, true);
		FileLock lock;
		try {
			lock = fos.getChannel().tryLock(); // hold the lock throughout the lifespan
		} catch (OverlappingFileLockException e) {
			lock = null;
		}
		if ( lock == null ) // if the lock is held then there is another driver on this dir
		{
			fos.close();
			throw new IOException("SHM folder "+smc.getBaseDirectory()+" already in use, unable to start driver.");
		}
		lockChannel = lock;

		File connectFile = new File(smc.getBaseDirectory() + "/connectRequest");
		
		if ( connectFile.exists() ) {
			if ( ! connectFile.delete() ) {
			    fConstants.logger.warn("SHM> Unable to delete connect request file : " + connectFile.getName());
			}
		}
		
		myMemoryMap = new MemoryMap(smc.getBaseDirectory() + "/connectRequest", 8192);
		myMemoryMap.clearAll();
        myMap = myMemoryMap.getMap();
        myMap.order(ByteOrder.nativeOrder());
        this.myBufferAccess = new DirectBufferAccess(myMap);
        
        myBufferAccess.putLongVolatile(0, 0); // set to inactive
        myBufferAccess.putLongVolatile(9, 0); // token
        myBufferAccess.putLongVolatile(17, 0); // next file name length
		
		myMemoryMap.flush();

        
        myCurrentId = 0L;

        if ( myConfig.getAuthTimeOut() == 0 ) {
        	myConfig.setAuthTimeOut( 30000 );
        }

        fConstants.logger.info("SHM> Created SHM Server driver bound to directory : " + myMemoryMapPath);
        myBufferSize = fUtilities.findNextPowerOfTwo(smc.getBufferSize());

        start();
    }
    
	public void close() throws IOException 
	{
		super.close();
		myBufferAccess.close();
		try {
			Thread.sleep(100L);
		} catch (InterruptedException e) {
		}
		myMemoryMap.close();
		lockChannel.release();
		fos.close();
		lockFile.delete(); // force a delete on the lock
		File connectFile = new File(myConfig.getBaseDirectory() + "/connectRequest");
		if ( connectFile.exists() )
		{
			if ( !connectFile.delete() )
			{
			    fConstants.logger.info("SHM> Unable to remove the connectRequest file");
			}
		}
	}

	public synchronized void remove(fDriver driver) {
		super.remove(driver);
		fSHMDriver ipcDriver = (fSHMDriver) driver;
		FileCareTaker.getsInstance().pushForDelete(ipcDriver.getFileName());
	}

    public fDriver performAccept() throws IOException 
    {
        // wait for an active id to be written back by a client
        while ( 0 == myBufferAccess.spinWhileEqual(0, 0, 10000)) // 0 is result of timeout - NOT incoming client ID
        {
            if ( isClosed() )
            {
                throw new IOException("SHM Server Driver: Driver Closed");
            }
        }
		long timeOut = fTimer.getTicks() + myConfig.getAuthTimeOut();
		fConstants.logger.info("Detected incoming client connection on : " + myMemoryMapPath);
		
        long nonce = myBufferAccess.getLongVolatile(9);
        
        while ( ! isClosed() && nonce == 0L && timeOut > fTimer.getTicks() ) {
        	// client may have not yet written the token for validation
        	LockSupport.parkNanos(1L);
        	nonce = myBufferAccess.getLongVolatile(9);
        }
        if ( isClosed() ) {
    		// driver might have timed out
    		throw new IOException("SHM Driver closed during accept call");
    	}	
		if ( nonce == 0 ) {
			myBufferAccess.putLongVolatile(0, 0L); // set back to inactive - new client can now try and connect
			throw new IOException("SHM> Server timed out waiting for remote ID to be sent");
		}
        
		// server active and client has written a valid instruction to continue
        // generate a shared memory map unique name
		myCurrentId++;
		String shortSHMFileName = "/NirvanaMemoryMap" + myCurrentId;
		
		if ( SHMConstants.sDebug ) {
			fDriver.log("SHM> Creating new memory map files for communication : " + this.myMemoryMapPath + shortSHMFileName);
		}
        File outFile = new File(myMemoryMapPath, shortSHMFileName + "_srv_out");
        if ( outFile.exists() ) {
	        if ( ! outFile.delete()) {
				fConstants.logger.warn("SHM> Unable to delete base file " + outFile.getName());
			}
        }		
        File inFile = new File(myMemoryMapPath, shortSHMFileName + "_srv_in");
        if ( inFile.exists() ) {
	        if ( ! inFile.delete()) {
				fConstants.logger.warn("SHM> > Unable to delete base file " + inFile.getName());
			}
        }
        
        if ( SHMConstants.sDebug ) {
        	fDriver.log("SHM> Sending file name to incoming client");
        }
        
       	//write out shortSHMFileName
	    byte [] outBytes = fStringByteConverter.convert(shortSHMFileName);  
    	myMap.position(25);
	    myMap.put(outBytes);
	    myMap.position(17);
	  	myMap.putInt(shortSHMFileName.length());   
	  	myMap.putInt(myBufferSize);
	  	
	  	
        myBufferAccess.putLongVolatile(9, nonce);
        // signal client that response is ready ( with nonce )
        myBufferAccess.putLongVolatile(0, 2L);
        
        if ( SHMConstants.sDebug ) {
        	fDriver.log("SHM> Waiting for confirmation");
        }
 
        //wait for client to acknowledge
        while( 2L == myBufferAccess.getLongVolatile(0) && !isClosed() && timeOut > fTimer.getTicks() )
        {
			LockSupport.parkNanos(1L);
		}

        if ( isClosed() ) {
    		// driver might have timed out
    		throw new IOException("SHM Driver closed during accept call " + inFile.getName());
    	}	
		// check for timeout instead of client returning 
		myBufferAccess.putOrderedLong(9, 0L); // clean up the nonce
		if ( 2L == myBufferAccess.getLongVolatile(0) ) {
			// timeout
			myBufferAccess.putLongVolatile(0, 0L); // set back to inactive - new client can now try and connect
			throw new IOException("SHM> Server timed out waiting for handshake completion");
		}
		
		if ( SHMConstants.sDebug ) {
			fDriver.log("SHM> Completed connection handshake with client");
		}

		return new fSHMDriver(myMemoryMapPath, shortSHMFileName, myBufferSize, myContext);
    }

    public String getName() {
        return "Shared Memory Driver";
    }
    
	private String fixDirectory(String dirName) throws IOException {
		if ( dirName.startsWith("/")) {
			// is a unix directory - do nothing
			return dirName;
		} else {
			Path path = Paths.get(dirName);
			File [] roots = File.listRoots(); // get in turn to see if any match!
			for (File r : roots)
			{
				if ( path.startsWith(Paths.get(r.getAbsolutePath())) )
				{
					return path.toString();
				}
			}
			throw new IOException("Invalid path : " + dirName);	
		}
	}
}
