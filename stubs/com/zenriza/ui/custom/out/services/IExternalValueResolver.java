package com.zenriza.ui.custom.out.services;

/**
 * Stand-in for the host designer's external value resolver, which turns a stored reference into
 * the value it stands for. The host's implementation comes from E4InjectorHelper.
 */
public interface IExternalValueResolver {

	boolean needResolution(String value);

	String resolve(String value) throws Exception;

	<T> T executeSecured(SecuredRunnerWithResut<T> runner) throws Exception;

	/**
	 * Work run by executeSecured.
	 */
	interface SecuredRunnerWithResut<T> {

		T runWithResult() throws Exception;
	}
}
