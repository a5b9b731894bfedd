/*
 * Base for event output streams that write into chained memory pages and hand back the first page
 * of a written record through getRecord.
 */
package com.zalvavio.foundation.system.memory;

import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;
import java.io.OutputStream;

public abstract class PagedOutputStream extends fEventOutputStream
{

  public PagedOutputStream(OutputStream stream) throws IOException
  {
    super(stream);
  }

  public abstract fPage getRecord();
}
