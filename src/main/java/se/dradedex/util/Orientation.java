package se.dradedex.util;

/**
 * How an image or video is stored relative to how it should be shown: the eight EXIF orientations.
 * left: turned left, shown by turning it a quarter clockwise; right: the other way. The flipped
 * ones are also mirrored.
 */
public enum Orientation {
	// Within each group of four, next() is the orientation after turning the shown image a quarter
	// to the left; for the mirrored group that order turns the other way.
	normal(1, 0), right(8, 3), upsideDown(3, 2), left(6, 1),
	flipped(2, 0), flippedRight(7, 1), flippedUpsideDown(4, 2), flippedLeft(5, 3);

	private final int value;
	private final int quarters;

	Orientation(int value, int quarters) {
		this.value = value;
		this.quarters = quarters;
	}

	/** The EXIF orientation value. */
	public int getValue() {
		return value;
	}

	/** Quarter turns clockwise that show the image upright (after mirroring it, for flipped ones). */
	int getQuarterTurns() {
		return quarters;
	}

	/** Turned a quarter, so width and height swap when shown. */
	public boolean isRotated() {
		return quarters % 2 == 1;
	}

	/** Mirrored left to right before any turn. */
	public boolean isFlipped() {
		// Depends on declaration order: the four unmirrored constants must come first.
		return ordinal() >= 4;
	}

	public Orientation next() {
		return step(1);
	}

	public Orientation previous() {
		// Three steps forward equal one step back in a group of four.
		return step(3);
	}

	private Orientation step(int n) {
		// Steps wrap inside the group of four, e.g. left (ordinal 3) plus 1 gives normal (0), and
		// flippedLeft (7) gives flipped (4).
		int group = ordinal() / 4 * 4;
		return values()[group + (ordinal() + n) % 4];
	}

	/** The orientation with the given EXIF value, or null for values outside 1-8 (no orientation). */
	public static Orientation fromValue(int value) {
		for (Orientation o : values())
			if (o.value == value)
				return o;
		return null;
	}
}
