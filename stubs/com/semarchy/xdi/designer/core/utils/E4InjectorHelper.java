package com.semarchy.xdi.designer.core.utils;

import com.zenriza.ui.custom.out.services.IExternalValueResolver;

import java.util.Map;

/**
 * Stand-in for the host designer's service registry. It hands out the host's external value
 * resolver, which reads a value written env:NAME from the environment variable NAME.
 */
public final class E4InjectorHelper {

	private static final Map<Class<?>, Object> SERVICES = Map.of(IExternalValueResolver.class, new EnvironmentValueResolver());

	private E4InjectorHelper() {}

	public static <T> T getService(Class<T> type) {
		return type.cast(SERVICES.get(type));
	}

	private static class EnvironmentValueResolver implements IExternalValueResolver {

		private static final String PREFIX = "env:";

		@Override
		public boolean needResolution(String value) {
			return value != null && value.startsWith(PREFIX);
		}

		@Override
		public String resolve(String value) {
			final String name = value.substring(PREFIX.length());
			final String resolved = System.getenv(name);
			if (resolved == null) {
				throw new IllegalArgumentException("Environment variable " + name + " is not set");
			}
			return resolved;
		}

		@Override
		public <T> T executeSecured(SecuredRunnerWithResut<T> runner) throws Exception {
			return runner.runWithResult();
		}
	}
}
