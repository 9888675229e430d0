/*
 * Two attribute-id arrays used when reading styled attributes, with index constants naming
 * positions in them. Each index must stay below its array's length of three.
 */
package app.resids;

public final class StyleableAttrs
{
	public static final int[] AttrsFirst =
	{0x7f040026, 0x7f040027, 0x7f040028};

	public static final int[] AttrsSecond =
	{0x7f040068, 0x7f0400a4, 0x7f040196};

	// indices into AttrsFirst
	public static final int AttrsFirst_useBaseline = 0x0;

	public static final int AttrsFirst_alignContent = 0x1;

	public static final int AttrsFirst_layoutBorderColor = 0x2;

	// indices into AttrsSecond
	public static final int AttrsSecond_backgroundColor = 0x0;

	public static final int AttrsSecond_textAppearance = 0x1;
}
