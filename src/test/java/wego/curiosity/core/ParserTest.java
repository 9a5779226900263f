/*
 * Runs the same XML through Parser and StreamParser with a fare extractor at depths 0 and 1 and
 * expects both to give the same lists. Depth 0 yields each outermost fare with its nested fares
 * inside, depth 1 only the fares nested one level down, and other tags are skipped. Extractions
 * are written out again rather than copied: self-closing tags are expanded, the xml: prefix is
 * dropped from the attribute, and entities are escaped again.
 */
package wego.curiosity.core;

import static org.junit.Assert.assertEquals;

import com.google.common.collect.Lists;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;

import wego.curiosity.core.models.CuriositySearch;
import wego.curiosity.core.models.CuriosityTrip;
import wego.curiosity.core.models.Exchange;
import wego.curiosity.core.parsers.StreamParser;
import wego.curiosity.core.parsers.XmlExtractor;

public class ParserTest {

    private static final String XML = "<fares><fare id=\"1\">a<fare id=\"2\">b</fare></fare><other>c</other>"
            + "<fare id=\"3\"><fare id=\"4\"/></fare>"
            + "<fare id=\"5\" xml:lang=\"en\" name=\"a &quot;b&quot; &amp; c\">x &lt; y &amp; z</fare></fares>";

    private static ByteArrayInputStream xml() {
        return new ByteArrayInputStream(XML.getBytes(StandardCharsets.UTF_8));
    }

    static class TestParser extends Parser {
        @Override
        public void parse(Provider provider, CuriositySearch search, CuriosityTrip trip, Exchange exchange) {
        }

        /**
         * parse does nothing because only extractStream is under test; the callback collects
         * extractions in document order.
         */
        List<String> extract(int depth) throws Exception {
            List<String> extractions = Lists.newArrayList();
            extractStream(xml(), new Extractor("fare", depth) {
                @Override
                public void parseExtraction(String extraction) {
                    extractions.add(extraction);
                }
            });
            return extractions;
        }
    }

    static class TestStreamParser extends StreamParser {
        List<String> extract(int depth) throws Exception {
            List<String> extractions = Lists.newArrayList();
            extractStream(xml(), new XmlExtractor("fare", depth) {
                @Override
                public void parseExtraction(String extraction) {
                    extractions.add(extraction);
                }
            });
            return extractions;
        }
    }

    @Test
    public void parserExtractsEachElementOfItsTagAtItsDepth() throws Exception {
        TestParser parser = new TestParser();
        assertEquals(Lists.newArrayList("<fare id=\"1\">a<fare id=\"2\">b</fare></fare>",
                "<fare id=\"3\"><fare id=\"4\"></fare></fare>",
                "<fare id=\"5\" lang=\"en\" name=\"a &quot;b&quot; &amp; c\">x &lt; y &amp; z</fare>"),
                parser.extract(0));
        // Fare 5 has no nested fare, so depth 1 yields just fares 2 and 4.
        assertEquals(Lists.newArrayList("<fare id=\"2\">b</fare>", "<fare id=\"4\"></fare>"), parser.extract(1));
    }

    @Test
    public void streamParserExtractsEachElementOfItsTagAtItsDepth() throws Exception {
        TestStreamParser parser = new TestStreamParser();
        assertEquals(Lists.newArrayList("<fare id=\"1\">a<fare id=\"2\">b</fare></fare>",
                "<fare id=\"3\"><fare id=\"4\"></fare></fare>",
                "<fare id=\"5\" lang=\"en\" name=\"a &quot;b&quot; &amp; c\">x &lt; y &amp; z</fare>"),
                parser.extract(0));
        assertEquals(Lists.newArrayList("<fare id=\"2\">b</fare>", "<fare id=\"4\"></fare>"), parser.extract(1));
    }
}
