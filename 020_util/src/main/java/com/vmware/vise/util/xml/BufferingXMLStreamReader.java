package com.vmware.vise.util.xml;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.util.StreamReaderDelegate;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Buffering decorator for XML Stream reader that buffers all traversed events and can output them on demand.
 * 
 */
public final class BufferingXMLStreamReader extends StreamReaderDelegate 
{
	private static final Log _logger = LogFactory.getLog(BufferingXMLStreamReader.class);
						
	private StringBuffer sb;

	public BufferingXMLStreamReader(final XMLStreamReader xmlStreamReader) 
   {
		super(xmlStreamReader);
		
		sb = new StringBuffer();
		sb.append('\n');
	}

	@Override
	public int next() throws XMLStreamException 
   {
      // Records the current event before advancing, so the buffer always lags one event behind the
      // reader.
      sb.append(XmlStreamUtils.printEvent(this));
		sb.append('\n');
		
		return super.next();
	}

    @Override
	public String getElementText() throws XMLStreamException
   {
	   sb.append(XmlStreamUtils.printEvent(this));
		sb.append('\n');

		String elementText = null;
		try {
			// On failure a marker is appended and the exception is rethrown.
			elementText = super.getElementText();
		}
		catch (XMLStreamException e)
      {
		   sb.append("Error occured");
		   throw e;
		}
		
		return elementText;
	}

	@Override
	public int nextTag() throws XMLStreamException 
   {
	   sb.append(XmlStreamUtils.printEvent(this));
	   sb.append('\n');

		return super.nextTag();
	}
	
   /**
    * Flushes the reader advancing it to the close document event and returns buffered contents.
    * 
    * @return the buffered contents
    */
	public String getXml() 
   {
		sb.append("Flushing remainder of xmlStreamReader\n");
		
		try
      {
			// Consumes the rest of the stream, so the reader cannot be used afterwards; a read
			// error stops the loop.
			while (hasNext()) 
         {
				next();
			}
		}
		catch (XMLStreamException e) 
      {
			_logger.error(e);
		}
		
		// Adds the last event, which next() never records.
		sb.append(XmlStreamUtils.printEvent(this));
		sb.append('\n');
		
		return sb.toString();
	}
}
