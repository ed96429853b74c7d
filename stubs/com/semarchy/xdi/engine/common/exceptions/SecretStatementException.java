package com.semarchy.xdi.engine.common.exceptions;

/**
 * Stand-in for the host's exception that a failed secured resolution reports.
 */
public class SecretStatementException extends Exception {
}
