/*
 * Base for parsers that read a provider exchange into search and trip models through parse.
 * Subclasses can call extractStream to pull selected XML elements out of a stream without building
 * a tree. Each Extractor receives rebuilt markup for its tag at its configured depth, then gets
 * the finished element string. The StAX factory is created lazily and reused by the parser
 * instance.
 */
package wego.curiosity.core;

import com.google.common.xml.XmlEscapers;

import java.io.InputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.stax2.XMLInputFactory2;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import wego.curiosity.core.models.CuriositySearch;
import wego.curiosity.core.models.CuriosityTrip;
import wego.curiosity.core.models.Exchange;

public abstract class Parser {

	protected Logger logger = LoggerFactory.getLogger(getClass());

	public abstract void parse(Provider provider, CuriositySearch search,
			CuriosityTrip trip, Exchange exchange) throws Exception;

	private XMLInputFactory inputFactory;

	/**
	 * Entity references are expanded, external entities are not supported, and adjacent text is
	 * coalesced, so a run of text arrives as one CHARACTERS event.
	 */
	private XMLInputFactory getInputFactory() {

		if (inputFactory == null) {
			inputFactory = XMLInputFactory2.newInstance();
			inputFactory
					.setProperty(
							XMLInputFactory2.IS_REPLACING_ENTITY_REFERENCES,
							Boolean.TRUE);
			inputFactory.setProperty(
					XMLInputFactory2.IS_SUPPORTING_EXTERNAL_ENTITIES,
					Boolean.FALSE);
			inputFactory.setProperty(XMLInputFactory2.IS_COALESCING,
					Boolean.TRUE);
		}

		return inputFactory;

	}

	/**
	 * Streams the XML and rebuilds the markup of each element matching an
	 * extractor's tag at its depth, handing it to the extractor when closed.
	 */
	protected final void extractStream(InputStream inputStream,
			Extractor... extractors) throws Exception {

		XMLStreamReader reader = getInputFactory().createXMLStreamReader(
				inputStream);

		// Every event is checked against every extractor, so several extractors can collect at
		// once, even over overlapping elements.
		while (reader.getEventType() != XMLStreamReader.END_DOCUMENT) {

			String name;

			switch (reader.next()) {
			case XMLStreamReader.START_ELEMENT:

				name = reader.getName().getLocalPart();

				for (Extractor extractor : extractors) {
					if (StringUtils.equalsIgnoreCase(name, extractor.getTag())) {
						// Depth counts only nested occurrences of the same tag: with tag "a" and
						// depth 1, in <a><a>x</a></a> the inner a is extracted.
						extractor.increaseCurrentDepth();
						if (extractor.getCurrentDepth() == extractor.getDepth()) {
							extractor.setExtracting(true);
							extractor.setUpExtraction();
						}
					}
					if (extractor.isExtracting()) {
						// Only local names are written, so namespace prefixes are dropped.
						// Attribute values are escaped again because the reader returns them
						// unescaped.
						extractor.getExtraction().append("<").append(name);

						for (int index = 0; index < reader.getAttributeCount(); index++) {

							extractor
									.getExtraction()
									.append(" ")
									.append(reader.getAttributeLocalName(index))
									.append("=\"")
									.append(XmlEscapers.xmlAttributeEscaper().escape(
											reader.getAttributeValue(index)))
									.append("\"");
						}
						extractor.getExtraction().append(">");
					}
				}

				break;
			case XMLStreamReader.END_ELEMENT:

				for (Extractor extractor : extractors) {
					if (extractor.isExtracting()) {
						// The closing tag is appended before extracting is cleared, so the string
						// handed over is complete, e.g. <fare id="1">x</fare>.
						extractor.getExtraction().append("</")
								.append(reader.getName().getLocalPart())
								.append(">");
					}
						// Depth bookkeeping runs for every extractor, extracting or not. The
						// decrement comes after the check so that it mirrors the increment at the
						// start tag.
						if (StringUtils.equalsIgnoreCase(reader.getName()
								.getLocalPart(), extractor.getTag())) {
							if (extractor.getCurrentDepth() == extractor
									.getDepth()) {
								extractor.setExtracting(false);
								extractor.parseExtraction(extractor
										.getExtraction().toString());
							}
							extractor.decreaseCurrentDepth();
						}
				}

				break;
			// Other event types, such as comments, are not recorded in any extraction.
			case XMLStreamReader.CHARACTERS:

				for (Extractor extractor : extractors) {
					if (extractor.isExtracting()) {
						// Text is escaped again because the reader has already replaced entity
						// references.
						extractor.getExtraction().append(
								XmlEscapers.xmlContentEscaper().escape(reader.getText()));
					}
				}

				break;
			}
		}

		reader.close();
		inputStream.close();

	}

}
