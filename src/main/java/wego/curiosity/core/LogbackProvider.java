/*
 * Adds a per-package logback appender at runtime by rendering an environment-specific mustache
 * template into logback XML and feeding it to Joran. setUp is static and runs the configuration at
 * most once per logger and appender name pair; failures are logged, not thrown.
 */
package wego.curiosity.core;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;

import com.github.mustachejava.DefaultMustacheFactory;
import com.github.mustachejava.Mustache;

import java.io.ByteArrayInputStream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import wego.core.SystemEngine;
import wego.curiosity.core.builders.MustacheBuilder;

public class LogbackProvider {

	private static Logger logger = LoggerFactory
			.getLogger(LogbackProvider.class);

	public static void setUp(Class<?> contextClass, String fileName,
			String logLevel) {

		// For class "a.b.Foo", the appender is "Foo", the logger is the package "a.b", and the
		// template is "logback_provider." plus the environment plus ".xml".
		String appenderName = contextClass.getSimpleName();
		String loggerName = StringUtils.removeEnd(contextClass.getName(), "."
				+ contextClass.getSimpleName());
		String logbackFileName = StringUtils.join(new String[] {
				"logback_provider.", SystemEngine.getEnvironment(), ".xml" });

		logger.info(
				"Logback provider [appender_name={},logger_name={},file_name={},logback_file_name={}]",
				appenderName, loggerName, fileName, logbackFileName);

		try {

			// Configure only once per package logger
			if (((ch.qos.logback.classic.Logger) LoggerFactory
					.getLogger(loggerName)).getAppender(appenderName) == null) {

				Mustache mustache = new DefaultMustacheFactory()
						.compile(logbackFileName);

				// The four params fill the template placeholders; the rendered string is both
				// logged and used as the configuration input.
				MustacheBuilder mustacheBuilder = new MustacheBuilder()
						.setMustache(mustache)
						.setParam("appender_name", appenderName)
						.setParam("logger_name", loggerName)
						.setParam("file_name", fileName)
						.setParam("log_level", logLevel);

				logger.info("Setting up logback provider [xml={}]",
						mustacheBuilder.toString());

				JoranConfigurator joranConfigurator = new JoranConfigurator();

				// Joran applies the XML to the shared logback context that every logger uses.
				// getBytes encodes with the platform default charset.
				joranConfigurator.setContext((LoggerContext) LoggerFactory
						.getILoggerFactory());

				joranConfigurator.doConfigure(new ByteArrayInputStream(
						mustacheBuilder.toString().getBytes()));

				logger.info("Set up logback provider");

			}

		} catch (Exception e) {
			logger.error("Failed to set up logback provider [logback_file_name={}]", logbackFileName,
					e);
		}

	}

}
