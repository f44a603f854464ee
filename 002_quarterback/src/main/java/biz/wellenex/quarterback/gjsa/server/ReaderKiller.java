/*
 * Declares a public class with no fields, constructors or methods.
 */
package biz.wellenex.quarterback.gjsa.server;

public class ReaderKiller
{
}
