/*
 * Three string resource identifiers held as compile-time int constants.
 */
package app.resids;

public final class StringIds
{
	public static final int firstStringId = 0x7f060054;

	public static final int secondStringId = 0x7f060059;

	public static final int thirdStringId = 0x7f06005e;
}
