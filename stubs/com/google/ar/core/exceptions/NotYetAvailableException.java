package com.google.ar.core.exceptions;

/** Stand-in for ARCore's exception for data that a frame does not have yet. */
public class NotYetAvailableException extends Exception {}
