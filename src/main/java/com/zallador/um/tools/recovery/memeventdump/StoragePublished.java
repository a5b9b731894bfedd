/*
 * Adapts an nPublished event to the storage module's Event type so that storage files can be read
 * and written through it. read and write each unwrap a PrimitiveTypeInputStream or
 * PrimitiveTypeOutputStream to reach the fEvent stream inside it, then let nPublished handle the
 * bytes. Any other stream type is rejected with an IOException. The nested factory hands storage a
 * fresh instance for type ids 9 and 10, and read then fills it.
 */
package com.zallador.um.tools.recovery.memeventdump;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zallador.um.modules.event.Event;
import com.zallador.um.modules.event.EventFactory;
import com.zallador.um.modules.io.PrimitiveTypeInputStream;
import com.zallador.um.modules.io.PrimitiveTypeOutputStream;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StoragePublished extends com.zallador.um.modules.event.Event 
{
	/**
	 * Set by setPubEvent or replaced by read; getKey and write dereference it, so it must be set
	 * before they are called.
	 */
	private nPublished pubEvent;
	
	public long getKey()
	{
		return(pubEvent.getKey());
	}
	
	/**
	* @see com.zallador.um.modules.event.Event#getID()
	*/
	@Override
	public int getID()
	{
		return(10);
	}


	/**
	* @see com.zallador.um.modules.event.Event#write(java.io.DataOutput)
	*/
	@Override
	public void write(DataOutput output) throws IOException
	{
		if(!(output instanceof PrimitiveTypeOutputStream))
		{
			throw(new IOException("Unexpected output stream received: " + output.getClass()));
		}
		// There are two levels of unwrapping: the DataOutput must be a PrimitiveTypeOutputStream,
		// and the stream inside it must be an fEventOutputStream, because nPublished serialises
		// only to that stream.
		OutputStream out = ((PrimitiveTypeOutputStream)output).getOutputStream();
		if(!(out instanceof fEventOutputStream))
		{
			throw(new IOException("Unexpected output stream received: " + output.getClass()));
		}
		pubEvent.writeExternal((fEventOutputStream)out);
	}


	/**
	* @see com.zallador.um.modules.event.Event#read(java.io.DataInput)
	*/
	@Override
	public void read(DataInput input) throws IOException
	{
		if(!(input instanceof PrimitiveTypeInputStream))
		{
			throw(new IOException("Unexpected input stream received: " + input.getClass()));
		}
		InputStream in = ((PrimitiveTypeInputStream)input).getInputStream();
		if(!(in instanceof fEventInputStream))
		{
			throw(new IOException("Unexpected input stream received: " + input.getClass()));
		}
		// A fresh nPublished is built on every read, so reusing an instance drops the event it
		// loaded before.
		pubEvent = new nPublished(10);
		pubEvent.readExternal((fEventInputStream)in);
	}
	
	public boolean isPersistent()
	{
		return(true);
	}


	public static final class PublishedEventFactory extends EventFactory 
	{
		@SuppressWarnings("deprecation")
		public Event getEvent(int type_id) 
		{
			Event e = null;
			// Ids 9 and 10 both map to StoragePublished; any other id yields null.
			switch(type_id)
			{
				case 9:
				case 10:
				{
					e = new StoragePublished();
					break;
				}
				default:
				{
					break;
				}
			}
			return(e);
		}
	}


	public void setPubEvent(nPublished pubEvent) {
		this.pubEvent = pubEvent;
	}

	public nPublished getPubEvent() {
		return pubEvent;
	}
}
