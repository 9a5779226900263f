/*
 * No-op engine holding a logger and a back-reference to its DeeplinkBuilder; start and stop do
 * nothing unless a subclass overrides them.
 */
package wego.curiosity.core;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeeplinkBuilderEngine {

	protected Logger logger = LoggerFactory.getLogger(getClass());
	protected DeeplinkBuilder deeplinkBuilder;

	public void setLogger(Logger logger) {
		this.logger = logger;
	}

	public void setDeeplinkBuilder(DeeplinkBuilder deeplinkBuilder) {
		this.deeplinkBuilder = deeplinkBuilder;
	}

	public void start() {

	}

	public void stop() {

	}

}
