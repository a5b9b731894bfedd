package com.zalvavio.foundation.persist;

import com.zalvavio.foundation.base.fFile;
import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.threads.fTask;
import com.zalvavio.foundation.threads.fThreadPool;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.LinkedList;

/**
 * Manages persistance file for use by fMap
 *
 */
public class fMapFileManager
{
	protected fFileStore myFileStore;

	protected Vector<fMap> myMaps = new Vector<fMap>();
	private fManagerTask myReOrderTask = new fManagerTask();
	
	/**
	 * Createa a new fMapFileManager using the given file, if the file exists the manager will attempt to reload the store...
	 * 
	 * @param aFilename the file to use to persist data
	 * @throws IOException
	 */
	public fMapFileManager(String aFilename) throws IOException
	{
		boolean exists = false;
		File f = new File(aFilename);
		exists = fFile.exists(f);
		myFileStore = new fFileStore();
		myFileStore.myName = aFilename;
		myFileStore.myFile = fFile.openRandomAccessFile(f, "rw");
		
		if (exists)
		{
			try
			{
				reload();
			}
			catch (IOException e)
			{
				myFileStore.myFile.close();
				throw e;
			}
		}
	}

	/**
	 * Close connection to the file 
	 * @throws IOException
	 */
	public void close() throws IOException
	{
		myFileStore.myFile.close();
	}

	/**
	 * Allocate a fMap of the given size and return to caller, fMap is registerd to this manager from here on...
	 * 
	 * @param aSize the size of the map
	 * @return the fMap
	 * @throws IOException
	 */
	public synchronized fMap allocate(int aSize) throws IOException
	{
		myFileStore.myFile.seek(myFileStore.myFile.length());
		myFileStore.myFile.writeBoolean(true);
		myFileStore.myFile.writeInt(aSize);
		long pos = myFileStore.myFile.getFilePointer();
		for (int i=0;i<aSize;i++)
		{
			myFileStore.myFile.write(0x0);
		}
		fMap map = new fMap(this, aSize, pos);
		myMaps.add(map);
		return map;
	}

	/**
	 * Deletes the given map from the store, freeing the space up.
	 * 
	 * @param aMap the map to delete
	 * @throws IOException
	 */
	public synchronized void delete(fMap aMap) throws IOException
	{
		myMaps.remove(aMap);
		aMap.delete();

		// Step back over the block header: allocation flag (1 byte) and size (4 bytes)
		aMap.myFileStore.myFile.seek(aMap.getFilePointer() - 5);
		aMap.myFileStore.myFile.writeBoolean(false);
		aMap.myFileStore.myFile.skipBytes(4);
		for (int i=0;i<aMap.getSize();i++)
		{
			aMap.myFileStore.myFile.write(0x0);
		}
		aMap.myFileStore.myEmpty+=aMap.getSize();
		if ((aMap.myFileStore.myEmpty * 100) / aMap.myFileStore.myFile.length() > 50)
		{
			if (!myReOrderTask.isScheduled) myReOrderTask.schedule();
		}
	}

	/**
	 * Returns an enumeration of all the maps we control...
	 * 
	 * @return an Enumeration
	 */
	public Enumeration<fMap> getMaps()
	{
		return myMaps.elements();
	}
	
	private void reload() throws IOException
	{
		boolean alloced = false;
		int size = -1;
		while(myFileStore.myFile.length() != (myFileStore.myFile.getFilePointer()))
		{
			alloced = myFileStore.myFile.readBoolean();
			size = myFileStore.myFile.readInt();
			if (alloced)
			{
				myMaps.add(new fMap(this, size, myFileStore.myFile.getFilePointer()));
			}
			else
			{
				myFileStore.myEmpty+=size;
			}
			myFileStore.myFile.skipBytes(size);
		}
	}

	protected static class fFileStore
	{
		protected RandomAccessFile myFile;
		protected String myName;
		private long myEmpty = 0;
	}

	private class fManagerTask implements fTask
	{
		private boolean isScheduled = false;
		private LinkedList<fMap> myQueue;
		private fFileStore myOldFile = null;
		
		/**
		 * Create a new fManagerTask
		 */
		public fManagerTask()
		{
			super();
			myQueue = new LinkedList<fMap>();
		}
		
		/**
		 * Schedule a reorder of the store
		 */
		public void schedule()
		{
			if (!isScheduled)
			{
				isScheduled = true;
				synchronized (fMapFileManager.this)
				{
					fFileStore oldFile = myFileStore;
					myOldFile = oldFile;
					try
					{
						oldFile.myFile.close();
						File f = new File(oldFile.myName);
						File tmpf = new File(oldFile.myName+"_tmp");
						if (fFile.exists(tmpf))
						{
							if (!tmpf.delete())
							{
								fConstants.logger.debug("File "+tmpf.toString()+" exists but unable to delete");
							}
						}
						fFile.rename(f, tmpf);
						oldFile.myFile = fFile.openRandomAccessFile(tmpf, "rw");
						myFileStore = new fFileStore();
						myFileStore.myFile = fFile.openRandomAccessFile(oldFile.myName, "rw");
						myFileStore.myName = oldFile.myName;
					}
					catch (Exception e)
					{
						fConstants.logger.error(e);
					}
					for (int i=0;i<myMaps.size();i++)
					{
						myQueue.add(myMaps.elementAt(i));
					}
				}
				fThreadPool.getCommonThreadPool().addTask(this);
			}
		}

		public boolean reQueue()
		{
			synchronized (fMapFileManager.this)
			{
			isScheduled = (myQueue.size() != 0);
			if (!isScheduled)
			{
				try
				{
					myOldFile.myFile.close();
					File f = new File(myOldFile.myName+"_tmp");
					if (!f.delete())
					{
						fConstants.logger.debug("File "+f.toString()+" exists but unable to delete");
					}
				}
				catch (Exception e)
				{
				}
			}
			return (isScheduled);
			}
		}



		public void execute()
		{
			if (myQueue.size() != 0)
			{
				int reps = 0;
				while (myQueue.size() != 0)
				{
					if (reps >= 10) return;
					reps++;
					fMap m = myQueue.remove();
					try
					{
						synchronized (fMapFileManager.this)
						{
							if (!m.deleted)
							{	
								moveMap(m);
							}
						}
					}
					catch (Exception e)
					{
						fConstants.logger.error(e);
					}
				}
			}
		}

		private void moveMap(fMap m) throws IOException
		{	
			int size = m.getSize();
			int offset = m.myOffset;
			myFileStore.myFile.seek(myFileStore.myFile.length());
			myFileStore.myFile.writeBoolean(true);
			myFileStore.myFile.writeInt(size);
			long pos = myFileStore.myFile.getFilePointer();

			byte b[] = new byte[size];	
			m.reset();
			m.read(b);
			m.reset();
			m.myFilePointer = pos;
			m.myFileStore = myFileStore;
			m.write(b);
			m.myOffset = offset;
		}
	}
}
