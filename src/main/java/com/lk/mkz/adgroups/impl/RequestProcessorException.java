/*
 * A checked exception, with no message or fields, that RequestProcessor.process may throw.
 */
package com.lk.mkz.adgroups.impl;

public class RequestProcessorException extends Exception
{
}
