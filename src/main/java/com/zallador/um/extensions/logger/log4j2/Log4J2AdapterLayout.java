package com.zallador.um.extensions.logger.log4j2;

import com.zalvavio.foundation.logger.fLogRollListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;
import org.apache.logging.log4j.core.layout.AbstractStringLayout;
import org.apache.logging.log4j.core.layout.PatternLayout;

/**
 * Custom logger - Log4j2 Layout class
 * 
 * This class is used to store all of the log roll listeners. The log roll listeners add
 * additional content to the header and footer of the log files.
 *
 * Because we wrap a <code>PatternLayout</code> we have the ability to pass whatever
 * our client puts in as a <code>pattern</code> along to the Log4j2 <code>PatternLayout</code> object,
 * giving them the flexibility to pass whatever they want as the pattern.
 */
@Plugin(name = "Log4J2AdapterLayout", category = "Core", elementType = "Layout", printObject = true)

public class Log4J2AdapterLayout extends AbstractStringLayout {

	private PatternLayout patternLayout;
	private List<fLogRollListener> rollListenerList = new ArrayList<fLogRollListener>();
	
	@PluginFactory
	public static Log4J2AdapterLayout createLayout(@PluginAttribute("pattern") String pattern,
				@PluginAttribute(value = "charset", defaultString = "UTF-8") Charset charset) {
		
		return new Log4J2AdapterLayout(charset, pattern);
	}
	
	private Log4J2AdapterLayout(Charset charset, String pattern) {
		super(charset);
		patternLayout = PatternLayout.createLayout(pattern, null, null, null, charset, false, false, null, null);
	}
	
	/** 
	 * This method overrides getHeader to inject the content of any log roll listeners
	 * we may have. The extra content is added after the contents of the normal header.
	 * @see org.apache.logging.log4j.core.layout.PatternLayout#getHeader()
	 */
	public byte[] getHeader() {
		ByteArrayOutputStream baStream = new ByteArrayOutputStream();
		
		try {
			if (patternLayout.getHeader() != null)
				baStream.write(patternLayout.getHeader());
			
			for (fLogRollListener listener : rollListenerList) {
				List<String> lines = listener.logFileOpening();			
				for (String line : lines)
					baStream.write(getBytes(line));
			}
		} catch (IOException ioe) {
		}
		return baStream.toByteArray();
	}

	@Override
	public String toSerializable(LogEvent event) {
		return patternLayout.toSerializable(event);
	}

	/** 
	 * This method overrides getFooter to inject the content of any log roll listeners
	 * we may have. The extra content is added before the contents of the normal footer.
	 * @see org.apache.logging.log4j.core.layout.PatternLayout#getFooter()
	 */
	
	public byte[] getFooter() {
		ByteArrayOutputStream baStream = new ByteArrayOutputStream();
		
		try {
			for (fLogRollListener listener : rollListenerList) {
				List<String> lines = listener.logFileClosing();			
				for (String line : lines)
					baStream.write(getBytes(line));
			}
			
			if (patternLayout.getFooter() != null)
				baStream.write(patternLayout.getFooter());
			
		} catch (IOException ioe) {
		}
		return baStream.toByteArray();
	}

	void addRollListener(fLogRollListener listener) {
		rollListenerList.add(listener);
	}

	void deleteRollListener(fLogRollListener listener) {
		rollListenerList.remove(listener);
	}
	
	void clearRollListeners() {
		rollListenerList.clear();
	}
}
