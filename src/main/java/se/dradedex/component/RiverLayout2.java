package se.dradedex.component;

/**
 * RiverLayout without the outer margin: the gaps only separate components and lines, so the container's
 * border alone decides the space around the content.
 */
public class RiverLayout2 extends RiverLayout {

	public RiverLayout2() {
		super();
	}

	public RiverLayout2(int hgap, int vgap) {
		super(hgap, vgap);
	}

	@Override
	protected boolean hasOuterMargin() {
		return false;
	}
}
