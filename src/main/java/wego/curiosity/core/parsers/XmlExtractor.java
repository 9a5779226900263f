/*
 * Holds per-tag state for StreamParser: the tag to match, the target nesting depth, a running
 * counter of the currently open matching elements, and the buffer being filled. Subclasses receive
 * each completed fragment in parseExtraction.
 */
package wego.curiosity.core.parsers;

public abstract class XmlExtractor {
	private String tag;
	private int depth;
	private StringBuilder extraction;
	private boolean extracting;
	
	/**
	 * Depth defaults to 0, which selects the outermost matching element.
	 */
	public XmlExtractor(String tag) {
		this.tag = tag;
	}

	public XmlExtractor(String tag, int depth) {
		this.tag = tag;
		this.depth = depth;
	}

	public String getTag() {
		return tag;
	}

	public int getDepth() {
		return depth;
	}

	public StringBuilder getExtraction() {
		return extraction;
	}

	public boolean isExtracting() {
		return extracting;
	}

	public void setExtracting(boolean extracting) {
		this.extracting = extracting;
	}

	/**
	 * -1 means no matching element is open; the first match lifts it to 0.
	 */
	private int currentDepth = -1;

	public int getCurrentDepth() {
		return currentDepth;
	}

	public void increaseCurrentDepth() {
		++currentDepth;
	}

	public void decreaseCurrentDepth() {
		--currentDepth;
	}

	/**
	 * A new builder for each extraction keeps earlier fragments out of the next one.
	 */
	public void setUpExtraction() {
		extraction = new StringBuilder();
	}
		 
	public abstract void parseExtraction(String extractedXml);
}
