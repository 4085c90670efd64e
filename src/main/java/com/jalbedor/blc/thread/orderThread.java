/*
 * Declares an empty class in the thread package, with no fields or methods.
 */
package com.jalbedor.blc.thread;

public class orderThread
{
}
