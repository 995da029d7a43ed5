/*
 * Builds Nashorn script engines whose scripts may reach only two Java classes and whose printed
 * output goes to SLF4J instead of the console. Each call to the public getter creates a fresh
 * engine through the shared Nashorn factory and class filter. It then replaces the engine
 * context's standard and error writers with LogWriter instances. The Invocable and Compilable
 * variants only cast that engine. Callers pick the logger and the level for each stream, and any
 * of them may be null to get a fallback.
 */
package com.melnodor.liveview.server.core.dashboard.plugins;

import java.io.IOException;
import java.io.Writer;

import javax.script.Compilable;
import javax.script.Invocable;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;

import org.openjdk.nashorn.api.scripting.ClassFilter;
import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;
import org.openjdk.nashorn.api.scripting.ScriptUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

/**
 * Class for creating new scripting engines
 */

public class ScriptEngineFactory {
	static final Logger LOGGER = LoggerFactory.getLogger(ScriptEngineFactory.class);

	/**
	 * Shared by every engine this object creates; each call to getScriptEngine still yields a new
	 * engine.
	 */
	private NashornScriptEngineFactory nashornScriptEngineFactory;
	private ClassFilter classFilter;

	public ScriptEngineFactory() {
		nashornScriptEngineFactory = new NashornScriptEngineFactory();
		classFilter = new LVWebScriptEngineClassFilterImpl();
	}

	/**
	 * Every engine is created with classFilter, so scripts can load only the classes that filter
	 * accepts.
	 */
	private ScriptEngine getScriptEngine() {
		return nashornScriptEngineFactory.getScriptEngine(classFilter);
	}

	/**
	 * @return a new NashornScriptEngine
	 * @throws IllegalStateException if the nashorn script engine could not be created
	 */
	public ScriptEngine getScriptEngine(Logger logger, Level stdoutLogLevel, Level stderrLogLevel) {
		ScriptEngine scriptEngine = getScriptEngine();

		if (scriptEngine == null) {
			throw new IllegalStateException("could not create nashorn script engine");
		}

		ScriptContext context = scriptEngine.getContext();
		// A null logger falls back to this class's LOGGER, a null stdout level to INFO and a null
		// stderr level to ERROR, so getScriptEngine(null, null, null) logs printed output at INFO
		// and error output at ERROR on LOGGER.
		context.setWriter(new LogWriter((logger == null ? LOGGER : logger), (stdoutLogLevel == null ? Level.INFO : stdoutLogLevel)));
		context.setErrorWriter(
		        new LogWriter((logger == null ? LOGGER : logger), (stderrLogLevel == null ? Level.ERROR : stderrLogLevel)));
		return scriptEngine;
	}

	public Invocable getScriptEngineAsInvocable(Logger logger, Level stdoutLogLevel, Level stderrLogLevel) {
		return getScriptEngineAsInvocable(getScriptEngine(logger, stdoutLogLevel, stderrLogLevel));
	}

	/**
	 * A plain cast: an engine that does not implement Invocable fails here with
	 * ClassCastException.
	 */
	public Invocable getScriptEngineAsInvocable(ScriptEngine scriptEngine) {
		return (Invocable) scriptEngine;
	}

	public Compilable getScriptEngineAsCompilable(Logger logger, Level stdoutLogLevel, Level stderrLogLevel) {
		return getScriptEngineAsCompilable(getScriptEngine(logger, stdoutLogLevel, stderrLogLevel));
	}

	public Compilable getScriptEngineAsCompilable(ScriptEngine scriptEngine) {
		return (Compilable) scriptEngine;
	}

	/**
	 * Class for redirecting the out to a log writer
	 */
	class LogWriter extends Writer {
		private Logger logger;
		private Level level;

		public LogWriter(Logger logger, Level level) {
			this.logger = logger;
			this.level = level;
		}

		/**
		 * Each write call becomes one log entry at the fixed level; a chunk that is exactly a
		 * carriage return plus line feed is dropped, while every other chunk, including a lone
		 * line feed, is logged as it is.
		 */
		@Override
		public void write(char[] cbuf, int off, int len) throws IOException {
			StringBuilder builder = new StringBuilder();
			builder.append(cbuf, off, len);

			if (!builder.toString().equals("\r\n")) {
				switch (level) {
				case TRACE:
					logger.trace(builder.toString());
					break;
				case DEBUG:
					logger.debug(builder.toString());
					break;
				case INFO:
					logger.info(builder.toString());
					break;
				case WARN:
					logger.warn(builder.toString());
					break;
				case ERROR:
					logger.error(builder.toString());
					break;
				}
			}
		}

		/**
		 * Nothing is buffered, so flush and close have no work to do.
		 */
		@Override
		public void flush() throws IOException {

		}

		@Override
		public void close() throws IOException {

		}
	}

	/**
	 * Accepts only VersionForJS and Nashorn's ScriptUtils and refuses every other class name a
	 * script asks for; each request is logged at TRACE.
	 */
	private class LVWebScriptEngineClassFilterImpl implements ClassFilter {
		
		@Override
		public boolean exposeToScripts(String className) {
			LOGGER.trace("Requesting {}", className);
			return (className.equals(VersionForJS.class.getName()) || className.equals(ScriptUtils.class.getName()));
		}
	}
}
