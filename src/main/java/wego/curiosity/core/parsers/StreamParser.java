/*
 * Streams an XML document through StAX and hands each extractor a re-serialised copy of every
 * element whose local name matches its tag at its configured nesting depth. On a start tag,
 * extractStream raises a matching extractor's depth counter and, when the counter reaches the
 * target depth, opens a fresh buffer. While an extractor is extracting, start tags, escaped
 * attributes, escaped text and end tags are mirrored into its buffer. The matching end tag at that
 * depth passes the buffer to parseExtraction, then lowers the counter. Each extractor keeps its
 * own counter and buffer, so several can run over one pass.
 */
package wego.curiosity.core.parsers;

import com.google.common.xml.XmlEscapers;

import java.io.InputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.stax2.XMLInputFactory2;

public abstract class StreamParser {
	private XMLInputFactory inputFactory;

  /**
   * Built once per parser instance and reused; entity references are expanded inline, external
   * entities are not loaded, and coalescing delivers adjacent text as one CHARACTERS event.
   */
  private XMLInputFactory getInputFactory() {
		if (inputFactory == null) {
			inputFactory = XMLInputFactory2.newInstance();
			inputFactory.setProperty(XMLInputFactory.IS_REPLACING_ENTITY_REFERENCES, true);
			inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			inputFactory.setProperty(XMLInputFactory.IS_COALESCING, true);
		}
		
		return inputFactory;
	}
	
	protected final void extractStream(InputStream inputStream,
			XmlExtractor... extractors) throws Exception {
		XMLStreamReader reader = getInputFactory().createXMLStreamReader(inputStream);
	  
	  String elementName;
	  // The type of the current event is checked before advancing, so the loop ends right after
	  // next() returns END_DOCUMENT; event types other than the three handled below are skipped.
	  while(reader.getEventType() != XMLStreamConstants.END_DOCUMENT) {
			switch(reader.next()) {
				case XMLStreamConstants.START_ELEMENT:
					elementName = reader.getName().getLocalPart();
					
					for (XmlExtractor extractor : extractors) {
						// Matching is case-insensitive on the local name only, so namespace
						// prefixes are ignored.
						if (StringUtils.equalsIgnoreCase(elementName, extractor.getTag())) {
							extractor.increaseCurrentDepth();
							
							// The counter counts nesting of this tag only. For example, with tag
							// "item" and depth 1, an outer item moves the counter from -1 to 0,
							// and a nested item moves it to 1 and starts extraction.
							if (extractor.getCurrentDepth() == extractor.getDepth()) {
								extractor.setExtracting(true);
								extractor.setUpExtraction();
							}
						}

						// This runs after extraction may have just started, so the opening element
						// itself lands in the buffer.
						if (extractor.isExtracting()) {
							extractor.getExtraction().append("<").append(elementName);

							for (int index = 0; index < reader.getAttributeCount(); ++index) {
								extractor.getExtraction().append(" ")
								.append(reader.getAttributeLocalName(index)).append("=\"")
								.append(XmlEscapers.xmlAttributeEscaper().escape(reader.getAttributeValue(index))).append("\"");
							}
							
							extractor.getExtraction().append(">");
						}
					}
					break;
					
				case XMLStreamConstants.END_ELEMENT:
					for (XmlExtractor extractor : extractors) {
						// The end tag is appended before the depth check, so the extracted
						// fragment includes its own closing tag when it is handed to
						// parseExtraction.
						if (extractor.isExtracting()) {
							extractor.getExtraction().append("</").append(reader.getName().getLocalPart())
								.append(">");
						}
							
							if (StringUtils.equalsIgnoreCase(reader.getName().getLocalPart(), extractor.getTag())) {
								if (extractor.getCurrentDepth() == extractor.getDepth()) {
									extractor.setExtracting(false);
									extractor.parseExtraction(extractor.getExtraction().toString());
								}

								// Every matching end tag lowers the counter, which keeps it
								// balanced with the increments made at the start tags.
								extractor.decreaseCurrentDepth();
							}
					}
					break;
					
				case XMLStreamConstants.CHARACTERS:
					for (XmlExtractor extractor : extractors) {
						if (extractor.isExtracting()) {
							extractor.getExtraction().append(XmlEscapers.xmlContentEscaper().escape(reader.getText()));
						}
					}
					break;
			}
		}

		reader.close();
		inputStream.close();
	}
}
